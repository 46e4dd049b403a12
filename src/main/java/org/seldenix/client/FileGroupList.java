/*
 * Keeps the file groups this client belongs to in insertion order, with a parallel list of their
 * group UUIDs so that a UUID lookup maps to the same index. The package-private add and remove
 * calls change both lists together under the object lock, then tell every registered
 * FileGroupListListener. Reads through get and size are not synchronized.
 */
package org.seldenix.client;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This model contains references to FileGroups as well as UUIDs.
 * 
 */
public class FileGroupList extends AbstractList<FileGroup> {
    // List of file groups this client is currently part of
    private List<FileGroup> fileGroupList = new ArrayList<FileGroup>();

    // Ids of the file groups, kept in step with the file group list
    private List<UUID> uuidList = new ArrayList<UUID>();

    // Listeners to add/remove calls
    private List<FileGroupListListener> listeners = 
            new ArrayList<FileGroupListListener>();

    public FileGroup get(int index) {
        return fileGroupList.get(index);
    }

    public FileGroup get(UUID uuid) {
        // An unknown UUID makes indexOf return -1, so this throws IndexOutOfBoundsException; check
        // containsUUID first.
        return fileGroupList.get(uuidList.indexOf(uuid));
    }

    public int size() {
        return fileGroupList.size();
    }

    public boolean containsUUID(UUID uuid) {
        return uuidList.contains(uuid);
    }

    synchronized void addFileGroup(FileGroup fg) {
        // Duplicates are detected by group UUID, so a second group with an already listed UUID is
        // ignored and no listener is told.
        if(!uuidList.contains(fg.getGroupIdentifier())) {
            fileGroupList.add(fg);
            uuidList.add(fg.getGroupIdentifier());
            notifyAdd(fg);
        }
    }

    synchronized void removeFileGroup(FileGroup fg) {
        if(fileGroupList.contains(fg)) {
            fileGroupList.remove(fg);
            uuidList.remove(fg.getGroupIdentifier());
        }
        // Listeners are told of the removal even when the group was not in the list.
        notifyRemove(fg);
    }

    private void notifyAdd(FileGroup fg) {
        System.out.println("group added "+fg+listeners.size());
        for(FileGroupListListener l : listeners) {
            l.fileGroupAdded(fg);
        }
    }

    private void notifyRemove(FileGroup fg) {
        for(FileGroupListListener l : listeners) {
            l.fileGroupRemoved(fg);
        }
    }

    public void addChangeListener(FileGroupListListener listener) {
        System.out.println("adding cl ");
        listeners.add(listener);
    }

    public void removeChangeListener(FileGroupListListener listener) {
        System.out.println("removing cl ");
        listeners.remove(listener);
    }

    public interface FileGroupListListener {
        void fileGroupAdded(FileGroup fileGroup);

        void fileGroupRemoved(FileGroup fileGroup);
    }
}
