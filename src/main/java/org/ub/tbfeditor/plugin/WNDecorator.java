/*
 * Colors and labels WordNet sense annotation, with n elements that have a lemma but no sense as
 * the review targets. The sense is shown as the label, and annotated nodes get a color derived
 * from the element name and the sense.
 */
package org.ub.tbfeditor.plugin;

import com.cloudgarden.resource.SWTResourceManager;

import org.eclipse.swt.graphics.Color;
import org.ub.tbfeditor.common.ITBFui;
import org.ub.tbfeditor.common.TBFModel;
import org.ub.tbfeditor.common.TBFNode;
import org.ub.tbfeditor.ui.WordnetPluginAnnotator;
import org.w3c.dom.Node;

/**
 * Plugin to mark wordnet senses
 * 
 *
 */
@SuppressWarnings("restriction")
public class WNDecorator extends XPathDecorator {


    public WNDecorator() {
		super("Wordnet Synsets","//n[@lem and not(@sense)]");
	}

    
    @Override
    public Annotator getAnnotator(ITBFui container, TBFModel model) {
        // Clears review marks across the model document before the annotator is created.
        container.getOperator().resetToReview(model.d);
    	return new WordnetPluginAnnotator(container,model);
    }
    @Override
    public String getLabel(Node n, boolean expanded) {
        return TBFNode.getAttribute(n, "sense");
    }
    
    @Override
    public Color getBackground(Node n, boolean expanded) {
        String sense = TBFNode.getAttribute(n, "sense");
        String name = n.getNodeName();
        if (!sense.equals("")) {
            int r,g,b;
            // Red and green come from the last letter of the element name (n, v, a or other), and
            // blue from whether the sense starts with C. For example, an n element whose sense
            // starts with C gives 200,100,200.
            if (name.endsWith("n")) {
            	r = 200;
            	
            	g=100;
            } else if (name.endsWith("v")) {
            	r = 220;
            	g=80;
            } else if (name.endsWith("a")) {
            	r = 180;
            	g=120;
            } else {
                r = 160;
                g=140;
            }
            if (sense.startsWith("C")) {
                 b=200;
            } else {
                b=50;
            }
            return SWTResourceManager.getColor(r, g, b);
        } else {
            return super.getBackground(n, expanded);
        }
    }
}
