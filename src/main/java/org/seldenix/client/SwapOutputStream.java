/*
 * Sends bytes to one remote file over the session that the file group assigns to the path, and
 * keeps a running MD5 of everything passed to write. The constructor announces the transfer under
 * a new file id. Each write then sends a segment tagged with that id and the running offset, and
 * blocks until it is sent. close sends the hex digest with a USER_REQUESTED finish. A
 * CloseListener on the session's handler catches a remote close of the same id, records the reason
 * and drops the session, after which writes throw.
 */
package org.seldenix.client;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.mina.core.session.IoSession;
import org.seldenix.node.communication.NetworkFileIOListener;
import org.seldenix.node.communication.NetworkIOHandler;
import org.seldenix.node.communication.protocol.MessageCreator;
import org.seldenix.node.communication.protocol.MessageType;

/**
 * This class provides a stream for writing to a file on the remote hosts
 */
public class SwapOutputStream extends OutputStream {
    private NetworkIOHandler nih;
    /**
     * Volatile because CloseListener clears it on the I/O thread while writes may run on another
     * thread.
     */
    private volatile IoSession writeSession;
    private NetworkFileIOListener listener=new CloseListener();
    private long fid;
    /**
     * This is the byte offset of the next segment. For example, writes of 100 and then 50 bytes
     * are sent at offsets 0 and 100, and the next write goes to 150.
     */
    private long runningOffset = 0;
    private MessageDigest uploadDigest;
    private String digest;
    /**
     * This stays null until the stream is closed, either by close or by the remote side.
     */
    private MessageType.FinishType finishType=null;
    public SwapOutputStream (FileGroup group,String path) throws IOException {
        // The file id is taken before the digest, the active flag and the session are checked, and
        // any failure here is raised as IOException.
        this.fid = group.getNextFid();
        try {
            this.uploadDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("Cannot create digest",e);
        }
        if (!group.isActive()) {
            throw new IOException("fileGroup not active");
        }
        this.writeSession = group.getIoSession(path);
        if (this.writeSession==null) {
            throw new IOException("No session for uuid "+this+" path "+path);
        }
        // The session's handler is cast to NetworkIOHandler, so the session must have been opened
        // with one, as SwapClient does.
        this.nih = (NetworkIOHandler) this.writeSession.getHandler();
        this.writeSession.write(MessageCreator.transmitFileStream(group.getGroupIdentifier(), path, this.fid));
        // The listener is registered only after the transmit request has been written.
        this.nih.addNetworkFileIOListener(this.listener);
    }
    @Override
    public void write(int b) throws IOException {
        // Single-byte writes throw an unchecked exception, so callers must use the array forms.
        throw new UnsupportedOperationException("Single int not supported");
    }
    /**
     * Only available after the file has been closed
     * @return the MD5 sum of the uploaded file
     */    
    public String getDigest() {
        return this.digest;
    }
    @Override
    public void close() throws IOException {
        // The field is read once into a local because the listener may clear it at any moment.
        IoSession session = this.writeSession;
        if (session==null) {
            // A second close after a user close returns quietly, but after a remote close it
            // throws with the remote reason.
            if (this.finishType==MessageType.FinishType.USER_REQUESTED)
                return;
            throw new IOException("File already closed, "+this.finishType);
        }
        this.nih.removeNetworkFileIOListener(this.listener);
        // digest() finishes the MD5 computation, and the result is sent along with the close
        // message.
        byte[] digestBytes = this.uploadDigest.digest();
        this.digest = MessageCreator.asHexString(digestBytes);
        session.write(MessageCreator.closeFile(this.fid,MessageType.FinishType.USER_REQUESTED,this.digest));
        this.finishType=MessageType.FinishType.USER_REQUESTED;
        this.writeSession=null;
    }
    @Override
    public void write(byte[] b) throws IOException {
        this.uploadDigest.update(b);
        ByteBuffer buffer = ByteBuffer.wrap(b);
        IoSession session = this.writeSession;
        if (session==null) {
            throw new IOException("File closed "+this.finishType);
        }
        session.write(MessageCreator.fileSegment(this.fid,this.runningOffset,buffer)).awaitUninterruptibly();
        this.runningOffset+=b.length;
    }
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(b);
        // The buffer view covers b[off, off+len); setting the limit first keeps position no
        // greater than limit.
        buffer.limit(off+len);
        buffer.position(off);
        this.uploadDigest.update(b, off, len);
        IoSession session = this.writeSession;
        if (session==null) {
            throw new IOException("File closed, "+this.finishType);
        }
        session.write(MessageCreator.fileSegment(this.fid,this.runningOffset,buffer)).awaitUninterruptibly();
        this.runningOffset+=len;
    }

    private class CloseListener extends NetworkFileIOListener.Adaptor {
        @Override
        public void closeFile(IoSession session, long fid, MessageType.FinishType reason, String digest) {
            // All streams on a session share one handler, so only a close carrying this stream's
            // file id is acted on.
            if (SwapOutputStream.this.fid == fid) {
                finishType=reason;
                nih.removeNetworkFileIOListener(listener);
                writeSession=null;
            }
        }
    }
}
