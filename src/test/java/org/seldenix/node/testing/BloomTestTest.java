/*
 * Runs BloomTest.main with standard output captured in a buffer, then checks that it printed "fp:"
 * followed by the false positive rate (1 - e^(-kn/m))^k for the sizes given below.
 */
package org.seldenix.node.testing;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class BloomTestTest {

	@Test
	public void printsTheExpectedFalsePositiveRate() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			BloomTest.main(new String[0]);
		} finally {
			// This is restored in finally, so a main that throws cannot leave later tests writing
			// into the buffer.
			System.setOut(out);
		}
		// m = 1600000 bits, n = 55000 names, k = round(m/n ln 2) = 20 hash functions
		double m = 1600000, n = 55000;
		long k = Math.round(m / n * Math.log(2));
		double expected = Math.pow(1 - Math.exp(-k * n / m), k);
		String printed = buf.toString().trim();
		assertEquals("fp:", printed.substring(0, 3));
		assertEquals(expected, Double.parseDouble(printed.substring(3).trim()), expected * 1e-9);
	}
}
