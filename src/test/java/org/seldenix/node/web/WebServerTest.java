/*
 * Creates a partition p0 holding the "split" group and starts one node on it. A client then adds
 * the "data" group, and the node's web server is driven over HTTP with java.net connections. Each
 * test reaches files both through the server's URLs and directly on disk under p0 through write,
 * so what the server returns or does is compared against the files. The node, port, client and the
 * two split names are static and set up once in startNode. The tests write to separate paths under
 * data.
 */
package org.seldenix.node.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.seldenix.LocalNode;
import org.seldenix.client.Partition;
import org.seldenix.client.SwapClient;
import org.seldenix.node.CreatePartition;
import org.seldenix.node.storage.FileGroup;
import org.seldenix.node.storage.FileGroupManager;
import org.seldenix.node.storage.disk.DiskPartitionManager;

/**
 * One node on partition p0: the group "split" of two slices, one of them on
 * p0, was on the partition before the start; the group "data" is made by a
 * client after it.
 */
public class WebServerTest {
	/**
	 * The string has sixteen characters, so the served split file is 16 bytes long, which the HEAD
	 * length and offset checks depend on.
	 */
	static final String DIGITS = "0123456789abcdef";
	static File base, p0, log;
	static int port;
	static String local, remote; // names of split paths on the local and on the other slice
	static SwapClient client;

	@BeforeClass
	public static void startNode() throws Exception {
		base = Files.createTempDirectory("webserver").toFile();
		p0 = new File(base, "p0");
		log = new File(base, "node.log");
		CreatePartition.main(new String[] { p0.getPath(), "p0" });
		UUID[] slices = { UUID.randomUUID(), UUID.randomUUID() };
		// After sorting, slices[0] is the smaller id, and it is the slice passed to
		// initializeFileGroup along with the group.
		Arrays.sort(slices);
		FileGroup split = new DiskPartitionManager(new FileGroupManager()).loadDirectory(p0)
				.initializeFileGroup(new FileGroup(UUID.randomUUID(), slices, new String[] { "split" }), slices[0]);
		// Tries f0.txt, f1.txt and so on until isLocalPath has said yes for one name and no for
		// another. That gives one name stored on this slice and one on the other.
		for (int i = 0; local == null || remote == null; i++) {
			if (split.isLocalPath("f" + i + ".txt"))
				local = "f" + i + ".txt";
			else
				remote = "f" + i + ".txt";
		}
		// The file is written straight to disk before the node starts, so the server has to find
		// it when it loads the partition.
		write("split/" + local, DIGITS);
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Output of the swap.node logger goes only to the log file, which the startup test reads
		// for its completion message.
		LocalNode.start(0, "directory.0=" + p0, "www.port=" + port, "log4j.logger.swap.node=INFO, file",
				"log4j.additivity.swap.node=false", "log4j.appender.file=org.apache.log4j.FileAppender",
				"log4j.appender.file.File=" + log, "log4j.appender.file.layout=org.apache.log4j.SimpleLayout");
		client = LocalNode.login(1);
		client.createFileGroup(new Partition[] { client.getPartitionList().get(0) }, new String[] { "data" });
		// Polls up to 100 times at 50 ms, about five seconds, until listing the new data group
		// answers 200.
		for (int i = 0; i < 100 && http("GET", "/list/data/", null).getResponseCode() != 200; i++)
			Thread.sleep(50);
	}

	static File write(String path, String content) throws IOException {
		File f = new File(p0, path);
		f.getParentFile().mkdirs();
		// ISO-8859-1 maps each char to one byte, so the file length equals the string length.
		Files.write(f.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	static HttpURLConnection http(String method, String path, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestMethod(method);
		// Redirects are not followed, so the tests see the server's own status.
		c.setInstanceFollowRedirects(false);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body);
		}
		return c;
	}

	/** "code message" of the answer */
	static String status(String method, String path) throws IOException {
		HttpURLConnection c = http(method, path, method.equals("PUT") ? new byte[1] : null);
		return c.getResponseCode() + " " + c.getResponseMessage();
	}

	static String body(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getInputStream()) {
			// getInputStream throws for error statuses, so body is used only on successful
			// answers.
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	@Test
	public void startServesThePartitionsGroupsOnBothPorts() throws Exception {
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Web server startup complete"));
		assertEquals(1, client.getPartitionList().size()); // logged in on port 9123
		assertEquals(DIGITS, body(http("GET", "/get/split/" + local, null)));

		// A directory without partition.properties must make start fail with an IOException that
		// names the directory.
		File plain = Files.createTempDirectory("notapartition").toFile();
		try {
			LocalNode.start(0, "directory.0=" + plain);
			fail("started on a directory without partition.properties");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(plain.getPath()));
		}
		// port 9123 is this node's: a second node stops before its web server
		int web;
		// The web port is free, so only the management port can cause this failure.
		try (ServerSocket s = new ServerSocket(0)) {
			web = s.getLocalPort();
		}
		try {
			LocalNode.start(1, "www.port=" + web);
			fail("started while port 9123 was in use");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Management port"));
		}
	}

	@Test
	public void putStoresANewFileOnlyInsideItsGroup() throws Exception {
		HttpURLConnection c = http("PUT", "/put/data/dir/a.txt", "hello".getBytes());
		assertEquals(201, c.getResponseCode());
		assertEquals("hello", new String(Files.readAllBytes(new File(p0, "data/dir/a.txt").toPath())));

		assertEquals("404 File already exists", status("PUT", "/put/data/dir/a.txt"));
		assertEquals("403 Directory upload not allowed", status("PUT", "/put/data/dir"));
		// remote lies on the other slice, which no node started here holds.
		assertEquals("503 Remote node not known", status("PUT", "/put/split/" + remote));
		assertEquals(404, http("PUT", "/put/none/x.txt", new byte[1]).getResponseCode());
		// the web server resolves ".." before the adaptor: nothing lands outside a group
		assertEquals(404, http("PUT", "/put/data/d/../../../x.txt", new byte[1]).getResponseCode());
		// Taken as a path inside the group, d/../../.. would climb from p0/data to base, so both
		// p0 and base are checked for x.txt.
		assertFalse(new File(p0, "x.txt").exists() || new File(base, "x.txt").exists());
	}

	@Test
	public void getHeadAndDelete() throws Exception {
		String url = "/get/split/" + local;
		// An offset of 3 and a length of 5 pick bytes 3 to 7 of the digits, which are "34567".
		assertEquals("34567", body(http("GET", url + "?offset=3&length=5", null)));
		HttpURLConnection head = http("HEAD", url, null);
		assertEquals(16, head.getContentLengthLong());
		assertEquals("text/plain", head.getContentType());
		assertEquals(new File(p0, "split/" + local).lastModified() / 1000, head.getLastModified() / 1000);

		// Offset 17 lies past the 16-byte end. Offset 10 with length 10 would need bytes up to 20,
		// so that request fails with 503 as well.
		assertEquals("503 Illegal offset or length", status("GET", url + "?offset=17"));
		assertEquals(503, http("GET", url + "?offset=10&length=10", null).getResponseCode());
		assertEquals("503 Remote node not known", status("GET", "/get/split/" + remote));
		assertEquals("404 No such file", status("GET", "/get/data/none.txt"));

		File file = write("data/del/sub/x.txt", "x");
		assertEquals(200, http("DELETE", "/get/data/del/sub/x.txt", null).getResponseCode());
		assertFalse(file.exists());
		// The directory data/del is deleted with the sub directory still below it, and the whole
		// tree goes.
		assertEquals(200, http("DELETE", "/get/data/del", null).getResponseCode());
		assertFalse(new File(p0, "data/del").exists());
	}

	@Test
	public void listGivesEveryFileBelowRecursively() throws Exception {
		write("data/l/a.txt", "a");
		write("data/l/s/t/b.txt", "b");
		String[] lines = body(http("GET", "/list/data/l", null)).split("\n");
		// The lines are sorted so the comparison does not depend on the server's listing order.
		Arrays.sort(lines);
		String get = "http://127.0.0.1:" + port + "/get/data/l/";
		// Each line is a full /get URL, and b.txt two levels down is included, so the listing
		// recurses.
		assertEquals(Arrays.asList(get + "a.txt", get + "s/t/b.txt"), Arrays.asList(lines));
	}

	@Test
	public void arcGivesTheOneRecordAtTheOffset() throws Exception {
		String[] records = { "filedesc://x.arc 0.0.0.0 20240101000000 text/plain 0\n",
				"http://a/ 127.0.0.1 20240101000000 text/html 60\nHTTP/1.1 200 OK\r\nServer: x\r\n\r\n<p>a</p>\n",
				"http://b/ 127.0.0.1 20240101000000 text/plain 40\nHTTP/1.1 200 OK\r\n\r\nb\n" };
		ByteArrayOutputStream arc = new ByteArrayOutputStream();
		int[] at = new int[records.length];
		for (int i = 0; i < records.length; i++) {
			at[i] = arc.size();
			// Each record is compressed as its own gzip member appended to arc, so at[i] is the
			// byte offset where record i starts. Closing gz finishes the member and also closes
			// arc, which has no effect on a ByteArrayOutputStream.
			try (GZIPOutputStream gz = new GZIPOutputStream(arc)) {
				gz.write(records[i].getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		Files.write(new File(p0, "data/x.arc.gz").toPath(), arc.toByteArray());
		String url = "/arc/data/x.arc.gz?offset=" + at[1];
		// The offset at[1] must yield the second record alone, with its ARC header line included.
		assertEquals(records[1], body(http("GET", url, null)));
		HttpURLConnection c = http("GET", url + "&contentonly=true", null);
		// contentonly drops the ARC header line and the HTTP headers, leaving the body after the
		// blank line. The text/html type can only come from the ARC header line, since the HTTP
		// headers carry none.
		assertEquals("<p>a</p>\n", body(c));
		assertEquals("text/html", c.getContentType());
	}
}
