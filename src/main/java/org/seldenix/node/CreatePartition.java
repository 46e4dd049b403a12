/*
 * Command-line tool that creates a partition directory on disk, taking the directory path as the
 * first argument and passing the second to createDirectory.
 */
package org.seldenix.node;

import java.io.File;
import java.io.IOException;

import org.seldenix.node.storage.FileGroupManager;
import org.seldenix.node.storage.disk.DiskPartitionManager;

public class CreatePartition {
	
	public static void main(String[] args) throws IOException {
		FileGroupManager fileGroupManager = new FileGroupManager();
		DiskPartitionManager dpm = new DiskPartitionManager(fileGroupManager);
		
		// Fewer than two arguments throws ArrayIndexOutOfBoundsException.
		dpm.createDirectory(new File(args[0]), args[1]);
	}
}
