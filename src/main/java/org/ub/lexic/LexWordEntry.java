/*
 * Parses a word file through XMLDocFactory and wraps each "sense" element in a SenseInfo.
 * getElementsByTagName finds these at any depth, in document order, so getSenses returns them in
 * that order as a fresh array on each call.
 */
package org.ub.lexic;

import java.io.File;
import java.util.ArrayList;

import org.ub.tbfeditor.common.XMLDocFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LexWordEntry {
	private Document d;
	private ArrayList<SenseInfo> senses = new ArrayList<>();
	
	public class SenseInfo {
		Node n;
		public SenseInfo(Node item) {
			n = item;
		}
	}

	public LexWordEntry(File word) throws Exception {
		d = XMLDocFactory.readFromFile(word.getAbsolutePath());
		NodeList senselist = d.getElementsByTagName("sense");
		for (int i = 0; i < senselist.getLength(); i++) {
			senses.add(new SenseInfo(senselist.item(i)));
		}
	}
	
	public SenseInfo[] getSenses() {
		return senses.toArray(new SenseInfo[0]);
	}
}
