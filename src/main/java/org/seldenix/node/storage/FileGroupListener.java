package org.seldenix.node.storage;

import java.util.UUID;

/**
 * Listener for changes of the file groups a {@link FileGroupManager} knows.
 */
public interface FileGroupListener {

    /** A file group was added to the manager */
    public void groupCreated(FileGroup group);

    /** A file group was removed from the manager */
    public void groupRemoved(FileGroup group);

    /** A slice stored on a local partition went online */
    public void localSliceOnline(UUID slice);

    /** A slice stored on a local partition went offline */
    public void localSliceOffline(UUID slice);

    /** A partition gained a slice of a file group */
    public void partitionUpdate(Partition part);
}
