package org.seldenix.node.communication;

import org.apache.log4j.Logger;

/** Logs all networking events */
final class CommunicationLogger {
	/**
	 * Package-wide logger; log4j configuration selects these events by this name.
	 */
	static final Logger LOG = Logger.getLogger("swap.comm");	
}
