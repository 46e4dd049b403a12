package org.seldenix.node.storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the file groups of this node and tells its listeners about them.
 *
 */
public class FileGroupManager {

    private final Map<UUID, FileGroup> fileGroups = new LinkedHashMap<UUID, FileGroup>();

    private final List<FileGroupListener> listeners = new CopyOnWriteArrayList<FileGroupListener>();

    private RemoteFileGroupActions remoteActions;

    /**
     * Add a group; listeners hear groupCreated and a partitionUpdate for
     * each partition holding one of its slices.
     */
    public void addFileGroup(FileGroup fg) {
        synchronized (fileGroups) {
            fileGroups.put(fg.getGroupIdentifier(), fg);
        }
        fg.setManager(this);
        StorageLogger.LOG.debug("Added file group " + fg);
        for (FileGroupListener l : listeners)
            l.groupCreated(fg);
        for (Partition p : fg.getLocalPartitions())
            firePartitionUpdate(p);
    }

    /**
     * Remove a group that no local partition stores any more; listeners hear
     * groupRemoved.
     */
    public void removeFileGroup(FileGroup fg) {
        synchronized (fileGroups) {
            fileGroups.remove(fg.getGroupIdentifier());
        }
        StorageLogger.LOG.debug("Removed file group " + fg);
        for (FileGroupListener l : listeners)
            l.groupRemoved(fg);
    }

    void firePartitionUpdate(Partition partition) {
        for (FileGroupListener l : listeners)
            l.partitionUpdate(partition);
    }

    public boolean fileGroupExists(FileGroup fg) {
        synchronized (fileGroups) {
            return fileGroups.containsKey(fg.getGroupIdentifier());
        }
    }

    public FileGroup getFileGroup(UUID identifier) {
        synchronized (fileGroups) {
            return fileGroups.get(identifier);
        }
    }

    public List<FileGroup> listFileGroups() {
        synchronized (fileGroups) {
            return new ArrayList<FileGroup>(fileGroups.values());
        }
    }

    /**
     * @return a new list of the groups with a slice on the partition
     */
    public List<FileGroup> listFileGroups(Partition partition) {
        List<FileGroup> result = new ArrayList<FileGroup>();
        for (FileGroup fg : listFileGroups()) {
            if (fg.getLocalSlices(partition).length > 0)
                result.add(fg);
        }
        return result;
    }

    /**
     * @return the group the slice belongs to, or null
     */
    public FileGroup getGroupForSlice(UUID slice) {
        for (FileGroup fg : listFileGroups()) {
            if (Arrays.asList(fg.getSliceList()).contains(slice))
                return fg;
        }
        return null;
    }

    /**
     * @return the slices held by local partitions
     */
    public List<UUID> listLocalSlices() {
        List<UUID> slices = new ArrayList<UUID>();
        for (FileGroup fg : listFileGroups())
            slices.addAll(fg.getLocalSlices());
        return slices;
    }

    /**
     * Tell the listeners that a local slice of the group went on- or offline.
     */
    public void notifyLocalSliceChange(FileGroup group, UUID slice, boolean online) {
        StorageLogger.LOG.debug("Local slice " + slice + " of " + group + (online ? " online" : " offline"));
        for (FileGroupListener l : listeners) {
            if (online)
                l.localSliceOnline(slice);
            else
                l.localSliceOffline(slice);
        }
    }

    public void setRemoteActions(RemoteFileGroupActions remoteActions) {
        this.remoteActions = remoteActions;
    }

    public void addFileGroupListener(FileGroupListener listener) {
        listeners.add(listener);
    }
}
