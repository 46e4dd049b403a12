/*
 * Connects a client to one node, opens a named file in the fourth file group it lists, and copies
 * the remote stream into a local file in 4096-byte chunks.
 */
package org.seldenix.node.testing;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;

import org.seldenix.client.FileGroup;
import org.seldenix.client.RemoteInputStream;
import org.seldenix.client.SwapClient;
import org.seldenix.node.communication.security.StoredCredCallback;

public class GetFileTest {
    private static File file = new File("/tmp/outfile11");
    private static SwapClient client;
    
    public static final void main(String[] args) throws Exception
    {
        client = new SwapClient(new StoredCredCallback("myuser", "myapass"));
        client.addNode(new InetSocketAddress("nodec.example", 9123), 5000);
        Thread.sleep(1000);
        // Index 3 is the fourth group, so fewer than four groups makes this throw.
        FileGroup group = client.getFileGroupList().get(3);
        RemoteInputStream ris = new RemoteInputStream(group, "d2/file-16");
        FileOutputStream fos = new FileOutputStream(file);
        byte[] recv = new byte[4096];
        System.out.println("Opened");
        int read = 0;
        // A negative count ends the loop, and writing only read bytes keeps short final chunks
        // correct.
        while ( (read = ris.read(recv)) >= 0 ) {
            System.out.println("read " + read);
            fos.write(recv, 0, read);
        }
        fos.close();
ris.close();
client.close();
    }

}
