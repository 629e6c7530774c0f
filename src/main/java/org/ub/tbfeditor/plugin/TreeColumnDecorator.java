package org.ub.tbfeditor.plugin;

import java.io.File;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.ub.tbfeditor.common.ClonableDataHandler;
import org.ub.tbfeditor.common.ITBFui;
import org.ub.tbfeditor.common.TBFModel;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for an object which decorates cells of the tree viewer
 *
 */
public abstract class TreeColumnDecorator {
	
	/**
	 * Stays "Null" when the empty constructor is used.
	 */
	public String description = "Null";
	/**
	 * Empty constructor for dynamic class instantiation
	 */
	public TreeColumnDecorator () {}
	/**
	 * Default constructor which allows to specify
	 * a simple description
	 * @param description the name of this decorator
	 */
	public TreeColumnDecorator (String description) {
		this();
		this.description = description;
	}
	
	public String getLabel (Node n,boolean expanded) {
		return "";
	}
	
	public Color getBackground (Node n,boolean expanded) {
		// A new Color is made on every call from Display.getCurrent, which is null off the UI
		// thread.
		return new Color(Display.getCurrent(),255,255,255);
	}

	public String getDescription() {
		return this.description;
	}

	/**
	 * Does this file have any inner nodes to be reviewed?
	 */
	public boolean fileHasToReview(File f) {
		// By default no file needs review.
		return false;
	}
	
	/**
	 * Mark some nodes as to be reviewed
	 * @param d xml document containing marked nodes
	 */
	public void setToReview(Node d) {}
	
	
	/**
	 * Mark node n and parent sentence as to be reviewed
	 * @param n the node to be reviewed
	 */
	public final void setToReviewData (Node n) {
		// Marks are stored as DOM user data, not attributes, so they never appear in the
		// serialized XML.
		n.setUserData("review", "yes", new ClonableDataHandler());
		// sentencenode must have been stored as user data earlier. Without it only n is marked.
		Node s = (Node)n.getUserData("sentencenode");
		if (s != null) {
			s.setUserData("reviewsentence", "yes",  new ClonableDataHandler());
		}
	}
	/**
	 * Reset review status of every element below d
	 * @param d the node whose elements are reset
	 */
	public void resetToReview (Node d) {
		XPath xp = XPathFactory.newInstance().newXPath();
		NodeList nodes = null;
		try {
			nodes = (NodeList) xp.evaluate("//*", d, XPathConstants.NODESET);
			for (int i1=0; i1< nodes.getLength();i1++) {
				Node n = nodes.item(i1);
				// Each mark is removed by setting its user data to null.
				if (n.getUserData("review") != null) {
					n.setUserData("review", null, null);
				}
				if (n.getUserData("reviewsentence") != null) {
					n.setUserData("reviewsentence", null, null);
				}
			}
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * By default a decorator has no annotator.
	 */
	public Annotator getAnnotator(ITBFui container, TBFModel model) {
		return null;
	}
}
