package org.seldenix.node.storage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A group of files spread over slices. Each path belongs to one slice; the
 * slices are held by local partitions or by peer nodes.
 *
 */
public class FileGroup {

    private final UUID groupIdentifier;

    private final UUID[] sliceList;

    private final String[] storageNamespace;

    /** Local slices and the partitions holding them */
    private final Map<UUID, Partition> localSlices = new ConcurrentHashMap<UUID, Partition>();

    /** Slices held by connected peer nodes */
    private final Set<UUID> onlineSlices = ConcurrentHashMap.newKeySet();

    /** The manager this group was added to */
    private FileGroupManager manager;

    public FileGroup(UUID groupIdentifier, UUID[] sliceList, String[] storageNamespace) {
        this.groupIdentifier = groupIdentifier;
        this.sliceList = sliceList;
        this.storageNamespace = storageNamespace;
    }

    public UUID getGroupIdentifier() {
        return groupIdentifier;
    }

    public UUID[] getSliceList() {
        return sliceList;
    }

    public UUID getSliceUUID(int index) {
        return sliceList[index];
    }

    public String[] getStorageNamespace() {
        return storageNamespace;
    }

    /**
     * @return "/" followed by the storage namespace joined with "/"
     */
    public String getPathName() {
        return "/" + String.join("/", storageNamespace);
    }

    void setManager(FileGroupManager manager) {
        this.manager = manager;
    }

    /**
     * Record that a local partition holds the slice.
     */
    public void setLocalPartition(UUID slice, Partition partition) {
        localSlices.put(slice, partition);
        if (manager != null)
            manager.firePartitionUpdate(partition);
    }

    public boolean hasLocalSlice(UUID slice) {
        return localSlices.containsKey(slice);
    }

    /**
     * @return the local slices held by the partition
     */
    public UUID[] getLocalSlices(Partition partition) {
        List<UUID> slices = new ArrayList<UUID>();
        for (Map.Entry<UUID, Partition> e : localSlices.entrySet()) {
            if (e.getValue() == partition)
                slices.add(e.getKey());
        }
        return slices.toArray(new UUID[slices.size()]);
    }

    Set<UUID> getLocalSlices() {
        return localSlices.keySet();
    }

    /**
     * @throws IOException when the slice is not one of this group's
     */
    public void testForSlice(UUID slice) throws IOException {
        if (!Arrays.asList(sliceList).contains(slice))
            throw new IOException("Slice " + slice + " is not part of group " + groupIdentifier);
    }

    /** A connected peer node holds the slice */
    public void setSliceOnline(UUID slice) {
        onlineSlices.add(slice);
    }

    public void setSliceOffline(UUID slice) {
        onlineSlices.remove(slice);
    }

    /**
     * @return true when every slice is local or online
     */
    public boolean isActive() {
        for (UUID slice : sliceList) {
            if (!localSlices.containsKey(slice) && !onlineSlices.contains(slice))
                return false;
        }
        return true;
    }

    /**
     * The slice holding a path: the MD5 of the path without its leading '/',
     * as a signed number, modulo the number of slices, as the client
     * calculates it.
     */
    public UUID getSliceForPath(String path) {
        while (path.startsWith("/"))
            path = path.substring(1);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            BigInteger bi = new BigInteger(digest.digest(path.getBytes()));
            return sliceList[bi.mod(BigInteger.valueOf(sliceList.length)).intValue()];
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isLocalPath(String path) {
        return hasLocalSlice(getSliceForPath(path));
    }

    Set<Partition> getLocalPartitions() {
        return new HashSet<Partition>(localSlices.values());
    }

    /**
     * @return FILE or DIRECTORY when a local partition holds the path, else
     *         NOT_FOUND for a path of a local slice and NON_LOCAL_PATH for
     *         one of a slice of another node
     */
    public PathInfo getPathInfo(String path) {
        for (Partition p : getLocalPartitions()) {
            PathInfo info = p.getPathInfo(this, path);
            if (info != null && (info.getType() == PathInfo.FILE || info.getType() == PathInfo.DIRECTORY))
                return info;
        }
        int type = isLocalPath(path) ? PathInfo.NOT_FOUND : PathInfo.NON_LOCAL_PATH;
        return new PathInfo(type, 0L, 0L, path);
    }

    /**
     * @return the names in the directory, over all local partitions
     */
    public String[] listFiles(String path) {
        Set<String> names = new LinkedHashSet<String>();
        for (Partition p : getLocalPartitions())
            names.addAll(Arrays.asList(p.listFiles(this, path)));
        return names.toArray(new String[names.size()]);
    }

    /**
     * Delete a file or directory on the local partitions.
     */
    public void removePath(String path) {
        for (Partition p : getLocalPartitions())
            p.deletePath(this, path);
    }

    /**
     * Open a path of a local slice.
     *
     * @param mode as defined in RandomAccessFile, e.g., "r" or "rw"
     * @throws NonLocalFileException when the path's slice is not local
     * @throws FileNotFoundException when the partition cannot open the path
     */
    public OpenFile openFile(String path, String mode) throws FileNotFoundException, NonLocalFileException {
        UUID slice = getSliceForPath(path);
        Partition partition = localSlices.get(slice);
        if (partition == null)
            throw new NonLocalFileException("Slice " + slice + " of " + path + " is not local");
        FileChannel channel = partition.openFile(this, path, mode);
        return new OpenFile(this, partition, path, mode, channel);
    }

    /**
     * @return the content type for the file name, application/octet-stream
     *         when unknown
     */
    public String getMimeType(String path) {
        String type = URLConnection.getFileNameMap().getContentTypeFor(path);
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    public String toString() {
        return groupIdentifier + " " + getPathName();
    }
}
