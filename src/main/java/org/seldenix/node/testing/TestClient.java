/*
 * Connects to a node on the local host, prints the partitions the client knows, closes that node
 * half a second later, prints the list again, and closes the client after five more seconds.
 */
package org.seldenix.node.testing;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.seldenix.client.Partition;
import org.seldenix.client.SwapClient;
import org.seldenix.node.communication.security.StoredCredCallback;

public class TestClient
{
    public static final void main(String[] args) throws Exception
    {
        SwapClient sm = new SwapClient(
                new StoredCredCallback("myuser", "myapass"));
        InetSocketAddress socket = new InetSocketAddress(
                InetAddress.getLocalHost(), 9123);

        sm.addNode(socket, 500);

        for (Partition sp : sm.getPartitionList()) {
            System.out.println("Partition: " + sp);
        }

        Thread.sleep(500);
        sm.closeNode(socket);

        // This second listing shows which partitions the client still reports after the node was
        // closed.
        for (Partition sp : sm.getPartitionList()) {
            System.out.println("after close Partition: " + sp);
        }

        // Waits five seconds before shutting the client down.
        Thread.sleep(5000);

        sm.close();
    }
}
