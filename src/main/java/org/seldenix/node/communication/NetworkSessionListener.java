/*
 * MINA session lifecycle callbacks, forwarded by NetworkIOHandler to every listener after the
 * adapter default; an exception here skips later listeners.
 */
package org.seldenix.node.communication;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * Networking events interface
 * 
 */
public interface NetworkSessionListener {
	public void sessionClosed(IoSession session) throws Exception ; 

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception;

	public void sessionCreated(IoSession session) throws Exception;

	public void sessionOpened(IoSession session) throws Exception;

}
