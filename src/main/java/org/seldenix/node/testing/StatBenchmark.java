/*
 * Stress-tests recursive listing and stat lookups. After connecting to two nodes, each of 10
 * rounds starts 50 threads. Each thread lists every path under one fixed prefix in the first file
 * group, then fetches details for those paths. A thread prints only when the results differ from
 * the 69 paths expected.
 */
package org.seldenix.node.testing;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.seldenix.client.FileGroup;
import org.seldenix.client.SwapClient;
import org.seldenix.client.SwapFile;
import org.seldenix.node.communication.security.StoredCredCallback;

public class StatBenchmark
{

    /**
     * Shared by all worker threads, so every request goes through one client and its node
     * connections.
     */
    private static SwapClient client;

    public static final void main(String[] args) throws Exception
    {

        client = new SwapClient(new StoredCredCallback("myuser", "myapass"));

        client.addNode(new InetSocketAddress("nodea.example", 9123),
                5000);
client.addNode(new InetSocketAddress("nodeb.example", 9123),
        5000);
        Thread.sleep(1000);

int threads = 50;

// Each round joins all its threads before the next starts, so at most 50 requests overlap.
for ( int j = 0 ; j < 10 ; ++j ) {
List<Thread> lt = new ArrayList<Thread>();
for ( int i = 0 ; i < threads ; ++i ) {
    Thread t = new Thread(new StatRunnable("/1995/19951106.nc"));
    lt.add(t);
    t.start();
}

for ( Thread t : lt )
    t.join();

}
client.close();
    }

    static class StatRunnable implements Runnable {
        String prefix;
        
        public StatRunnable(String prefix)
        {
            this.prefix = prefix;
        }

        public void run()
        {
            try
            {
                // Each thread looks up the group list itself instead of receiving a group from
                // main.
                FileGroup group = client.getFileGroupList().get(0);

                String[] pathList = group.listFiles(prefix, true);
                SwapFile[] statList = group.getFileDetails(pathList);

                // Output appears only on a mismatch: a path count other than 69, or fewer or more
                // details than paths.
                if ( !(pathList.length == 69 && pathList.length == statList.length ) )
                    System.out.println(Thread.currentThread() + "path size: " + pathList.length + " stat size: " + statList.length);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }
}
