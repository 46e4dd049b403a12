package org.seldenix.client;

import java.nio.ByteBuffer;

import org.apache.mina.core.session.IoSession;
import org.seldenix.node.communication.protocol.MessageType;

/**
 * This listener is added to a session when a file receiving is requested.
 * It is called whenever previously requested data is received.
 * 
 * Subclassers override the receive method
 * 
 * A receive listener can be closed like a stream - from the caller side, or by
 * the server. The reason and the digest supplied on closing are kept for
 * further verification measures.
 * 
 * 
 *
 */
public class ReceiveFileListener {
	/**
	 * finished, reason and digest stay unset until finishFile is called with this listener's file
	 * id.
	 */
	private boolean finished = false;
	private MessageType.FinishType reason = null;
	private String digest = null;
	
	private long fid;
	
	/**
	 * Creates a new ReceiveFileListener
	 * @param fid the file id handled by this request
	 */
	public ReceiveFileListener(long fid) {
		// finishFile records its result only when passed this same id.
		this.fid = fid;
	}
	
	/**
	 * This method is called whenever bytes of this file are received.
	 * The offset tells which data is contained, the content buffer holds
	 * the data.
	 * @param offset the offset in this file to which the data belongs
	 * @param content the content at the given offset
	 */
	protected void receiveBytes(IoSession session, long offset, ByteBuffer content) {
	}
	
	/**
	 * Like the signature tells, this finish/closes a file
	 * @param fid the file id being closed
	 * @param reason the reason for closing
	 * @param digest the digest supplied on closing
	 */
	final void finishFile(IoSession session, long fid, MessageType.FinishType reason, String digest) {
		// State is recorded only for a matching file id, but doFinish below runs for any id.
		if(this.fid == fid) {
			finished = true;
			this.reason = reason;
			this.digest = digest;
		}
		// Subclasses hook in here; finishFile itself is final, so the state above is always kept
		// for a matching id.
		doFinish(session, reason, digest);
	}
	
	/**
	 * This is called when a file is closed. It lets e.g. a blocking stream know that
	 * the file data transfer has finished.
	 * Note reason == USER_REQUESTED when the action has been closed by the listener.
	 * @param session the IoSession on which this file is served
	 * @param reason the reason for closing
	 * @param digest a digest for the file, or the empty string
	 */
	protected void doFinish(IoSession session, MessageType.FinishType reason, String digest) {
	}
	
	/**
	 * The file id for which this request was issued
	 * @return the file id
	 */
	public long getFid() {
		return fid;
	}
	
	/**
	 * True once the file has been closed
	 * @return whether the file is finished
	 */
	public boolean isFinished() {
		return finished;
	}
	
	public String getDigest() {
		return digest;
	}
	
	public MessageType.FinishType getReason() {
		return reason;
	}
}
