package org.seldenix.node.storage;

import java.net.InetAddress;
import java.util.UUID;

/**
 * Interface for actions a FileGroupManager object can trigger on other nodes.
 *
 */
public interface RemoteFileGroupActions {

    /**
     * Get an ip address of a node holding the specified slice id.
     * 
     * @param sliceId to search for
     * @return InetAddress of peer node that holds this slice or {@code null}
     *         if the fileGroup on this slice is local or unknown.
     */
    public InetAddress getSliceAddress(UUID sliceId);

    
    /**
     * Instruct all hosts with this file group to delete a file
     * 
     * @param group FileGroup identifying all nodes with affected slice replica
     * @param name of the file to remove relative to group path
     */
    public void broadcastDelete(FileGroup group, String name);
}
