/*
 * Handles the storage node's side of the network protocol: uploads, downloads, random reads,
 * deletes and announcements that slices are online. A map from slice to session, guarded by
 * locking on itself, records which connection serves each slice. Per-connection state is kept in
 * session attributes: the announced slice list, open files under "file"+fid, MD5 digests under
 * "digest"+fid, and pending parent-path checks under "group:path". An upload runs openChannel,
 * then fileSegment for each chunk, then closeFile. requestFileStream streams a whole read on its
 * own thread, and randomAccessOpen followed by requestFileSegment serves reads at given offsets.
 */
package org.seldenix.node.storage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.seldenix.node.communication.NetworkFileGroupListener;
import org.seldenix.node.communication.NetworkFileIOListener;
import org.seldenix.node.communication.NetworkSessionListener;
import org.seldenix.node.communication.protocol.MessageCreator;
import org.seldenix.node.communication.protocol.MessageType.FinishType;
import org.seldenix.node.communication.protocol.SwapMessage;
import org.seldenix.node.storage.disk.DiskPartitionManager;

/**
 * Every callback receives the session that sent the message, and replies are written back to that
 * same session unless a slice's owner is looked up in sliceLookup.
 */
public class StorageNetworkHandler implements RemoteFileGroupActions,
		NetworkSessionListener, NetworkFileIOListener, NetworkFileGroupListener {
	
	
	/**
	 * deletes files where digest on upload mismatches
	 */
	private boolean deleteDigestMismatch = true;
	
	/**
	 * When true, closeFile deletes a writable file that was closed with any reason other than
	 * USER_REQUESTED and had no digest tracked.
	 */
	private boolean deleteUnsuccessfulFinish = true;
	
	/**
	 * do not delete open files when a session is closed.
	 */
	private boolean deleteOpenFilesOnClose = false;
	/**
	 * Several slices can map to one session, and announcing a slice again replaces its earlier
	 * session; every read and write happens inside synchronized(sliceLookup).
	 */
	private final Map<UUID, IoSession> sliceLookup = new HashMap<UUID, IoSession>();
	private FileGroupManager fgm;
	private DiskPartitionManager dpm;

	public StorageNetworkHandler(FileGroupManager fgm, DiskPartitionManager dpm) {
		this.fgm = fgm;
		this.dpm = dpm;
		// Hands the manager this handler as its RemoteFileGroupActions, so the manager can reach
		// remote slices through it.
		fgm.setRemoteActions(this);
	}
	
	private static final String KEY_SLICEMAP = "slicemap";
	private static final String KEY_XFER_DIGEST_PREFIX = "digest";
	/**
	 * Per-fid keys are made by concatenation, e.g. fid 7 gives "file7" and "digest7";
	 * sessionClosed finds open files by this prefix, so no other attribute key may start with
	 * "file".
	 */
	private static final String KEY_FILE_PREFIX = "file";
	
	/**
	 * Sends only when the group is active and the path is local; the seen set makes a session that
	 * holds several of the group's slices get one message, and slices with no session are skipped.
	 */
	public void broadcastDelete( FileGroup fg, String path ) {
		Set<IoSession> seen = new HashSet<IoSession>();
		SwapMessage msg = MessageCreator.immediateDelete(fg, path);
		
		if( fg.isActive() && fg.isLocalPath(path) ) {
			synchronized( sliceLookup ) {
				for( UUID slice : fg.getSliceList() ) {
					IoSession session = sliceLookup.get(slice);
					if( session != null && !seen.contains(session) ) {
						seen.add(session);
						session.write(msg);
					}
				}
			}
		}
	}

	
	
	public boolean isDeleteDigestMismatch() {
		return deleteDigestMismatch;
	}

	public boolean isDeleteUnsuccessfulFinish() {
		return deleteUnsuccessfulFinish;
	}

	public void setDeleteUnsuccessfulFinish(boolean deleteUnsuccessfulFinish) {
		this.deleteUnsuccessfulFinish = deleteUnsuccessfulFinish;
	}

	public void setDeleteDigestMismatch(boolean deleteDigestMismatch) {
		this.deleteDigestMismatch = deleteDigestMismatch;
	}

	/**
	 * Undoes what sliceOnline recorded: each slice this session announced is marked offline in its
	 * group before the session's lookup entries go.
	 */
	public void sessionClosed(IoSession session) throws Exception {
		List<UUID> sliceMap = (List<UUID>) session.getAttribute(KEY_SLICEMAP);
		
		if( sliceMap != null ) {
			for( UUID slice : sliceMap ) {
				FileGroup fg = fgm.getGroupForSlice(slice);
				if( fg != null ) {
					fg.setSliceOffline(slice);
				}
			}
			
			sliceMap.clear();
		}
		
		// values().remove drops one matching entry per call and returns true while any remain, so
		// the loop repeats until no slice maps to this session.
		synchronized( sliceLookup ) {
			while( sliceLookup.values().remove(session) );
		}
		

		// Closes every open file left on the session; with deleteOpenFilesOnClose false, partly
		// uploaded files stay on disk.
		for( Object key : session.getAttributeKeys() ) {
			if( key instanceof String && ((String)key).startsWith(KEY_FILE_PREFIX) ) {
				OpenFile fc = (OpenFile)session.getAttribute(key);
				fc.close(deleteOpenFilesOnClose);
			}
		}
		
		
		session.removeAttribute(KEY_SLICEMAP);
		
		StorageLogger.LOG.info("Session closed for " + session.getRemoteAddress() );
	}

	public void sessionCreated(IoSession session) throws Exception {
	StorageLogger.LOG.info("Session created for " + session.getRemoteAddress());

	}
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {

	}
	public void sessionOpened(IoSession session) throws Exception {

	}

	/**
	 * Applies a peer's delete without checking whether the group is active or the path is local;
	 * an unknown group is only logged.
	 */
	public void deleteImmediate(IoSession session, UUID group, String path) {
		FileGroup fg = fgm.getFileGroup(group);
		
		if( fg == null ) {
			StorageLogger.LOG.error("Null file group " + group );
		} else {
			fg.removePath(path);
		}
	}

	/**
	 * Only the node that holds the path locally in an active group acts: it removes the path and
	 * then tells the sessions for the group's slices to do the same.
	 */
	public void deletePath(IoSession session, UUID group, String path) {
		FileGroup fg = fgm.getFileGroup(group);
		
		if( fg != null && fg.isActive() && fg.isLocalPath(path) ) {
			deleteImmediate(session, group, path);
			broadcastDelete(fg, path);
		}
	}

	/**
	 * Replies with one sliceOnline message listing every local slice.
	 */
	public void listSlices(IoSession session) {
		List<UUID> sliceList = fgm.listLocalSlices();
		UUID[] sliceAr = new UUID[sliceList.size()];
		sliceList.toArray(sliceAr);
		session.write(MessageCreator.sliceOnline(sliceAr));
	}
	
	public void createFileGroup(IoSession session, UUID partition, UUID identifier, UUID[] sliceList, UUID mySlice, String[] prefixList) {
		// The bit test accepts powers of two, e.g. 8 & 7 = 0 passes while 6 & 5 = 4 fails; the
		// slices < 1 test is needed because 0 & -1 = 0 would pass. Bad counts and unknown
		// partitions are only logged and no reply is sent.
		int slices = sliceList.length;
		
		// slice count must be a power of two between 1 and 64
		if( slices < 1 || slices > 64 || ((slices & (slices - 1)) != 0)) {
			StorageLogger.LOG.debug("attempt to create partition w/ illegal number of nodes " + slices );
		} else {
			Partition part = dpm.getPartition(partition);
			
			if( part == null ) {
				StorageLogger.LOG.info("Attempt to create file group on non-existent partition: " + partition );
			} else {
			
				FileGroup fg = new FileGroup(identifier, sliceList, prefixList);
				try {
					part.initializeFileGroup(fg, mySlice);
					
					// Slices announced before this group existed were never marked online by
					// sliceOnline, so any slice that already has a session is marked online now.
					synchronized( sliceLookup ) {
						for( UUID slice : sliceList ) {
							if( sliceLookup.containsKey(slice) ) {
								fg.setSliceOnline(slice);
							}
						}
					}
					
				} catch( IOException ioe ) {
					StorageLogger.LOG.error("Error creating file group", ioe );
				}
			}
			
		}
	}
	
	/**
	 * The per-session list lets sessionClosed mark these slices offline later; announcing the same
	 * slice twice appends it twice.
	 */
	public void sliceOnline(IoSession session, UUID slice) {
		List<UUID> sliceList;
		
		if( session.containsAttribute(KEY_SLICEMAP) ) {
			sliceList = (List<UUID>)session.getAttribute(KEY_SLICEMAP);
		} else {
			sliceList = new ArrayList<UUID>();
			session.setAttribute(KEY_SLICEMAP, sliceList );
		}
		
		// The list append and the map entry are made under the same lock that sessionClosed uses
		// to remove them.
		synchronized( sliceLookup ) {
			sliceList.add(slice);
			sliceLookup.put(slice, session);
		}
		
		// The group may not exist yet; createFileGroup marks the slice online when the group is
		// made.
		FileGroup fg = fgm.getGroupForSlice(slice); 
		
		if( fg != null ) {
			fg.setSliceOnline(slice);
		}
		
		
	}
	
	public void listFileGroup(IoSession session) {
		StorageLogger.LOG.trace("returning list of file groups" );
		session.write(MessageCreator.createFileGroupList(fgm.listFileGroups()) );

	}
	
	public void fileGroupList(IoSession session, UUID fileGroupID, UUID[] sliceList, String[] pathList) {
		
	}
	
	public void listPartitions(IoSession session) {
		StorageLogger.LOG.trace("returning partition list" );
		session.write(MessageCreator.partitionDetails(dpm.listPartitions()));
	}

	public void partitionDetails(IoSession session, UUID partitionUUID, String description, long freeSpace, long totalSpace, UUID[] slices) {
		
	}
	
	/**
	 * Opens the file in "rw" mode with MD5 tracking; the data then arrives through fileSegment and
	 * the upload ends with closeFile.
	 */
	public void transmitFileStream(IoSession session, UUID fileGroup, String path, long fid) {
		openChannel(session, fileGroup, path, fid, true, "rw" );
	}
	
	
	/**
	 * either opens the channel for transmit or for random access.
	 * 
	 * Transmit should create an MD5 hash as it writes the file.
	 * 
	 * RA should allow easy random access
	 * 
	 *
	 */
	private void openChannel( IoSession session, UUID fileGroup, String path, long fid, boolean digestTrack, String mode ) {
		// Each check that fails replies with closeFile and a matching FinishType and stores
		// nothing, so the fid is left free.
		OpenFile openFile;
		
		try {
			FileGroup fg = fgm.getFileGroup(fileGroup);
			
			if( fg == null ) {
				StorageLogger.LOG.error("Null file group " + fileGroup );
				session.write(MessageCreator.closeFile(fid, FinishType.GROUP_DOES_NOT_EXIST, ""));
				return;
			}
			
			// An inactive group still allows "r" opens (randomAccessOpen) but refuses "rw"
			// uploads.
			if( !fg.isActive() && !mode.equals("r") ) {
				StorageLogger.LOG.error("File group not active to receive file " + fileGroup );
				session.write(MessageCreator.closeFile(fid, FinishType.INACTIVE_GROUP, ""));
				return;
			}
			
			// detect the duplicate fid condition
			if( session.containsAttribute(KEY_FILE_PREFIX + fid) ) {
				StorageLogger.LOG.error("duplicate fid " + fid );
				session.write(MessageCreator.closeFile(fid, FinishType.DUPLICATE_FID, ""));
				return;
				
			}
			
			// openFile throws FileNotFoundException or NonLocalFileException, which the catch
			// blocks below turn into FILE_DOES_NOT_EXIST and WRONG_NODE.
			openFile = fg.openFile(path, mode);
			
			openFile.setSession(session);
			openFile.setFid(fid);
			
			// Queries the owners of the parent paths; their answers come back through pathDetails.
			checkParentPaths(openFile);
			
			
			 StorageLogger.LOG.debug("opened channel " + path + " fid " + fid  + " access " + mode);
			 
			
			// Storing the file under "file"+fid is what lets fileSegment, closeFile,
			// requestFileSegment and sessionClosed find it.
			session.setAttribute(KEY_FILE_PREFIX + fid, openFile);
		} catch(FileNotFoundException ex ) {
			StorageLogger.LOG.error(ex);
			session.write(MessageCreator.closeFile(fid, FinishType.FILE_DOES_NOT_EXIST , "") );
			return;
		} catch( NonLocalFileException ex ) {
			StorageLogger.LOG.error(ex);
			session.write(MessageCreator.closeFile(fid, FinishType.WRONG_NODE, ""));
			return;
		}
		// The digest is stored only after the file; if MD5 is unavailable the file is closed
		// without deleting and its attribute removed, so the fid can be reused.
		if( digestTrack ) {
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				session.setAttribute(KEY_XFER_DIGEST_PREFIX + fid, digest);
			} catch( NoSuchAlgorithmException ex ) {
				
				openFile.close(false);
				session.removeAttribute(KEY_FILE_PREFIX + fid);
				StorageLogger.LOG.error(ex);
				session.write(MessageCreator.closeFile(fid, FinishType.IO_ERROR , "") );
			}	
		}
	}
	
	
	/**
	 * Writes each segment at its own offset, but the digest is updated in arrival order, so the
	 * check in closeFile matches only when segments arrive in file order.
	 */
	public void fileSegment(IoSession session, long fid, long offset, ByteBuffer content) {
		OpenFile openFile = (OpenFile) session.getAttribute(KEY_FILE_PREFIX + fid);
		MessageDigest digest = (MessageDigest)session.getAttribute(KEY_XFER_DIGEST_PREFIX + fid);

		if( openFile == null ) {
			StorageLogger.LOG.error("Attempt to write " + content.remaining() + " bytes to unknown fid: " + fid );
			//error message back? Unable to reply b/c we don't know where it goes
		} else {
			// digest.update consumes the buffer up to its limit; resetting the position makes
			// write see the same bytes.
			if( digest != null ) {
				int position = content.position();
				digest.update(content);
				content.position(position);
			}
			
			try {
				
				int remaining = content.remaining();
				int wrote = openFile.write(content, offset);
			
				StorageLogger.LOG.trace("buffer " + remaining + "bytes, wrote " + wrote + "bytes " );
				
			} catch( IOException ioe ) {
				StorageLogger.LOG.error("Error writing ", ioe );
				openFile.close(false);
				session.removeAttribute(KEY_FILE_PREFIX + fid);
				session.removeAttribute(KEY_XFER_DIGEST_PREFIX + fid);
				session.write(MessageCreator.closeFile(fid, FinishType.IO_ERROR , "") );
			}
		}
	}
	
	/**
	 * Both attributes are removed before anything else, so a second close for the same fid only
	 * logs an unknown fid.
	 */
	public void closeFile(IoSession session, long fid, FinishType reason, String digestValue) {
		OpenFile openFile = (OpenFile) session.getAttribute(KEY_FILE_PREFIX + fid);
		MessageDigest digest = (MessageDigest)session.getAttribute(KEY_XFER_DIGEST_PREFIX + fid);
		session.removeAttribute(KEY_FILE_PREFIX + fid);
		session.removeAttribute(KEY_XFER_DIGEST_PREFIX + fid);
		
		if( openFile == null ) {
			StorageLogger.LOG.error("Attempt to close unknown fid: " + fid );
			return;
		} else if (digest != null && openFile.isWritable() ) {
			byte[] dBytes = digest.digest();
			String observedDigest = MessageCreator.asHexString(dBytes);
			
			if( !observedDigest.equals(digestValue) && deleteDigestMismatch ) {
				StorageLogger.LOG.info("Deleting digest mismatch, observed " + observedDigest + " expected: " + digestValue + " file: " );
				openFile.close(true);
			}
		} else if( (reason != FinishType.USER_REQUESTED) && deleteUnsuccessfulFinish && openFile.isWritable() ) {
			StorageLogger.LOG.info("Deleting non-zero finish. Code: " + reason + " file: " );
			openFile.close(true);
		}

		// Every path that finds an open file ends by closing it without deleting.
		openFile.close(false);
	}
	
	
	/**
	 * Runs on its own thread named "xmit <fid>" so the caller returns at once, and reads in 512
	 * KiB blocks.
	 */
	public void requestFileStream(final IoSession session, final UUID fileGroup, final String path, final long fid, final long startingOffset, final long requestLength) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				int BLOCK_SIZE = 512 * 1024;
				OpenFile openFile = null;
				
				FileGroup fg = fgm.getFileGroup(fileGroup);
				
				if( fg == null ) {
					StorageLogger.LOG.info("Request for unknown group " + fileGroup );
					session.write(MessageCreator.closeFile(fid, FinishType.NONEXISTENT_GROUP , null) );
					return;
				} 
				MessageDigest digest;
				
				try {
					digest = MessageDigest.getInstance("MD5");
				} catch( NoSuchAlgorithmException e ) {
					StorageLogger.LOG.error("Error creating digest " + path,e);
					session.write(MessageCreator.closeFile(fid, FinishType.IO_ERROR , null) );
					return;
				}
				
				try {
					
					openFile = fg.openFile(path, "r");
					// setAttributeIfAbsent claims the fid in one step; if another file holds it,
					// the client gets DUPLICATE_FID and the finally block leaves that other entry
					// alone.
					if( session.setAttributeIfAbsent(KEY_FILE_PREFIX + fid, openFile) != null ) {
						session.write(MessageCreator.closeFile(fid, FinishType.DUPLICATE_FID, null));
						return;
					}
					
					ByteBuffer sendBuffer = ByteBuffer.allocate(BLOCK_SIZE );
					
			
					try {
						// A length of zero or less means the file's full size, e.g. length 0 on a
						// 1,000,000-byte file gives leftToRead = 1,000,000, counted from
						// startingOffset.
						long leftToRead = requestLength <= 0? openFile.size() : requestLength;
						openFile.position(startingOffset);
						
						long runningOffset = openFile.position();
						boolean exit = !openFile.isOpen();
						
						// A block is sent only once the buffer is full; a last block that is only
						// partly filled is handled after the loop.
						while( openFile.read(sendBuffer) >= 0 && (leftToRead > 0) && (!exit) ) {
						
							exit = !openFile.isOpen();
							
							if( sendBuffer.remaining() == 0 ) {
								sendBuffer.flip();
								
								// Trims the block to what is still owed, e.g. 100,000 bytes left
								// with 524,288 read sets the limit to 100,000.
								if( sendBuffer.remaining() > leftToRead  ) {
									sendBuffer.limit((int)(sendBuffer.position() + leftToRead));
								}						
								int toSend = sendBuffer.remaining();
								int position = sendBuffer.position();
								digest.update(sendBuffer);
								
								sendBuffer.position(position);
								
								StorageLogger.LOG.trace("Writing buffer of size: " + sendBuffer.remaining());
								
								session.write(MessageCreator.fileSegment(fid, runningOffset, sendBuffer));
								runningOffset += toSend;
								leftToRead -= toSend;
								sendBuffer.clear();
							}
							
						}
						
						
						exit = !openFile.isOpen();
						
						// Sends the partial block left when the end of the file came before the
						// buffer filled.
						if( sendBuffer.position() > 0 && leftToRead > 0L && !exit ) {
							sendBuffer.flip();
							
							if( sendBuffer.remaining() > leftToRead  ) {
								sendBuffer.limit((int)(sendBuffer.position() + leftToRead));
							}
							int position = sendBuffer.position();
							digest.update(sendBuffer);
							sendBuffer.position(position);
							StorageLogger.LOG.trace("Writing buffer of size: " + sendBuffer.remaining());
							session.write(MessageCreator.fileSegment(fid, runningOffset, sendBuffer));
						}
						
						byte[] digestBytes = digest.digest();
						String digestString = MessageCreator.asHexString(digestBytes);
						// The stream ends with USER_REQUESTED and the hex MD5 of exactly the bytes
						// sent, so the receiver can check it as closeFile does.
						session.write(MessageCreator.closeFile(fid, FinishType.USER_REQUESTED , digestString) );
					} catch (IOException ioe) {
						StorageLogger.LOG.error("Error reading " + path,  ioe );
						session.write(MessageCreator.closeFile(fid, FinishType.IO_ERROR , null) );
					}
						
				} catch( FileNotFoundException ex ) {
					StorageLogger.LOG.error("Error opening " + path,  ex );
					session.write(MessageCreator.closeFile(fid, FinishType.FILE_DOES_NOT_EXIST , null) );
					return;
				} catch( NonLocalFileException ex ) {
					StorageLogger.LOG.info("Request for non local file " + path, ex);
					session.write(MessageCreator.closeFile(fid, FinishType.WRONG_NODE, null));
					return;
				} finally {
					// The two-argument removeAttribute removes the key only while it still maps to
					// this file.
					if( openFile != null ) {
						openFile.close(false);
						session.removeAttribute(KEY_FILE_PREFIX + fid, openFile);
					}
					
				}
			}
		});
		
		t.setName("xmit " + fid );
		t.start();
	}
	
	/**
	 * Returns the address of the session that last announced the slice, or null when none is
	 * connected.
	 */
	public InetAddress getSliceAddress(UUID slice) {
		IoSession session;
		synchronized( sliceLookup ) {
			session = sliceLookup.get(slice);
		}
		
		if( session != null ) {
			InetSocketAddress socket = (InetSocketAddress)session.getRemoteAddress();
			
			return socket.getAddress();
			
		} else {
			return null;
		}
		
	}
	
	/**
	 * Fills one PathInfo per requested path in the same order; for an unknown group every entry is
	 * NON_LOCAL_PATH with zero size and date.
	 */
	public void getPathDetails(IoSession session, UUID fileGroup, String[] pathList) {
		FileGroup fg = fgm.getFileGroup(fileGroup);
		PathInfo[] pathInfoList = new PathInfo[pathList.length];
		
		int i = 0;
		for( String path : pathList ) {
			
			if( fg != null ) {
				pathInfoList[i] = fg.getPathInfo(path);
				
			} else {
				pathInfoList[i] = new PathInfo(PathInfo.NON_LOCAL_PATH, 0L, 0L, path);
			}	
			i++;

		}

		session.write(MessageCreator.pathDetails(fileGroup, pathInfoList));
	}
	
	/**
	 * Takes the "group:path" entry that checkParentPaths stored, so each answer reaches the
	 * waiting file once and answers with no entry are ignored.
	 */
	public void pathDetails(IoSession session, UUID fileGroup, String path, int result, long size, long date) {
		OpenFile openFile = (OpenFile)session.removeAttribute(fileGroup + ":" + path );

		if( openFile != null ) {
			openFile.responseReceived(session, fileGroup, path, result);
		}
	}

	/**
	 * For each parent path, finds the session of the slice that owns the path, stores the file
	 * there under "group:path" and asks that node for the path's details; paths whose slice has no
	 * session are skipped.
	 */
	public void checkParentPaths(OpenFile openFile) {
		String[] checkPaths = openFile.getParentPaths();
		
		if( checkPaths != null ) {
			for( String path : checkPaths ) {
				IoSession session;
				synchronized( sliceLookup ) {
					session = sliceLookup.get(openFile.getGroup().getSliceForPath(path));
				}
				
				if( session != null ) {					
					session.setAttribute(openFile.getGroup().getGroupIdentifier() + ":" + path, openFile);
					session.write(MessageCreator.getPathDetails(openFile.getGroup().getGroupIdentifier(), path));
				}
			}
		}
	}

	/**
	 * Opens read-only and without a digest, so the file can be read at any offset with
	 * requestFileSegment.
	 */
	public void randomAccessOpen(IoSession session, UUID group, String path, long fid) {
		openChannel( session, group, path, fid, false, "r" );
	}

	/**
	 * The buffer holds the smaller of the request and 512 KiB, e.g. length 4096 allocates 4096 and
	 * is sent as one block.
	 */
	public void requestFileSegment(IoSession session, long fid, long offset, int length) {
		int BLOCK_SIZE = 512 * 1024;

		OpenFile openFile = (OpenFile)session.getAttribute(KEY_FILE_PREFIX + fid);
		
		if( openFile == null ) {
			session.write(MessageCreator.closeFile(fid, FinishType.FID_NOT_OPEN, null));
			StorageLogger.LOG.error("no channel for fid " + fid);
			
		} else {
			ByteBuffer sendBuffer;
			
			if( length < BLOCK_SIZE ) {
				sendBuffer = ByteBuffer.allocate(length);
			} else {
				sendBuffer = ByteBuffer.allocate( BLOCK_SIZE );
			}
			
			try {
				long leftToRead = length;
				openFile.position(offset);
				long runningOffset = openFile.position();
				
				boolean exit = !openFile.isOpen();
				
				while( openFile.read(sendBuffer) >= 0 && (leftToRead > 0) && (!exit) ) {
				
					exit = !openFile.isOpen();
					
					if( sendBuffer.remaining() == 0 ) {
						sendBuffer.flip();
						
						if( sendBuffer.remaining() > leftToRead  ) {
							sendBuffer.limit((int)(sendBuffer.position() + leftToRead));
						}						
						int toSend = sendBuffer.remaining();
						StorageLogger.LOG.trace("Writing buffer of size: " + sendBuffer.remaining());
						session.write(MessageCreator.fileSegment(fid, runningOffset, sendBuffer));
						runningOffset += toSend;
						leftToRead -= toSend;
						sendBuffer.clear();
					}
					
				}
				
				
				exit = !openFile.isOpen();
				
				// Sends the final partial block; unlike requestFileStream, no closeFile follows on
				// success and the file stays open for later requests.
				if( sendBuffer.position() > 0 && leftToRead > 0L && !exit ) {
					sendBuffer.flip();
					
					if( sendBuffer.remaining() > leftToRead  ) {
						sendBuffer.limit((int)(sendBuffer.position() + leftToRead));
					}
					StorageLogger.LOG.trace("Writing buffer of size: " + sendBuffer.remaining());
					session.write(MessageCreator.fileSegment(fid, runningOffset, sendBuffer));
				}
				
				
			} catch (IOException ioe) {
				StorageLogger.LOG.error("Error reading " + openFile,  ioe );
				session.write(MessageCreator.closeFile(fid, FinishType.IO_ERROR , null) );
				openFile.close(false);
			}
		}
	}
	
	public void listDirectory(IoSession session, UUID fileGroup,String directory) {
		FileGroup fg = fgm.getFileGroup(fileGroup);
		// An unknown group yields an empty listing rather than an error.
		session.write(MessageCreator.listDirectoryResult(fileGroup, directory, fg == null ? new String[0] : fg.listFiles(directory)));
	}
	
	public void listDirectoryResult(IoSession session, UUID fileGroup, String directory, String[] content) {
		
	}

}
