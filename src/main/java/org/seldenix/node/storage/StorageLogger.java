package org.seldenix.node.storage;

import org.apache.log4j.Logger;

/**
 * Logging for file group discovery and management
 * 
 */
final class StorageLogger {
    /**
     * All storage classes log under this one category, so its level is set in one place.
     */
    static final Logger LOG = Logger.getLogger("swap.storage");
}
