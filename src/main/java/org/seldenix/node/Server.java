/*
 * Starts a storage node. It loads disk partitions from the configured directories, then opens a
 * MINA management port for node-to-node traffic and a Grizzly HTTP server for clients. The
 * management acceptor and the outgoing connector share one NetworkIOHandler and get filter chains
 * built from the configuration: optional TLS, codec, whitelist and SASL. loadPartitions must run
 * first because it creates fgm and dpm. startManagementServer must run before startWebServer
 * because it sets the actions field that the web connector uses.
 */
package org.seldenix.node;

import com.sun.grizzly.http.embed.GrizzlyWebServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.Security;
import java.util.Arrays;

import javax.security.auth.callback.CallbackHandler;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.seldenix.node.communication.NetworkIOHandler;
import org.seldenix.node.communication.NetworkNodeListener;
import org.seldenix.node.communication.PeerManager;
import org.seldenix.node.communication.WhitelistFilter;
import org.seldenix.node.communication.protocol.MessageCreator;
import org.seldenix.node.communication.protocol.SwapCodecFactory;
import org.seldenix.node.communication.security.SaslServerFilter;
import org.seldenix.node.communication.security.StoppableSslFilter;
import org.seldenix.node.storage.FileGroup;
import org.seldenix.node.storage.FileGroupManager;
import org.seldenix.node.storage.Partition;
import org.seldenix.node.storage.PeerFileGroupNotifier;
import org.seldenix.node.storage.RemoteFileGroupActions;
import org.seldenix.node.storage.StorageNetworkHandler;
import org.seldenix.node.storage.disk.DiskPartitionManager;
import org.seldenix.node.web.ArcAdaptor;
import org.seldenix.node.web.GetAdapter;
import org.seldenix.node.web.ListAdapter;
import org.seldenix.node.web.PutAdapter;
import org.seldenix.node.web.SwapConnector;
import org.seldenix.provider.SwapSecurityProvider;

public class Server {
    
    // Static initializer
    static {
    	// Registers the provider once per JVM; the null check keeps it from being added twice.
    	if ( Security.getProvider("SWAP")==null) {
    		Security.addProvider(new SwapSecurityProvider());
    	}
    }
	
	private NodeConfiguration config;
	private FileGroupManager fgm;
	private DiskPartitionManager dpm;
	private GrizzlyWebServer ws;
	private RemoteFileGroupActions actions;

	public Server(NodeConfiguration config) {
		this.config = config;
	}
	
	public void startServer() throws IOException {
		startManagementServer();
		startWebServer();
	}
	
	public static void main(String[] args) throws IOException {
		
		// When no argument is given, the file is looked up in the working directory.
		String configFile = "swapnode.properties";
		if ( args.length >= 1 ) {
			configFile = args[0];
		}
		NodeConfiguration config = NodeConfiguration.parseConfiguration(configFile);
		
		Server server = new Server(config);
		// Must come before startServer, because both start methods use the fgm and dpm created
		// here.
		server.loadPartitions();

		
		server.startServer();
	}
    
    
	private void loadPartitions() throws IOException {
		fgm = new FileGroupManager();
		dpm = new DiskPartitionManager(fgm);

		for ( File f : config.getDirectories() ) {
			// A directory that already has a partition is rescanned instead of loaded again.
			Partition p = dpm.getPartition(f);
			if ( p == null ) {
				dpm.loadDirectory(f);
			} else {
				p.rescanLocalGroups();
			}
		}
	}

	private void startManagementServer() throws IOException {
		
		NioSocketAcceptor acceptor = new NioSocketAcceptor();
        IoConnector connector = new NioSocketConnector();
		NodeLogger.LOG.info("Management port starting");
		try  {
			SslFilter sslServerFilter = null;
			SslFilter sslConnectorFilter = null;
			
			WhitelistFilter wListFilter = new WhitelistFilter();
			// Throws IllegalArgumentException when no authentication is configured; the catch
			// below wraps it.
			CallbackHandler serverCallback = CallbackHandlerFactory.createHandler(config);
			
			
			wListFilter.setAddressValidator(config.getAddressValidator());
			
			if ( !config.isDisableSsl() ) {
				// Each side gets its own context and filter; only the connector side is switched
				// to client mode below.
				sslConnectorFilter = new StoppableSslFilter(SslContextFactory.createContext(config));
				sslServerFilter = new StoppableSslFilter(SslContextFactory.createContext(config));
				
				// Both sides are limited to two ECDHE-RSA AES-GCM suites, so the handshake fails
				// unless the other end supports one of them.
				String [] cipherSuite = new String[] {
						"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
						"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"
				};
				
				sslServerFilter.setEnabledCipherSuites(cipherSuite);
				sslConnectorFilter.setEnabledCipherSuites(cipherSuite);
				sslConnectorFilter.setUseClientMode(true);
				NodeLogger.LOG.trace("Installed ciphers "+Arrays.toString(sslServerFilter.getEnabledCipherSuites()));
				
				// addFirst puts TLS ahead of every filter added later with addLast, so the codec,
				// whitelist and SASL filters see decrypted data.
				acceptor.getFilterChain().addFirst("ssl",sslServerFilter);
				connector.getFilterChain().addFirst("ssl",sslConnectorFilter);
			}
			
			
			acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new SwapCodecFactory()));
			// On the acceptor the order is codec, then whitelist, then SASL with the PLAIN
			// mechanism.
			acceptor.getFilterChain().addLast("whitelist",wListFilter);
			acceptor.getFilterChain().addLast("sasl", new SaslServerFilter(serverCallback,config,"PLAIN"));
			acceptor.setReuseAddress(true);
			
			connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new SwapCodecFactory()));
			// Only outgoing connections get RequestInfoFilter, which sends the initial listing
			// requests once the session is ready.
			connector.getFilterChain().addLast("requestinfo",new RequestInfoFilter());
			
			config.setSocketAcceptor(acceptor);

			config.setSocketConnector(connector);
			
			
			fgm.addFileGroupListener(new PeerFileGroupNotifier(config.getBroadcastService()));
			// The cast holds because getBroadcastService returns the PeerManager created in
			// NodeConfiguration.
			NetworkNodeListener nnl = new PMNodeListener((PeerManager)config.getBroadcastService());
			StorageNetworkHandler listener = new StorageNetworkHandler(fgm,dpm);
			
	    	NetworkIOHandler handler = new NetworkIOHandler();
	    	
	    	handler.addNetworkNodeListener(nnl);
			
			handler.addNetworkFileGroupListener(listener);
			handler.addNetworkFileIOListener(listener);
			// One StorageNetworkHandler serves as file-group, file-IO and session listener, and
			// below as the remote actions used by the web server.
			handler.addNetworkSessionListener(listener);
			handler.setTiming(true);
		
	    	
			acceptor.setHandler(handler);
		    connector.setHandler(handler);
		
		    // startWebServer reads this field, so it must be set before the web server starts.
		    actions = listener;
		    
		    connector.setConnectTimeoutMillis(config.getTimeout());
		    
		    acceptor.getSessionConfig().setReadBufferSize(config.getReadBuffer());
		    // The idle time is in seconds, so a session with no reads or writes for 10 seconds
		    // triggers an idle event.
		    acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 10);
	        // Binds all local interfaces on the fixed port, which is 9123.
	        acceptor.bind(new InetSocketAddress(config.getPort()));

	        NodeLogger.LOG.info("Management port startup complete");
		} catch (Exception e) {
			NodeLogger.LOG.error("Error starting ",e);
			// Disposing both services releases their threads and any bound socket before the
			// failure is rethrown as an IOException.
			acceptor.dispose();
			connector.dispose();
			throw new IOException("Management port not started", e);
		}
        
	}
	
	
	private void startWebServer() throws IOException {
		NodeLogger.LOG.info("Starting web server");
		String GET_PREFIX = "/get";
		String LIST_PREFIX = "/list";
		String PUT_PREFIX = "/put";

		ws = new GrizzlyWebServer(config.getWebPort());
		SwapConnector connector = new SwapConnector(actions,true);

        
		// Groups that already exist are added now; groups created later reach the connector
		// through the listener registered next.
		for ( FileGroup fg : fgm.listFileGroups() ) {
			NodeLogger.LOG.info("Deploying web path "+fg.getPathName());
			connector.addFileGroup(fg);
		}
        
		// Register for future dynamic updates
		fgm.addFileGroupListener(connector);

		// All four adapters share the same connector and address validator; only the path prefix
		// each one is mounted on differs.
		GetAdapter sga = new GetAdapter(connector,GET_PREFIX, config.getAddressValidator());
		ListAdapter lda = new ListAdapter(connector,LIST_PREFIX, config.getAddressValidator());
		PutAdapter pda = new PutAdapter(connector,PUT_PREFIX, config.getAddressValidator());
		ArcAdaptor ada = new ArcAdaptor(connector, config.getAddressValidator());
        
		ws.addGrizzlyAdapter(sga, new String[] {GET_PREFIX});
		ws.addGrizzlyAdapter(lda, new String[] {LIST_PREFIX});
		ws.addGrizzlyAdapter(pda, new String[] {PUT_PREFIX});
		// Unlike the other three adapters, ArcAdaptor supplies its own prefix.
		ws.addGrizzlyAdapter(ada, new String[] {ada.getPrefix()});
        
		ws.setMaxThreads(config.getWebThreads());
		ws.start();
		NodeLogger.LOG.info("Web server startup complete");
	}
    
    /**
     * Added only to outgoing connections. It sends three listing requests (partitions, file groups
     * and slices) once the link is usable, then removes itself from the chain.
     */
    private class RequestInfoFilter extends IoFilterAdapter {
    	
    	@Override
    	public void sessionOpened(IoFilter.NextFilter nextFilter, IoSession session)
    			throws Exception {
    		
    		// With TLS in the chain, the requests have to wait for the handshake, so it asks
    		// SslFilter to send notification messages.
    		if ( session.getFilterChain().contains("ssl") ) {
    			NodeLogger.LOG.info("setting ssl notification");
    			session.setAttribute(SslFilter.USE_NOTIFICATION);
    		} else {
    			// no SSL to wait for
    			session.getFilterChain().remove(this);
    			session.write(MessageCreator.listPartitions());
    			session.write(MessageCreator.listFileGroups());
    			session.write(MessageCreator.listSlices());
    		}
    		
    		nextFilter.sessionOpened(session);
    	}
    	
    	@Override
    	public void messageReceived(IoFilter.NextFilter nextFilter, IoSession session,
    			Object message) throws Exception {
    		
    		
    		NodeLogger.LOG.info("msg received "+message.getClass().getName());
    		if ( message instanceof SslFilter.SslFilterMessage ) {
    			if ( message == SslFilter.SESSION_SECURED ) {
    				
            		NodeLogger.LOG.trace("Disabling client SSL");
    				SslFilter sslFilter = (SslFilter)session.getFilterChain().get("ssl");
    				sslFilter.stopSsl(session);
    				session.getFilterChain().remove(this);

    				// The same three requests as in the non-TLS path, sent once SESSION_SECURED
    				// arrives.
    				session.write(MessageCreator.listPartitions());
    				session.write(MessageCreator.listFileGroups());
    				session.write(MessageCreator.listSlices());
    				
    				nextFilter.messageReceived(session, message);
       			}
    		}
    	}
    }

}
