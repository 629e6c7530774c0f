/*
 * Colors and labels cells for function, argument and thematic-role annotation. Cells with a func
 * value are red, with els green, with pos blue, and otherwise white, and the same precedence picks
 * the label.
 */
package org.ub.tbfeditor.plugin;

import com.cloudgarden.resource.SWTResourceManager;

import org.eclipse.swt.graphics.Color;
import org.ub.tbfeditor.common.ITBFui;
import org.ub.tbfeditor.common.TBFModel;
import org.ub.tbfeditor.common.TBFNode;
import org.ub.tbfeditor.ui.FATAnnotator;
import org.w3c.dom.Node;

/**
 *  Plugin for decorating func/arg/tem attributes
 */
@SuppressWarnings("restriction")
public class FATColumnDecorator extends XPathDecorator {
	
	public FATColumnDecorator () {
		// Review targets are children of S or sentence elements whose name does not start with f,
		// that have no els and that lack at least one of arg, tem or func.
		super("Func/Arg/Tem","(//S|//sentence)/*[not(starts-with(name(), 'f')) and (not(@els) and (not(@arg) or not(@tem) or not(@func)))]");
	}

	public Color getBackground (Node n,boolean expanded) {
		// An empty attribute value counts as absent in every test here.
		if (!TBFNode.getAttribute(n, "func").equals("")) {
			if (TBFNode.getAttribute(n, "elliptic").equals("yes") || TBFNode.getAttribute(n, "elliptic").equals("1")) { 				
				return SWTResourceManager.getColor(200, 30, 80);
			} else {
				return SWTResourceManager.getColor(200, 100, 100);
			}
		} else if (!TBFNode.getAttribute(n, "els").equals("")) {
			return SWTResourceManager.getColor(100, 200, 100);
		} else if (!TBFNode.getAttribute(n, "pos").equals("")) {
			return SWTResourceManager.getColor(100, 100, 200);
		} else {
			return super.getBackground(n, expanded);
		}
	}

	public String getLabel (Node n,boolean expanded) {
		if (!TBFNode.getAttribute(n, "func").equals("")) {
			String prefix = "";
			// The empty-set mark is added only for elliptic yes, while the darker color also
			// accepts 1.
			if (TBFNode.getAttribute(n, "elliptic").equals("yes")) {
				prefix = "\u00D8 ";
			}
			// Example: func suj, arg arg0 and tem agt give the label suj/arg0/agt.
			return prefix + TBFNode.getAttribute(n, "func") +"/"+TBFNode.getAttribute(n, "arg") + "/"+TBFNode.getAttribute(n, "tem");
		} else if (!TBFNode.getAttribute(n, "els").equals("")) {
			return TBFNode.getAttribute(n, "els");
		} else if (!TBFNode.getAttribute(n, "pos").equals("")) {
			return TBFNode.getAttribute(n, "pos");
		} else {
			return "";
		}
	}

	@Override
	public Annotator getAnnotator(ITBFui container, TBFModel model) {
		return new FATAnnotator(container,model);
	}    
    
}
