/*
 * Reads a properties file once into a NodeConfiguration and also hands the same properties to
 * log4j. parseConfiguration is the only way to get an instance. It sets fixed network defaults and
 * builds LDAP settings only when both the URL and the base DN are non-empty. It then walks every
 * property name to collect storage directories, peer hosts and client allow/block filters. Each
 * peer host goes both into the IpAddressValidator and into the shared PeerManager. Server later
 * gives that PeerManager its MINA acceptor and connector through the setters and reads it back as
 * the BroadcastService.
 */
package org.seldenix.node;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoConnector;
import org.seldenix.node.communication.BroadcastService;
import org.seldenix.node.communication.PeerManager;
import org.seldenix.node.communication.security.IpAddressValidator;

/**
 * 
 * Converts properties file into a configuration object.
 *
 */
public class NodeConfiguration {

	private static final String PREFIX_DIRECTORY = "directory.";
	private static final String PREFIX_PEER = "peer.";
	
	private static final String PARAM_LDAP_URL = "auth.ldap.url";
	private static final String PARAM_LDAP_BASEDN = "auth.ldap.basedn";
	private static final String PARAM_LDAP_IGNORESSL = "auth.ldap.ignoressl";
	private static final String PARAM_ACCEPT_ALL = "auth.acceptall";

	private static final String PARAM_SELF_SSL = "ssl.key.selfsigned";
	private static final String PARAM_SSL_DISABLE = "ssl.disable";

	private static final String PARAM_MAX_THREADS = "www.maxthreads";
	private static final String PARAM_WEB_PORT = "www.port";

	private static final String PARAM_RESTRICT_CLIENTS = "ip.restrictclients";
	private static final String PREFIX_ALLOW_CLIENT = "ip.allow.";
	private static final String PREFIX_DENY_CLIENT = "ip.block.";

	/**
	 * The defaults are strings so they can go straight into getProperty before Integer.parseInt.
	 */
	private static final String DEFAULT_WEB_PORT = "8080";
	private static final String DEFAULT_WEB_THREADS = "10";
	
	/**
	 * The swap port, timeout and read buffer are not read from the file; parseConfiguration always
	 * assigns these constants.
	 */
	private static final int DEFAULT_SWAP_PORT = 9123;
	private static final long DEFAULT_TIMEOUT = 5000;
	private static final int DEFAULT_READ_BUFFER = 2048;

    
	private int webPort;
	private int webThreads;

	private boolean disableSsl;
	private int port;
	private long timeout;
	private boolean useDummySslKeys;

	private int readBuffer;
    
    /**
     * Filled from directory.* properties in the iteration order of stringPropertyNames, which
     * Properties does not define.
     */
    private List<File> directories = new ArrayList<File>();
	private IpAddressValidator addressValidator;

	private LdapAuthConfig ldapAuthConfig;
    private boolean useNoAuth;
    /**
     * Shared peer registry. It is filled from peer.* entries during parsing and is the object
     * returned as the BroadcastService.
     */
    private PeerManager pm;


	/**
	 * Instances are only created by parseConfiguration.
	 */
	private NodeConfiguration() {

	}

    public static NodeConfiguration parseConfiguration(String fileName) throws IOException {
    	
    	NodeConfiguration nc = new NodeConfiguration();
    	Properties prop = loadProperties(fileName);
    	
    	// The same file doubles as the log4j configuration, so logging keys live alongside node
    	// settings.
    	PropertyConfigurator.configure(prop);
    	
        // Must exist before the property loop, which adds peers to it.
        nc.pm = new PeerManager();

    	
    	// parseBoolean yields false for a missing key, so SSL stays on unless ssl.disable=true;
    	// the same holds for every boolean flag read here.
    	nc.disableSsl = Boolean.parseBoolean(prop.getProperty(PARAM_SSL_DISABLE));
    	// A non-numeric value makes parseConfiguration throw NumberFormatException.
    	nc.webThreads = Integer.parseInt(prop.getProperty(PARAM_MAX_THREADS, DEFAULT_WEB_THREADS));
    	nc.webPort = Integer.parseInt(prop.getProperty(PARAM_WEB_PORT, DEFAULT_WEB_PORT));
    	nc.useDummySslKeys = Boolean.parseBoolean(prop.getProperty(PARAM_SELF_SSL));

    	nc.timeout = DEFAULT_TIMEOUT;
    	// Must be set before the loop, because peers are paired with this port; for example,
    	// peer.a=hostA becomes hostA:9123.
    	nc.port = DEFAULT_SWAP_PORT;
    	nc.readBuffer = DEFAULT_READ_BUFFER;

    	nc.ldapAuthConfig = createLdapAuth(prop);
    	
    	nc.addressValidator = new IpAddressValidator();

    	nc.addressValidator.setDefaultDeny(Boolean.parseBoolean(prop.getProperty(PARAM_RESTRICT_CLIENTS)));
    	nc.useNoAuth = Boolean.parseBoolean(prop.getProperty(PARAM_ACCEPT_ALL));
    	
    	
    	// Miscellaneous properties
    	for ( String pName : prop.stringPropertyNames() ) {
    		// Any key starting with a prefix counts, so directory.1 and directory.data both add a
    		// directory; a key only reaches the first branch whose prefix matches.
    		if ( pName.startsWith(PREFIX_DIRECTORY) ) {
    			String dir = prop.getProperty(pName);
    			nc.directories.add(new File(dir));
    		} else if ( pName.startsWith(PREFIX_PEER) ) {
    			String peer = prop.getProperty(pName);
    			// Resolves the host now, so an unknown peer name makes parseConfiguration throw
    			// UnknownHostException, which is an IOException.
    			InetAddress addr = InetAddress.getByName(peer);
    			
    			// Each peer is added to the validator's allowed addresses as well as to the
    			// PeerManager.
    			nc.addressValidator.addAllowedAddress(addr);
    			nc.pm.addPeer(new InetSocketAddress(addr, nc.port));
    			
    		} else if ( pName.startsWith(PREFIX_ALLOW_CLIENT) ) {
				String filter = prop.getProperty(pName);
    			// Allow and block values are passed on as raw strings, unlike peer entries, which
    			// are resolved first.
    			nc.addressValidator.addAllowedAddress(filter);
    		} else if ( pName.startsWith(PREFIX_DENY_CLIENT) ) {
				String filter = prop.getProperty(pName);
    			nc.addressValidator.addDeniedAddress(filter);
    		}
    	}
    	
    	return nc;
    }
    
    /**
     * Server calls this and setSocketAcceptor during management startup to hand the MINA services
     * to the shared PeerManager.
     */
    public void setSocketConnector(IoConnector connector) {
    	pm.setConnector(connector);
    }

    public void setSocketAcceptor(IoAcceptor acceptor) {
    	pm.setAcceptor(acceptor);
    }
    
    /**
     * Returns the PeerManager itself, which is why Server can cast the result back to PeerManager.
     */
    public BroadcastService getBroadcastService() {
    	return pm;
    }

	public List<InetAddress> getPeers() {
		return pm.listNodeAddresses();
	}

	public IpAddressValidator getAddressValidator() {
		return addressValidator;
	}



	public LdapAuthConfig getLdapAuthConfig() {
		return ldapAuthConfig;
	}

	public int getReadBuffer() {
		return readBuffer;
	}

	/**
	 * Returns the field itself, not a copy.
	 */
	public List<File> getDirectories() {
		return directories;
	}

	public boolean isUseDummySslKeys() {
		return useDummySslKeys;
	}

	public long getTimeout() {
		return timeout;
	}

	public int getPort() {
		return port;
	}

	public boolean isDisableSsl() {
		return disableSsl;
	}

	public int getWebPort() {
		return webPort;
	}

	public int getWebThreads() {
		return webThreads;
	}

	public boolean isUseNoAuth() {
		return useNoAuth;
	}

	/**
	 * Only createLdapAuth builds these, so a non-null instance always has a non-empty dn and url.
	 */
	public static class LdapAuthConfig {
		private String dn;
		private String url;
		private boolean trustAny;
		
		private LdapAuthConfig() {
			
		}
		public String getDn() {
			return dn;
		}
		public String getUrl() {
			return url;
		}
		public boolean isTrustAny() {
			return trustAny;
		}
	}

	private static LdapAuthConfig createLdapAuth(Properties prop) {
	
		String dn = prop.getProperty(PARAM_LDAP_BASEDN);
		String url = prop.getProperty(PARAM_LDAP_URL);
		boolean trustAny = Boolean.parseBoolean(prop.getProperty(PARAM_LDAP_IGNORESSL));
		
		// If either value is missing or empty, the result is null, and CallbackHandlerFactory
		// falls back to the auth.acceptall flag.
		if ( dn != null && dn.length() > 0 && url != null && url.length() > 0 ) {
			LdapAuthConfig cfg = new LdapAuthConfig();
			cfg.dn = dn;
			cfg.url = url;
			cfg.trustAny = trustAny;
			return cfg;
		} else {
			return null;
		}
	}


	private static Properties loadProperties(String file) throws IOException {
    	
    	Properties prop = new Properties();
    	
    	// try-with-resources closes the stream even when load fails; a missing file throws
    	// FileNotFoundException.
    	try (FileInputStream in = new FileInputStream(file)) {
    		prop.load(in);
    	}
    	
    	return prop;
    }
    
}
