package org.seldenix.node.storage.disk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.seldenix.node.storage.FileGroupManager;
import org.seldenix.node.storage.Partition;

/**
 * <p>
 * DiskPartitionManager is used for creating and loading partitions from the
 * disk.
 * </p>
 * 
 */
public class DiskPartitionManager {

    /** Referenced to persist the file groups in the partitions */
    private FileGroupManager fileGroupManager;

    /** List of hosted partitions */
    private final Map<UUID, DiskPartition> partitionList;

    /**
     * Creates a DiskPartitionManager instance used for adding partitions
     * 
     * @param fileGroupManager
     *            Manager which contains the filegroup information
     */
    public DiskPartitionManager(FileGroupManager fileGroupManager) {
        this.fileGroupManager = fileGroupManager;
        // Keyed by the partition UUID read from each directory's properties file. A second
        // directory with the same UUID replaces the first entry.
        this.partitionList = new HashMap<UUID, DiskPartition>();
    }

    /**
     * Get the partition object for the partition with a known UUID
     * 
     * @param partition
     *            ID of the partition
     * @return Partition with the specified ID (null if not found)
     */
    public Partition getPartition(UUID partition) {
        return partitionList.get(partition);
    }

    /**
     * Attempts to load a disk partition at the specified directory. If the
     * directory does not have a properties file, an IOException is thrown.
     * 
     * @param baseDir
     *            Directory being created or loaded
     * @return The new or pre-existing partition at the specified directory
     * @throws IOException
     *             Thrown if there is an I/O error
     */
    public Partition loadDirectory(File baseDir) throws IOException {
        // With create false, a directory without partition.properties is rejected. The directory
        // itself is still created by addDirectory first.
        return addDirectory(baseDir, null, false);
    }

    /**
     * Attempts to load or create a disk partition at the specified directory.
     * If the directory does not have a properties file, a random UUID is
     * assigned and the disk is configured as a new partition
     * 
     * @param baseDir
     *            Directory being created or loaded
     * @param description
     *            Description of partition being created (value ignored if
     *            disk already has a properties file
     * @return The new or pre-existing partition at the specified directory
     * @throws IOException
     *             Thrown if there is an I/O error creating directories, the
     *             properties file, or loading the file group information
     */
    public Partition createDirectory(File baseDir, String description)
            throws IOException {
        return addDirectory(baseDir, description, true);
    }

    /**
     * Create a collection of all partitions managed by this DiskPartitionManager
     * 
     * @return Collection of Partition instances
     */
    public Collection<? extends Partition> listPartitions() {
        // This is the live values view of the map, not a copy.
        return partitionList.values();
    }

    private Partition addDirectory(File baseDirectory, String description,
            boolean create) throws IOException {
        // This runs for load as well as create, so a missing base directory is created even when
        // loading then fails.
        if (!baseDirectory.isDirectory() && !baseDirectory.mkdirs()) {
            throw new IOException("Could not create " + baseDirectory);
        }

        // Matching uses File.equals on the path as given, so the same directory spelled
        // differently is not recognised and is loaded again.
        DiskPartition dp = (DiskPartition) getPartition(baseDirectory);
        if (dp != null)
            return dp;

        File propFile = new File(baseDirectory, DiskPartition.PROPERTIES_FILE);
        if (!propFile.exists()) {
            if (!create)
                throw new IOException("No properties file for "
                        + baseDirectory);

            UUID newUUID = UUID.randomUUID();
            Properties prop = new Properties();
            prop.setProperty(DiskPartition.PROP_UUID, newUUID.toString());
            // Properties.setProperty rejects a null value, so description must be non-null when a
            // new partition file is written.
            prop.setProperty(DiskPartition.PROP_DESCRIPTION, description);

            FileOutputStream fos = new FileOutputStream(propFile);
            prop.store(fos, "Swap Partition UUID");
            fos.close();

            DiskLogger.LOG.info("Created new partition with UUID "
                    + newUUID.toString() + " on " + baseDirectory);
        }

        synchronized (partitionList) {
            // The constructor reads the file written above, so the UUID in the map is the one
            // stored on disk.
            dp = new DiskPartition(fileGroupManager, baseDirectory);
            partitionList.put(dp.getPartitionIdentifier(), dp);
        }

        return dp;
    }

    /**
     * Find the partition stored at the given base directory
     * 
     * @param f
     *            Base directory of the partition
     * @return Partition at that directory (null if not found)
     */
    public Partition getPartition(File f) {
        for (DiskPartition dp : partitionList.values()) {
            if (dp.getBaseDirectory().equals(f))
                return dp;
        }

        return null;
    }
}
