/*
 * Colors and labels named-entity cells: the ne value picks one of five fixed colors, or gray for
 * any other value, and is also shown as the label. sn and n elements without ne are the review
 * targets.
 */
package org.ub.tbfeditor.plugin;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.ub.tbfeditor.common.ITBFui;
import org.ub.tbfeditor.common.TBFModel;
import org.ub.tbfeditor.common.TBFNode;
import org.ub.tbfeditor.ui.NEAnnotator;
import org.w3c.dom.Node;

/**
 * Plugin decorator for NE tagging
 * 
 *
 */
@SuppressWarnings("restriction")
public class NEColumnDecorator extends XPathDecorator {
	
	public NEColumnDecorator () {
		// Review targets are sn or n elements lacking an ne attribute.
		super("Named entities","(//sn|//n)[not(@ne)]");
	}

	public Color getBackground (Node n,boolean expanded) {
		// This tests that the attribute exists, so an empty ne gets the gray fallback, while a
		// missing one falls back to white.
		if (n.getAttributes().getNamedItem("ne") != null) {
			if (TBFNode.getAttribute(n, "ne").equals("person")) {
				return new Color(Display.getCurrent(),153, 102, 153);
			} else if (TBFNode.getAttribute(n, "ne").equals("organization")) {
				return new Color(Display.getCurrent(),41, 255, 153);
			} else if (TBFNode.getAttribute(n, "ne").equals("location")) {
				return new Color(Display.getCurrent(),102, 204, 41);
			} else if (TBFNode.getAttribute(n, "ne").equals("number")) {
				return new Color(Display.getCurrent(),204, 150, 41);
			} else if (TBFNode.getAttribute(n, "ne").equals("date")) {
				return new Color(Display.getCurrent(),204, 41, 41);
			} else {
				return new Color(Display.getCurrent(),150, 150, 150);
				
			}
		}else {
			return super.getBackground(n, expanded);
		}
	}

	public String getLabel (Node n,boolean expanded) {
		return TBFNode.getAttribute(n, "ne");
	}
	
	
	public Annotator getAnnotator(ITBFui container, TBFModel model) {
		return new NEAnnotator(container,model);
	}    
}
