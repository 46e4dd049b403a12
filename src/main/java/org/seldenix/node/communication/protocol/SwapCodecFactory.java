/*
 * Supplies MINA with the swap codec. One encoder instance is shared by all sessions, while each
 * call for a decoder builds a new one.
 */
package org.seldenix.node.communication.protocol;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Hands out the {@link SwapProtocolEncoder} and a {@link SwapProtocolDecoder}
 * for each session.
 */
public class SwapCodecFactory implements ProtocolCodecFactory {

	/**
	 * Created once with the factory and returned for every session.
	 */
	private final ProtocolEncoder encoder = new SwapProtocolEncoder();

	@Override
	public ProtocolEncoder getEncoder(IoSession session) {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) {
		// A fresh decoder per call, so no decoder object is shared between sessions.
		return new SwapProtocolDecoder();
	}
}
