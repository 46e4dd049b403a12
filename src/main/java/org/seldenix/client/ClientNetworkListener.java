/*
 * Receives network events on the client, builds registries of slices, partitions and file groups
 * from server replies, and routes each session's replies to the file listeners and blocking
 * callbacks registered on that session. Each session gets two attributes in sessionOpened, a map
 * from fid to file listener and a synchronized set of pending callbacks, and later methods cast
 * and use them directly, so sessionOpened has to run before any other per-session call. When a
 * session closes, its partitions are taken offline and dropped, its file listeners are finished
 * with CONNECTION_CLOSED, and each pending callback gets sessionClosed, which lowers its count so
 * a blocked caller can return. Requests meant for the serving side are received here and ignored.
 */
package org.seldenix.client;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.seldenix.node.communication.NetworkFileGroupListener;
import org.seldenix.node.communication.NetworkFileIOListener;
import org.seldenix.node.communication.NetworkSessionListener;
import org.seldenix.node.communication.protocol.MessageType;

/**
 * Knows about both Partitions and FileGroups and acts as the interface between other objects and the 
 * network layer and more higher-level network layer abstractions.
 *
 */
public class ClientNetworkListener implements NetworkSessionListener, NetworkFileGroupListener, NetworkFileIOListener {

	/**
	 * All slices that are currently known to the application, mapped by their UUID. This is for partitions
	 * from all file-groups and does not reflect the slices that a particular file-group knows about.
	 */
	Map<UUID,Slice> sliceMap = new ConcurrentHashMap<UUID, Slice>();
	
	/**
	 * All Partitions that are currently connected.
	 */
	PartitionList partitionList =  new PartitionList();
	
	/**
	 * All FileGroups received from the remote side.
	 */
	FileGroupList fileGroupList = new FileGroupList();

	/**
	 * Each listener is told of a DISCONNECT for the remote address when a session closes.
	 */
	List<ConnectionListener> connectionListenerList = new ArrayList<ConnectionListener>();
	
	
	/**
	 * Session attribute keys for the per-session fid listener map and the pending
	 * blocking-callback set.
	 */
	private static final String KEY_FID_LIST="fidlist";
	private static final String BLOCKED_ACTION_LIST = "actionlist";
	
	public ClientNetworkListener() {
		
	}
	
	/**
	 * Registers the listener under its fid so that fileSegment and closeFile for that fid reach
	 * it; a second listener with the same fid replaces the first.
	 */
	public void setReceiveFileListener(IoSession session, ReceiveFileListener listener) {
		Map<Long, ReceiveFileListener> handlers = (Map<Long, ReceiveFileListener>)session.getAttribute(KEY_FID_LIST);
		handlers.put(listener.getFid(), listener);
	}
	
	public void removeReceiveFileListener(IoSession session, ReceiveFileListener listener) {
		Map<Long, ReceiveFileListener> handlers = (Map<Long, ReceiveFileListener>)session.getAttribute(KEY_FID_LIST);
		handlers.remove(listener.getFid());
	}
	
	/**
	 * Holding the set's lock makes this step atomic with cleanSessionResources, which takes the
	 * same lock: either the close finds the callback in the set and calls sessionClosed, or this
	 * method finds the session disconnected and undoes the count itself.
	 */
	public void addBlockingCallback(IoSession session, BlockingActionCallback callback) {
		Set<BlockingActionCallback> actions = (Set<BlockingActionCallback>)session.getAttribute(BLOCKED_ACTION_LIST);
		
		synchronized (actions) {
			// sessionAdded ignores a session already attached to this callback, so the count rises
			// at most once per session.
			callback.sessionAdded(session);
			// a session already closed and cleaned would never finish the callback
			if(session.isConnected())
				actions.add(callback);
			else
				callback.sessionClosed(session);
		}
	}
	
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		session.setAttribute(KEY_FID_LIST, new ConcurrentHashMap<Long,ReceiveFileListener>());
		// The set is synchronized, and callers also lock it explicitly for compound steps such as
		// iterating and then removing.
		session.setAttribute(BLOCKED_ACTION_LIST,Collections.synchronizedSet(new HashSet<BlockingActionCallback>()));
	}
	
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		ClientLogger.LOG.debug("Client closing: "  + session.getRemoteAddress());
		// Listeners are told of the disconnect before the session's partitions, transfers and
		// callbacks are cleaned up.
		for(ConnectionListener cl: connectionListenerList)
			cl.connectionEvent((InetSocketAddress) session.getRemoteAddress(), ConnectionListener.Operation.DISCONNECT);
	
		cleanSessionResources(session);
		
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
	}
	
	/**
	 * Should be called when a session has been closed and the resources that
	 * has a reference to the session must be removed.
	 * @param session
	 */
	synchronized void cleanSessionResources(IoSession session) {
		// Iterates a copy because matching partitions are removed from partitionList inside the
		// loop.
		for(Partition p: new ArrayList<Partition>(partitionList)) {
			if(session.equals(p.getConnection())) {
				p.setConnection(null);
				p.offLine();
				partitionList.removePartition(p);
			}
		}
		
		Map<Long, ReceiveFileListener> handlers = (Map<Long, ReceiveFileListener>)session.getAttribute(KEY_FID_LIST);
		/*
		 * Finish file listener actions
		 */
		for(ReceiveFileListener listener: handlers.values()) {
			// Each open transfer is finished with CONNECTION_CLOSED and an empty digest, then the
			// map is cleared so no later segment reaches those listeners.
			listener.finishFile(session, listener.getFid(), MessageType.FinishType.CONNECTION_CLOSED, "");
		}
		handlers.clear();
		
		/*
		 * Finish blocked calls
		 */
		Set<BlockingActionCallback> actions = (Set<BlockingActionCallback>)session.getAttribute(BLOCKED_ACTION_LIST);
		
		// Example: a lookup sent to two nodes with one reply in has count 1; closing the other
		// session drops it to 0, and once startup is finished the call aggregates the single reply
		// and wakes the waiting caller.
		synchronized (actions) {
			for(BlockingActionCallback cb: actions) {
				cb.sessionClosed(session);
			}
			actions.clear();
		}
	}
	
	
	@Override
	public void sliceOnline(IoSession session, UUID sliceid) {
		// Creates the slice on first sight, then attaches it to the partition that reports holding
		// it; if no partition does, the slice stays unattached.
		if(!sliceMap.containsKey(sliceid)) {
			Slice newSlice = new Slice(sliceid);
			ClientLogger.LOG.trace("Creating new slice " + sliceid);
			sliceMap.put(sliceid,newSlice);
		}
		
		Slice slice =  sliceMap.get(sliceid);
		Partition p = getPartition(sliceid);
		ClientLogger.LOG.trace("slice " + slice.getId() + " has partition " +  p);
		if(p!=null)
			p.addSlice(slice);
		
	}
	
	/**
	 * Linear search returning the first partition whose containsSlice accepts the id, or null.
	 */
	private Partition getPartition(UUID sliceid) {
		for(Partition p: partitionList) {
			if(p.containsSlice(sliceid))
				return p;
		}
		return null;
	}
	
	@Override
	public void listPartitions(IoSession session) {
	}

	@Override
	public void listSlices(IoSession session) {
	}

	@Override
	public void listFileGroup(IoSession session) {
	}
	
	@Override
	public void createFileGroup(IoSession session, UUID partition,
			UUID identifier, UUID[] sliceList, UUID mySlice, String[] prefixList) {
	}

	/**
	 * If the file group is already registered the received info is ignored.
	 */
	@Override
	public void fileGroupList(IoSession session, UUID fileGroupID,
			UUID[] sliceList, String[] pathList) {
		// A group already known keeps its original slices and paths, so a repeated announcement
		// changes nothing.
		if(fileGroupList.containsUUID(fileGroupID)) {
			ClientLogger.LOG.trace("Received fg info for already registered group " + fileGroupID);
			return;
		}
		
		// Slices are resolved through sliceMap so that the group and partitionDetails work on the
		// same Slice objects.
		List<Slice> slices = new ArrayList<Slice>();
		for (UUID u: sliceList) {
			if(!sliceMap.containsKey(u)) {
				ClientLogger.LOG.trace("Creating new slice "+  u);
				Slice newSlice = new Slice(u);
				sliceMap.put(u,newSlice);
			}
			slices.add(sliceMap.get(u));
		}
		
		// The order of sliceList is kept, which matters because FileGroup picks a slice by index
		// from a hash of the path.
		FileGroup fg = new FileGroup(fileGroupID, this, slices, pathList);
		fileGroupList.addFileGroup(fg);
			
	}

	@Override
	public void partitionDetails(IoSession session, UUID partitionUUID,
			String description, long freeSpace, long totalSpace, UUID[] slices) {
		// The partition is created on its first report, while its connection and space figures are
		// refreshed on every report, so a reconnect rebinds it to the new session.
		if(!partitionList.containsUUID(partitionUUID)) {
			partitionList.addPartition(new Partition(partitionUUID));
		}
		Partition sp = partitionList.get(partitionUUID);
		sp.setConnection(session);
		sp.setDescription(description);
		sp.setFreeSpace(freeSpace);
		sp.setTotalSpace(totalSpace);
		
		// Every listed slice, new or already known, ends up pointing at this partition.
		for(UUID u: slices) {
			Slice s;
			if(sliceMap.containsKey(u)) {
				s = sliceMap.get(u);
			} else {
				ClientLogger.LOG.trace("Creating slice " + u);
				s = new Slice(u);
				s.setPartition(sp);
				sliceMap.put(u,s);
			}
			
			s.setPartition(sp);
		}
		
		// Wakes any thread waiting on this object's monitor once partition state has been updated.
		synchronized (this) {
			notifyAll();
		}
	}

	@Override
	public void fileSegment(IoSession session, long fid, long offset,
			ByteBuffer content) {
		
		// Segments for a fid with no registered listener, such as one already closed, are dropped.
		Map<Long, ReceiveFileListener> handlers = (Map<Long, ReceiveFileListener>)session.getAttribute(KEY_FID_LIST);
		if (handlers.containsKey(fid)) {
			ReceiveFileListener listener = handlers.get(fid);
			listener.receiveBytes(session, offset, content);
		}
	}

	@Override
	public void closeFile(IoSession session, long fid, MessageType.FinishType reason, String digest) {
		Map<Long, ReceiveFileListener> handlers = (Map<Long, ReceiveFileListener>)session.getAttribute(KEY_FID_LIST);
		
		// Closes other than a user-requested end of file are logged at info level.
		if(reason != MessageType.FinishType.USER_REQUESTED) 
			ClientLogger.LOG.info("Close file for " + reason  +", fid: "  + fid);
		else
			ClientLogger.LOG.trace("End of file, fid: " + " " +  fid);
			
			
		// An unknown fid is ignored; a known listener is finished first and then removed.
		if (handlers.containsKey(fid)) {
			ReceiveFileListener listener = handlers.get(fid);
			ClientLogger.LOG.trace("Calling handler  " + listener.getClass());
			listener.finishFile(session, fid, reason, digest);
			handlers.remove(fid);
		}
	}

	@Override
	public void pathDetails(IoSession session, UUID fileGroup, String path,
			int result, long size, long date) {
		// Removals are collected and applied after the loop, since removing from the set while
		// iterating it would throw ConcurrentModificationException.
		List<BlockingActionCallback> removeList = new ArrayList<BlockingActionCallback>();
		Set<BlockingActionCallback> callList = (Set<BlockingActionCallback>)session.getAttribute(BLOCKED_ACTION_LIST);
	
		synchronized (callList) {
			for(BlockingActionCallback cb: callList) {
				// Only file-type lookups for the same group UUID and path take this reply; other
				// callbacks pending on the session are skipped.
				if (!((cb instanceof FileTypeBlockingAction)||(cb instanceof FileTypeListBlockingAction)) ||
						!cb.willHandle(fileGroup,path)) {
					continue;
				}
	
				FileGroup group = fileGroupList.get(fileGroup);
				// Each reply is wrapped as a SwapFile bound to the local FileGroup object before
				// being handed to the callback.
				SwapFile sf = new SwapFile(group, path, result, date, size);
				cb.resultsReceived(session, sf);
				// A callback finished for this session is dropped from its set; otherwise it stays
				// to take further replies from the same session.
				if (cb.isFinished(session))
					removeList.add(cb);
			}
			callList.removeAll(removeList);
		}
	}

	@Override
	public void listDirectoryResult(IoSession session, UUID fileGroup,
			String path, String[] result) {
		// Same pattern as pathDetails, but only directory listings match, and the raw name array
		// is handed on to be merged later by aggregateResults.
		List<BlockingActionCallback> removeList = new ArrayList<BlockingActionCallback>();
		Set<BlockingActionCallback> callList = (Set<BlockingActionCallback>)session.getAttribute(BLOCKED_ACTION_LIST);
		
		synchronized (callList) {
			for(BlockingActionCallback cb: callList) {
				if (!(cb instanceof DirectoryListBlockingAction) ||
					!cb.willHandle(fileGroup, path)) {
					continue;
				}
				
				cb.resultsReceived(session, result);
				if(cb.isFinished(session))
					removeList.add(cb);
				
			}
			callList.removeAll(removeList);
		}
	}

	////// Requests received from the remote side on the client. Do not do anything in these methods.
	
	@Override
	public void deletePath(IoSession session, UUID group, String path) {
		// do nothing
	}

	@Override
	public void deleteImmediate(IoSession session, UUID group, String path) {
		// do nothing
	}

	@Override
	public void getPathDetails(IoSession session, UUID fileGroup,
			String[] pathList) {
	}

	@Override
	public void listDirectory(IoSession session, UUID fileGroup,
			String directory) {
	}
	
	@Override
	public void randomAccessOpen(IoSession session, UUID group,
			String path, long fid) {
	}

	@Override
	public void requestFileStream(IoSession session, UUID fileGroup, String fileName, long fid,
			long offset, long requestLength) {
	}

	@Override
	public void requestFileSegment(IoSession session, long fid, long offset,
			int length) {
	}

	@Override
	public void transmitFileStream(IoSession session, UUID fileGroup, String fileName, long fid) {
	}
	}
