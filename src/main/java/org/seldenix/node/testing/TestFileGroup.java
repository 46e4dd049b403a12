/*
 * Sets up two disk partitions under /tmp, backed by one file group manager, and logs whether the
 * first can be found again by its UUID.
 */
package org.seldenix.node.testing;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.seldenix.node.storage.FileGroup;
import org.seldenix.node.storage.FileGroupManager;
import org.seldenix.node.storage.Partition;
import org.seldenix.node.storage.disk.DiskPartitionManager;

public class TestFileGroup {
    private final static Logger LOG = Logger.getLogger(TestFileGroup.class);

    private final static File baseDir = new File("/tmp/basedir1");
    private final static File baseDir2 = new File("/tmp/basedir2");
    
    public static void main(String[] args) throws Exception
    {
        FileGroupManager fgm = new FileGroupManager();
                
        DiskPartitionManager dpm = new DiskPartitionManager(fgm);
        // If the directory has no properties file, one is written with a random UUID and this
        // description. On later runs the existing file is loaded and the description is ignored.
        Partition pt = dpm.createDirectory(baseDir, "partition 1");
        dpm.createDirectory(baseDir2, "partition 2");
        
        LOG.debug("Created partition");
        
        // The lookup is keyed by the identifier the partition reports, so this logs true once
        // registration succeeded.
        LOG.debug("mgs contains part " + (dpm.getPartition(pt.getPartitionIdentifier()) != null));
    }
    
    /**
     * Builds a file group with a random identifier and the given number of random slice UUIDs.
     * Slices are assigned to the given partitions in order, and the group is read back from the
     * manager.
     */
    private static FileGroup testCreateFileGroup(FileGroupManager fgm, int slices, Partition ... ptList) throws IOException {
        UUID identifier = UUID.randomUUID();
        UUID[] sliceList = new UUID[slices];
        for ( int i = 0 ; i < slices ; ++i )
            sliceList[i] = UUID.randomUUID();
        // The third prefix is the current time in milliseconds, so it differs on every call.
        String[] prefixList = { "dir1", "dir8", Long.toString(System.currentTimeMillis()) };
        
        FileGroup fg1 = new FileGroup(identifier, sliceList, prefixList);

        // Stops at the shorter of the two counts: with 3 slices and 2 partitions, only slices 0
        // and 1 are initialized.
        for ( int i = 0 ; i < ptList.length && i < slices ; ++i ) 
            ptList[i].initializeFileGroup(fg1, fg1.getSliceUUID(i));
        
        // The manager is asked for the group by identifier, so the returned object is whatever the
        // manager holds, not fg1.
        FileGroup test = fgm.getFileGroup(identifier);
        test.isActive();
        
        return test;
    }
}
