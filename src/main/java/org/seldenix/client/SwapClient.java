/*
 * Sets up a MINA NIO connector that hands decoded protocol messages to a NetworkIOHandler, and
 * tracks remote nodes through a PeerManager that opens connections with that connector. Each
 * message passes through TLS first, then the SwapCodecFactory codec, then a SASL client filter.
 * When SASL finishes, connection listeners receive LOGIN_SUCCESS or LOGIN_FAILURE. After a
 * successful login the client asks that node for its partitions, file groups, slices and peers.
 * Peer-list replies pass through PeerListener into addNode, so each node can add the peers it
 * reports. Node listeners are told about every addNode and closeNode call, and the file group and
 * partition lists come from the shared ClientNetworkListener.
 */
package org.seldenix.client;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.security.auth.callback.CallbackHandler;

import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.seldenix.node.communication.NetworkIOHandler;
import org.seldenix.node.communication.NetworkNodeListener;
import org.seldenix.node.communication.PeerManager;
import org.seldenix.node.communication.protocol.MessageCreator;
import org.seldenix.node.communication.protocol.SwapCodecFactory;
import org.seldenix.node.communication.protocol.SwapMessage;
import org.seldenix.node.communication.security.ClientNotification;
import org.seldenix.node.communication.security.SaslClientFilter;
import org.seldenix.node.communication.security.ServerKeyManager;
import org.seldenix.node.communication.security.StoppableSslFilter;

public class SwapClient  {
    private IoConnector connector;
    /**
     * Receives session, file I/O and file group events from the handler, and keeps the connection
     * listener list together with the file group and partition lists.
     */
    private ClientNetworkListener clientListener;
    /**
     * Holds the known peer addresses and the reconnect pause flag, and opens sessions through the
     * connector set on it at the end of construction.
     */
    private PeerManager pm;
    /**
     * Kept as a field so the encryption flag and the SASL callback handler can be changed after
     * construction.
     */
    private SaslClientFilter authFilter;
    private List<NodeListener> nodeListenerList;
    
    public SwapClient() {
        // Starts without a SASL callback handler; setSaslCallbackHandler can supply one later.
        this(null);
    }
    public SwapClient(CallbackHandler cbh) {
        this.nodeListenerList = new ArrayList<NodeListener>();
        this.clientListener = new ClientNetworkListener();
        // The SASL filter calls this once the authentication exchange on a session has finished.
        ClientNotification authCallback = new ClientNotification(){
            public void saslFinished(boolean success, IoSession session) {
                if (success) {
                    session.write(MessageCreator.listPartitions());
                    session.write(MessageCreator.listFileGroups());
                    session.write(MessageCreator.listSlices());
                    session.write(MessageCreator.listPeers());
                    for (ConnectionListener cl:clientListener.connectionListenerList) {
                        cl.connectionEvent((InetSocketAddress)session.getRemoteAddress(), ConnectionListener.Operation.LOGIN_SUCCESS);
                        // This debug line sits inside the loop, so it is logged once per
                        // registered listener and not at all when none is registered.
                        ClientLogger.LOG.debug("Successful login on "+session.getRemoteAddress());
                    }
                } else {
                    for (ConnectionListener cl:clientListener.connectionListenerList) {
                        cl.connectionEvent((InetSocketAddress)session.getRemoteAddress(), ConnectionListener.Operation.LOGIN_FAILURE);
                    }
                    ClientLogger.LOG.error("Authentication error on "+session.getRemoteAddress());
                }
            }
        };
        this.connector = new NioSocketConnector();
        try {
            // TLS is added first in the chain, so the codec and SASL filters see decrypted bytes.
            SslFilter sslFilter = new StoppableSslFilter(this.getSSLContext());
            // Client mode is set because this side starts the handshake.
            sslFilter.setUseClientMode(true);
            // Only these two ECDHE-RSA AES-GCM suites are offered in the handshake.
            String[] cipherSuite = new String[]{"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"};
            sslFilter.setEnabledCipherSuites(cipherSuite);
            this.connector.getFilterChain().addFirst("ssl", sslFilter);
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("Cannot configure ssl on client ",ex);
        } catch (KeyManagementException ex) {
            throw new RuntimeException("Cannot configure ssl on client ",ex);
        }
        // The codec turns the decrypted bytes into SwapMessage objects, and SASL comes after it so
        // that it works on those decoded messages.
        this.connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new SwapCodecFactory()));
        this.authFilter = new SaslClientFilter(cbh,authCallback);
        this.connector.getFilterChain().addLast("sasl",authFilter);
        NetworkIOHandler handler = new NetworkIOHandler();
        handler.addNetworkSessionListener(clientListener);
        handler.addNetworkFileIOListener(clientListener);
        handler.addNetworkFileGroupListener(clientListener);
        // PeerListener handles only peer-list results; the other event kinds go to clientListener.
        handler.addNetworkNodeListener(new PeerListener());
        this.connector.setHandler(handler);
        // The default connect timeout is 5000 ms, and setConnectionTimeout can change it.
        this.connector.setConnectTimeoutMillis(5000L);
        // The PeerManager gets the connector only after its filter chain and handler are fully set
        // up, so every session it opens uses them.
        this.pm = new PeerManager();
        this.pm.setConnector(connector);
    }
    public void setConnectionTimeout(long timeoutMillis) {
        this.connector.setConnectTimeoutMillis(timeoutMillis);
    }
    private SSLContext getSSLContext() throws NoSuchAlgorithmException, KeyManagementException {
        // The trust manager accepts only the certificate of the nodes' key
        TrustManager[] trustManagers = ServerKeyManager.createTrustManagers();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is presented, and a null SecureRandom
        // selects the default source.
        sslContext.init(null, trustManagers, null);
        return sslContext;
    }
    public void close() {
        // The peer manager is shut down before any session is closed.
        this.pm.shutdown();
        if (this.connector.getManagedSessions()!=null) {
            for (IoSession session:this.connector.getManagedSessions().values()) {
                // close(false) lets queued writes flush before the session closes, and the wait
                // blocks until each session is closed.
                session.close(false).awaitUninterruptibly();
            }
        }
        // After dispose the connector field is set to null, so any later call on this instance
        // that uses the connector would fail.
        this.connector.dispose();
        this.connector = null;
    }
    public void addConnectionListener(ConnectionListener cl) {
        this.clientListener.connectionListenerList.add(cl);
    }
    public void removeConnectionListener(ConnectionListener cl) {
        this.clientListener.connectionListenerList.remove(cl);
    }
    /**
     * 
     * @return Whether secure communication will be enabled
     */
    public boolean isEncryptCommunication() {
        return this.authFilter.isEncryptCommunication();
    }
    /**
     * 
     * @param encrypt Set whether encrypted communication is enabled
     */
    public void setEncryptCommunication(boolean encrypt) {
        this.authFilter.setEncryptCommunication(encrypt);
    }
    public void setPauseReconnect(boolean paused) {
        this.pm.setPaused(paused);
    }
    public boolean isPauseReconnect() {
        return this.pm.isPaused();
    }
    /**
     * Sets the callback handler that will be used for authentication
     * @param cbh 
     */
    public void setSaslCallbackHandler(CallbackHandler cbh) {
        this.authFilter.setCallbackHandler(cbh);
    }
    /**
     * 
     * @param address Remote address
     * @return Whether the server is currently connected
     */
    public boolean isConnected(InetSocketAddress address) {
        return this.pm.isConnected(address);
    }
    /**
     * Attempts to add a new remote server by address 
     * @param address
     * @param timeout 
     */
    public void addNode(InetSocketAddress address, long timeout) {
        ClientLogger.LOG.trace("Connecting to host "+address);
        // Listeners are notified after the address has been handed to the peer manager, in the
        // order they were added.
        this.pm.addPeer(address);
        for(NodeListener nl:this.nodeListenerList) {
            nl.nodeAdded(address);
        }
    }
    public void addNodeListener(NodeListener nl) {
        this.nodeListenerList.add(nl);
    }
    public void removeNodeListener(NodeListener nl) {
        this.nodeListenerList.remove(nl);
    }
    public void closeNode(InetSocketAddress remoteNode) {
        // The peer is removed from the manager before its sessions are closed.
        this.pm.removePeer(remoteNode);
        for(NodeListener nl:this.nodeListenerList) {
            nl.nodeRemoved(remoteNode);
        }
        for (IoSession session:this.connector.getManagedSessions().values()) {
            // InetSocketAddress equality compares both IP and port, so only sessions to that exact
            // endpoint are closed.
            if (session.getRemoteAddress().equals(remoteNode)) {
                session.close(false).awaitUninterruptibly();
                // Per-session listener state is released only after the close has completed.
                this.clientListener.cleanSessionResources(session);
            }
        }
    }
    public void tryReconnect() {
        this.pm.tryReconnect();
    }
    public List<InetSocketAddress> listNodes() {
        return this.pm.listNodes();
    }
    public FileGroupList getFileGroupList() {
        return this.clientListener.fileGroupList;
    }
    public PartitionList getPartitionList() {
        return this.clientListener.partitionList;
    }
    /**
     * Create a new {@link FileGroup} with a list of path prefixes and associated partitions
     * @param partitionList
     * @param pathList 
     */
    public void createFileGroup(Partition [] partitionList,String [] pathList) {
        // Both arrays must be non-null and non-empty, or an IllegalArgumentException is thrown
        // before anything is sent.
        if (partitionList==null || partitionList.length==0) {throw new IllegalArgumentException("No partitions provided");}
        if (pathList==null || pathList.length==0) {throw new IllegalArgumentException("No path list provided");}
        // One slice id is created per partition, and all of the messages share the same new file
        // group id.
        UUID [] slices = new UUID[partitionList.length];
        UUID newFgId = UUID.randomUUID();
        for (int i=0;i<partitionList.length;i++) {
            slices[i]=UUID.randomUUID();
        }
        // After sorting, partition i gets the i-th smallest slice. With three partitions,
        // partitionList[0] gets the lowest UUID by UUID.compareTo, whatever order the ids were
        // created in.
        Arrays.sort(slices);
        for (int i=0;i<partitionList.length;i++) {
            UUID partitionID = partitionList[i].getUUID();
            // Every partition receives the full sorted slice array and path list, plus its own
            // slice.
            SwapMessage sm = MessageCreator.createFg(partitionID,newFgId,slices,slices[i],pathList);
            // Each message is written on that partition's own connection, and the write is not
            // awaited.
            partitionList[i].getConnection().write(sm);
        }
    }
    private class PeerListener extends NetworkNodeListener.Adaptor {
        @Override
        public void listPeerResult(IoSession session,byte[] address, int port) {
            try {
                // getByAddress accepts only 4-byte or 16-byte arrays and throws
                // UnknownHostException for any other length, which is why the log line reports the
                // length.
                InetAddress ia = InetAddress.getByAddress(address);
                InetSocketAddress newPeer = new InetSocketAddress(ia,port);
                // Addresses that are already known are skipped, so a repeated peer list does not
                // add a node twice or fire nodeAdded again.
                if (!SwapClient.this.pm.listNodes().contains(newPeer))
                    SwapClient.this.addNode(newPeer,1000L);
            } catch(UnknownHostException e) {
                ClientLogger.LOG.error("Illegal IP address length: "+address.length+" from "+session.getRemoteAddress());
            }
        }
    }    
}
