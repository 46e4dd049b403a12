package org.seldenix.client;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;

import org.apache.mina.core.session.IoSession;
import org.seldenix.node.communication.protocol.MessageCreator;

/**
 * A file or directory entry of a FileGroup. Its type is FILE, DIRECTORY, NOT_FOUND, or 3 for
 * unknown.
 */
public class SwapFile {
    public static final int FILE = 0;
    public static final int DIRECTORY =1;
    public static final int NOT_FOUND = 2;
    private String fullPath;
    private Date modifyDate;
    private long size;
    private int type;
    private String id;
    private FileGroup parentGroup;
    
    SwapFile(FileGroup fileGroup,String fullPath, int type,long modifyDate, long size) {
        // Paths are always kept with a leading slash: "a/b.txt" becomes "/a/b.txt".
        if (!fullPath.startsWith("/"))
            this.fullPath = "/"+fullPath;
        else
            this.fullPath = fullPath;

        // modifyDate is in milliseconds since the epoch.
        this.modifyDate = new Date(modifyDate);
        this.size =size;
        this.type = type;
        this.parentGroup=fileGroup;
        // The id joins the group identifier and the path, so the same path in two groups gives two
        // ids. It drives toString, equals and hashCode.
        this.id = fileGroup.getGroupIdentifier()+this.fullPath;
    }
    /**
     * Deletes a file from the server
     * @return true if the delete request was sent
     */
    public boolean delete() {
        IoSession session = parentGroup.getIoSession(fullPath);
        // A true result only means the request was written; the node's answer arrives separately.
        if (session!=null && this.parentGroup.isActive()) {
            session.write(MessageCreator.deleteRequest(this.parentGroup.getGroupIdentifier(),this.fullPath));
            return true;
        }
        return false;
    }
    /**
     * Produces a browser operation for this {@link SwapFile}.
     * @param altOperation null for get
     * @return a URL to fetch the file (without authentication)
     */
    public URL getURL(String altOperation) {
        String server = this.getServerHostName();
        String path;
        if (server!=null) {
            // The path has the form /<operation>/<namespace>/<fullPath>, with "get" when no
            // operation is given. It is served over plain http on port 8080.
            if (altOperation!=null)
                path="/"+altOperation+"/"+this.parentGroup.getCombinedNameSpace("/")+"/"+this.fullPath;
            else
                path="/get/"+this.parentGroup.getCombinedNameSpace("/")+"/"+this.fullPath;
            try {
                // The multi-argument URI constructor quotes characters not allowed in a path, such
                // as spaces.
                URI uri = new URI("http", null, server, 8080, path, null, null);
                return uri.toURL();
            } catch (URISyntaxException ex) {
                return null;
            } catch (MalformedURLException ex) {
                return null;
            }
        } else {
            return null;
        }
    }
    /**
     * @return the server name that serves this file, or null if not known
     */
    public String getServerHostName() {
        Slice slice = this.parentGroup.calculateSliceForPath(this.fullPath);
        // The host comes from the partition of the slice the path maps to. The result is null when
        // that slice has no partition.
        if (slice.getPartition()!=null)
            return slice.getPartition().getHost().getHostName();
        return null;
    }
    /**
     * 
     * @return the parent fileGroup
     */
    public FileGroup getFileGroup() {
        return this.parentGroup;
    }
    /**
     * 
     * @return the file name without directories
     */
    public String getName() {
        // Example: "/a/b.txt" gives "b.txt".
        if (this.fullPath.contains("/"))
            return this.fullPath.substring(this.fullPath.lastIndexOf("/")+1);
        else
            return this.fullPath;
    }
    /**
     * 
     * @return An array of child {@link SwapFile}s of this directory. If not a directory then null is returned
     * @throws InterruptedException
     */
    public SwapFile[] listFiles() throws InterruptedException {
        SwapFile[] fileList=null;
        if (this.isDirectory()) {
            // Entries that are not directories skip the lookup and return null.
            String [] childFiles = this.parentGroup.listFiles(this.fullPath,true);
            fileList = this.parentGroup.getFileDetails(childFiles);
        }
        return fileList;
    }
    /**
     * 
     * @return the parent {@link SwapFile}
     * @throws InterruptedException
     */
    public SwapFile getParentFile() throws InterruptedException {
        return this.parentGroup.getFileDetails(this.getParentPath());
    }
    /**
     * The parent path to the file or directory.
     * 
     * @return the path up to the last '/', or null if the path has none
     */
    public String getParentPath() {
        // Example: "/a/b.txt" gives "/a".
        if (this.fullPath.contains("/"))
            return this.fullPath.substring(0,this.fullPath.lastIndexOf("/"));
        else
            return null;
    }
    /**
     * 
     * @return the full path of this file
     */
    public String getFullPath() {
        return this.fullPath;
    }
    /**
     * 
     * @return the file size
     */
    public long getSize() {
        return this.size;
    }
    /**
     * 
     * @return the modify date
     */
    public Date getModifyDate() {
        return this.modifyDate;
    }
    public boolean isFile() {
        return (this.type == FILE);
    }
    public boolean isDirectory() {
        return (this.type == DIRECTORY);
    }
    // Type 3 marks a file whose type is not known
    public boolean unknown() {
        return (this.type == 3);
    }
    public boolean exists() {
        return this.type == FILE || this.type == DIRECTORY;
    }
    /**
     * 
     * @return the file type, such as FILE, DIRECTORY or NOT_FOUND
     */
    public int getType() {
        return this.type;
    }
    /**
     * Sets the file type
     * @param type the new type
     */
    void setType(int type) {
        this.type=type;
    }

    @Override
    public String toString() {
        return id+" type: "+this.type;
    }
    @Override
    public int hashCode() {
        int hash = 5;
        // This uses the same fields as equals, type and id, so equal objects hash alike.
        hash = 23 * hash + this.type;
        hash = 23 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }
    @Override
    public boolean equals(Object obj) {
        if (obj==null)
            return false;
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SwapFile other = (SwapFile) obj;
        // The same path with a different type, such as a file now NOT_FOUND, is not equal.
        if (this.type != other.type)
            return false;
        if ((this.id == null) ? (other.id != null) : !this.id.equals(other.id)) {
            return false;
        }
        return true;
    }
}
