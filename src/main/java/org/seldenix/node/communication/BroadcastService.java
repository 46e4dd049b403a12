package org.seldenix.node.communication;

/**
 * Communication interface designed to send to all connected clients.
 * 
 */
public interface BroadcastService {
    /**
     * Sends a message to all connected clients. The exact set of connected
     * clients is unspecified.
     */
    void broadcast(Object message);
}
