package org.seldenix.client;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.core.session.IoSession;
import org.seldenix.node.communication.protocol.MessageCreator;
import org.seldenix.node.communication.protocol.MessageType;

/**
 * This class should maintain a consistent view of the partitions that
 * it knows about over the network. There should only be one FileGroup
 * object per remote FileGroup and other slices should be queried for 
 * changes inside this FileGroup.
 */
public class FileGroup implements Comparable<FileGroup> {
	private UUID groupIdentifier;
	private ClientNetworkListener handler;
	private List<Slice> sliceList;
	private transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private final transient MessageDigest digest;
	private String[] storageNamespace;
	private long nextFid;
	
	public FileGroup(UUID groupIdentifier, ClientNetworkListener handler, List<Slice> sliceList, String[] storageNamespace) {
		this.groupIdentifier = groupIdentifier;
		this.handler = handler;
		this.sliceList = new ArrayList<Slice>(sliceList);
		this.storageNamespace = storageNamespace;
		// Fids start at the low 64 bits of the group UUID, so each group's sequence starts from
		// its own identifier.
		this.nextFid = groupIdentifier.getLeastSignificantBits();
		//We listen to the Slice objects and if they turn off-/on-line we know if the FileGroup is active.
		for(Slice slice: sliceList) {
			// Fires "active" only when a partition changes to or from null. The old value passed
			// is the state assumed before the change.
			slice.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					ClientLogger.LOG.trace("fg slice listener " + evt.getPropertyName() + " val " + evt.getNewValue());
					if(evt.getPropertyName().equals("partition")) {
						if(evt.getOldValue()==null)
							pcs.firePropertyChange("active", false, isActive());
						else if(evt.getNewValue()==null)
							pcs.firePropertyChange("active",true, isActive());
					}	
				}
			});
		}
		
		try {
			// One digest per group. calculateSliceIndex locks on it because MessageDigest keeps
			// state between calls.
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// not something that should occur.
			throw new RuntimeException(e);
		}
	}

	public long getNextFid() {
		return nextFid++;
	}
	
	public String getCombinedNameSpace() {
		return getCombinedNameSpace("/");
	}
	
	public String getCombinedNameSpace(String join) {
		if(storageNamespace == null) 
			return null;
		
		// Needs at least one element. Example: {"a","b"} joined with "/" gives "a/b".
		String s=storageNamespace[0];
		for (int i=1; i < storageNamespace.length; i++) {
			s += join + storageNamespace[i];
		}
		
		return s;
	}

	public List<Slice> getSliceList() {
		return Collections.unmodifiableList(sliceList);
	}
	
	/**
	 * The namespace for the directories on each slice used to form the full prefix in each {@link
	 * Slice} context.
	 * @return
	 */
	public String[] getStorageNamespace() {
		return Arrays.copyOf(storageNamespace, storageNamespace.length);
	}

	void setGroupIdentifier(UUID groupIdentifier) {
		this.groupIdentifier = groupIdentifier;
	}

	public UUID getGroupIdentifier() {
		return groupIdentifier;
	}


	/**
	 * Estimate of the free space available to this FileGroup: the smallest free space of the
	 * {@link Partition}s backing the slices, multiplied by the number of slices.
	 * @return the estimate, or -1 if the FileGroup is not active
	 */
	public long getFreeSpace() {
		if(!isActive())
			return -1;
		
		// Example: free spaces 10 and 4 on two slices give 4 * 2 = 8. Slices on one partition each
		// count its free space.
		long minFree = Long.MAX_VALUE;
		for (Slice s: sliceList) {
			if (s.getPartition().getFreeSpace() < minFree) 
				minFree = s.getPartition().getFreeSpace();
		}
		return minFree*sliceList.size();
	}
	
	public long getTotalSpace() {
		long total=0;
		if(!isActive())
			return -1;
		for(Slice s: sliceList) {
			// A partition holding several slices of this group is added once per slice.
			total += s.getPartition().getTotalSpace();
		}
		return total;
	}
	
	/**
	 * Returns true if all the slices that are part of this file-group
	 * is currently part of a connected partition.
	 * @return
	 */
	public boolean isActive() {
		for(Slice slice: sliceList) {
			if(slice.getPartition()==null)
				return false;
		}
		return true;
	}
	
	public Slice calculateSliceForPath(String path) {
		return getSlice(calculateSliceIndex(path));
	}
	
	public Slice getSlice(int index) {
		return sliceList.get(index);
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}
	

	private int calculateSliceIndex(String path) {
		// Leading slashes are stripped so "/a" and "a" map to the same slice.
		while(path.startsWith("/")) {
			path = path.substring(1);
		}
		synchronized (digest) {
			digest.reset();
			digest.update(path.getBytes());	
			// The 16 digest bytes form a signed number that may be negative. BigInteger.mod always
			// returns 0 to size-1, and an empty slice list throws ArithmeticException.
			BigInteger bi = new BigInteger(digest.digest());
			return bi.mod(BigInteger.valueOf(sliceList.size())).intValue();
		}
	}
	
	/**
	 * 
	 * @param path
	 * @return The file-details about the file or null if path is null
	 * @throws InterruptedException
	 */
	public SwapFile getFileDetails(String path) throws InterruptedException {
		FileTypeBlockingAction cb = new FileTypeBlockingAction(this, path);
		boolean allActive = true;
		
		if(path==null)
			return null;
		
		/*
		 * Send out requests
		 */
		Set<IoSession> asked = new HashSet<IoSession>();
		// Inactive slices are not asked, and allActive records that.
		for(Slice slice: getSliceList()) {
			if(slice.isActive()) {
				IoSession session = slice.getPartition().getConnection();
				// one request per node, which answers for all its slices
				if(asked.add(session)) {
					handler.addBlockingCallback(session,cb);
					session.write(MessageCreator.getPathDetails(getGroupIdentifier(), path));
				}
			} else
				allActive = false;
		}
		// Called only after every request is sent. If no slice was active, the call finishes at
		// once.
		cb.startupFinished();
		SwapFile result = cb.getResult();
		// NOT_FOUND is not conclusive when a slice was not asked, so it is reported as type 3.
		if (result.getType() == SwapFile.NOT_FOUND && !allActive)
			result.setType(3);
		return result;
	}
	
	/**
	 * 
	 * @param pathList
	 * @return
	 * @throws InterruptedException
	 */
	public SwapFile[] getFileDetails(String[] pathList) throws InterruptedException {
		FileTypeListBlockingAction cb = new FileTypeListBlockingAction(this, pathList);
		boolean allActive = true;
		// An empty list returns an empty array without using the network.
		if(pathList==null || pathList.length==0) {
			return new SwapFile[0];
		}
		
		/*
		 * Send out requests
		 */
		Set<IoSession> asked = new HashSet<IoSession>();
		for(Slice slice: getSliceList()) {
			if(slice.isActive()) {
				IoSession session = slice.getPartition().getConnection();
				if(asked.add(session)) {
					handler.addBlockingCallback(session,cb);
					session.write(MessageCreator.getPathDetails(getGroupIdentifier(), pathList));
				}
			} else 
				allActive = false;
		}
		cb.startupFinished();
		SwapFile result[] = cb.getResult();
		for(SwapFile sf: result) {
			if ((sf.getType() == SwapFile.NOT_FOUND) && !allActive)  {
				sf.setType(3);
			} 
		}
		return result;
	}
	
	/**
	 * @param path
	 * @return
	 * @throws InterruptedException
	 */
	public String[]  listFiles(String path, boolean fullPath) throws InterruptedException {
		//We remove any leading '/'
		while (path.startsWith("/"))
			path = path.substring(1);
		
		DirectoryListBlockingAction cb = new DirectoryListBlockingAction(this, path, fullPath);
		Set<IoSession> asked = new HashSet<IoSession>();
		for (Slice slice: getSliceList()) {
			// Inactive slices are skipped silently, so the listing covers only connected slices.
			if(slice.isActive()) {
				IoSession session = slice.getPartition().getConnection();
				if(asked.add(session)) {
					handler.addBlockingCallback(session,cb);
					session.write(MessageCreator.listDirectory(getGroupIdentifier(), path));
				}
				
			}
		}
		
		cb.startupFinished();
		return cb.getResult();
	}
	
	public void uploadFile(String path, FileChannel channel) throws IOException {

		final int BLOCK_SIZE = 512 * 1024; //512K
		
		long fid = this.getNextFid();
		ReceiveFileListener listener = new ReceiveFileListener(fid);
		MessageDigest uploadDigest;
		try {
			uploadDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException("Cannot create digest", e);
		}
		if (!isActive()) {
			throw new IOException("fileGroup not active");
		}
		
		IoSession session = getIoSession(path);
		if (session == null) {
			throw new IOException("No session for uuid " + this + " path " + path);
		}

		ByteBuffer sendBuffer = ByteBuffer.allocate(BLOCK_SIZE);
		// Registered before the transmit request, so an early close from the remote side is not
		// missed.
		handler.setReceiveFileListener(session, listener);
		session.write(MessageCreator.transmitFileStream(getGroupIdentifier(), path, fid));
		
		try {
			long runningOffset = channel.position();
			
			/*
			 * Read a buffer of 512K up until EOF or remote close.
			 */
			while (channel.read(sendBuffer) >= 0 && !listener.isFinished()) {
				if (sendBuffer.remaining() == 0) {
					
					sendBuffer.flip();
					int toSend = sendBuffer.remaining();
					int position = sendBuffer.position();
					// update() consumes the buffer, so restoring the position sends the same bytes
					// that were digested.
					uploadDigest.update(sendBuffer);
					sendBuffer.position(position);
					ClientLogger.LOG.trace("Writing buffer of size: " + sendBuffer.remaining());
					// Waiting on each write keeps one buffer in flight, since sendBuffer is reused
					// after clear().
					session.write(MessageCreator.fileSegment(fid, runningOffset, sendBuffer)).awaitUninterruptibly();

					// Example: starting at position 0, the third block is sent at offset 1048576.
					runningOffset += toSend;
					sendBuffer.clear();
				}
			}

			if (sendBuffer.position() > 0 && !listener.isFinished()) {
				sendBuffer.flip();
				int position = sendBuffer.position();
				uploadDigest.update(sendBuffer);
				sendBuffer.position(position);
				ClientLogger.LOG.trace("cleanup, Writing buffer of size: "
						+ sendBuffer.remaining());
				session.write(
						MessageCreator.fileSegment(fid, runningOffset,
								sendBuffer)).awaitUninterruptibly();
			}

			//Encode digest bytes.
			byte[] digestBytes = uploadDigest.digest();
			// The hex MD5 of all sent bytes travels in the closing message.
			String digestString = MessageCreator.asHexString(digestBytes);

			// No close is sent if the remote side already ended the transfer.
			if (!listener.isFinished()) {
				session.write(MessageCreator.closeFile(fid,
						MessageType.FinishType.USER_REQUESTED, digestString));
			}
		} catch (IOException ioe) {
			ClientLogger.LOG.error("Error reading " + path, ioe);
			// The remote side is told of the read failure with IO_ERROR and no digest, then the
			// exception is rethrown.
			session.write(MessageCreator.closeFile(fid,
					MessageType.FinishType.IO_ERROR, null));
			throw ioe;
		}
		// A transfer ended by the remote side is an error, reported with the listener's reason.
		if (listener.isFinished()) {
			throw new IOException("Upload of " + path + " closed, " + listener.getReason());
		}
	}
	
	IoSession getIoSession(String path) {
		IoSession session = null;
		Slice slice =  calculateSliceForPath(path);
		
		if(slice.isActive()) {
			session = slice.getPartition().getConnection();
		}
		
		return session;
	}
	
	/**
	 * @return the handler for this file group.
	 */
	ClientNetworkListener getHandler() {
		return handler;
	}
	
	@Override
	public int compareTo(FileGroup o) {
		// The same group id compares equal. Otherwise namespaces compare element by element, and a
		// strict prefix sorts first, e.g. {"a"} before {"a","b"}. Equal namespaces fall back to
		// the UUID.
		if(o.groupIdentifier.equals(this.groupIdentifier)) 
			return 0;
		
		for (int i=0; i<storageNamespace.length; i++) {
			if(o.storageNamespace.length <= i) {
				return 1;
			} else if(!storageNamespace[i].equals(o.storageNamespace[i])) {
				return storageNamespace[i].compareTo(o.storageNamespace[i]);
			}
		}
		//this has the same elements as o, or o has more
		return storageNamespace.length < o.storageNamespace.length ? -1 : groupIdentifier.compareTo(o.groupIdentifier);
		
		
	}
	
	
	
}
