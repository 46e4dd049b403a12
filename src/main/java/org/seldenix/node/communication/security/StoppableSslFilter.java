package org.seldenix.node.communication.security;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.ssl.SslFilter;

/**
 * SslFilter whose stopSsl hands the session over to plain messages on both
 * ends. MINA's own SslFilter closes the session when a close_notify arrives,
 * so this filter keeps the close_notify from it: the side that stops SSL
 * skips the peer's records up to its close_notify alert, and the other side,
 * on an alert from the peer, answers with its own close_notify and skips the
 * peer's. All later data is handed on as plain messages. The filter follows
 * the TLS record headers from the start of the session, since a record or its
 * header may be split over reads.
 */
public class StoppableSslFilter extends SslFilter {
	private static final String KEY_STOPPED = "sslstopped";
	private static final String KEY_CLOSE_SEEN = "sslclosed";
	private static final String KEY_NEXT_RECORD = "sslnextrecord";
	private static final String KEY_SPLIT_HEADER = "sslsplitheader";
	private static final byte ALERT = 0x15;
	// TLS record header: type, version (2 bytes), length (2 bytes)
	private static final int HEADER = 5;

	public StoppableSslFilter(SSLContext sslContext) {
		super(sslContext);
	}

	@Override
	public WriteFuture stopSsl(IoSession session) throws SSLException {
		session.setAttribute(KEY_STOPPED);
		return super.stopSsl(session);
	}

	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws SSLException {
		if (!(message instanceof IoBuffer)) {
			super.messageReceived(nextFilter, session, message);
			return;
		}
		IoBuffer buf = (IoBuffer) message;
		IoBuffer split = (IoBuffer) session.removeAttribute(KEY_SPLIT_HEADER);
		if (split != null)
			buf = IoBuffer.allocate(split.remaining() + buf.remaining()).put(split).put(buf).flip();
		// bytes of the last read's record that are still to come
		Integer rest = (Integer) session.removeAttribute(KEY_NEXT_RECORD);
		int next = buf.position() + (rest == null ? 0 : rest);
		while (!session.containsAttribute(KEY_CLOSE_SEEN) && next + HEADER <= buf.limit()) {
			if (buf.get(next) == ALERT && !session.containsAttribute(KEY_STOPPED) && isSecured(session)) {
				// the peer stops SSL: the records before its alert are still SSL
				if (next > buf.position())
					super.messageReceived(nextFilter, session, buf.getSlice(buf.position(), next - buf.position()));
				buf.position(next);
				stopSsl(session);
			}
			if (buf.get(next) == ALERT && session.containsAttribute(KEY_STOPPED))
				session.setAttribute(KEY_CLOSE_SEEN);
			next += HEADER + buf.getUnsignedShort(next + 3);
		}
		if (next > buf.limit()) {
			session.setAttribute(KEY_NEXT_RECORD, next - buf.limit());
			next = buf.limit();
		} else if (!session.containsAttribute(KEY_CLOSE_SEEN) && next < buf.limit()) {
			// the start of a header: kept for the next read
			session.setAttribute(KEY_SPLIT_HEADER, IoBuffer.allocate(buf.limit() - next).put(buf.getSlice(next, buf.limit() - next)).flip());
			buf.limit(next);
		}
		if (!session.containsAttribute(KEY_STOPPED)) {
			if (buf.hasRemaining())
				super.messageReceived(nextFilter, session, buf);
			return;
		}
		buf.position(next);
		if (buf.hasRemaining())
			nextFilter.messageReceived(session, buf);
	}
}
