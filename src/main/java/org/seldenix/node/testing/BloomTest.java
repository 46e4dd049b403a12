/*
 * Builds a file-name Bloom filter with two fixed sizing arguments and prints the false-positive
 * probability it reports.
 */
package org.seldenix.node.testing;

import org.seldenix.node.storage.FileNameBloomFilter;

public class BloomTest {

    public static void main(String[] args) {
        FileNameBloomFilter<String> bloom = new FileNameBloomFilter<String>(
                1600000, 55000);
        System.out.println(" fp: " + bloom.expectedFalsePositiveProbability());

    }

}
