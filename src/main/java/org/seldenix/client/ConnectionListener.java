/*
 * Callback interface told of login outcomes and disconnects for a remote address.
 */
package org.seldenix.client;

import java.net.InetSocketAddress;

public interface ConnectionListener {
	public static enum Operation {
		LOGIN_SUCCESS, LOGIN_FAILURE, DISCONNECT;
	}
	
	public void connectionEvent(InetSocketAddress remoteAddress, Operation op);
	
	
}
