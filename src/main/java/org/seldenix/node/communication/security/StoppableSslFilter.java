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
 * peer's. All later data is handed on as plain messages.
 */
public class StoppableSslFilter extends SslFilter {
	private static final String KEY_STOPPED = "sslstopped";
	private static final String KEY_CLOSE_SEEN = "sslclosed";
	private static final byte ALERT = 0x15;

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
		if (!session.containsAttribute(KEY_STOPPED) && isSecured(session) && buf.hasRemaining()
				&& buf.get(buf.position()) == ALERT) {
			// the peer stops SSL
			stopSsl(session);
		}
		if (!session.containsAttribute(KEY_STOPPED)) {
			super.messageReceived(nextFilter, session, message);
			return;
		}
		while (!session.containsAttribute(KEY_CLOSE_SEEN) && buf.remaining() >= 5) {
			// TLS record: type, version (2 bytes), length (2 bytes)
			byte type = buf.get(buf.position());
			int length = buf.getUnsignedShort(buf.position() + 3);
			buf.position(Math.min(buf.limit(), buf.position() + 5 + length));
			if (type == ALERT)
				session.setAttribute(KEY_CLOSE_SEEN);
		}
		if (buf.hasRemaining())
			nextFilter.messageReceived(session, buf);
	}
}
