/*
 * Provides a TLS socket factory built on an SSLContext whose trust manager accepts every
 * certificate chain. The LDAP callback selects it by class name when certificates are to be
 * ignored. A single lazily created instance holds the wrapped SSLSocketFactory. The host-name
 * overloads resolve the name themselves and try each resolved address, while the InetAddress
 * overloads delegate directly.
 */
package org.seldenix.node.communication.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class InsecureSSLSocketFactory extends SocketFactory {

    private static InsecureSSLSocketFactory factory;
    /**
     * The JNDI LDAP provider obtains a socket factory named by class through a static getDefault
     * method, so this lazy, synchronized singleton is its entry point.
     */
    public static synchronized SocketFactory getDefault() {
      if (factory == null) {
        factory = new InsecureSSLSocketFactory();
      }
      return factory;
    }
    
    /**
     * SSL socket factory whose trust manager accepts every certificate
     */
    private SSLSocketFactory sf = null;

    private InsecureSSLSocketFactory() {
        createFactory();
    }

    /**
     * function to create sf
     */
    public void createFactory() {

        try {
            TrustManager[] trustManagers = {
            	new NulledTrustManager()
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // selects the default source.
            sslContext.init(null, trustManagers, null);
            sf = sslContext.getSocketFactory();

        } catch (KeyManagementException e) {
        } catch (NoSuchAlgorithmException e) {
        }
    }

    /**
     * Returns the first socket that connects among all addresses the host resolves to.
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
    	InetAddress[] inetadrs = InetAddress.getAllByName(host);
    	IOException lastEx = null;
    	for (InetAddress a : inetadrs) {
    		try {
				return sf.createSocket(a, port);
			} catch (UnknownHostException e) {
				// UnknownHostException is a subclass of IOException, so it must be caught first to
				// abort rather than move on to the next address.
				throw e;
			} catch (IOException e) {
				SecurityLogger.LOG.info("Cannot connect to host, maybe trying next " + e.getMessage());
				lastEx = e;
			}
    	}
    	// When every address failed, the last connection error is the one reported.
    	if (lastEx != null) // Were there exceptions?
    		throw lastEx;
    	return null;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException,
            UnknownHostException {
    	InetAddress[] inetadrs = InetAddress.getAllByName(host);
    	IOException lastEx = null;
    	for (InetAddress a : inetadrs) {
    		try {
				return sf.createSocket(host, port, localHost, localPort);
			} catch (UnknownHostException e) {
				throw e;
			} catch (IOException e) {
				SecurityLogger.LOG.info("Cannot connect to host, maybe trying next " + e.getMessage());
				lastEx = e;
			}
    	}
    	if (lastEx != null) // Were there exceptions?
    		throw lastEx;
    	return null;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return sf.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return sf.createSocket(address, port, localAddress, localPort);
    }
    
    /**
     * Each check only logs at trace level and never throws, so every chain passes.
     */
    public static class NulledTrustManager implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        	SecurityLogger.LOG.trace("checkClientTrusted "+authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            SecurityLogger.LOG.trace("checkServerTrusted "+authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            SecurityLogger.LOG.trace("getAcceptedIssuers");
            return null;
        }

    }
}
