/*
 * Answers SASL login callbacks with the user name and password fixed at construction, and rejects
 * any other kind of callback.
 */
package org.seldenix.node.communication.security;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Client callback handler answering the login with a stored user name and
 * password.
 */
public class StoredCredCallback implements CallbackHandler {
	private final String user;
	private final String password;

	public StoredCredCallback(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback cb : callbacks) {
			// Name and password callbacks are filled from the stored values; toCharArray makes a
			// new char array on each call.
			if (cb instanceof NameCallback) {
				((NameCallback) cb).setName(user);
			} else if (cb instanceof PasswordCallback) {
				((PasswordCallback) cb).setPassword(password.toCharArray());
			} else {
				// Any other callback type aborts the whole handle call with this exception.
				throw new UnsupportedCallbackException(cb, "Unrecognized Callback");
			}
		}
	}
}
