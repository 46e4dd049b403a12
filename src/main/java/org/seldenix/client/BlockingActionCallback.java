package org.seldenix.client;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.core.session.IoSession;

/**
 * Super class from interacting with the Server.
 * 
 * Call to *BlockingAction must make sure to add the {@link BlockingActionCallback.sessionAdded(IoSession)} and 
 * {@link BlockingActionCallback.startupFinished()} method towards the end of getFileDetails.
 * 
 *
 * @param <T> Type received in protocol messages
 * @param <V> Type returned to the user
 */
public abstract class BlockingActionCallback<T,V> {
	/**
	 * Shared by all callbacks; getCount() hands out values under the class lock, so each instance
	 * gets a distinct myId.
	 */
	private static int id = 0;
	
	protected int myId;
	private String path;
	private FileGroup fileGroup;
	private boolean removable = false;
	protected V result=null;
	private Set<T> remoteResults;
	/**
	 * Counts sessions registered and still owed an answer. sessionAdded raises it; each response
	 * and each sessionClosed lowers it.
	 */
	int count = 0;
	/**
	 * Stays false while requests are being sent, so an early answer that drops count to 0 cannot
	 * finish the call before every session is added.
	 */
	private boolean startupFinished = false;
	
	public BlockingActionCallback(String path, FileGroup fileGroup) {
		this.path = path;
		this.fileGroup = fileGroup;
		remoteResults = new HashSet<T>();
		myId = getCount();
	}
	
	private synchronized static int getCount() {
		return id++;
	}
	
	public FileGroup getFileGroup() {
		return fileGroup;
	}
	
	/**
	 * Call this when the sub class is done sending its requests to the sessions.
	 */
	synchronized final public void startupFinished() {
		// If no session was added, count is already 0, so this finishes at once with the aggregate
		// of an empty set.
		startupFinished = true;
		finishTest();
	}
	
	/**
	 * Sub class should override this method and the {@link ClientNetworkListener.pathDetails()} will
	 * determine if this callback should be removed from the list of active callbacks of the session.
	 * By default it returns true.
	 * 
	 * @return
	 */
	protected boolean isFinished(IoSession session) {
		return true;
	}
	
	/**
	 * Sub-class override this method to change when the call will return to the user.
	 * By default it checks if the count variable is 0 or below.
	 * @return
	 */
	protected boolean isFinished() {
		return count <= 0;
	}
	
	
	public String getPath() {
		return path;
	}
	
	/**
	 * Called when a session that registered this call is closed. This 
	 * method and {@link sessionAdded()} should be called in a synchronized block.
	 * @param session
	 */
	synchronized void sessionClosed(IoSession session) {
		// The callback object itself is the attribute key, as in sessionAdded.
		session.removeAttribute(this);
		count--;
		finishTest();
	}
	
	/**
	 * Called when a session that wishes to service this call is added. This 
	 * method and {@link sessionClosed(IoSession)} should be called in a synchronized block.
	 * Will not allow two sessionAdded() for the same session.
	 * @param session
	 */
	synchronized void sessionAdded(IoSession session) {
		// A session that already holds this callback is not counted twice.
		if(!session.containsAttribute(this)) {
			session.setAttribute(this);
			count++;
		}
	}
	
	public boolean isRemovable() {
		return removable;
	}
	protected final void setRemovable(boolean removable) {
		this.removable = removable;
	}

	private synchronized void finished() {
		removable = true;
		notifyAll();
	}
	
	/**
	 * Called when results are received from a connection used for this action
	 */
	protected void resultsReceived(IoSession session) {
		
	}
	
	private void finishTest() {
		if (isFinished() && startupFinished) {
			// If aggregateResults throws, result keeps its previous value, but finished() still
			// runs so getResult() callers are released.
			try {
				result = aggregateResults(remoteResults);
				
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				finished();
			}
		}
	}
	
	/**
	 * Called whenever a response from a session that requested a response 
	 * to this command is received. This method should call {@link finished}
	 * as necessary
	 * @param res
	 */
	final synchronized void resultsReceived(IoSession session, T res) {
		count--;
		// remoteResults is a HashSet, so results that are equal by T's equals are kept once.
		remoteResults.add(res);
		resultsReceived(session);
		
		finishTest();
	}
	
	/**
	 * Comparison between this files UUID and path for file and the UUID and path received from the remote side. Detects
	 * if this action was the initial request or not.
	 * 
	 * @param fgUUID
	 * @param path
	 * @return
	 */
	public boolean willHandle(UUID fgUUID, String path) {
		return fgUUID.equals(fileGroup.getGroupIdentifier()) && this.path.equals(path);
	}
	
	
	/**
	 * Called whenever the action is removable. This should aggregate the remoteResults and set
	 * the result to equal the return value of this object
	 */
	public abstract V aggregateResults(Set<T> received);
	
	public synchronized V getResult() throws InterruptedException {
		// Waits until finished() sets removable. An interrupt ends the wait with
		// InterruptedException.
		while (!removable) {
			wait();
		}
		return result;
	}
}
