package org.seldenix.node.background;

import java.util.Queue;

/**
 * Storage interface 
 *
 */

public interface DataManager {
	
	/**
	 * Get the requested (named) queue from the storage
	 * @param queueStr
	 */
	public Queue<String> getQueue(String queueStr);
	
	/**
	 * Takes no arguments and returns nothing, so failures surface only as unchecked exceptions.
	 */
	public void performCheckpoint();

}
