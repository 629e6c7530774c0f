/*
 * Joins strings with a separator between neighbours, so join("-", {"a","b"}) gives "a-b". An empty
 * input gives "", and the list and one-argument overloads convert or default to a single space.
 */
package org.java.manu;

import java.util.ArrayList;

public class StringUtils {
	
	public static String join(String separator, String[] strings) {
		if (strings.length == 0) {
			return "";
		}
		String res = strings[0];
		for (int i = 1; i < strings.length; i++) {
			res = res + separator + strings[i];
		}
		return res;
	}

	public static String join(String separator, ArrayList<String> strings) {
		return join(separator, strings.toArray(new String[0]));
	}

	public static String join(String[] strings) {
		return join(" ", strings);
	}

	public static String join(ArrayList<String> strings) {
		return join(" ", strings);
	}
}
