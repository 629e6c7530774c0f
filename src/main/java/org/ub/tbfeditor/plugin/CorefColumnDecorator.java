/*
 * Colors and labels tree cells for coreference tagging, with sn and relatiu elements as the review
 * targets. Each distinct entity value gets its own background color, picked once from a rotating
 * hue and then reused from a map. Colors therefore depend on the order in which entities are first
 * drawn.
 */
package org.ub.tbfeditor.plugin;

import java.util.HashMap;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.ub.tbfeditor.common.ITBFui;
import org.ub.tbfeditor.common.TBFModel;
import org.ub.tbfeditor.common.TBFNode;
import org.ub.tbfeditor.ui.CorefPluginAnnotator;
import org.w3c.dom.Node;

/**
 * Plugin for coreference tagging
 * 
 *
 */
public class CorefColumnDecorator extends XPathDecorator {

	private HashMap<String,Color> colors; 
	private int alpha = 0; 
	private int deltaalpha = 100;

	/**
	 * Map alpha variable to a color gradient
	 * @return next color for the gradient
	 */
	private Color getColorFromAlpha() {
		// Each channel starts at 100, and alpha is split into three bands 120 wide, where one
		// channel ramps up and another down between 100 and 255; for example alpha 100 gives
		// r=100, g=229, b=125.
		int r =100, g = 100, b = 100;
		if (alpha >= 360) alpha = alpha % 360;
		if (0 <= alpha && alpha < 120) {
			g = (int) (100 + ((double) alpha - 0 )/120.0 * 155);
			b = (int) (100 + ((double) 120 - alpha )/120.0 * 155);
		} else if (120 <= alpha && alpha < 240) {
			b = (int) (100 + ((double) alpha - 120 )/120.0 * 155);
			r = (int) (100 + ((double) 240 - alpha )/120.0 * 155);
		} else {
			r = (int) (100 + ((double) alpha - 240 )/120.0 * 155);
			g = (int) (100 + ((double) 360 - alpha )/120.0 * 155);
		}
		return new Color(Display.getDefault(),r,g,b);
	}
	
	public Color getBackground (Node n,boolean expanded) {
		if (TBFNode.hasAttribute(n, "entity")) {
			String entity = TBFNode.getAttribute(n, "entity");
			if (colors.containsKey(entity)) {
				return colors.get(entity);
			} else {
				Color c= getColorFromAlpha(); 
				// Steps the hue by 100 for each new entity, so alpha goes 0, 100, 200, 300, 400,
				// and the next call wraps 400 to 40.
				this.alpha += this.deltaalpha % 360;
				colors.put(entity, c);
				return c;
			}
		} else {
			return super.getBackground(n, expanded);
		}
	}

	public String getLabel (Node n,boolean expanded) {
		// With a mention attribute the label reads entity - mention; otherwise it is just the
		// entity.
		if (TBFNode.hasAttribute(n, "mention")) {
			return TBFNode.getAttribute(n, "entity") + " - " + (TBFNode.getAttribute(n,"mention"));
		} else {
			return TBFNode.getAttribute(n, "entity");
		}
	}

	public CorefColumnDecorator() {
		super("Coreference","(//sn|//relatiu)");
		this.colors = new HashMap<String, Color>();
	}

	@Override
	public Annotator getAnnotator(ITBFui container, TBFModel model) {
		return new CorefPluginAnnotator(container,model);
	}    
}
