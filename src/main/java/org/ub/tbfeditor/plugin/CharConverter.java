package org.ub.tbfeditor.plugin;

import java.io.UnsupportedEncodingException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.swt.widgets.Shell;
import org.ub.tbfeditor.common.ITBFui;
import org.ub.tbfeditor.common.TBFModel;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Plugin for repairing broken chars by re-decoding the wd/lem
 * attributes as utf-8
 * 
 *
 */
public class CharConverter extends Plugin implements IPlugin {
	
	
	public CharConverter () {
		this.name = "Repair broken chars";
	}
	
	
	/**
	 * Re-encodes every wd and lem attribute as Latin-1 and decodes the bytes as UTF-8, so "Ã©"
	 * becomes "é".
	 */
	@Override
	public boolean execute(Shell parent, TBFModel model, ITBFui container) {
		Document d = model.d;
		XPath xp = XPathFactory.newInstance().newXPath();
		NodeList nodes = null;
		try {
			nodes = (NodeList) xp.evaluate("//@wd|//@lem", d, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			return false;
		}
		// The document is registered before the first attribute changes.
		container.getOperator().registerOperation(d);
		for (int i=0; i< nodes.getLength();i++) {
			Node n = nodes.item(i);
			// A failure returns false after earlier attributes in the list were already rewritten.
			try {
				n.setNodeValue(new String(n.getNodeValue().getBytes("8859_1"),"UTF-8"));
			} catch (DOMException e) {
				e.printStackTrace();
				return false;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
    
	public String getName() {
		return this.name;
	}
}
