/*
 * Builds a fresh TLS SSLContext from a ServerKeyManager and the trust managers it creates; Server
 * calls this once for each MINA SSL filter it builds.
 */
package org.seldenix.node;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.seldenix.node.communication.security.ServerKeyManager;

public class SslContextFactory {
	
	
	public static final SSLContext createContext(NodeConfiguration config) throws NoSuchAlgorithmException, KeyManagementException {
		
		SSLContext sc = SSLContext.getInstance("TLS");
		KeyManager [] keyManagers = new KeyManager [] {
				new ServerKeyManager()
		};
		
		TrustManager [] tm = ServerKeyManager.createTrustManagers();
 		// A null SecureRandom lets JSSE use its default randomness source.
 		sc.init(keyManagers, tm, null);
 		
 		return sc;
	}
	
	
}
