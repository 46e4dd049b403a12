/*
 * Checks each new connection's remote IP with the configured validator. Allowed sessions are
 * passed on to the rest of the filter chain. Refused ones are logged and closed at once, so later
 * filters never see them.
 */
package org.seldenix.node.communication;

import java.net.InetSocketAddress;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.seldenix.node.communication.security.IpAddressValidator;

/**
 * Closes new sessions from addresses the {@link IpAddressValidator} refuses.
 */
public class WhitelistFilter extends IoFilterAdapter {
	/**
	 * Must be set before the first session is created, because sessionCreated calls it directly.
	 */
	private IpAddressValidator addressValidator;

	public void setAddressValidator(IpAddressValidator addressValidator) {
		this.addressValidator = addressValidator;
	}

	@Override
	public void sessionCreated(NextFilter nextFilter, IoSession session) throws Exception {
		InetSocketAddress remote = (InetSocketAddress) session.getRemoteAddress();
		// Only the IP address is judged; the remote port plays no part.
		if (addressValidator.addressAllowed(remote.getAddress())) {
			nextFilter.sessionCreated(session);
		} else {
			CommunicationLogger.LOG.info("Refusing session from " + remote);
			session.closeNow();
		}
	}
}
