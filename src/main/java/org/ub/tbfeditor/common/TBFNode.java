package org.ub.tbfeditor.common;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Static helpers over DOM nodes. Children are always the element children only, and the
 * insertions add a copy imported into the target's document, which they return.
 */
public class TBFNode {

	/**
	 * "" when the attribute is absent or the node is not an element.
	 */
	public static String getAttribute(Node n, String name) {
		if (!hasAttribute(n, name))
			return "";
		return ((Element) n).getAttribute(name);
	}

	public static boolean hasAttribute(Node n, String name) {
		return n instanceof Element && ((Element) n).hasAttribute(name);
	}

	public static void removeAttribute(Node n, String name) {
		if (hasAttribute(n, name))
			((Element) n).removeAttribute(name);
	}

	/**
	 * Non-empty values of n and of its element descendants in document order, joined by one
	 * space.
	 */
	public static String getAttributeRecursive(Node n, String name) {
		ArrayList<String> values = new ArrayList<String>();
		collectAttribute(n, name, values);
		return String.join(" ", values);
	}

	private static void collectAttribute(Node n, String name, ArrayList<String> values) {
		String value = getAttribute(n, name);
		if (!value.equals(""))
			values.add(value);
		for (Node son : children(n))
			collectAttribute(son, name, values);
	}

	/**
	 * Creates the attribute or overwrites its value, and returns the Attr in the node's map.
	 */
	public static Attr newAttribute(Node n, String name, String value) {
		((Element) n).setAttribute(name, value);
		return ((Element) n).getAttributeNode(name);
	}

	public static void setAttValue(Node n, String name, String value) {
		newAttribute(n, name, value);
	}

	/**
	 * A Document has its document element as only child.
	 */
	public static Node[] children(Node n) {
		return childrenArrayList(n).toArray(new Node[0]);
	}

	public static ArrayList<Node> childrenArrayList(Node n) {
		ArrayList<Node> result = new ArrayList<Node>();
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE)
				result.add(c);
		return result;
	}

	public static boolean isFirstChild(Node n) {
		return getPrevChild(n) == null;
	}

	public static boolean isLastChild(Node n) {
		return getNextChild(n) == null;
	}

	public static Node getPrevChild(Node n) {
		Node s = n.getPreviousSibling();
		while (s != null && s.getNodeType() != Node.ELEMENT_NODE)
			s = s.getPreviousSibling();
		return s;
	}

	public static Node getNextChild(Node n) {
		Node s = n.getNextSibling();
		while (s != null && s.getNodeType() != Node.ELEMENT_NODE)
			s = s.getNextSibling();
		return s;
	}

	/**
	 * Pre-order successor among the elements of the whole document, null past the last one.
	 */
	public static Node getNextInTree(Node n) {
		Node[] sons = children(n);
		if (sons.length > 0)
			return sons[0];
		for (Node a = n; a != null && a.getNodeType() == Node.ELEMENT_NODE; a = a.getParentNode()) {
			Node next = getNextChild(a);
			if (next != null)
				return next;
		}
		return null;
	}

	/**
	 * Pre-order predecessor among the elements of the whole document, null before the first one.
	 */
	public static Node getPrevInTree(Node n) {
		Node prev = getPrevChild(n);
		if (prev != null)
			return getLastNodeInTree(prev);
		Node parent = n.getParentNode();
		return parent != null && parent.getNodeType() == Node.ELEMENT_NODE ? parent : null;
	}

	public static Node getLastNodeInTree(Node n) {
		Node[] sons = children(n);
		return sons.length == 0 ? n : getLastNodeInTree(sons[sons.length - 1]);
	}

	public static Node getCommonAncestor(Node a, Node b) {
		for (Node x = a; x != null; x = x.getParentNode())
			for (Node y = b; y != null; y = y.getParentNode())
				if (x == y)
					return x;
		return null;
	}

	private static Node copyFor(Node target, Node n) {
		Document d = target.getOwnerDocument();
		return d == n.getOwnerDocument() ? n.cloneNode(true) : d.importNode(n, true);
	}

	public static Node newChild(Node parent, Node n) {
		return parent.appendChild(copyFor(parent, n));
	}

	public static Node insertBefore(Node anchor, Node n) {
		return anchor.getParentNode().insertBefore(copyFor(anchor, n), anchor);
	}

	public static Node insertAfter(Node anchor, Node n) {
		return anchor.getParentNode().insertBefore(copyFor(anchor, n), anchor.getNextSibling());
	}

	public static void removeNode(Node n) {
		if (n.getParentNode() != null)
			n.getParentNode().removeChild(n);
	}

	/**
	 * A detached element in model's document; deep gives it copies of model's children.
	 */
	public static Node newNode(Node model, String name, boolean deep) {
		Node n = model.getOwnerDocument().createElement(name);
		if (deep)
			for (Node c = model.getFirstChild(); c != null; c = c.getNextSibling())
				n.appendChild(c.cloneNode(true));
		return n;
	}

	public static void setSentenceNodeToSubtree(Node root, Node sentence) {
		root.setUserData("sentencenode", sentence, new ClonableDataHandler());
		for (Node son : children(root))
			setSentenceNodeToSubtree(son, sentence);
	}

	/**
	 * The owner gets the attribute under the new name with the old value, and the old one goes.
	 */
	public static Attr setAttName(Attr at, String name) {
		Element owner = at.getOwnerElement();
		String value = at.getValue();
		owner.removeAttributeNode(at);
		return newAttribute(owner, name, value);
	}

	public static void removeAttNode(Attr at) {
		at.getOwnerElement().removeAttributeNode(at);
	}

	public static String name(Node n) {
		return n.getNodeName();
	}

	public static String toString(Node n) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			if (n.getNodeType() != Node.DOCUMENT_NODE)
				t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(n), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parses the text into a new Document and returns its document element.
	 */
	public static Node fromString(String s) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(s))).getDocumentElement();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
