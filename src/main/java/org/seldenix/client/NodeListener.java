/*
 * Callback for a node address being added or removed.
 */
package org.seldenix.client;

import java.net.InetSocketAddress;

public interface NodeListener {
	
	public void nodeAdded(InetSocketAddress node);

	public void nodeRemoved(InetSocketAddress node);

}
