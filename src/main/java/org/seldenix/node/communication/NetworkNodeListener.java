/*
 * Peer discovery callbacks: NetworkIOHandler calls listPeers on LIST_PEERS and listPeerResult with
 * address bytes and port on LIST_PEER_RESULT; Adaptor ignores both.
 */
package org.seldenix.node.communication;

import org.apache.mina.core.session.IoSession;

/**
 * Callback interface for node IO events
 * 
 *
 */
public interface NetworkNodeListener {
	public void listPeers(IoSession session);

	public void listPeerResult(IoSession session, byte[] address, int port);
	
	public static class Adaptor implements NetworkNodeListener {
		public void listPeers(IoSession session) {}
		
		public void listPeerResult(IoSession session, byte[] address, int port) {}
	}
}
