/*
 * Abstract Runnable base that keeps the DataManager passed to its constructor for package-level
 * access.
 */
package org.seldenix.node.background;

/** 
 * Represents a repeating background job.
 *
 */

public abstract class BackgroundTask implements Runnable {
	private final DataManager dataStore;
	
	public BackgroundTask (DataManager store) {
		this.dataStore = store;
	}
	
	final DataManager getDataStore() {
		return dataStore;
	}
}
