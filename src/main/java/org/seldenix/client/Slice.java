package org.seldenix.client;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.UUID;

/**
 * Represents a slice displayed by a client and stored
 * on arbitrary partition servers. The partition within
 * it is stored might vary over time.
 * 
 * <p>There exists no synchronization feature for concurrent
 * changes of these properties yet.
 * 
 */
public class Slice {

	/**
	 * equals is not overridden, so lists match slices by identity.
	 */
	private UUID id;
    private Partition partition;
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	/**
	 * Creates an offline slice
	 * @param id the slice's ID
	 */
	public Slice(UUID id) {
		this.id = id;
	}
	
	/**
	 * A slice can be moved to a different partition
	 * at any time.
	 * If a new partition is set, the slice registers
	 * with the given one; deassignment from the
	 * old partition happens implicitly through the
	 * fired property change.
	 * @param partition the new partition
	 */
	void setPartition(Partition partition) {
		// Read before the change so the active event carries old and new state; changes of the
		// partition's connection fire no event here.
		boolean oldActive = isActive();
		Partition old = this.partition;
		this.partition = partition;
		// This event lets the previous partition's listener drop the slice.
		pcs.firePropertyChange("partition", old, partition);
		pcs.firePropertyChange("active", oldActive, isActive());
		// A null partition leaves the slice offline.
		if(partition != null) {
			partition.addSlice(this);
		}
	}
	
	public boolean isActive() {
		return partition != null && partition.getConnection() != null;
	}
	
	public UUID getId() {
		return id;
	}

	public Partition getPartition() {
		return partition;
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	@Override
	public String toString() {
		return id.toString();
	}
}
