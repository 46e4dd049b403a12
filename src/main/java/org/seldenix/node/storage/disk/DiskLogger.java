package org.seldenix.node.storage.disk;

import org.apache.log4j.Logger;

/**
 * Utility used for isolating logging for this object
 * 
 */
final class DiskLogger {
    /** Logger for this package */
    static final Logger LOG = Logger.getLogger("swap.storage");
}
