/*
 * Base for decorators whose review targets are one compiled XPath expression. It tests whole files
 * for any match and marks the matched nodes of a loaded document.
 */
package org.ub.tbfeditor.plugin;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Common class for decorators with xpath select criteria
 * 
 *
 */
public abstract class XPathDecorator extends TreeColumnDecorator {
		public XPathExpression expression;
		
		public XPathDecorator(String description,String xpath) {
			super(description);
			this.setExpression(xpath);
		}

		public void setExpression(String expression) {
			try {
				// If compiling fails the trace is printed and the previous expression stays, which
				// is null when called from the constructor.
				this.expression = XPathFactory.newInstance().newXPath().compile(expression); 
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean fileHasToReview(File f) {
			try (FileReader reader = new FileReader(f)) {
				// A node-set converted to boolean is true when at least one node matches; read or
				// XPath errors give false.
				return (Boolean)expression.evaluate(new InputSource(reader),XPathConstants.BOOLEAN);
			} catch (XPathExpressionException e) {
				return false;
			} catch (IOException e) {
				return false;
			}
		}
		
		@Override
		public void setToReview (Node d) {
			// Clears old marks first, so nodes that no longer match lose them before new matches
			// and their sentences are marked.
			super.resetToReview(d);
			NodeList nodes = null;
			try {
				nodes = (NodeList) expression.evaluate(d, XPathConstants.NODESET);
				for (int i1=0; i1< nodes.getLength();i1++) {
					Node n = nodes.item(i1);
					super.setToReviewData(n);
				}
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
		}
		
	}
