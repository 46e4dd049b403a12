package org.seldenix.node.communication.security;

import org.apache.log4j.Logger;

/** Logs login and transport security events */
final class SecurityLogger {
	static final Logger LOG = Logger.getLogger("swap.security");
}
