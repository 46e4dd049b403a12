/*
 * Gates the node's incoming messages behind a SASL login. SASL_AUTH messages feed a per-session
 * SaslServer. Any other message reaches later filters only once the session is authenticated, when
 * its IP is a configured peer, or when it is an SSL filter event. The SaslServer stays in a
 * session attribute across rounds and is replaced by the authenticated flag when it completes.
 * Each round answers with SUCCESS, CONTINUE or FAILURE.
 */
package org.seldenix.node.communication.security;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.ssl.SslFilter;
import org.seldenix.node.NodeConfiguration;
import org.seldenix.node.communication.protocol.MessageCreator;
import org.seldenix.node.communication.protocol.MessageType;
import org.seldenix.node.communication.protocol.SwapMessage;
import org.seldenix.provider.SaslConstants;

/**
 * Node side of the login: no message passes before the session has logged in
 * with the SASL mechanism, except on sessions from configured peers.
 */
public class SaslServerFilter extends IoFilterAdapter {
	private static final String KEY_SASL_SERVER = "saslserver";
	private static final String KEY_AUTHENTICATED = "authenticated";

	private final CallbackHandler cbh;
	private final NodeConfiguration config;
	private final String mechanism;

	public SaslServerFilter(CallbackHandler cbh, NodeConfiguration config, String mechanism) {
		this.cbh = cbh;
		this.config = config;
		this.mechanism = mechanism;
	}

	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception {
		if (message instanceof SwapMessage && ((SwapMessage) message).getType() == MessageType.SASL_AUTH) {
			ByteBuffer data = (ByteBuffer) ((SwapMessage) message).getContent()[0];
			byte[] response = new byte[data.remaining()];
			data.get(response);
			// SASL_AUTH is consumed here and never passed on, even after the session has logged
			// in.
			evaluate(session, response);
		} else if (session.containsAttribute(KEY_AUTHENTICATED) || isPeer(session)
				|| message instanceof SslFilter.SslFilterMessage) {
			nextFilter.messageReceived(session, message);
		} else {
			// The message is discarded but the session stays open.
			SecurityLogger.LOG.info("Dropping message before login from " + session.getRemoteAddress() + ": " + message);
		}
	}

	private boolean isPeer(IoSession session) {
		// Only the IP is compared with the configured peers; the port is ignored.
		return config.getPeers().contains(((InetSocketAddress) session.getRemoteAddress()).getAddress());
	}

	private void evaluate(IoSession session, byte[] response) {
		SaslServer server = (SaslServer) session.getAttribute(KEY_SASL_SERVER);
		try {
			// The first response of an exchange creates the server; later rounds reuse the stored
			// one.
			if (server == null) {
				server = Sasl.createSaslServer(mechanism, SaslConstants.SASL_SERVICE, null, null, cbh);
				session.setAttribute(KEY_SASL_SERVER, server);
			}
			byte[] challenge = server.evaluateResponse(response);
			if (server.isComplete()) {
				SecurityLogger.LOG.debug("Login succeeded from " + session.getRemoteAddress());
				session.removeAttribute(KEY_SASL_SERVER);
				// The flag is set before the SUCCESS reply is written, so messages that follow it
				// already pass the gate.
				session.setAttribute(KEY_AUTHENTICATED);
				session.write(MessageCreator.saslResult(SaslConstants.SASL_SUCCESS, challenge));
			} else {
				session.write(MessageCreator.saslResult(SaslConstants.SASL_CONTINUE, challenge));
			}
		} catch (SaslException e) {
			SecurityLogger.LOG.info("Login failed from " + session.getRemoteAddress() + ": " + e.getMessage());
			// Removing the server lets a new SASL_AUTH start a fresh exchange after a failure.
			session.removeAttribute(KEY_SASL_SERVER);
			session.write(MessageCreator.saslResult(SaslConstants.SASL_FAILURE, null));
		}
	}
}
