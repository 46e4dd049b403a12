package org.seldenix.node.storage;

/**
 * Information about locally stored files and directories.
 *
 */
public class PathInfo {

    
    /** Object is a file */
    public static final int FILE = 0;

    /** Object is a directory */
    public static final int DIRECTORY = 1;

    /** No such path/object stored locally */
    public static final int NOT_FOUND = 2;

    /** Path specified is not stored under a locally stored file group */
    public static final int NON_LOCAL_PATH = 3;

    /**
     * One of the four constants above; the constructor does not check it.
     */
    private int type;
    private long size;
    private long modDate;
    private String path;

    /**
     * Constructor
     *
     * @param type one of FILE, DIRECTORY, NOT_FOUND or NON_LOCAL_PATH
     * @param size of the file
     * @param modDate ms since epoch
     * @param path file relative within file group
     */
    public PathInfo(int type, long size, long modDate, String path) {
        // Values are stored as given, so a NOT_FOUND or NON_LOCAL_PATH result still carries
        // whatever size and date were passed.
        this.type = type;
        this.size = size;
        this.modDate = modDate;
        this.path = path;
    }

    
    /**
     * @return the modDate
     */
    public long getModDate() {
        return modDate;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the size
     */
    public long getSize() {
        return size;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }


    @Override
    public String toString() {
        // Yields the relative path, or null when none was given.
        return getPath();
    }
}
