/*
 * Bridges MINA events to this node's listener lists: session events go to the session listeners,
 * and each received SwapMessage is split into records and routed by type to file group, file IO or
 * node listeners. A message's content is a flat array in which every record occupies as many
 * fields as its type declares segments, so messageReceived loops over records and passes each
 * dispatcher the whole array plus the record's start offset. Dispatchers cast fields by position
 * and call the matching method on every listener in registration order. Any exception reaching
 * exceptionCaught is logged and closes the session.
 */
package org.seldenix.node.communication;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.NDC;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.ssl.SslFilter;
import org.seldenix.node.communication.protocol.MessageType;
import org.seldenix.node.communication.protocol.SwapMessage;

/**
 * Dispatches received SwapMessages to the registered listeners.
 * 
 */
public class NetworkIOHandler extends IoHandlerAdapter {

	/**
	 * Registration order is dispatch order; adding a listener twice makes it run twice, and remove
	 * drops only one occurrence.
	 */
	private List<NetworkFileGroupListener> filegroupListenerList = Collections.synchronizedList(new ArrayList<NetworkFileGroupListener>() );
	private List<NetworkSessionListener> sessionListenerList = Collections.synchronizedList(new ArrayList<NetworkSessionListener>() );
	// copy on write: a SwapOutputStream adds and removes itself while messages are dispatched
	private List<NetworkFileIOListener> fileIOListenerList = new CopyOnWriteArrayList<NetworkFileIOListener>();
	private List<NetworkNodeListener> nodeListenerList = Collections.synchronizedList(new ArrayList<NetworkNodeListener>() );
	/**
	 * When true, messageReceived logs each message type with its record count and the total
	 * dispatch time at debug level.
	 */
	boolean timing = false;

	public void addNetworkFileGroupListener(NetworkFileGroupListener l) {
		filegroupListenerList.add(l);
	}

	public void removeNetworkFileGroupListener(NetworkFileGroupListener l) {
		filegroupListenerList.remove(l);
	}

	public void addNetworkSessionListener(NetworkSessionListener l) {
		sessionListenerList.add(l);
	}

	public void removeNetworkSessionListener(NetworkSessionListener l) {
		sessionListenerList.remove(l);
	}
	
	public void addNetworkNodeListener(NetworkNodeListener l) {
		nodeListenerList.add(l);
	}

	public void removeNetworkNodeListener(NetworkNodeListener l) {
		nodeListenerList.remove(l);
	}
	
	public void addNetworkFileIOListener(NetworkFileIOListener l) {
		fileIOListenerList.add(l);
	}

	public void removeNetworkFileIOListener(NetworkFileIOListener l) {
		fileIOListenerList.remove(l);
	}

	/**
	 * Calls the adapter default first, then each session listener; an exception from one listener
	 * skips the rest and propagates to MINA.
	 */
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		super.sessionClosed(session);
		for(NetworkSessionListener l : sessionListenerList)
			l.sessionClosed(session);
	}


	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		super.sessionIdle(session, status);
		for(NetworkSessionListener l : sessionListenerList)
			l.sessionIdle(session, status);
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		super.sessionCreated(session);
		for(NetworkSessionListener l : sessionListenerList)
			l.sessionCreated(session);
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		super.sessionOpened(session);
		for(NetworkSessionListener l : sessionListenerList)
			l.sessionOpened(session);
	}

	/**
	 * Final so subclasses cannot keep a session open after an error: the failure is logged with
	 * the session and the connection is closed.
	 */
	@Override
	public final void exceptionCaught(
			IoSession session, 
			Throwable cause)
			throws Exception {
		CommunicationLogger.LOG.error("Exception caught. Session: "+session.toString(), cause);
		session.close();
	}

	public final boolean isTiming() {
		return timing;
	}

	public final void setTiming(boolean timing) {
		this.timing = timing;
	}

	/**
	 * Final so every subclass routes messages through the same record-splitting loop below.
	 */
	@Override
	public final void messageReceived(IoSession session, Object objMsg)
			throws Exception {
		// SslFilter notifications reach the handler as messages; they are logged at trace level
		// and never dispatched.
		if (objMsg instanceof SslFilter.SslFilterMessage) {
			CommunicationLogger.LOG.trace("ssl message: " + objMsg);
			return;
		}
		
		// Anything else must be a SwapMessage; another type throws ClassCastException, which MINA
		// passes to exceptionCaught, closing the session.
		SwapMessage message = (SwapMessage) objMsg;

		// Records per message: with 3 segments per record and 9 content values, reps is 3 and
		// records start at 0, 3 and 6. Integer division drops a trailing partial record, so 10
		// values still give 3. A type with no segments is dispatched exactly once, with start 0.
		int reps = message.getType().getSegments().length > 0 ? message.getContent().length / message.getType().getSegments().length : 1;
		
		// The start time both measures dispatch and tags the log4j NDC, so every log line written
		// during this dispatch, including listener logging, carries the same value.
		long startTime = System.currentTimeMillis();
		NDC.push(Long.toString(startTime));
		try {
			if(timing) CommunicationLogger.LOG.debug("Message type received " + 
					message.getType() + " reps " + reps);
		
			for(int i = 0; i < reps; i++) {
		
				// Offset of this record's first field; dispatchers index relative to it.
				int start = i * message.getType().getSegments().length;
	
				switch (message.getType()) {
			
				case CREATE_FG:
					dispatchCreateFg(session, message.getContent(), start);
					break;
				case SLICE_ONLINE:
					dispatchSliceOnline(session, message.getContent(), start);
					break;
				case LIST_FG:
					dispatchListFg(session, message.getContent(), start);
					break;
				case FG_LIST:
					dispatchFgList(session, message.getContent(), start);
					break;
				case LIST_PARTITIONS:
						dispatchListPartitions(session, message.getContent(), start);
						break;
				case PARTITION_DETAILS:
					dispatchPartitionDetails(session, message.getContent(), start);
					break;
				case FILE_SEGMENT:
					dispatchFileSegment(session, message.getContent(), start);
					break;
				case REQUEST_FILE_STREAM:
					dispatchRequestFileStream(session, message.getContent(), start);
					break;
				case CLOSE_FILE:
					dispatchCloseFile(session, message.getContent(), start);
					break;
				case TRANSMIT_FILE_STREAM:
					dispatchTransmitFileStream(session, message.getContent(), start);
					break;
				case LIST_SLICES:
					dispatchListSlices(session, message.getContent(), start);
					break;
				case GET_PATH_DETAILS:
					dispatchGetPathDetails(session, message.getContent(), start);
					break;
				case PATH_DETAILS:
					dispatchPathDetails(session, message.getContent(), start);
					break;
				case RANDOM_ACCESS_OPEN:
					dispatchRandomAccessOpen(session, message.getContent(), start);
					break;
				case REQUEST_FILE_SEGMENT:
					dispatchRequestFileSegment(session, message.getContent(), start);
					break;
				case LIST_DIRECTORY:
					dispatchListDirectory(session, message.getContent(), start);
					break;
				case LIST_DIRECTORY_RESULT:
					dispatchListDirectoryResult(session, message.getContent(), start);
					break;
				case DELETE_IMMEDIATE:
					dispatchDeleteImmediate(session, message.getContent(), start);
					break;
				case DELETE_PATH:
					dispatchDeletePath(session, message.getContent(), start);
					break;
				case LIST_PEERS:
					dispatchListPeers(session, message.getContent(), start);
					break;
				case LIST_PEER_RESULT:
					dispatchListPeerResult(session, message.getContent(), start);
					break;
				// An unknown type is logged once per record and the loop continues, so remaining
				// records are still processed.
				default:
					CommunicationLogger.LOG.error("Unhandled message type: " + message.getType());
				}
		
			}	
		
			// Elapsed time covers every record and every listener call.
			if(timing) CommunicationLogger.LOG.debug("Dispatch finished, time: "+(System.currentTimeMillis() - startTime));
		
		} finally {
			// Popping in finally keeps the thread's diagnostic context from growing when a
			// listener throws.
			NDC.pop();
		}
	}
	
	/**
	 * Record layout: file group UUID, then path String; a value of another type throws
	 * ClassCastException.
	 */
	private void dispatchDeleteImmediate(IoSession session, Object[] content,
			int start) {
		final UUID group = (UUID) content[0 + start];
		final String path = (String) content[1 + start];
		
		for (NetworkFileIOListener l : fileIOListenerList)
			l.deleteImmediate(session, group, path);
	}

	private void dispatchDeletePath(IoSession session, Object[] content,
			int start) {
		final UUID group = (UUID) content[0 + start];
		final String path = (String) content[1 + start];
		
		for (NetworkFileIOListener l : fileIOListenerList)
			l.deletePath(session, group, path);
	}

	private void dispatchCloseFile(IoSession session, Object[] content, int start) {
		// Numeric fields are unboxed from Long or Integer, so a null there throws
		// NullPointerException before any listener runs.
		final long fid = (Long)content[0+start];
		final MessageType.FinishType reason = (MessageType.FinishType)content[1+start];
		final String digest = (String)content[2+start];
		
		for(NetworkFileIOListener l : fileIOListenerList) 
			l.closeFile(session, fid, reason, digest);
	}

	/**
	 * Record layout: partition, file group, slice array, this node's slice, prefix array. The same
	 * array instances go to every listener, so one listener altering them changes what later ones
	 * see.
	 */
	private void dispatchCreateFg(IoSession session, Object[] content, int start) {
		final UUID partition = (UUID) content[0 + start];
		final UUID fgid = (UUID) content[1 + start];
		final UUID[] sliceList = (UUID[]) content[2 + start];
		final UUID mySlice = (UUID) content[3+start];
		final String[] prefixList = (String[])content[4+start];

		for (NetworkFileGroupListener l : filegroupListenerList)
			l.createFileGroup(session, partition, fgid, sliceList, mySlice, prefixList);

	}

	/**
	 * Record layout: file group, slice array, prefix array, with prefixes ordered to match slices.
	 */
	private void dispatchFgList(IoSession session, Object[] content, int start) {
		final UUID fileGroupID = (UUID) content[0 + start];
		final UUID[] sliceList = (UUID[]) content[1 + start];
		final String[] pathList = (String[]) content[2 + start];

		for (NetworkFileGroupListener l : filegroupListenerList)
			l.fileGroupList(session, fileGroupID, sliceList, pathList);

	}

	/**
	 * Record layout: fid (Long), offset (Long), data (ByteBuffer).
	 */
	private void dispatchFileSegment(IoSession session, Object[] content, int start) {
		final long fid = (Long) content[0 + start];
		final long offset = (Long) content[1 + start];
		final ByteBuffer data = (ByteBuffer) content[2 + start];

		for (NetworkFileIOListener l : fileIOListenerList)
			l.fileSegment(session, fid, offset, data);
	}

	/**
	 * The path field is an array, so one record asks about several paths.
	 */
	private void dispatchGetPathDetails(IoSession session, Object[] content,
			int start) {
		final UUID fileGroup = (UUID) content[0 + start];
		final String[] pathList = (String[]) content[1 + start];

		for (NetworkFileIOListener l : fileIOListenerList)
			l.getPathDetails(session, fileGroup, pathList);
	}

	private void dispatchListDirectory(IoSession session, Object[] content,
			int start) {
		final UUID fileGroup = (UUID) content[0 + start];
		final String directory = (String) content[1 + start];

		for (NetworkFileIOListener l : fileIOListenerList)
			l.listDirectory(session, fileGroup, directory);
	}

	/**
	 * Record layout: file group, directory, entry array.
	 */
	private void dispatchListDirectoryResult(IoSession session,
			Object[] content, int start) {
		final UUID fileGroup = (UUID) content[0 + start];
		final String directory = (String) content[1 + start];
		final String[] contents = (String[]) content[2 + start];

		for (NetworkFileIOListener l : fileIOListenerList)
			l.listDirectoryResult(session, fileGroup, directory, contents);
	}

	/**
	 * Reads no fields; content and start are unused, as in the other list requests below.
	 */
	private void dispatchListPartitions(IoSession session, Object[] content,
			int start) {
		CommunicationLogger.LOG.trace("call dispatchListPartitions");
		for (NetworkFileGroupListener l : filegroupListenerList)
			l.listPartitions(session);
	}

	/**
	 * Record layout: partition UUID, description, free and total space as Longs, slice array.
	 */
	private void dispatchPartitionDetails(IoSession session, Object[] content,
			int start) {
		final UUID partitionUUID = (UUID) content[0 + start];
		final String description = (String) content[1 + start];
		final long freeSpace = (Long) content[2 + start];
		final long totalSpace = (Long) content[3 + start];
		final UUID[] slices = (UUID[]) content[4 + start];

		for (NetworkFileGroupListener l : filegroupListenerList)
			l.partitionDetails(session, partitionUUID, description, freeSpace, totalSpace, slices);

	}

	/**
	 * result is boxed as Integer, while size and modification time are Longs.
	 */
	private void dispatchPathDetails(IoSession session, Object[] content,
			int start) {

		final UUID fileGroup = (UUID) content[0 + start];
		final String path = (String) content[1 + start];
		final int result = (Integer) content[2 + start];
		final long size = (Long) content[3 + start];
		final long modDate = (Long) content[4 + start];

		for (NetworkFileIOListener l : fileIOListenerList)
			l.pathDetails(session, fileGroup, path, result, size, modDate);
	}

	/**
	 * Record layout: file group, path, fid (Long).
	 */
	private void dispatchRandomAccessOpen(IoSession session, Object[] content,
			int start) {
		final UUID fileGroup = (UUID) content[0 + start];
		final String path = (String) content[1 + start];
		final long fid = (Long) content[2 + start];

		for (NetworkFileIOListener l : fileIOListenerList)
			l.randomAccessOpen(session, fileGroup, path, fid);
	}

	/**
	 * The length field is an Integer here, unlike the Long length of a stream request.
	 */
	private void dispatchRequestFileSegment(IoSession session,
			Object[] content, int start) {
		final long fid = (Long) content[0 + start];
		final long offset = (Long) content[1 + start];
		final int length = (Integer) content[2 + start];

		for (NetworkFileIOListener l : fileIOListenerList)
			l.requestFileSegment(session, fid, offset, length);
	}

	/**
	 * Record layout: file group, path, fid, offset, maximum length, all three numbers as Longs.
	 */
	private void dispatchRequestFileStream(IoSession session, Object[] content,
			int start) {
		final UUID fileGroup = (UUID) content[0 + start];
		final String path = (String) content[1 + start];
		final long fid = (Long) content[2 + start];
		final long offset = (Long) content[3 + start];
		final long requestLength = (Long) content[4 + start];

		for (NetworkFileIOListener l : fileIOListenerList)
			l.requestFileStream(session, fileGroup, path, fid, offset, requestLength);
	}

	/**
	 * Record layout: a single slice UUID.
	 */
	private void dispatchSliceOnline(IoSession session, Object[] content,
			int start) {
		final UUID slice = (UUID) content[0 + start];

		for (NetworkFileGroupListener l : filegroupListenerList)
			l.sliceOnline(session, slice);
	}

	private void dispatchListFg(IoSession session, Object[] content, int start) {
		for (NetworkFileGroupListener l : filegroupListenerList)
			l.listFileGroup(session);
	}

	/**
	 * Record layout: file group, path, fid (Long).
	 */
	private void dispatchTransmitFileStream(IoSession session, Object[] content, int start) {
		final UUID fileGroup = (UUID)content[0+start];
		final String pathname = (String)content[1+start];
		final long fid = (Long)content[2+start];
	
		for(NetworkFileIOListener l : fileIOListenerList)
			l.transmitFileStream(session, fileGroup, pathname, fid);
	}
	
	private void dispatchListSlices(IoSession session, Object[] content, int start) {
		for (NetworkFileGroupListener l : filegroupListenerList)
			l.listSlices(session);
	}
	
	private void dispatchListPeers(IoSession session, Object[] content, int start) {
		for (NetworkNodeListener l : nodeListenerList)
			l.listPeers(session);
	}
	
	/**
	 * array() returns the buffer's whole backing array regardless of position and limit, and
	 * throws for buffers without an accessible array such as read-only ones.
	 */
	private void dispatchListPeerResult(IoSession session, Object[] content, int start) {
		byte[] bytes = ((ByteBuffer)content[0+start]).array();
		final int port = (Integer)content[1+start];
	
		for (NetworkNodeListener l : nodeListenerList)
			l.listPeerResult(session, bytes, port);
	}

}
