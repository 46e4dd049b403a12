/*
 * Picks the server-side CallbackHandler from a parsed NodeConfiguration, checking LDAP settings
 * before the accept-all flag and throwing when neither applies.
 */
package org.seldenix.node;

import javax.security.auth.callback.CallbackHandler;

import org.seldenix.node.communication.security.LDAPServerCallback;
import org.seldenix.node.communication.security.NoAuthServerCallback;

public class CallbackHandlerFactory {
	
	public static final CallbackHandler createHandler(NodeConfiguration config) {
		CallbackHandler cbh = null;
		// LDAP wins even when auth.acceptall is also true, because it is checked first.
		if ( (cbh = extractLDAPAuth(config)) != null )
			return cbh;
		if ( (cbh = extractNoAuth(config)) != null )
			return cbh;
		// Server.startManagementServer catches this and rethrows it as an IOException.
		throw new IllegalArgumentException("Could not find suitable authentication configuration");
	}
	
	private static CallbackHandler extractNoAuth(NodeConfiguration config) {
		if ( config.isUseNoAuth() )
			return new NoAuthServerCallback();
		return null;
	}
	
	private static CallbackHandler extractLDAPAuth(NodeConfiguration config) {
		NodeConfiguration.LdapAuthConfig cfg = config.getLdapAuthConfig();
		if ( cfg != null ) {
			return new LDAPServerCallback(cfg.getDn(),cfg.isTrustAny(),cfg.getUrl());
		}
		return null;
	}
}
