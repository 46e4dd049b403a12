/*
 * Runs the client half of the login. When the session opens it starts a SASL PLAIN exchange and
 * sends the first response, then answers each SASL_RESULT until the node reports success or
 * failure. All other messages pass through unchanged. The SaslClient lives in a session attribute
 * between rounds and is removed once the exchange ends. On success the "ssl" filter is stopped
 * unless encryption is set, and the notification hears the outcome either way.
 */
package org.seldenix.node.communication.security;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.ssl.SslFilter;
import org.seldenix.node.communication.protocol.MessageCreator;
import org.seldenix.node.communication.protocol.MessageType;
import org.seldenix.node.communication.protocol.SwapMessage;
import org.seldenix.provider.SaslConstants;

/**
 * Client side of the login: logs in with SASL PLAIN as soon as the session
 * opens and tells the {@link ClientNotification} how it ended. Unless
 * encryption is asked for, SSL is stopped after a successful login.
 */
public class SaslClientFilter extends IoFilterAdapter {
	/**
	 * Session attribute holding the SaslClient between the open event and the SASL_RESULT replies.
	 */
	private static final String KEY_SASL_CLIENT = "saslclient";

	private CallbackHandler cbh;
	private final ClientNotification notification;
	/**
	 * Read only when the login succeeds; set it to true beforehand to keep SSL running afterwards.
	 */
	private boolean encryptCommunication = false;

	public SaslClientFilter(CallbackHandler cbh, ClientNotification notification) {
		this.cbh = cbh;
		this.notification = notification;
	}

	public void setCallbackHandler(CallbackHandler cbh) {
		this.cbh = cbh;
	}

	public boolean isEncryptCommunication() {
		return encryptCommunication;
	}

	public void setEncryptCommunication(boolean encryptCommunication) {
		this.encryptCommunication = encryptCommunication;
	}

	@Override
	public void sessionOpened(NextFilter nextFilter, IoSession session) throws Exception {
		// Later filters receive the open event before the login message is written.
		nextFilter.sessionOpened(session);
		try {
			String host = ((InetSocketAddress) session.getRemoteAddress()).getHostName();
			// The remote host name serves as the SASL server name, and cbh supplies the user name
			// and password.
			SaslClient client = Sasl.createSaslClient(new String[] { "PLAIN" }, null, SaslConstants.SASL_SERVICE, host, null, cbh);
			session.setAttribute(KEY_SASL_CLIENT, client);
			// PLAIN carries its credentials in the initial response, evaluated here from an empty
			// challenge.
			byte[] response = client.hasInitialResponse() ? client.evaluateChallenge(new byte[0]) : new byte[0];
			session.write(MessageCreator.saslAuth(response));
		} catch (SaslException e) {
			SecurityLogger.LOG.error("Cannot start login on " + session.getRemoteAddress(), e);
			notification.saslFinished(false, session);
		}
	}

	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception {
		if (!(message instanceof SwapMessage) || ((SwapMessage) message).getType() != MessageType.SASL_RESULT) {
			nextFilter.messageReceived(session, message);
			return;
		}
		Object[] content = ((SwapMessage) message).getContent();
		int state = (Integer) content[0];
		ByteBuffer data = (ByteBuffer) content[1];
		byte[] challenge = new byte[data.remaining()];
		data.get(challenge);
		SaslClient client = (SaslClient) session.getAttribute(KEY_SASL_CLIENT);

		// A CONTINUE answer gets another response, and the return keeps the exchange going. If
		// evaluation throws, or no client is stored, control falls through and failure is
		// reported, since the state is not SUCCESS.
		if (state == SaslConstants.SASL_CONTINUE && client != null) {
			try {
				session.write(MessageCreator.saslAuth(client.evaluateChallenge(challenge)));
				return;
			} catch (SaslException e) {
				SecurityLogger.LOG.error("Login error on " + session.getRemoteAddress(), e);
			}
		}
		session.removeAttribute(KEY_SASL_CLIENT);
		if (state == SaslConstants.SASL_SUCCESS) {
			// Requires the SSL filter to be registered under the name "ssl"; stopping it switches
			// the session to plain messages after login.
			if (!encryptCommunication && session.getFilterChain().contains("ssl")) {
				SecurityLogger.LOG.trace("Disabling client SSL");
				((SslFilter) session.getFilterChain().get("ssl")).stopSsl(session);
			}
			notification.saslFinished(true, session);
		} else {
			notification.saslFinished(false, session);
		}
	}
}
