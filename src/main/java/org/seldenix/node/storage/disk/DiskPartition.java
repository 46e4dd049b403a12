package org.seldenix.node.storage.disk;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.seldenix.node.storage.FileGroup;
import org.seldenix.node.storage.FileGroupManager;
import org.seldenix.node.storage.Partition;
import org.seldenix.node.storage.PathInfo;

/**
 * <p>
 * DiskPartition extends the Partition class to provide file access using
 * standard Java IO methods. It is only instantiated by the
 * {@link DiskPartitionManager} class.
 * </p>
 * 
 */
class DiskPartition extends Partition {
    /** File to store UUID locally */
    static String PROPERTIES_FILE = "partition.properties";

    /** UUID property for partition */
    static String PROP_UUID = "swap.uuid";

    /** Property prefix for storage namespace paths */
    static String PROP_PATH_PREFIX = "swap.path.";

    /** Local UUID property for a file group */
    static String PROP_LOCAL_UUID = "swap.localuuid";

    /** Property prefix for slice UUIDs */
    static String PROP_UUID_LIST = "swap.uuid.";

    /** Description property for partition */
    static String PROP_DESCRIPTION = "swap.description";

    /** Base directory for this partition */
    private File baseDirectory;

    /** Filter for finding group property files */
    private static FileFilter uuidFilter = new UuidFilter();

    /**
     * Regex describing the file names for group property files
     */
    static String PROPFILE_REGEX = "[a-z0-9]{8}\\-[a-z0-9]{4}\\-[a-z0-9]{4}\\-[a-z0-9]{4}\\-[a-z0-9]{12}\\.txt";

    /**
     * Create a Partition to handle storage of file groups and files on disk
     * 
     * @param fileGroupManager
     *            Manager for file group information
     * @param baseDirectory
     *            Base directory for storing files
     * @throws IOException
     *             Thrown if there is an I/O error accessing the filesystem
     */
    DiskPartition(FileGroupManager fileGroupManager, File baseDirectory)
            throws IOException {
        // Metadata is loaded first, so the identifier and description are set before
        // rescanLocalGroups registers any group through addGroup. Both steps run on every
        // construction.
        super(fileGroupManager);
        this.baseDirectory = baseDirectory;

        loadMetadata();
        rescanLocalGroups();
    }

    /**
     * Return the base directory
     * 
     * @return File directory entry
     */
    File getBaseDirectory() {
        return baseDirectory;
    }

    /**
     * Open a channel for reading or writing to the file specified. Files
     * opened for writing are locked; if the lock cannot be obtained the call
     * fails.
     * 
     * @param fg
     *            File group being accessed
     * @param path
     *            Path within the file group
     * @param mode
     *            "r" for reading, "rw" for writing
     * @return FileChannel for new file
     * @throws FileNotFoundException
     *             Thrown if the file cannot be opened or locked
     */
    @Override
    public synchronized FileChannel openFile(FileGroup fg, String path,
            String mode) throws FileNotFoundException {
        // The lock is only taken for non-read modes. It stays held until the returned channel is
        // closed, because closing a FileChannel releases its locks.
        FileLock lock = null;
        String partPath = createPartitionPath(fg, path);
        File newFile = new File(baseDirectory, partPath);

        // Checked on the canonical path, so a path such as "../x" that resolves outside the group
        // directory is refused before anything is created. A path that resolves to the group
        // directory itself passes.
        if (!isWithinGroup(fg, newFile))
            throw new FileNotFoundException("Path outside file group: " + path);

        File parent = newFile.getParentFile();
        // RandomAccessFile creates the file in "rw" mode but not its missing parent directories.
        parent.mkdirs();
        DiskLogger.LOG.trace("Open File: " + newFile);
        RandomAccessFile raf = new RandomAccessFile(newFile, mode);
        FileChannel channel = raf.getChannel();

        try {
            // tryLock returns null when another process holds the lock. It throws
            // OverlappingFileLockException when this JVM already holds one, and that case also
            // leaves lock null.
            if (!mode.equals("r"))
                lock = channel.tryLock();
        } catch (OverlappingFileLockException e) {
            // locked by this process: lock stays null, refused below
        } catch (IOException ioe) {
            DiskLogger.LOG.error("Error locking file " + newFile, ioe);
            try {
                channel.close();
            } catch (IOException e) {
                DiskLogger.LOG.error(e);
            }

            throw new FileNotFoundException("Error locking file");
        }

        // A read channel is returned without a lock. A write channel is returned only with its
        // lock; otherwise it is closed before the error is thrown.
        if (lock != null || mode.equals("r")) {
            return channel;
        } else {
            try {
                channel.close();
            } catch (IOException e) {
                DiskLogger.LOG.error(e);
            }

            DiskLogger.LOG.debug("File already locked, tossing error"
                    + newFile);
            throw new FileNotFoundException("File already locked");
        }
    }

    /** {@inheritDoc} */
    @Override
    public String[] listFiles(FileGroup fg, String path) {
        String partPath = createPartitionPath(fg, path);
        File newFile = new File(baseDirectory, partPath);

        // Returns an empty array, never a lookup outside the group, when the path escapes the
        // group or is not a directory.
        if (isWithinGroup(fg, newFile) && newFile.isDirectory()) {
            return newFile.list();
        }

        return new String[0];
    }

    /** {@inheritDoc} */
    @Override
    public long getFreeSpace() {
        return baseDirectory.getFreeSpace();
    }

    /** {@inheritDoc} */
    @Override
    public long getTotalSpace() {
        return baseDirectory.getTotalSpace();
    }

    /** {@inheritDoc} */
    @Override
    public long getFileSize(FileGroup fg, String path) {
        String partPath = createPartitionPath(fg, path);
        File newFile = new File(baseDirectory, partPath);
        // 0 is returned both for paths outside the group and for missing files, since File.length
        // gives 0 when the file does not exist.
        if (!isWithinGroup(fg, newFile))
            return 0L;
        return newFile.length();
    }

    /** {@inheritDoc} */
    @Override
    public PathInfo getPathInfo(FileGroup fg, String path) {
        String partPath = createPartitionPath(fg, path);
        File newFile = new File(baseDirectory, partPath);

        if (!isWithinGroup(fg, newFile))
            return new PathInfo(PathInfo.NOT_FOUND, 0L, 0L, path);
        if (newFile.isFile())
            return new PathInfo(PathInfo.FILE, newFile.length(),
                    newFile.lastModified(), path);
        else if (newFile.isDirectory())
            return new PathInfo(PathInfo.DIRECTORY, newFile.length(),
                    newFile.lastModified(), path);

        return new PathInfo(PathInfo.NOT_FOUND, 0L, 0L, path);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isValidFilePath(FileGroup fg, String path) {
        try {
            File groupFile = new File(baseDirectory, fg.getPathName());
            // The trailing separator means the group directory itself is not a valid file path,
            // unlike isWithinGroup. It also stops "grp10" from matching group "grp1".
            String groupCanonical = groupFile.getCanonicalPath()
                    + File.separator;

            String partPath = createPartitionPath(fg, path);
            File newFile = new File(baseDirectory, partPath);
            String newCanonical = newFile.getCanonicalPath();

            return (newCanonical.startsWith(groupCanonical));
        } catch (IOException e) {
        }

        return false;
    }

    /**
     * Write a properties file describing the file group and then create the
     * underlying directory structure.
     * 
     * @param fg
     *            File group to save
     * @param localUUID
     *            ID for this partition
     * @throws IOException
     *             If there is an I/O error writing the group configuration or
     *             creating the directory structure
     */
    @Override
    protected void persistFileGroup(FileGroup fg, UUID localUUID)
            throws IOException {
        File propFile = new File(baseDirectory, fg.getGroupIdentifier()
                + ".txt");
        // The group file name is the UUID string, which UUID.toString writes in lowercase hex, so
        // it matches PROPFILE_REGEX when rescanned.
        if (propFile.exists()) {
            DiskLogger.LOG.info("Attempt to create existing group");
            throw new IOException("Attempt to create existing group"
                    + fg.getGroupIdentifier());
        }

        Properties prop = new Properties();
        prop.setProperty(PROP_UUID, fg.getGroupIdentifier().toString());
        prop.setProperty(PROP_LOCAL_UUID, localUUID.toString());

        // Entries are numbered from 0 in list order. loadFileGroup recovers this order for paths
        // by sorting keys by length and then by text.
        int i = 0;
        for (UUID uuid : fg.getSliceList()) {
            prop.setProperty(PROP_UUID_LIST + i, uuid.toString());
            ++i;
        }

        i = 0;
        for (String path : fg.getStorageNamespace()) {
            prop.setProperty(PROP_PATH_PREFIX + i, path);
            ++i;
        }

        try (OutputStream os = new FileOutputStream(propFile)) {
            prop.store(os, "File Group Configuration");
        }

        // Each namespace entry is nested in the previous one, so {"a", "b"} creates
        // baseDirectory/a/b. The properties file is written before these directories.
        File f = baseDirectory;
        for (String s : fg.getStorageNamespace()) {
            f = new File(f, s);
            if (!f.isDirectory()) {
                if (!f.mkdirs())
                    throw new IOException("Cannot create directory " + f);
            }
        }
        DiskLogger.LOG.trace("Save new filegroup " + fg.getGroupIdentifier());
    }

    /** {@inheritDoc} */
    @Override
    public boolean deletePath(FileGroup fg, String path) {
        String partPath = createPartitionPath(fg, path);
        File newFile = new File(baseDirectory, partPath);
        if (!isWithinGroup(fg, newFile))
            return false;
        DiskLogger.LOG.trace("Removing path: " + newFile);

        // Children are removed depth-first so that each directory is empty when it is deleted.
        // Only the result of deleting the path itself is returned.
        cleanPath(newFile);

        return newFile.delete();
    }

    /**
     * Recursive call that iterates across all files and deletes each
     * entry.
     * 
     * @param file
     *            Location within the filesystem
     */
    private void cleanPath(File file) {
        File[] list = file.listFiles();

        if (list != null) {
            for (File f : list) {
                if (f.isDirectory()) {
                    cleanPath(f);
                }

                f.delete();
            }
        }
    }

    /**
     * Reread the groups from the filesystem on this partition to ensure that
     * changes in file groups (i.e. creation, slice migration, or deletion)
     * matches what is within the partition
     */
    @Override
    public void rescanLocalGroups() {
        // Groups found on disk are taken off the known list. Whatever is left, including a group
        // whose file failed to load (null removes nothing), is dropped from the partition.
        List<FileGroup> fgList = listFileGroups();

        for (File f : baseDirectory.listFiles(uuidFilter)) {
            fgList.remove(loadFileGroup(f));
        }
        for (FileGroup fg : fgList)
            removeGroup(fg);
    }

    private String createPartitionPath(FileGroup fg, String fgPath) {
        return fg.getPathName() + "/" + fgPath;
    }

    private boolean isWithinGroup(FileGroup fg, File file) {
        try {
            String groupCanonical = new File(baseDirectory, fg.getPathName())
                    .getCanonicalPath();
            String fileCanonical = file.getCanonicalPath();
            return fileCanonical.equals(groupCanonical)
                    || fileCanonical.startsWith(groupCanonical
                            + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private FileGroup loadFileGroup(File propFile) {
        FileGroup fg = null;

        try (InputStream fis = new FileInputStream(propFile)) {
            Properties prop = new Properties();
            prop.load(fis);

            // A malformed UUID throws IllegalArgumentException, which is caught below. The group
            // is then skipped and null is returned.
            UUID groupIdentifier = UUID.fromString(prop
                    .getProperty(PROP_UUID, ""));
            UUID localID = UUID.fromString(prop.getProperty(PROP_LOCAL_UUID, ""));

            List<UUID> uuidList = new ArrayList<UUID>();
            List<String> pathList = new ArrayList<String>();

            List<String> keyList = new ArrayList<String>(
                    prop.stringPropertyNames());
            // by length first: swap.path.10 after swap.path.9
            Collections.sort(keyList, Comparator.comparing(String::length)
                    .thenComparing(Comparator.naturalOrder()));

            for (String key : keyList) {
                // "swap.uuid" itself lacks the trailing dot, so the partition UUID key is not
                // taken as a slice. "swap.localuuid" matches neither prefix.
                if (key.startsWith(PROP_UUID_LIST)) {
                    UUID id = UUID.fromString(prop.getProperty(key));
                    uuidList.add(id);
                } else if (key.startsWith(PROP_PATH_PREFIX)) {
                    String path = prop.getProperty(key);
                    pathList.add(path);
                }
            }
            UUID[] sliceList = new UUID[uuidList.size()];
            uuidList.toArray(sliceList);
            // Slice order is normalised by sorting, so the numbering in the file only matters for
            // namespace paths.
            Arrays.sort(sliceList);

            String[] storageNamespace = new String[pathList.size()];
            pathList.toArray(storageNamespace);

            fg = new FileGroup(groupIdentifier, sliceList, storageNamespace);
            DiskLogger.LOG.trace("Loaded file group: " + fg);

            return addGroup(fg, localID);
        } catch (IOException | IllegalArgumentException ioe) {
            DiskLogger.LOG.error("Cannot load file group: " + propFile, ioe);
        }

        return null;
    }

    /**
     * Read the metadata for this partition
     * 
     * @throws IOException
     *             Thrown if the properties file cannot be read or has no
     *             valid UUID
     */
    private void loadMetadata() throws IOException {
        File propFile = new File(baseDirectory, PROPERTIES_FILE);
        String strUUID = null;

        Properties prop = new Properties();
        try (InputStream fis = new FileInputStream(propFile)) {
            prop.load(fis);

            String description = prop.getProperty(PROP_DESCRIPTION);
            // The description is null when the property is absent.
            setDescription(description);

            if ((strUUID = prop.getProperty(PROP_UUID)) == null)
                throw new IOException(
                        "No UUID property in properties file " + propFile);

            UUID partitionID = UUID.fromString(strUUID);
            setPartitionIdentifier(partitionID);

            DiskLogger.LOG.trace("loaded uuid from prop file " + partitionID);
        } catch (IOException e) {
            DiskLogger.LOG.error("Cannot load properties file " + propFile, e);
            throw e;
        } catch (IllegalArgumentException e) {
            DiskLogger.LOG.error("Could not parse uuid: " + strUUID + " in "
                    + propFile);
            // A bad UUID is rethrown as IOException, so constructor callers handle only one
            // exception type.
            throw new IOException("Could not parse uuid: " + strUUID);
        }
    }

    /**
     * FileFilter for finding group property files
     */
    private static class UuidFilter implements FileFilter {

        /** {@inheritDoc} */
        @Override
        public boolean accept(File pathname) {
            // Only regular files whose whole name is a lowercase UUID followed by ".txt" are
            // accepted; partition.properties is excluded.
            return (pathname.isFile() && pathname.getName().matches(
                    PROPFILE_REGEX));
        }
    }

}
