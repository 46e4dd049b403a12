package org.seldenix.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.Test;
import org.seldenix.LocalNode;
import org.seldenix.node.communication.protocol.MessageCreator;
import org.seldenix.node.communication.protocol.MessageType;
import org.seldenix.node.communication.protocol.SwapCodecFactory;
import org.seldenix.node.communication.protocol.SwapMessage;
import org.seldenix.node.communication.security.StoppableSslFilter;
import org.seldenix.node.storage.FileGroup;

/**
 * One node whose peer.0 is 127.0.0.1, so this test's own connection counts as
 * a peer; the node also connects to itself, which only maps its own slices to
 * that session. The test acts as the peer holding the group's second slice.
 */
public class PeerNodeTest {
	/**
	 * Filled on the connector's threads; await drains it, so messages it skips are gone for later
	 * calls.
	 */
	private final BlockingQueue<SwapMessage> received = new LinkedBlockingQueue<SwapMessage>();
	private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	/** Connects as a node's connector does: SSL, stopped once the session is secured */
	private IoSession connectPeer() throws Exception {
		NioSocketConnector connector = new NioSocketConnector();
		SslFilter ssl = new StoppableSslFilter(SslContextFactory.createContext(null));
		ssl.setUseClientMode(true);
		ssl.setEnabledCipherSuites(new String[] { "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
				"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384" });
		connector.getFilterChain().addFirst("ssl", ssl);
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new SwapCodecFactory()));
		connector.setHandler(new IoHandlerAdapter() {
			@Override
			public void sessionCreated(IoSession session) {
				// Without this attribute SslFilter sends no SESSION_SECURED message, and the
				// session would never stop SSL.
				session.setAttribute(SslFilter.USE_NOTIFICATION);
			}

			@Override
			public void messageReceived(IoSession session, Object message) throws Exception {
				// The notification is a single constant, so identity is enough.
				if (message == SslFilter.SESSION_SECURED)
					ssl.stopSsl(session);
				else if (message instanceof SwapMessage)
					received.add((SwapMessage) message);
			}
		});
		IoSession session = connector.connect(LocalNode.ADDRESS).awaitUninterruptibly().getSession();
		// Waits up to 5 s (100 × 50 ms) for SSL to stop; the session is returned even if it has
		// not.
		for (int i = 0; i < 100 && ssl.isSslStarted(session); i++)
			Thread.sleep(50);
		return session;
	}

	/** The next received message of the type whose content holds the item */
	private Object[] await(MessageType type, Object item) throws InterruptedException {
		// poll gives null after 5 s with nothing new, which ends the loop. Messages of another
		// type, or without the item, are dropped.
		for (SwapMessage m; (m = received.poll(5, TimeUnit.SECONDS)) != null;) {
			if (m.getType() == type && Arrays.asList(m.getContent()).contains(item))
				return m.getContent();
		}
		throw new AssertionError("no " + type + " with " + item);
	}

	private HttpResponse<Void> web(String method, String path) throws Exception {
		HttpRequest.BodyPublisher body = method.equals("PUT") ? HttpRequest.BodyPublishers.ofString("data")
				: HttpRequest.BodyPublishers.noBody();
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080" + path)).method(method, body).build(),
				HttpResponse.BodyHandlers.discarding());
	}

	/** Status of the path until it is no longer the given one (the node works on its own threads) */
	private int webUntilNot(int status, String method, String path) throws Exception {
		int code = status;
		// Up to 100 requests 50 ms apart; the last status is returned, which is still the given
		// one if it never changed.
		for (int i = 0; i < 100 && (code = web(method, path).statusCode()) == status; i++)
			Thread.sleep(50);
		return code;
	}

	/** A name of the prefix followed by a number whose path is of the slice */
	private static String pathOf(FileGroup fg, UUID slice, String prefix) {
		// Tries d0, d1, … until one maps to the slice; never returns if no name does.
		for (int i = 0;; i++)
			if (fg.getSliceForPath(prefix + i).equals(slice))
				return prefix + i;
	}

	private static void assertRedirect(HttpResponse<Void> r, int status, String path) throws Exception {
		assertEquals(status, r.statusCode());
		URI location = URI.create(r.headers().firstValue("Location").get());
		// The host is resolved and only checked to be loopback, so any local name or address of
		// the node passes.
		assertTrue(location.toString(), InetAddress.getByName(location.getHost()).isLoopbackAddress());
		assertEquals(path, location.getPath());
	}

	@Test
	public void peerSliceActivatesGroupRedirectsWebAndHearsDeletes() throws Exception {
		File base = LocalNode.start(1, "peer.0=127.0.0.1", "auth.acceptall=true");
		Properties partition = new Properties();
		try (FileInputStream in = new FileInputStream(new File(base, "p0/partition.properties"))) {
			partition.load(in);
		}
		UUID group = UUID.randomUUID(), mine = UUID.randomUUID(), theirs = UUID.randomUUID();
		UUID[] slices = { mine, theirs };
		FileGroup fg = new FileGroup(group, slices, new String[] { "ns" });
		// Paths are picked by slice: dir, other, their files and single lie on this node's slice;
		// remote, remoteNew and spaced on the peer's.
		String dir = pathOf(fg, mine, "d"), other = pathOf(fg, mine, "e");
		String file = pathOf(fg, mine, dir + "/f"), otherFile = pathOf(fg, mine, other + "/f");
		String remote = pathOf(fg, theirs, "r"), remoteNew = pathOf(fg, theirs, "n");
		String single = pathOf(fg, mine, "s"), spaced = pathOf(fg, theirs, "a b");

		IoSession peer = connectPeer();
		// The group is created on the node's partition p0, with mine as the slice this node holds.
		peer.write(MessageCreator.createFg(UUID.fromString(partition.getProperty("swap.uuid")), group, slices, mine,
				new String[] { "ns" }));
		// the node tells its peers of its new slice
		await(MessageType.SLICE_ONLINE, mine);
		assertEquals(201, web("PUT", "/put/ns/" + file).statusCode());
		assertEquals(201, web("PUT", "/put/ns/" + otherFile).statusCode());
		assertEquals(201, web("PUT", "/put/ns/" + single).statusCode());
		// the peer's slice is not online: the group is inactive and its paths unknown
		assertEquals(503, web("DELETE", "/get/ns/" + dir).statusCode());
		assertEquals(503, web("GET", "/get/ns/" + remote).statusCode());

		peer.write(MessageCreator.sliceOnline(theirs));
		// SLICE_ONLINE is handled on the node's threads, so the delete is retried until it stops
		// getting 503.
		assertEquals(200, webUntilNot(503, "DELETE", "/get/ns/" + dir));
		assertFalse(new File(base, "p0/ns/" + dir).exists());
		// The first content value of the delete notice is the group.
		assertEquals(group, await(MessageType.DELETE_IMMEDIATE, dir)[0]);
		// a file is deleted as a directory is: on the peers as well
		assertEquals(200, web("DELETE", "/get/ns/" + single).statusCode());
		assertFalse(new File(base, "p0/ns/" + single).exists());
		assertEquals(group, await(MessageType.DELETE_IMMEDIATE, single)[0]);
		// A path of another node's slice: GET and HEAD redirect with 301, PUT with 302.
		assertRedirect(web("GET", "/get/ns/" + remote), 301, "/get/ns/" + remote);
		assertRedirect(web("HEAD", "/get/ns/" + remote), 301, "/get/ns/" + remote);
		assertRedirect(web("PUT", "/put/ns/" + remoteNew), 302, "/put/ns/" + remoteNew);
		// the Location keeps the path encoded
		assertRedirect(web("GET", "/get/ns/" + spaced.replace(" ", "%20")), 301, "/get/ns/" + spaced);
		assertRedirect(web("PUT", "/put/ns/" + spaced.replace(" ", "%20")), 302, "/put/ns/" + spaced);

		peer.write(MessageCreator.listPeers());
		// The node itself is the listed peer: 4 address bytes and port 9123, the port being what
		// await matches.
		assertEquals(ByteBuffer.wrap(new byte[] { 127, 0, 0, 1 }), await(MessageType.LIST_PEER_RESULT, 9123)[0]);

		// the peer leaves: its slice goes offline with its session
		peer.closeNow().awaitUninterruptibly();
		// Back to 503 once the peer's session is closed and its slice offline.
		assertEquals(503, webUntilNot(301, "GET", "/get/ns/" + remote));
		// With the group inactive, deletes of directories and files alike are refused and the data
		// stays.
		assertEquals(503, web("DELETE", "/get/ns/" + other).statusCode());
		assertEquals(503, web("DELETE", "/get/ns/" + otherFile).statusCode());
		assertTrue(new File(base, "p0/ns/" + otherFile).exists());
	}
}
