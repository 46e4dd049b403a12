/*
 * Uploads every file under a fixed local directory into the first file group reported by a client
 * connected to two nodes, using one thread per top-level subdirectory, and prints the total
 * elapsed time. main starts a PushThread for each subdirectory, joins them all, then prints the
 * time, waits ten seconds and closes the client. Each PushThread walks its subtree recursively and
 * uploads each file under its path relative to the base directory. All threads share one
 * FileGroup.
 */
package org.seldenix.node.testing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.seldenix.client.FileGroup;
import org.seldenix.client.SwapClient;
import org.seldenix.node.communication.security.StoredCredCallback;

public class ThreadedPushTest {

	private static File base = new File("/tmp/RG266");

	private static SwapClient client;

	public static final void main(String [] args) throws Exception {
		client = new SwapClient(new StoredCredCallback("USERNAME","PASSWORD"));
		client.addNode(new InetSocketAddress("node1.example",9123),5000);
		client.addNode(new InetSocketAddress("node2.example",9123),5000);
		Thread.sleep(1000l);
		FileGroup group = client.getFileGroupList().get(0);
		long start = System.currentTimeMillis();


		List<Thread> list = new ArrayList<Thread>();
		for( File f : base.listFiles())
		{
			if(f.isDirectory())
			{
				Thread t = new Thread(new PushThread(f,group));
				t.start();
				list.add(t);
			}
		}

		// threads, done, write out time
		for( Thread t : list) { t.join(); }

		System.out.println("time: " + (System.currentTimeMillis() - start));
		Thread.sleep(10000l);
		client.close();

	}

	static class PushThread implements Runnable
	{
		/**
		 * Counts every entry this thread visits, directories included; each thread has its own
		 * count.
		 */
		int i= 0;
		private File baseDir;
		FileGroup group;

		public PushThread(File baseDir, FileGroup group) {
			this.baseDir = baseDir;
			this.group = group;
		}

		@Override
		public void run() {
			long time = System.currentTimeMillis();
			doDirectory(baseDir);
			System.out.println("Total : " + i + " time: " + (System.currentTimeMillis() -time));
		}

		private void doDirectory(File dir) {
			for(File f : dir.listFiles())
			{
				if(f.isDirectory())
				{
					doDirectory(f);
				}
				else if(f.isFile())
				{
					try {
						System.out.println("Sending " + Thread.currentThread().getName() + f);
						String path = f.getAbsolutePath().substring(base.getAbsolutePath().length() +1);
						try (FileChannel channel = new FileInputStream(f).getChannel()) {
							group.uploadFile(path, channel);
						}
					} catch (IOException e) {
						e.printStackTrace();
						// Ends only the current directory level; callers further up the recursion
						// carry on with their remaining entries.
						return;
					}
				}
				i++;
			}
		}
	}
}
