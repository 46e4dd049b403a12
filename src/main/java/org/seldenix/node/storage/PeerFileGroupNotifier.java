/*
 * Relays file group events to connected peers. Group creation, a local slice going online or
 * offline, and partition updates are each turned into a swap message by MessageCreator and sent
 * out through one BroadcastService; group removal sends nothing.
 */
package org.seldenix.node.storage;

import java.util.UUID;

import org.seldenix.node.communication.BroadcastService;
import org.seldenix.node.communication.protocol.MessageCreator;
import org.seldenix.node.communication.protocol.SwapMessage;

/**
 * This object acts as a listener for FileGroupManager object.
 * to propagate update file group information to all connected peers.
 * 
 */
public class PeerFileGroupNotifier implements FileGroupListener{

    private BroadcastService bs;

    /**
     * Every handler below broadcasts through the service given here.
     */
    public PeerFileGroupNotifier(BroadcastService bs){
        this.bs = bs;
    }

    @Override
    public void groupCreated(FileGroup group) {
        SwapMessage sm = MessageCreator.createFileGroupItem(group);
        bs.broadcast(sm);
    }

    @Override
    public void groupRemoved(FileGroup group) {
    }

    @Override
    public void localSliceOnline(UUID slice) {
        // Only the slice identifier is sent, so peers are told which slice changed, not which
        // group holds it.
        SwapMessage sm = MessageCreator.sliceOnline(slice);
        bs.broadcast(sm);
    }

    @Override
    public void localSliceOffline(UUID slice) {
        SwapMessage sm = MessageCreator.sliceOffline(slice);
        bs.broadcast(sm);
    }

    @Override
    public void partitionUpdate(Partition part) {
        SwapMessage sm = MessageCreator.partitionDetails(part);
        bs.broadcast(sm);
    }
    
}
