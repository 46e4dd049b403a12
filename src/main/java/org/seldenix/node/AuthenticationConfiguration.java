/*
 * Declares one method that builds a JAAS CallbackHandler.
 */
package org.seldenix.node;

import javax.security.auth.callback.CallbackHandler;

public interface AuthenticationConfiguration {
	public CallbackHandler createHandler();
}
