/*
 * Answers a peer's list-peers request by writing the PeerManager's node list back on the same
 * session; every other event keeps the Adaptor's default handling.
 */
package org.seldenix.node;

import org.apache.mina.core.session.IoSession;
import org.seldenix.node.communication.NetworkNodeListener;
import org.seldenix.node.communication.PeerManager;
import org.seldenix.node.communication.protocol.MessageCreator;

public class PMNodeListener extends NetworkNodeListener.Adaptor {
	PeerManager pm;
	
	public PMNodeListener(PeerManager pm) {
		this.pm = pm;
	}

	@Override
	public void listPeers(IoSession session) {
		session.write(MessageCreator.listPeerResult(pm.listNodes()));
	}
	
}
