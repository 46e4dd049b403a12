/*
 * Keeps a set of peer socket addresses to stay connected to and reconnects to any that lack a
 * session. A daemon timer, addPeer and tryReconnect all run checkPeers, which compares the set
 * against the remote addresses of sessions held by the acceptor and connector and connects to the
 * rest one at a time. addressCache separately counts tracked addresses per host for
 * listNodeAddresses. broadcast sends through both the acceptor and the connector, whichever are
 * set.
 */
package org.seldenix.node.communication;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IoSession;

/**
 * This class is responsible for managing sessions and monitoring peers
 * 
 */

public class PeerManager implements BroadcastService {
	private Timer connectTimer;
	private Set<InetSocketAddress> storagePeers = new CopyOnWriteArraySet<InetSocketAddress>();
	/**
	 * Per-host count of addPeer calls minus removePeer calls; every access locks on the map
	 * itself.
	 */
	private final Map<InetAddress, Integer> addressCache = new HashMap<InetAddress, Integer>();
	
	private IoAcceptor acceptor;
	private IoConnector connector;
	/**
	 * Stops timer checks and the check in addPeer; tryReconnect still connects while paused.
	 */
	private boolean paused;

	public PeerManager() {
		// A daemon thread, so the timer alone does not keep the JVM running.
		connectTimer = new Timer("Peer Checker", true);
		// First check after 5000 ms, then one every 10000 ms.
		connectTimer.schedule(new PeerCheckTask(), 5000, 10000);
		
	}
	
	public void setConnector(IoConnector connector) {
		this.connector = connector;
	}
	
 	public void setAcceptor(IoAcceptor acceptor) {
		this.acceptor = acceptor;
	}
 	
 	/**
 	 * Returns a copy made under the lock, so callers can iterate without holding it.
 	 */
 	public List<InetAddress> listNodeAddresses() {
 		synchronized(addressCache) {
 			return new ArrayList<InetAddress>(addressCache.keySet());
 		}
 	}

 	public List<InetSocketAddress> listNodes() {
 		return new ArrayList<InetSocketAddress>(storagePeers);
 	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Runs the check on the caller's thread and blocks until every connect attempt has finished.
	 */
	public void tryReconnect() {
		checkPeers();
	}
	
	/**
	 * Counts follow calls, not the set: adding one address twice gives count 2 but one set entry,
	 * so its host stays listed until removePeer is called twice.
	 */
	public void removePeer(InetSocketAddress address) {
		storagePeers.remove(address);
		synchronized(addressCache) {
			InetAddress addr = address.getAddress();
			if(addressCache.containsKey(addr)) {
				// At count 1 the host key is removed rather than left at 0.
				if(addressCache.get(addr) == 1) addressCache.remove(addr);
				else addressCache.put(addr, addressCache.get(addr)-1);
			}
		}
	}
	
	/**
	 * Matches host and port exactly; a session from the same host on another port does not count.
	 */
	public boolean isConnected(InetSocketAddress address) {
		if(connector != null)
			for(IoSession session :  connector.getManagedSessions().values()) {
				InetSocketAddress isa = (InetSocketAddress)session.getRemoteAddress();
				if(address.equals(isa)) return true;
			}
		
		if(acceptor != null)
			for(IoSession session : acceptor.getManagedSessions().values()) {
				InetSocketAddress isa = (InetSocketAddress)session.getRemoteAddress();
				if(address.equals(isa)) return true;
			}
		return false;
	}

	public void addPeer(InetSocketAddress address) {
		
		synchronized(addressCache) {
			InetAddress addr = address.getAddress();
			if(addressCache.containsKey(addr)) 
				addressCache.put(addr, addressCache.get(addr)+1);
			else
				addressCache.put(addr,1);
		}
		
		CommunicationLogger.LOG.trace("adding peer for monitoring "+address);
		storagePeers.add(address);
		// Connects immediately on the caller's thread unless paused.
		if (!paused) checkPeers();
	}
	
	public void broadcast(Object message) {
		if (acceptor != null) {
			acceptor.broadcast(message);
		}
		if (connector != null) {
			connector.broadcast(message);
		}
	}
	
	/**
	 * Only stops the periodic checks; existing sessions are left open.
	 */
	public void shutdown() {
		connectTimer.cancel();
	}
	
	/* ++++++++++++++++ Private Methods ++++++++++++++++++++++*/
	
	private class PeerCheckTask extends TimerTask {
		public void run() {
			if(!paused) {
				checkPeers();
			}
		}
	}
	
	/**
	 * Synchronized on the manager, so timer runs and direct calls never overlap.
	 */
	private synchronized void checkPeers() {
		// Without a connector nothing can be dialled, so no check runs until setConnector is
		// called.
		if (connector==null) return;
		
		Set<InetSocketAddress> tmpPeers = new HashSet<InetSocketAddress>(storagePeers);
		
		// remove connected peers from tmpPeers
		if(acceptor != null)
			for(IoSession session : acceptor.getManagedSessions().values()) {
				InetSocketAddress isa = (InetSocketAddress)session.getRemoteAddress();
				tmpPeers.remove(isa);
			}
		for(IoSession session : connector.getManagedSessions().values()) {
			InetSocketAddress isa = (InetSocketAddress)session.getRemoteAddress();
			tmpPeers.remove(isa);
		}
		
		// remaining tmpPeers are unconnected
		for(InetSocketAddress peer : tmpPeers) {
			CommunicationLogger.LOG.debug("Attempting to reconnect to "+peer);
			// Without a handler on the connector the peer is skipped and retried on the next
			// check.
			if(connector.getHandler() != null) {
				ConnectFuture cf = connector.connect(peer);
				// Waits for each attempt before the next, so one slow peer delays the rest; the
				// outcome is not inspected, and a peer that failed stays in the set for the next
				// run.
				cf.awaitUninterruptibly();
			}
		}
	}
}
