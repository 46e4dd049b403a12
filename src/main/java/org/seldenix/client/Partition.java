package org.seldenix.client;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.mina.core.session.IoSession;

/**
 * Represents one partition on a partition server. A partition
 * is mapped to a unique partition UUID and has slices assigned
 * to it.
 * <ul><li>UUID: unique ID of the partition</li>
 * <li>Slices: slices assigned to this partition</li>
 * <li>Free space & total space: server supplied values</li>
 * <li>Description: short description supplied by the
 * server</li></ul>
 * 
 * <p>The partition server host is taken from the connection reference.
 * 
 * <p>Concurrent changes to the slice list are not synchronized.
 * 
 */
public class Partition {
    private UUID uuid;
    
    private long freeSpace;
    private long totalSpace;
    
    private String description;
    
    private IoSession connection;
    
    private transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    
    private List<Slice> sliceList;
    
    private transient PropertyChangeListener sliceListener = new SliceListener(); 
    
    /**
     * Creates a new, empty partition
     * @param uuid the partition UUID, unique for each partition
     */
    Partition(UUID uuid) {
        this.uuid = uuid;
        
        sliceList = new ArrayList<Slice>();
    }
    
    public List<Slice> getSliceList() {
        // Read-only view: slices change only through addSlice and removeSlice, which also keep the
        // slice listener registration in step.
        return Collections.unmodifiableList(sliceList);
    }

    /**
     * Removes all slices from this partition. 
     */
    public void offLine() {
    	// Iterates a copy, since removeSlice changes sliceList and the live list would throw
    	// ConcurrentModificationException.
    	List<Slice> slices = new ArrayList<Slice>(sliceList);
    	for(Slice slice : slices) {
    		removeSlice(slice);
    	}
    }
    
    // True if the given slice is served by this partition
    boolean containsSlice(UUID slice) {
    	for(Slice s : sliceList) {
    		if(s.getId().equals(slice)) return true;
    	}
    	return false;
    }

    void addSlice(Slice slice) {
        if(!sliceList.contains(slice)) {
        	// The slice learns its new partition first; its partition event makes the previous
        	// owner's listener drop it.
        	if(slice.getPartition() != this) {
        		slice.setPartition(this);
        	}
        	slice.addPropertyChangeListener(sliceListener);
        	sliceList.add(slice);
            pcs.firePropertyChange("sliceList", null, sliceList);
        }
    }

    void removeSlice(Slice slice) {
        if(sliceList.contains(slice)) {
        	// The slice's partition is cleared only if it still points here, so a slice already
        	// moved elsewhere keeps its new owner.
        	if(slice.getPartition() == this) {
        		slice.setPartition(null);
        	}
        	slice.removePropertyChangeListener(sliceListener);
        	sliceList.remove(slice);
            pcs.firePropertyChange("sliceList", null, sliceList);
        }
    }

    public InetSocketAddress getHost() {
        // Null while no connection is set.
        if(connection != null) return (InetSocketAddress)connection.getRemoteAddress();
        return null;
    }

    public String getDescription() {
        return description;
    }
    
    public long getFreeSpace() {
        return freeSpace;
    }

    public UUID getUUID() {
        return uuid;
    }
    
    IoSession getConnection() {
        return connection;
    }
    
    public long getTotalSpace() {
        return totalSpace;
    }
    
    

    void setTotalSpace(long totalSpace) {
        long old = this.totalSpace;
        this.totalSpace = totalSpace;
        pcs.firePropertyChange("totalSpace", old, totalSpace);
    }

    void setFreeSpace(long freeSpace) {
        long old = this.freeSpace;
        this.freeSpace = freeSpace;
        pcs.firePropertyChange("freeSpace", old, freeSpace);
    }
    
    void setConnection(IoSession connection) {
        // Read before the connection changes so the host event carries the old and new address;
        // PropertyChangeSupport drops events whose old and new values are equal and non-null.
        InetSocketAddress oldHost = getHost();
        IoSession old = this.connection;
        this.connection = connection;
        pcs.firePropertyChange("connection", old, connection);
        pcs.firePropertyChange("host", oldHost, getHost());
    }

    void setDescription(String description) {
        String old = this.description;
        this.description = description;
        pcs.firePropertyChange("description", old, description);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }
    
    /**
     * This listens to changes of property sources, thus parent slices, thus assignments
     * or deassignments to a partition instance
     */
    class SliceListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			// Only partition changes matter: a slice moved here is added, one moved elsewhere or
			// set to null is removed.
			if(evt.getPropertyName().equals("partition")) {
				Slice slice = (Slice)evt.getSource();
				Partition newpart = (Partition) evt.getNewValue();
				if(newpart != Partition.this) {
					Partition.this.removeSlice(slice);
				} else {
					Partition.this.addSlice(slice);
				}
			}
		}
		
	}
    
    @Override
    public boolean equals(Object obj) {
    	if(obj instanceof Partition) {
    		Partition p = (Partition)obj;
    		// Partitions are equal by UUID alone, whereas slices are matched by identity.
    		return uuid.equals(p.uuid);
    	}
    	return false;
    }
    
    @Override
    public String toString() {
    	SocketAddress svr = connection != null ? connection.getRemoteAddress() : null;
    	return "uuid: "+uuid+" description "+description+
    			" free: "+freeSpace+" server "+svr;
    }
    
}
