/*
 * Holds the known partitions in insertion order beside a parallel list of their UUIDs, so a UUID
 * lookup resolves to the same index. Adding and removing change both lists under the object lock,
 * then notify every PartitionListListener.
 */
package org.seldenix.client;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This model contains references to Partitions as well as UUIDs.
 * @see FileGroupList
 */
public class PartitionList extends AbstractList<Partition> {
    private List<Partition> partitionList = new ArrayList<Partition>();

    private List<UUID> uuidList = new ArrayList<UUID>();

    private List<PartitionListListener> listeners = 
            new ArrayList<PartitionListListener>();

    public Partition get(int index) {
        return partitionList.get(index);
    }

    public Partition get(UUID uuid) {
        // An unknown UUID gives index -1 and an IndexOutOfBoundsException; check containsUUID
        // first.
        return partitionList.get(uuidList.indexOf(uuid));
    }

    public int size() {
        return partitionList.size();
    }

    public boolean containsUUID(UUID uuid) {
        return uuidList.contains(uuid);
    }

    synchronized void addPartition(Partition part) {
        // No presence check is made here, so adding one partition twice lists it twice.
        partitionList.add(part);
        uuidList.add(part.getUUID());
        notifyAdd(part);
    }

    synchronized void removePartition(Partition part) {
        if(partitionList.contains(part)) {
            partitionList.remove(part);
            uuidList.remove(part.getUUID());
        }
        // Listeners hear of the removal even if the partition was not listed.
        notifyRemove(part);
    }

    private void notifyAdd(Partition part) {
        for(PartitionListListener l : listeners) {
            l.partitionAdded(part);
        }
    }

    private void notifyRemove(Partition part) {
        for(PartitionListListener l : listeners) {
            l.partitionRemoved(part);
        }
    }

    public void addChangeListener(PartitionListListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(PartitionListListener listener) {
        listeners.remove(listener);
    }

    public interface PartitionListListener {
        void partitionAdded(Partition partition);

        void partitionRemoved(Partition partition);
    }
}
