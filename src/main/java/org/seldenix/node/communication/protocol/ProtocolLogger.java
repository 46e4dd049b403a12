package org.seldenix.node.communication.protocol;

import org.apache.log4j.Logger;

/** Logs the encoding and decoding of messages */
final class ProtocolLogger {
	static final Logger LOG = Logger.getLogger("swap.protocol");
}
