package org.seldenix.node.storage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.mina.core.session.IoSession;
import org.seldenix.node.communication.protocol.MessageCreator;
import org.seldenix.node.communication.protocol.MessageType.FinishType;

/**
 * One opened path of a file group, read and written through the channel of
 * the partition holding it.
 *
 */
public class OpenFile {

    private final FileGroup group;

    private final Partition partition;

    private final String path;

    private final String mode;

    private final FileChannel channel;

    /** Session and file id of an upload */
    private IoSession session;

    private long fid;

    OpenFile(FileGroup group, Partition partition, String path, String mode, FileChannel channel) {
        this.group = group;
        this.partition = partition;
        this.path = path;
        this.mode = mode;
        this.channel = channel;
    }

    public int read(ByteBuffer dst) throws IOException {
        return channel.read(dst);
    }

    public int write(ByteBuffer src) throws IOException {
        return channel.write(src);
    }

    public int write(ByteBuffer src, long offset) throws IOException {
        return channel.write(src, offset);
    }

    public long position() throws IOException {
        return channel.position();
    }

    public void position(long position) throws IOException {
        channel.position(position);
    }

    public long size() throws IOException {
        return channel.size();
    }

    public boolean isOpen() {
        return channel.isOpen();
    }

    public boolean isWritable() {
        return !"r".equals(mode);
    }

    public FileGroup getGroup() {
        return group;
    }

    public void setSession(IoSession session) {
        this.session = session;
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    /**
     * Close the file; may be called more than once.
     *
     * @param delete remove the path as well
     */
    public void close(boolean delete) {
        try {
            channel.close();
        } catch (IOException e) {
            StorageLogger.LOG.error("Error closing " + path, e);
        }
        if (delete)
            partition.deletePath(group, path);
    }

    /**
     * @return for a writable file the parent directories of its path, which
     *         must not be files on other nodes; null otherwise
     */
    public String[] getParentPaths() {
        if (!isWritable())
            return null;
        List<String> parents = new ArrayList<String>();
        String p = path;
        while (p.startsWith("/"))
            p = p.substring(1);
        for (int i = p.indexOf('/'); i > 0; i = p.indexOf('/', i + 1))
            parents.add(p.substring(0, i));
        return parents.toArray(new String[parents.size()]);
    }

    /**
     * A node answered about one of the parent paths: when it is a file there,
     * the upload is refused.
     */
    public void responseReceived(IoSession from, UUID fileGroup, String parent, int type) {
        if (type == PathInfo.FILE) {
            StorageLogger.LOG.info("Parent " + parent + " of " + path + " is a file on " + from.getRemoteAddress());
            close(true);
            if (session != null)
                session.write(MessageCreator.closeFile(fid, FinishType.IO_ERROR, ""));
        }
    }

    @Override
    public String toString() {
        return group.getPathName() + "/" + path;
    }
}
