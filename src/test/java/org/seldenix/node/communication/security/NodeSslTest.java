/*
 * Checks the TLS built from SslContextFactory.createContext(null) and from StoppableSslFilter. One
 * part sets up a TLS server that has a freshly generated key and expects both a raw SSL socket and
 * a SwapClient to fail the handshake with it. The other part drives a server-side
 * StoppableSslFilter on a dummy session by hand with a client SSLEngine: after the handshake, the
 * peer's encrypted data, its close_notify and then plain bytes arrive cut at awkward points, and
 * the handler must receive the decrypted data followed by the plain bytes.
 */
package org.seldenix.node.communication.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.junit.Test;
import org.seldenix.client.SwapClient;
import org.seldenix.node.SslContextFactory;

/** The SSL of the management port: whose certificate is taken, and the hand-over to plain messages */
public class NodeSslTest {

	/** A TLS server on a free port with a key of its own, made with the JDK's keytool */
	private static SSLServerSocket otherServer() throws Exception {
		File store = new File(Files.createTempDirectory("otherkey").toFile(), "other.p12");
		// keytool creates a new RSA key pair with a self-signed certificate in a PKCS12 store, so
		// the server's certificate is one the node's context has never seen.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"other", "-keyalg", "RSA", "-dname", "CN=other", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", "password").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, "password".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "password".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0);
	}

	@Test(timeout = 30000)
	public void peerConnectorAndClientRefuseAnotherCertificate() throws Exception {
		SSLServerSocket server = otherServer();
		AtomicBoolean handshakeDone = new AtomicBoolean();
		Thread accepting = new Thread(() -> {
			while (true) {
				try (SSLSocket s = (SSLSocket) server.accept()) {
					s.startHandshake();
					// handshakeDone can be set only after startHandshake has returned on this
					// side, which means a client accepted this certificate; a refused handshake
					// throws before that point.
					s.getInputStream().read();
					handshakeDone.set(true);
				} catch (Exception e) {
					// accept throws once the server socket is closed, which ends the thread; other
					// failures just wait for the next connection.
					if (server.isClosed())
						return;
				}
			}
		});
		accepting.start();

		SSLSocket peer = (SSLSocket) SslContextFactory.createContext(null).getSocketFactory().createSocket("127.0.0.1",
				server.getLocalPort());
		try {
			peer.startHandshake();
			fail("a node took another certificate");
		} catch (SSLException expected) {
		}
		peer.close();

		SwapClient client = new SwapClient(new StoredCredCallback("user", "secret"));
		client.addNode(new InetSocketAddress("127.0.0.1", server.getLocalPort()), 5000);
		Thread.sleep(1000);
		client.close();
		server.close();
		accepting.join();
		assertFalse("the client took another certificate", handshakeDone.get());
	}

	/** What the filter hands on, and what it writes to the network */
	private final ByteArrayOutputStream handedOn = new ByteArrayOutputStream();
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();

	/** A node's end of a session: the StoppableSslFilter in server mode */
	private DummySession nodeSession() throws Exception {
		DummySession session = new DummySession();
		session.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession s, Object message) {
				IoBuffer buf = (IoBuffer) message;
				while (buf.hasRemaining())
					handedOn.write(buf.get());
			}
		});
		session.getFilterChain().addFirst("ssl", new StoppableSslFilter(SslContextFactory.createContext(null)));
		// Added first, this filter sits on the network side of the ssl filter, so it records the
		// encrypted bytes that the ssl filter writes out.
		session.getFilterChain().addFirst("network", new IoFilterAdapter() {
			@Override
			public void filterWrite(NextFilter nextFilter, IoSession s, WriteRequest request) throws Exception {
				// The duplicate is read so that the buffer passed on keeps its position.
				IoBuffer buf = ((IoBuffer) request.getMessage()).duplicate();
				while (buf.hasRemaining())
					written.write(buf.get());
				nextFilter.filterWrite(s, request);
			}
		});
		return session;
	}

	@Test
	public void peerRecordsSplitAnywhereThenItsCloseNotifyThenPlainData() throws Exception {
		DummySession session = nodeSession();
		SSLEngine peer = SslContextFactory.createContext(null).createSSLEngine();
		peer.setUseClientMode(true);
		peer.setEnabledCipherSuites(new String[] { "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" });
		ByteBuffer net = ByteBuffer.allocate(1 << 16);
		ByteBuffer none = ByteBuffer.allocate(0), ignored = ByteBuffer.allocate(1 << 16);
		peer.beginHandshake();
		// NEED_WRAP sends the peer's handshake bytes into the node's filter chain, and NEED_UNWRAP
		// consumes what the node has written, putting back any bytes not yet used for the next
		// round.
		for (HandshakeStatus hs; (hs = peer.getHandshakeStatus()) != HandshakeStatus.NOT_HANDSHAKING;) {
			if (hs == HandshakeStatus.NEED_TASK)
				peer.getDelegatedTask().run();
			else if (hs == HandshakeStatus.NEED_WRAP) {
				net.clear();
				peer.wrap(none, net);
				session.getFilterChain().fireMessageReceived(IoBuffer.wrap(net.flip()));
			} else {
				ByteBuffer fromNode = ByteBuffer.wrap(written.toByteArray());
				peer.unwrap(fromNode, ignored);
				written.reset();
				written.write(fromNode.array(), fromNode.position(), fromNode.remaining());
			}
		}

		// the peer's data in records, its close_notify, then plain data
		byte[] data = new byte[3000];
		new Random(3).nextBytes(data);
		net.clear();
		peer.wrap(ByteBuffer.wrap(data), net);
		// Offset at which the close_notify record begins.
		int alert = net.position();
		peer.closeOutbound();
		peer.wrap(none, net);
		net.put("plain".getBytes(StandardCharsets.US_ASCII)).flip();
		// cut the data record before a byte that looks like an alert, the alert inside its header
		int lookalike = 6;
		while (net.get(lookalike) != 0x15)
			lookalike++;
		int from = 0;
		// The cuts fall inside the first record header, just before the lookalike byte, inside the
		// alert's header, inside the plain bytes, and at the end.
		for (int cut : new int[] { 3, lookalike, alert + 2, net.limit() - 2, net.limit() }) {
			session.getFilterChain().fireMessageReceived(IoBuffer.wrap(net.array(), from, cut - from));
			from = cut;
		}
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(data);
		expected.write("plain".getBytes(StandardCharsets.US_ASCII));
		// Nothing from the alert may reach the handler: only the 3000 decrypted bytes and then
		// "plain".
		assertArrayEquals(expected.toByteArray(), handedOn.toByteArray());
	}
}
