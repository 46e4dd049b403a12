/*
 * Reads a remote file at arbitrary positions. Each read sends a segment request for the current
 * file pointer, then blocks in SegmentListener until a buffer keyed by that exact offset arrives.
 * Seek only moves the local pointer. Without a session, or for a directory, the object starts
 * closed, so open does nothing and reads throw.
 */
package org.seldenix.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.mina.core.session.IoSession;
import org.seldenix.node.communication.protocol.MessageCreator;
import org.seldenix.node.communication.protocol.MessageType;

public class RemoteRandomAccessFile {
	private ClientNetworkListener handler;
    private long offset;
	private long fid = -1;
	private boolean openSent = false;
	private boolean closed = false;
	private IoSession session;
	private SwapFile path;
	private UUID fgID;
	private IOException pendingException;
	private SegmentListener recvFile;

	public RemoteRandomAccessFile(SwapFile sf, boolean open) {
		path = sf;
		FileGroup group = sf.getFileGroup();
		fid = group.getNextFid();
		fgID = group.getGroupIdentifier();
		handler = group.getHandler();
		session = group.getIoSession(path.getFullPath());
		if(session != null && !sf.isDirectory()) {
			recvFile = new SegmentListener();
			group.getHandler().setReceiveFileListener(session, recvFile);
		}
		if(session == null || sf.isDirectory()) {
			openSent = true;
			closed = true;
		}
		if(open) open();
	}

	public SwapFile getPath() {
		return path;
	}

	public boolean isOpen() {
		return openSent && !closed;
	}

	public synchronized void open() {
		if(openSent || closed) return;
		openSent = true;
		// Sent at most once, since openSent is set first.
		session.write(MessageCreator.randomAccessOpen(fgID, path.getFullPath(), fid));
	}

	public long getFilePointer() {
		return offset;
	}

	public void close() {
		if(!closed) {
			closed = true;
			handler.removeReceiveFileListener(session, recvFile);
			session.write(MessageCreator.closeFile(fid, MessageType.FinishType.USER_REQUESTED, ""));
		}
	}

	public int read(byte[] b) throws IOException {
		return read(b,0,b.length);
	}

	public int read(byte[] b, int offset, int len) throws IOException {
		if(pendingException != null) throw pendingException;
		if(closed) {
			ClientLogger.LOG.trace("already closed, throwing exception");
			throw new IOException("file closed");
		}
		// The request uses the field offset, not the parameter of the same name, which is the
		// position in b.
		session.write(MessageCreator.requestFileSegment(fid, this.offset, len));
		ClientLogger.LOG.trace("start blocking for: "+this.offset);
		ByteBuffer buff = recvFile.blockOnSegment(this.offset);
		if(buff != null) {
			// At most one received buffer is copied per call: with offset 0 and len 100, a 60-byte
			// segment returns 60 and moves the pointer by 60.
			if(offset+len >= buff.remaining()) {
				int rem = buff.remaining();
				buff.get(b, offset, buff.remaining());
				this.offset += rem;
				return rem;
			}
			buff.get(b, offset, len);
			this.offset += len;
			return len;
		} else {
			return -1;
		}
	}

	public void seek(long position) throws IOException {
		if (position < 0) {
            throw new IOException("Illegal position");
        }
        offset = position;
	}

	public long length() {
		return path.getSize();
	}
	
	@Override
	public String toString() {
		return path.getFullPath();
	}

	class SegmentListener extends ReceiveFileListener {

		final Map<Long, ByteBuffer> receivedData = new HashMap<Long, ByteBuffer>();

		public SegmentListener() {
			super(fid);
		}

		public synchronized ByteBuffer blockOnSegment(long segmentStart) throws IOException {
			try {
				// Only a segment stored under the same start offset ends the wait, and it is
				// removed once taken, so the map holds only unread data.
				while(!receivedData.containsKey(segmentStart) && !closed) {
					wait();
				}
			} catch (InterruptedException e) {
				throw new IOException("Interrupted waiting for data");
			}
			// The server error is checked before closed, since doFinish sets both and the error
			// carries the reason code.
			if(pendingException != null) throw pendingException;
			if(closed) throw new IOException("Closed data stream");
			ByteBuffer segment = receivedData.get(segmentStart);
			receivedData.remove(segmentStart);
			return segment;
		}

		@Override
		protected synchronized void receiveBytes(IoSession session, long offset, ByteBuffer content) {
			if(closed) return;
			receivedData.put(offset, content);
			// The woken reader in blockOnSegment rechecks whether its own offset has arrived.
			notifyAll();
		}
		@Override
		protected synchronized void doFinish(IoSession session, MessageType.FinishType reason, String digest) {
			closed = true;
			ClientLogger.LOG.debug("Close file, reason "+reason);
			// Any reason other than USER_REQUESTED becomes the error that later reads throw, and
			// unread segments are discarded.
			if(reason != MessageType.FinishType.USER_REQUESTED) {
				pendingException = new IOException("Server error, code: "+reason);
				receivedData.clear();
			}
			// wake a reader waiting in blockOnSegment
			notifyAll();
		}
	}
}
