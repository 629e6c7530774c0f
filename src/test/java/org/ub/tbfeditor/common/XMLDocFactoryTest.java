/*
 * Writes a file with non-ASCII text, an escaped ampersand and indenting, reads and rewrites it,
 * and checks that the text survives and that a second save gives the same bytes. It also checks
 * that a missing file and an unclosed root fail to read, and that the filename filter ignores
 * case. Files are made in the working directory.
 */
package org.ub.tbfeditor.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

public class XMLDocFactoryTest {

	@Test
	void roundTripKeepsTextAndAddsNoWhiteSpace() throws Exception {
		File f = new File("roundtrip.tbf.xml");
		// The ampersand must be escaped again on writing, or the reparse below would fail.
		Files.write(f.toPath(), "<article lng=\"ca\">\n <sentence><n wd=\"Això\" lem=\"&amp;és\"/></sentence>\n</article>".getBytes(StandardCharsets.UTF_8));
		Document d = XMLDocFactory.readFromFile(f.getPath());
		XMLDocFactory.writeToFile(d, f.getPath());
		byte[] once = Files.readAllBytes(f.toPath());
		Document back = XMLDocFactory.readFromFile(f.getPath());
		assertEquals("Això", TBFNode.getAttributeRecursive(back, "wd"));
		assertEquals("&és", TBFNode.getAttributeRecursive(back, "lem"));
		assertEquals("ca", back.getDocumentElement().getAttribute("lng"));
		XMLDocFactory.writeToFile(back, f.getPath());
		// Byte equality shows a read and write cycle adds nothing to an already saved file.
		assertArrayEquals(once, Files.readAllBytes(f.toPath()));
		assertThrows(Exception.class, () -> XMLDocFactory.readFromFile("missing.tbf.xml"));
		Files.write(f.toPath(), "<article>".getBytes(StandardCharsets.UTF_8));
		assertThrows(Exception.class, () -> XMLDocFactory.readFromFile(f.getPath()));
	}

	@Test
	void filterAcceptsTbfXmlInAnyCase() {
		FilenameFilter filter = new TbfXmlFilenameFilter();
		// accept checks only the name, so the directory can be null.
		assertEquals(true, filter.accept(null, "a.TBF.xml"));
		assertEquals(false, filter.accept(null, "a.xml"));
	}
}
