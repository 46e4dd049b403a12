/*
 * Gives the client package one shared log4j logger for its messages.
 */
package org.seldenix.client;

import org.apache.log4j.Logger;

class ClientLogger {
	final static Logger LOG = Logger.getLogger("swap.client");
}
