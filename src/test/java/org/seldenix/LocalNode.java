package org.seldenix;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.seldenix.client.SwapClient;
import org.seldenix.node.CreatePartition;
import org.seldenix.node.Server;
import org.seldenix.node.communication.security.StoredCredCallback;

/**
 * Starts a node as Server.main does, on new partitions in a temporary
 * directory. The management port is fixed, so a test class that uses it runs
 * in a JVM of its own.
 */
public final class LocalNode {
	public static final InetSocketAddress ADDRESS = new InetSocketAddress("127.0.0.1", 9123);

	private LocalNode() {
	}

	/**
	 * @param partitions number of partitions to make, directory.0 to directory.N-1
	 * @param settings further lines of the properties file, after auth.acceptall=true
	 * @return the base directory, partitions in p0, p1, ...
	 */
	public static File start(int partitions, String... settings) throws IOException {
		File base = Files.createTempDirectory("swapnode").toFile();
		File props = new File(base, "node.properties");
		try (Writer w = new FileWriter(props)) {
			w.write("log4j.rootLogger=WARN, console\n"
					+ "log4j.appender.console=org.apache.log4j.ConsoleAppender\n"
					+ "log4j.appender.console.layout=org.apache.log4j.SimpleLayout\n"
					+ "auth.acceptall=true\n");
			for (int i = 0; i < partitions; i++) {
				File dir = new File(base, "p" + i);
				CreatePartition.main(new String[] { dir.getPath(), "partition " + i });
				w.write("directory." + i + "=" + dir + "\n");
			}
			for (String s : settings)
				w.write(s + "\n");
		}
		Server.main(new String[] { props.getPath() });
		return base;
	}

	/** A client logged in with StoredCredCallback, once the node's partitions have arrived */
	public static SwapClient login(int partitions) throws InterruptedException {
		SwapClient client = new SwapClient(new StoredCredCallback("user", "secret"));
		client.addNode(ADDRESS, 5000);
		// a partition is listed a moment before its details are set
		for (int i = 0; i < 100 && (client.getPartitionList().size() < partitions
				|| client.getPartitionList().get(partitions - 1).getDescription() == null); i++)
			Thread.sleep(50);
		return client;
	}
}
