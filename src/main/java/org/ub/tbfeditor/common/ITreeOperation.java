/*
 * Editing operations on a document's DOM tree and on the SWT tree and table items that show it,
 * with undo and redo, reached through the operator that ITBFui.getOperator returns. Many mutating
 * operations come in pairs, one of which also takes a restorepoint flag. Nodes, attributes and
 * names are passed in directly, and the undo and redo calls receive the whole document. When a
 * document is set, TBFModel first calls assignNodeData with its sentence list and then
 * resetToReview with the document.
 */
package org.ub.tbfeditor.common;

import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public interface ITreeOperation {
	public void treeTreeCollapsed(TreeItem it);
	public void setTreeColumnLabel(TreeItem it);
	public void setTreeColumnLabel(TreeItem it, boolean rec);
	public void resetTreeLabels(TreeItem it);
	/**
	 * TBFModel passes its whole Document here, which it can do because a Document is a Node.
	 */
	void resetToReview(Node n);
	/**
	 * Receives the model's list of sentence elements each time the model resets its document.
	 */
	void assignNodeData(NodeList nl);
	public void resetSentenceLabels(TableItem it);
	public String getTooltipForItem(TreeItem it);
	public void moveUnder(TreeItem target, TreeItem[] its);
	public void insertAfter(Node reference, Node n);
	public void insertAfter(Node reference, Node n, boolean restorepoint);	
	public Node insertBefore(Node reference, Node n); 
	public Node insertBefore(Node reference, Node n, boolean restorepoint); 
	Node newChild(Node parent, Node child);
	Node newChild(Node parent, Node child, boolean restorepoint);
	Node newChild(Node parent, String tagname);
	Node newParent(Node[] children, String tagname, boolean restorepoint);
	void merge(Node n1, Node n2);
	void joinNodes(Node left, Node[] right);	
	void removeSubtree(Node n);
	void removeSubtree(Node n, boolean restorepoint);
	void removeNode(Node n);
	void removeNode(Node n, boolean restorepoint);
	void updateAttNodeName(String newName, Attr at);
	void updateAttNodeName(String newName, Attr at, boolean restorepoint);
	void updateAttNodeValue(String newValue, Attr at);
	void updateAttNodeValue(String newValue, Attr at, boolean restorepoint);
	void removeAttribute(Attr att);
	void removeAttribute(Attr att, boolean restorepoint);
	void removeAttribute(Node n, String name);
	void removeAttribute(Node n, String name, boolean restorepoint);
	void updateNodeName(String newName, Node n);
	void updateNodeName(String newName, Node n, boolean restorepoint);
	Attr newAttribute(Node n, String name, String value);
	Attr newAttribute(Node n, String name, String value, boolean restorepoint);
	Attr newAttribute(Node n, String name, String value,TableItem ti);
	Attr newAttribute(Node n, String name, String value,TableItem ti, boolean restorepoint);
	void split(Node n, boolean restorepoint);
	void splitUpper(Node n, Node nn);
	void splitWords(Node t, String newWords[], String TSuffixes[]);
	/**
	 * Undo, redo and registration all take the document, so any history is tied to the document it
	 * is given.
	 */
	void registerOperation(Document d);
	void undo(Document d);
	void redo(Document d);
	boolean undoable();
	boolean redoable();
	boolean isSaved();
	public void splitFile(Node n, boolean restorepoint);
}
