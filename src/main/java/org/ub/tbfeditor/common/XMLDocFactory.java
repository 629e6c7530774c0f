package org.ub.tbfeditor.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads and writes the XML documents of the editor. Documents are written as UTF-8 and without
 * indenting, so saving never adds white space.
 */
public class XMLDocFactory {

	public static Document readFromFile(String path) throws ParserConfigurationException, SAXException, IOException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
	}

	public static void writeToFile(Document d, String path) throws IOException {
		Writer output = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
		try {
			output.write(TBFNode.toString(d));
		} finally {
			output.close();
		}
	}
}
