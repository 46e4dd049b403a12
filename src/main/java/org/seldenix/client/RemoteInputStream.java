/*
 * Reads a remote file as a sequential InputStream. The constructor asks the group's session for
 * the path and registers a ByteListener, which queues each received buffer on contentBuffer. Read
 * calls take buffers off that queue and block until data arrives. An empty buffer added on finish
 * or close wakes a blocked reader, and a server error is kept in pendingException and thrown by
 * the next read.
 */
package org.seldenix.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.mina.core.session.IoSession;
import org.seldenix.node.communication.protocol.MessageCreator;
import org.seldenix.node.communication.protocol.MessageType;

public class RemoteInputStream extends InputStream {

    private String path;
	
	private ByteBuffer workingBuffer;
	private LinkedBlockingQueue<ByteBuffer> contentBuffer = new LinkedBlockingQueue<ByteBuffer>();
	private boolean closed = false;
	
	private IoSession session;

	private IOException pendingException;
	
	private String digest;
	
	private ByteListener bl;

	private ClientNetworkListener handler;
	
	public RemoteInputStream(SwapFile sFile) {
	    this(sFile.getFileGroup(), sFile.getFullPath());
	}
	
	public RemoteInputStream(FileGroup fileGroup, String path) {
	    this.path = path;
	    long fid = fileGroup.getNextFid();
	    bl = new ByteListener(fid);
	    handler = fileGroup.getHandler();
	    session = fileGroup.getIoSession(path);
	    if(session == null) {
	        // No request is sent, and every read throws this exception.
	        pendingException = new IOException("storage slice not online");
	    } else {
	        handler.setReceiveFileListener(session, bl);
	        session.write(MessageCreator.requestFile(fileGroup.getGroupIdentifier(), path, fid, 0L, 0L));
	    }
	}
	
	
	
    private ByteBuffer getBuffer() throws IOException {
	    if(workingBuffer != null && workingBuffer.hasRemaining()) {
	        return workingBuffer;
	    }
	    if(closed && contentBuffer.isEmpty()) {
	        workingBuffer = null;
	        return null;
	    }
	    System.out.println("closed "+closed);
	    // contentBuffer.take() waits for the next content
	    try {
	        workingBuffer = contentBuffer.take();
	        // An empty buffer is the wake-up marker. Recursing after it sees closed with an empty
	        // queue and returns null, which means end of stream.
	        if(workingBuffer != null && !workingBuffer.hasRemaining()) workingBuffer = getBuffer();	        
	        return workingBuffer;
	    } catch (InterruptedException e) {
	        workingBuffer = null;
	        // The interrupt flag is restored so that callers can still see it.
	        Thread.currentThread().interrupt();
	        throw new InterruptedIOException("Interrupted waiting for content");
	    }
	}

	@Override
	public int read() throws IOException {
	    if(pendingException != null) throw pendingException;
	    ByteBuffer buff = getBuffer();
	    if(buff != null) {
	        // Masking with 0xFF gives 0 to 255, which keeps -1 free for end of stream.
	        return buff.get() & 0xFF;
	    } else {
	        // An error from doFinish clears the queue, so the reader reaches this point with no
	        // buffer and gets the error instead of -1.
	        if(pendingException != null) throw pendingException;
	        return -1; // end of stream
	    }
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b,0,b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
	    if (b == null) {
            throw new NullPointerException("b");
        } else if (off < 0 || len < 0 || off + len > b.length) {
            throw new IndexOutOfBoundsException();
        } else if (pendingException != null) {
            throw pendingException;
        } else if (len == 0) {
            return 0;
        }
	    
        ByteBuffer buff = getBuffer();

        // At most one buffer is copied per call: with 10 bytes remaining, len 4 returns 4 and
        // leaves 6, while len 20 returns 10.
        if (buff != null) {
            if (len >= buff.remaining()) {
                int rem = buff.remaining();
                buff.get(b, off, buff.remaining());
                return rem;
            }
            buff.get(b, off, len);
            return len;
        } else {
            if (pendingException != null) throw pendingException;
            return -1;
        }
	}

	public boolean isClosed() {
		return closed && workingBuffer == null;
	}

	public String getDigest() {
		return digest;
	}

	public void receiveBytes(IoSession session, long fid, long offset, ByteBuffer content) {
	}

	@Override
	public void close() {
	    boolean previouslyClosed = closed;
	    closed = true;
	    // no session means the request was never sent
	    if(!previouslyClosed && session != null) {
	        handler.removeReceiveFileListener(session, bl);
	        session.write(MessageCreator.closeFile(bl.getFid(), MessageType.FinishType.USER_REQUESTED, ""));
	        // Unread data is dropped, and the empty marker lets a reader blocked in take return
	        // -1.
	        contentBuffer.clear();
	        contentBuffer.add(ByteBuffer.allocate(0));
	    }
	}
	
	
	class ByteListener extends ReceiveFileListener {

		public ByteListener(long fid) {
			super(fid);
		}
		
		@Override
		protected void receiveBytes(IoSession session, long offset, ByteBuffer content) {
			// Data arriving after close is dropped.
			if(closed) return;
			contentBuffer.add(content);
        }


		@Override
		protected void doFinish(IoSession session, MessageType.FinishType reason, String digest) {
			// USER_REQUESTED is the reason for a close this client asked for. Any other reason
			// becomes the exception that reads throw, and queued data is dropped.
			if(reason != MessageType.FinishType.USER_REQUESTED) {
				ClientLogger.LOG.info("Error received from server, reason "+reason);
				pendingException = new IOException("Server error, code: "+reason);
				contentBuffer.clear();
				workingBuffer = null;
			}
			RemoteInputStream.this.digest = digest;
			// wake a waiting reader only after the error is set
			closed = true;
			contentBuffer.add(ByteBuffer.allocate(0));
		}
		
	}

}
