/*
 * Merges two arrays into one sorted array with no element repeated across the two inputs, using
 * either natural order or a given Comparator. The natural-order overload wraps a casting
 * comparator and delegates to the Comparator overload, which sorts both inputs in place before
 * walking them together.
 */
package org.java.manu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ArrayUtils {

	/**
	 * Orders the elements by their natural order, so they must be Comparable.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] merge(T[] l1, T[] l2) {
		// The cast happens inside compare, so a non-Comparable element fails with
		// ClassCastException only when it is first compared.
		return merge(l1, l2, new Comparator<T>() {
			@Override
			public int compare(T o1, T o2) {
				return ((Comparable<T>) o1).compareTo(o2);
			}
		});
	}

	public static <T> T[] merge(T[] l1, T[] l2, Comparator<T> comp) {
		// Sorting reorders the caller's arrays; the merge loop below relies on both being sorted.
		Arrays.sort(l1, comp);
		Arrays.sort(l2, comp);
		ArrayList<T> result = new ArrayList<>();
		int index1 = 0;
		int index2 = 0;
		while (index1 < l1.length && index2 < l2.length) {
			int cmp = comp.compare(l1[index1], l2[index2]);
			if (cmp < 0) {
				result.add(l1[index1++]);
			} else if (cmp > 0) {
				result.add(l2[index2++]);
			} else {
				result.add(l1[index1++]);
				index2++;
			}
		}
		// Only one array can have elements left, and they are already sorted, so they are appended
		// as they are.
		if (index1 == l1.length) {
			for (; index2 < l2.length; index2++) {
				result.add(l2[index2]);
			}
		} else {
			for (; index1 < l1.length; index1++) {
				result.add(l1[index1]);
			}
		}
		// The result holds at least every element of l1, so when no element of l2 survives it fits
		// in l1 and l1 itself is filled and returned.
		return result.toArray(l1);
	}
}
