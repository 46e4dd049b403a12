package org.seldenix.node.storage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.UUID;

/**
 * A logical object to store files in.
 * It may be a disk partition or folder on the local disk,
 * a XtreemFS volume accessed over the network etc.
 *
 */

public abstract class Partition {
    
    /**
     * Shared registry of all file groups; this partition only registers and queries through it.
     */
    private FileGroupManager fileGroupManager;

    /**
     * Stays null until a subclass calls setPartitionIdentifier.
     */
    private UUID partitionIdentifier;

    private String description;

    public Partition(FileGroupManager fileGroupManager) {
        this.fileGroupManager = fileGroupManager;
    }

    
    /**
     * Test if the pathname of a fileGroup is a
     * legitimate file system path.
     * Implementations may reject paths they don't support
     * or place limits, e.g., on length.
     *
     * @return true if the specified path is valid
     */
    public abstract boolean isValidFilePath(FileGroup fg, String pathName);


    /**
     * Extract information about a locally stored resource.
     *
     * @param fg a local group
     * @param pathName of directory or file relative to fileGroup path
     * @return a PathInfo object describing the object or {@code null}
     *         when no such resource is stored locally.
     */
    public abstract PathInfo getPathInfo(FileGroup fg, String pathName);


    /**
     * List the contents of a directory
     *
     * @param fg a local group
     * @param pathName a file group related path that must refer to a directory
     * @return an array with all readable and locally stored object names in the
     *         directory.
     */
    public abstract String[] listFiles(FileGroup fg, String pathName);


    /**
     * Store file group information in the file system.
     *
     * @throws java.io.IOException When the file cannot be written to storage
     */
    protected abstract void persistFileGroup(FileGroup fg, UUID localSlice)
            throws IOException;


    /**
     * Open a local file stored on this partition
     *
     * @param fg a local group
     * @param pathName
     * @param mode As defined in RandomAccessFile, e.g., "rw"
     *
     * @return a FileChannel to read and write data
     *
     * @throws FileNotFoundException when no such file stored locally
     */
    public abstract FileChannel openFile(FileGroup fg, String pathName, String mode)
            throws FileNotFoundException;


    /**
     * Get free space on this partition
     *
     * @return number of free bytes to allocate
     */
    public abstract long getFreeSpace();
    

    /**
     * Get total size of this partition.
     *
     * @return number of total bytes
     */
    public abstract long getTotalSpace();
    

    /**
     * Get size of a file
     *
     * @return number of total bytes, -1 no local file
     */
    public abstract long getFileSize(FileGroup fg, String pathName);
    

    /**
     * Delete a file or directory under the slices path.
     *
     * @param fg a local group
     * @param pathName of a directory or file relative to fileGroup path
     * @return true – the path has successfully been deleted, otherwise false
     */
    public abstract boolean deletePath(FileGroup fg, String pathName);
    

    /**
     * Register a file group with the given slice on this partition.
     *
     * @return the already known group if present, otherwise the given group
     *         after it was added to the manager
     * @throws IllegalArgumentException On file group / directory conflict
     */
    protected FileGroup addGroup(FileGroup fg, UUID mySlice) throws IllegalArgumentException {
        // A directory conflict surfaces as IllegalArgumentException carrying only the message; the
        // IOException cause is not attached.
        try {
            testDirectoryConflict(fg);
        } catch (IOException ioe) {
            throw new IllegalArgumentException(ioe.getMessage());
        }
        // When the group is already known, the manager's instance is updated and returned and the
        // passed one is dropped, so callers must use the return value.
        if (fileGroupManager.fileGroupExists(fg)){ // already know this group
            FileGroup fg2 = fileGroupManager.getFileGroup(fg.getGroupIdentifier());
            fg2.setLocalPartition(mySlice, this);
            return fg2;
        }
        fg.setLocalPartition(mySlice, this);
        fileGroupManager.addFileGroup(fg);
        return fg;
    }
    

    /**
     * Drop the slices of a file group that this partition no longer stores,
     * and the group once no local partition stores it.
     */
    protected void removeGroup(FileGroup fg) {
        for (UUID slice : fg.getLocalSlices(this)) {
            fg.getLocalSlices().remove(slice); // the key set of the group's slice map
            fileGroupManager.notifyLocalSliceChange(fg, slice, false);
        }
        // The group leaves the manager only once no partition still holds a local slice of it.
        if (fg.getLocalSlices().isEmpty())
            fileGroupManager.removeFileGroup(fg);
    }
    

    /**
     * Initialize a partition as a local buddy for a file group.
     * Checks if the file group exists and adds it to the node persistently.
     *
     * @return filegroup which partition represents
     *
     * @throws IOException When the filegroup information cannot be persisted
     */
    public final FileGroup initializeFileGroup(FileGroup fg, UUID mySlice)
            throws IOException {

        // Null means the group is new to this node.
        FileGroup group = fileGroupManager.getFileGroup(fg.getGroupIdentifier());
        
        StorageLogger.LOG.debug("Initializing file group " + fg.getPathName() + " slice " + mySlice);
        
        if (group != null){ // known filegroup
            group.testForSlice(mySlice);
            // A slice may be initialized on one partition only; repeating it is rejected.
            if (group.hasLocalSlice(mySlice))
                throw new IOException("Slice " + mySlice + " already on an existing partition");
        } else {  // new filegroup
            // Only new groups are checked here, and addGroup runs the same check again at the end.
            testDirectoryConflict(fg);
            group = fg;
        }
        // Persisting first means a failed write throws before listeners are notified or the group
        // is registered.
        persistFileGroup(group, mySlice);
        
        fileGroupManager.notifyLocalSliceChange(group, mySlice, true);

        // Returns the registered instance, which for a known group is the existing one, not fg.
        return addGroup(group, mySlice);
    }


    /**
     * Test if a path name would break a existing directory of another file group.
     * Throws an exception on violation.
     *
     * @param fg
     * @throws java.io.IOException On file group / directory conflict
     */
    private void testDirectoryConflict(FileGroup fg) throws IOException {
        String path = fg.getPathName();
        
        for (FileGroup f : fileGroupManager.listFileGroups(this)) {
            // Without this skip, a group would always collide with its own path.
            if (f.getGroupIdentifier().equals(fg.getGroupIdentifier()))
                continue; // the group itself, e.g. on a rescan
            // Both paths are compared with a trailing slash, so only whole path segments match.
            // Existing "/a/b" conflicts with a new "/a", "/a/b" or "/a/b/c", but not with "/a/bc".
            String newPath = f.getPathName()+"/";
            if (newPath.startsWith(path.endsWith("/") ? path : path + "/") || path.startsWith(newPath))
                throw new IOException("Path collision creating file group "
                    + newPath+" : "+path);
        }
    }

    
    /**
     * Rescan the partition for stored file groups and
     * create FileGroup instances for them.
     */
    public abstract void rescanLocalGroups();
    

    /**
     * List all file groups which map to files on this partition.
     * 
     * @return collection of file groups on this partition.
     */
    public final List<FileGroup> listFileGroups() {
        // Only groups the manager maps to this partition.
        return fileGroupManager.listFileGroups(this);
    }


    /**
     * The local key to identify this partition.
     *
     * @return the partitionIdentifier
     */
    public final UUID getPartitionIdentifier() {
        return partitionIdentifier;
    }


    protected final void setPartitionIdentifier(UUID partitionIdentifier) {
        this.partitionIdentifier = partitionIdentifier;
    }


    protected final void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }
}
