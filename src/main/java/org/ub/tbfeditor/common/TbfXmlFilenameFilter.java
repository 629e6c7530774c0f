package org.ub.tbfeditor.common;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the names ending in .tbf.xml, in any case.
 */
public class TbfXmlFilenameFilter implements FilenameFilter {

	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(".tbf.xml");
	}
}
