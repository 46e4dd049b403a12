/*
 * Package-private holder of the log4j logger named swap.node.
 */
package org.seldenix.node;

import org.apache.log4j.Logger;

final class NodeLogger {
	static final Logger LOG = Logger.getLogger("swap.node");
}
