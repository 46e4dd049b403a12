/*
 * Serves one fixed key and certificate to SSL engines. The constructor loads a PKCS12 keystore
 * from the classpath beside this class and keeps its key and a one-entry chain under a single
 * alias. Server alias selection matches only the key's algorithm. The client alias methods return
 * null, so no client certificate is offered. createTrustManagers builds trust managers from the
 * same keystore.
 */
package org.seldenix.node.communication.security;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * The node's SSL key: one RSA key with its self-signed certificate, read from
 * the keystore shipped beside this class.
 */
public class ServerKeyManager extends X509ExtendedKeyManager {
	private static final String KEYSTORE = "server.p12";
	private static final char[] KEYSTORE_PASSWORD = "swapnode".toCharArray();
	private static final String ALIAS = "swap";

	private final PrivateKey key;
	private final X509Certificate[] chain;

	public ServerKeyManager() {
		try {
			KeyStore ks = loadKeyStore();
			key = (PrivateKey) ks.getKey(ALIAS, KEYSTORE_PASSWORD);
			// The chain holds just the alias's own certificate; no intermediate certificates are
			// looked up.
			chain = new X509Certificate[] { (X509Certificate) ks.getCertificate(ALIAS) };
		} catch (IOException | GeneralSecurityException e) {
			// Loading errors are rethrown unchecked, naming the keystore resource.
			throw new IllegalStateException("Cannot load the server key " + KEYSTORE, e);
		}
	}

	/**
	 * @return trust managers that accept only the certificate of the node's key,
	 *         the one every node presents
	 */
	public static TrustManager[] createTrustManagers() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The trust store is the same keystore the key comes from, so a peer is trusted when
			// it presents the certificate in it.
			tmf.init(loadKeyStore());
			return tmf.getTrustManagers();
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException("Cannot load the server certificate " + KEYSTORE, e);
		}
	}

	private static KeyStore loadKeyStore() throws IOException, GeneralSecurityException {
		try (InputStream in = ServerKeyManager.class.getResourceAsStream(KEYSTORE)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, KEYSTORE_PASSWORD);
			return ks;
		}
	}

	@Override
	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
		// The engine form delegates with no socket; the choice depends only on keyType.
		return chooseServerAlias(keyType, issuers, null);
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		SecurityLogger.LOG.trace("chooseServerAlias " + keyType);
		// keyType is compared to the key's algorithm name: "RSA" returns the alias when the key is
		// RSA, while "EC" returns null for it.
		return key.getAlgorithm().equals(keyType) ? ALIAS : null;
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return key.getAlgorithm().equals(keyType) ? new String[] { ALIAS } : null;
	}

	public X509Certificate[] getCertificateChain(String alias) {
		// Any alias other than the one served returns null, as does getPrivateKey.
		return ALIAS.equals(alias) ? chain : null;
	}

	public PrivateKey getPrivateKey(String alias) {
		return ALIAS.equals(alias) ? key : null;
	}

	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		// Returning null means this manager never offers a client certificate.
		return null;
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return null;
	}
}
