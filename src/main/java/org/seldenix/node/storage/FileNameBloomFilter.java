package org.seldenix.node.storage;

/**
 * Bloom filter over file names, sized by its bit set and the number of
 * elements expected in it.
 *
 * @param <T> type of the elements
 */
public class FileNameBloomFilter<T> {

    private final int bitSetSize;
    private final int expectedElements;

    /** Number of hash functions, optimal for the sizes given */
    private final int hashFunctions;

    public FileNameBloomFilter(int bitSetSize, int expectedElements) {
        this.bitSetSize = bitSetSize;
        this.expectedElements = expectedElements;
        this.hashFunctions = (int) Math.round((double) bitSetSize / expectedElements * Math.log(2));
    }

    /**
     * The probability of a false positive once the expected number of
     * elements has been added: (1 - e^(-k*n/m))^k
     */
    public double expectedFalsePositiveProbability() {
        return Math.pow(1 - Math.exp(-hashFunctions * (double) expectedElements / bitSetSize), hashFunctions);
    }
}
