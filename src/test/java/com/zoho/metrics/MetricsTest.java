/*
 * Checks that Metrics keeps one count per value of its enum: inc adds one or a given amount, set
 * and getAndSet overwrite, getNumbers lists counts in declaration order, and reset zeroes them.
 */
package com.zoho.metrics;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

// Metrics counts per enum value.
public class MetricsTest {
	enum Figure { CALLS, ERRORS, BYTES }

	@Test
	public void countsPerEnumValue() {
		Metrics<Figure> metrics = new Metrics<Figure>(Figure.class);
		metrics.inc(Figure.CALLS);
		metrics.inc(Figure.CALLS);
		metrics.inc(Figure.BYTES, 40);
		metrics.set(Figure.ERRORS, 3);
		assertEquals(3, metrics.getAndSet(Figure.ERRORS, 1));
		assertEquals(Arrays.asList(Figure.values()), Arrays.asList(metrics.getNumbers().keySet().toArray()));
		// ERRORS reads 1 because getAndSet replaced the 3 after returning it.
		assertEquals(Arrays.asList(2, 1, 40), Arrays.asList(metrics.getNumbers().values().toArray()));
		metrics.reset();
		assertEquals(Arrays.asList(0, 0, 0), Arrays.asList(metrics.getNumbers().values().toArray()));
	}
}
