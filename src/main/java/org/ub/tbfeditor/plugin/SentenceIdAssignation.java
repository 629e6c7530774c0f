/*
 * Numbers every sentence element by its zero-based position in document order and writes that
 * number to its id. The change goes through the UI operator, which adds the attribute or
 * overwrites an existing one. Returns false only when the XPath query fails.
 */
package org.ub.tbfeditor.plugin;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.swt.widgets.Shell;
import org.ub.tbfeditor.common.ITBFui;
import org.ub.tbfeditor.common.TBFModel;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Plugin which assigns the position of each sentence node
 *  to its id attribute
 * 
 *
 */
public class SentenceIdAssignation extends Plugin implements IPlugin {

	public SentenceIdAssignation() {
		this.name = "Assign id to sentences ...";
	}

	@Override
	public boolean execute(Shell parent, TBFModel model,
			ITBFui container) {
		Document d = model.d;
		XPath xp = XPathFactory.newInstance().newXPath();
		NodeList nodes = null;
		try {
			nodes = (NodeList) xp.evaluate("//sentence", d, XPathConstants.NODESET);
			// Passed as the last argument: true for the first operator call only and false for
			// every later one.
			boolean first = true;
			for (int i=0; i< nodes.getLength();i++) {
				Node n = nodes.item(i);
				if (n.getAttributes().getNamedItem("id") == null) {
					// Example: the third sentence in the document gets id 2.
					container.getOperator().newAttribute(n, "id", i+"",first);
				} else { 
					container.getOperator().updateAttNodeValue(i+"",(Attr)n.getAttributes().getNamedItem("id"),first);
				}
				first = false;
			}
			return true;
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return false;
	}
    
}
