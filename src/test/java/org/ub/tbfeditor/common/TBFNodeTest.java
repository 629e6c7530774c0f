/*
 * Parses one small article and checks the TBFNode helpers on it: element-only children, attribute
 * reads on elements and on the Document, pre-order navigation both ways, copying insertions,
 * subtree user data and text round trips. JUnit Jupiter makes a new instance for each test method
 * by default, so each test starts from a fresh parse of TEXT and edits made by one test do not
 * reach another.
 */
package org.ub.tbfeditor.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** The DOM rules the editing jobs rest on. */
public class TBFNodeTest {

	/**
	 * Newlines and indenting put text nodes between the elements, so the tests show they are
	 * skipped; sn has an empty wd, which the recursive join leaves out.
	 */
	static final String TEXT = "<article>\n  <sentence id=\"s\">\n    <sn wd=\"\"><n wd=\"El\"/>\n<n wd=\"gat\"/></sn>\n    <v wd=\"menja\"/>\n  </sentence>\n</article>";

	Node root = TBFNode.fromString(TEXT);
	/**
	 * sentence is taken as the first element child even though a whitespace text node comes before
	 * it.
	 */
	Node sentence = TBFNode.children(root)[0];
	Node sn = TBFNode.children(sentence)[0];
	Node v = TBFNode.children(sentence)[1];

	@Test
	void childrenAreTheElementsOnly() {
		assertEquals(2, TBFNode.children(sentence).length);
		assertSame(v, TBFNode.getNextChild(sn));
		assertSame(sn, TBFNode.getPrevChild(v));
		assertTrue(TBFNode.isFirstChild(sn));
		assertTrue(TBFNode.isLastChild(v));
		assertFalse(TBFNode.isLastChild(sn));
		Document d = root.getOwnerDocument();
		// The Document's only element child is the article element.
		assertEquals(1, TBFNode.children(d).length);
		assertSame(root, TBFNode.children(d)[0]);
	}

	@Test
	void attributesOfElementsAndOtherNodes() {
		assertTrue(TBFNode.hasAttribute(sn, "wd"));
		// Present but empty reads the same as absent; only hasAttribute tells the two apart.
		assertEquals("", TBFNode.getAttribute(sn, "wd"));
		assertEquals("", TBFNode.getAttribute(sn, "lem"));
		assertEquals("", TBFNode.getAttribute(root.getOwnerDocument(), "lng"));
		assertFalse(TBFNode.hasAttribute(root.getOwnerDocument(), "lng"));
		// Removing from a Document, or removing an absent attribute, must do nothing and not
		// throw.
		TBFNode.removeAttribute(root.getOwnerDocument(), "lng");
		TBFNode.removeAttribute(v, "absent");
		// sn's empty wd is skipped and the rest joined in document order.
		assertEquals("El gat menja", TBFNode.getAttributeRecursive(sentence, "wd"));
		assertEquals("", TBFNode.getAttributeRecursive(sentence, "lem"));
		Attr a = TBFNode.newAttribute(v, "lem", "menjar");
		assertSame(a, v.getAttributes().getNamedItem("lem"));
		// Renaming keeps the value and the owner, and the old name is gone afterwards.
		Attr renamed = TBFNode.setAttName(a, "lemma");
		assertEquals("menjar", renamed.getValue());
		assertSame(v, renamed.getOwnerElement());
		assertFalse(TBFNode.hasAttribute(v, "lem"));
		TBFNode.removeAttNode(renamed);
		assertFalse(TBFNode.hasAttribute(v, "lemma"));
	}

	@Test
	void preOrderNavigationBothWays() {
		Node el = TBFNode.children(sn)[0], gat = TBFNode.children(sn)[1];
		assertSame(sentence, TBFNode.getNextInTree(root));
		assertSame(el, TBFNode.getNextInTree(sn));
		// gat is the last child of sn, so the search climbs to sn and returns sn's next sibling,
		// v.
		assertSame(v, TBFNode.getNextInTree(gat));
		// From v the climb passes sentence and article and stops at the Document, which is not an
		// element, so there is no successor.
		assertNull(TBFNode.getNextInTree(v));
		// v's previous sibling is sn, whose deepest last descendant is gat.
		assertSame(gat, TBFNode.getPrevInTree(v));
		assertSame(sn, TBFNode.getPrevInTree(el));
		// The article's parent is the Document, not an element, so nothing comes before it.
		assertNull(TBFNode.getPrevInTree(root));
		assertSame(v, TBFNode.getLastNodeInTree(root));
		assertSame(v, TBFNode.getLastNodeInTree(v));
		assertSame(sentence, TBFNode.getCommonAncestor(gat, v));
		// A node counts as its own ancestor, so el and its parent sn meet at sn.
		assertSame(sn, TBFNode.getCommonAncestor(el, sn));
	}

	@Test
	void insertionsAddACopyImportedIntoTheTarget() {
		// other lives in a different document, so the copy is imported and other stays where it
		// was.
		Node other = TBFNode.fromString("<n wd=\"negre\"/>");
		Node added = TBFNode.newChild(sn, other);
		assertSame(root.getOwnerDocument(), added.getOwnerDocument());
		assertTrue(other.getParentNode() != null && other != added);
		assertEquals("El gat negre", TBFNode.getAttributeRecursive(sn, "wd"));
		// The source is copied before insertion, so v can be inserted before itself; the sentence
		// then holds sn, copy of v, v and copy of sn.
		Node before = TBFNode.insertBefore(v, v);
		Node after = TBFNode.insertAfter(v, sn);
		assertEquals(4, TBFNode.children(sentence).length);
		assertSame(before, TBFNode.getPrevChild(v));
		assertSame(after, TBFNode.getNextChild(v));
		TBFNode.removeNode(before);
		assertEquals(3, TBFNode.children(sentence).length);
		// The deep copy takes every child of sn, including the negre node added above, and is left
		// without a parent.
		Node deep = TBFNode.newNode(sn, "S", true);
		assertNull(deep.getParentNode());
		assertEquals("El gat negre", TBFNode.getAttributeRecursive(deep, "wd"));
		assertEquals(0, TBFNode.children(TBFNode.newNode(sn, "S", false)).length);
	}

	@Test
	void sentenceDataReachesTheWholeSubtreeAndItsCopies() {
		TBFNode.setSentenceNodeToSubtree(sn, sentence);
		Node gat = TBFNode.children(sn)[1];
		assertSame(sentence, gat.getUserData("sentencenode"));
		// The user data reaches the clone through the handler that setSentenceNodeToSubtree
		// attaches.
		assertSame(sentence, gat.cloneNode(true).getUserData("sentencenode"));
	}

	@Test
	void textRoundTrip() {
		Node back = TBFNode.fromString(TBFNode.toString(sentence));
		assertEquals("sentence", TBFNode.name(back));
		assertEquals("El gat menja", TBFNode.getAttributeRecursive(back, "wd"));
		// Only a Document is serialized with an XML declaration; the element above reparses
		// without one.
		assertTrue(TBFNode.toString(root.getOwnerDocument()).startsWith("<?xml"));
	}
}
