/*
 * Handles SASL server callbacks by accepting every credential and every authorization request.
 */
package org.seldenix.node.communication.security;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;

import org.seldenix.provider.ExternalValidationCallback;

public class NoAuthServerCallback implements CallbackHandler 
{

  /**
   * Any callback type other than these two throws UnsupportedCallbackException, leaving the
   * remaining callbacks unhandled.
   */
  public void handle(Callback[] callbacks) 
  throws IOException, UnsupportedCallbackException 
  {
	  for (Callback cb: callbacks) {
		  if (cb instanceof ExternalValidationCallback) {
			  ExternalValidationCallback evc = (ExternalValidationCallback) cb;
			  evc.setValidated(true); //all sessions are valid
		  } else if (cb instanceof AuthorizeCallback) {
			  AuthorizeCallback ac = (AuthorizeCallback) cb;
			  //Authorize everything
			  ac.setAuthorized(true);
		  } 
		  else throw new UnsupportedCallbackException
		  (cb, "Unrecognized Callback");
	  }
  }
}
