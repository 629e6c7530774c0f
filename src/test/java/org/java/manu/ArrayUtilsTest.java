/*
 * Checks that merging two unsorted String arrays without a comparator gives their union in sorted
 * order, with the shared "a" kept once.
 */
package org.java.manu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

public class ArrayUtilsTest {

	@Test
	void mergeWithoutComparatorSortsAndKeepsEqualElementsOnce() {
		assertArrayEquals(new String[] { "a", "b", "c", "d" },
				ArrayUtils.merge(new String[] { "c", "a" }, new String[] { "d", "b", "a" }));
	}
}
