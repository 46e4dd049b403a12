/*
 * Holds the shared log4j logger, named swap.web, for this package.
 */
package org.seldenix.node.web;

import org.apache.log4j.Logger;

final class WebLogger {
    final static Logger LOG = Logger.getLogger("swap.web");
}
