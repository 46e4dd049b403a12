package org.seldenix.node.web;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.seldenix.node.storage.FileGroup;
import org.seldenix.node.storage.FileGroupListener;
import org.seldenix.node.storage.Partition;
import org.seldenix.node.storage.RemoteFileGroupActions;

/**
 * Maps request paths to served file groups and gives access to remote file
 * group actions.
 */
public class SwapConnector implements FileGroupListener {
    /**
     * Keyed by the group's path name. A group added with an existing path replaces the old one.
     */
    private Map<String, FileGroup> fileGroups = new HashMap<>();
    private RemoteFileGroupActions actions;
    private boolean isAuthRequired = false;

    /**
     * Creates serving instance. To serve real files, add file group to it.
     *
     * @param actions      remote file group actions
     * @param authRequired whether http auth is required
     */
    public SwapConnector(RemoteFileGroupActions actions, boolean authRequired) {
        this.actions = actions;
        this.isAuthRequired = authRequired;
    }

    /**
     * Indicates whether http auth is enabled or not.
     *
     * @return true if auth required
     */
    public boolean isAuthRequired() {
        return isAuthRequired;
    }

    /**
     * Reads slice locations from the remote file group actions.
     *
     * @param slice requested slice id
     * @return ip address or null in case of error
     */
    public InetAddress getSliceAddress(UUID slice) {
        return actions.getSliceAddress(slice);
    }

    /**
     * Broadcasts the deletion of a file to other nodes.
     *
     * @param group group to remove file from
     * @param path  file path
     */
    public void broadcastDelete(FileGroup group, String path) {
        actions.broadcastDelete(group, path);
    }

    /**
     * Locates file group matching requested path and returns it; of groups
     * whose paths both match, the one with the longer path.
     *
     * @param reqURI full request URI
     * @return file group or null if none matches
     */
    public FileGroup getGroupForURI(String reqURI) {
        WebLogger.LOG.trace("Parse url for group: " + reqURI);

        String match = null;
        // Longest prefix match on whole segments. "/a" matches "/a" and "/a/x" but not "/ab". With
        // groups "/a" and "/a/b", "/a/b/c" resolves to "/a/b".
        for (String prefix : fileGroups.keySet()) {
            if ((reqURI.equals(prefix) || reqURI.startsWith(prefix + "/"))
                    && (match == null || prefix.length() > match.length())) {
                match = prefix;
            }
        }
        return match == null ? null : fileGroups.get(match);
    }

    /**
     * Adds file group to serving
     *
     * @param fg new file group
     */
    public void addFileGroup(FileGroup fg) {
        fileGroups.put(fg.getPathName(), fg);
    }

    @Override
    public void groupCreated(FileGroup group) {
        addFileGroup(group);
    }

    @Override
    public void groupRemoved(FileGroup group) {
        // Each remove drops one mapping. The loop clears the group from every key it is stored
        // under.
        while (fileGroups.values().remove(group)) {
            ;
        }
    }

    @Override
    public void localSliceOnline(UUID slice) {
    }

    @Override
    public void localSliceOffline(UUID slice) {
    }

    @Override
    public void partitionUpdate(Partition part) {
    }
}
