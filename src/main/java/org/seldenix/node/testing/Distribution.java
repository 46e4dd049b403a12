/*
 * Measures how evenly CRC32 hashing of file paths would spread stored bytes over 2, 4, 8 and 16
 * buckets. Every row's path and size are read from a MySQL table; each row's hash picks one bucket
 * in every layout, and that bucket gains the file's size. The program then prints each layout's
 * bucket totals and the standard deviation, also as a percentage of the mean bytes per bucket.
 */
package org.seldenix.node.testing;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.CRC32;

import org.apache.commons.math.stat.descriptive.moment.StandardDeviation;

public class Distribution {
    private static final String URL = "jdbc:mysql://db.example:3306/aceam";
    private static final String QUERY = "SELECT PATH,SIZE FROM monitored_item WHERE DIRECTORY = 0 AND SIZE > 0";

    public static void main(String[] args) {
        double[][] countList = {
                { 0,0 },{ 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
        long sum = 0;
        long totSize = 0;

        try {
            Connection con = DriverManager.getConnection(URL, "root",
                    "PASSWORD");
            PreparedStatement pst = con.prepareStatement(QUERY,
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // With a forward-only, read-only statement, a fetch size of Integer.MIN_VALUE makes
            // the MySQL driver stream rows one at a time instead of holding the whole result in
            // memory.
            pst.setFetchSize(Integer.MIN_VALUE);
            ResultSet rs = pst.executeQuery();
            CRC32 crc = new CRC32();
            
            while (rs.next()) {
                String name = rs.getString(1);
                crc.reset();
                crc.update(name.getBytes());
                long value = crc.getValue();
                long size = rs.getLong(2);
                
                for ( double[] ll : countList ) {
                    // CRC32 values lie in 0 to 2^32-1, so the remainder is always a valid index; a
                    // hash of 13 lands in bucket 1 of 4 and bucket 13 of 16.
                    int index = (int)(value % ll.length);
                    ll[index] += size;
                }

                ++sum;
                totSize += size;
            }
            
            rs.close();
            con.close();
        } catch (SQLException e) {
            e.printStackTrace();
            System.exit(1);
        }
        
        StandardDeviation sd = new StandardDeviation();
        System.out.println("Files: " + sum + " size: " + totSize);
        for ( double[] ll : countList ) {
            for ( int i = 0; i < ll.length ; ++i ) {
                System.out.print(ll[i] + " ");
            }
            System.out.println();
            double dev = sd.evaluate(ll);
            // Both averages use integer division, so with 1003 bytes over 4 buckets the mean per
            // bucket prints as 250.
            System.out.println(" avg count: " + (sum/ll.length) + " avg size/node: " + (totSize/ ll.length) + " Std Dev: " + dev + " " + (dev/(totSize / ll.length)*100) + "%");
        }
    }
}
