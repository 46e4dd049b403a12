/*
 * Times single-path stat requests. Five threads share one client connected to two nodes, and each
 * thread issues 10000 detail lookups on the first file group, using names built from its own
 * prefix. Every thread prints its own rate. Main joins them all and prints the total elapsed
 * milliseconds and the combined request rate.
 */
package org.seldenix.node.testing;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.seldenix.client.FileGroup;
import org.seldenix.client.SwapClient;
import org.seldenix.node.communication.security.StoredCredCallback;

public class StatStress
{
    private static SwapClient client;

    public static final void main(String[] args) throws Exception
    {
        client = new SwapClient(new StoredCredCallback("myuser", "myapass"));

        client.addNode(new InetSocketAddress("nodea.example", 9123),
                5000);
        client.addNode(new InetSocketAddress("nodeb.example", 9123),
                5000);
                Thread.sleep(1000);

            int threads = 5;

                List<Thread> lt = new ArrayList<Thread>();
                long start = System.currentTimeMillis();
                for ( int i = 0 ; i < threads ; ++i ) {
                    // The prefix for thread 2 is "Thread2j", so that thread queries "Thread2j0"
                    // through "Thread2j9999", and no name is repeated across threads.
                    Thread t = new Thread(new StatRunnable("Thread" + i + "j"));
                    lt.add(t);
                    t.start();
                }

                for ( Thread t : lt )
                    t.join();

                double time = System.currentTimeMillis() - start;
                // The rate is total calls over elapsed seconds: 5 threads × 10000 calls in 25000
                // ms gives 50000 / 25 = 2000 calls per second.
                System.out.println("total time " + time + " " + (threads*10000/ (time/1000.0)));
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
                FileGroup group = client.getFileGroupList().get(0);

                long start = System.currentTimeMillis();
                // Each path is looked up once, one request at a time, so this thread's rate
                // reflects round-trip latency.
                for ( int i = 0 ; i < 10000 ; ++i )
                    group.getFileDetails(prefix + i);
                double time = System.currentTimeMillis() - start;
                // 10000 calls in 4000 ms prints 2500.0 per second for this thread.
                System.out.println("time " + time + " " + 10000.0 / (time / 1000.0));
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }
}
