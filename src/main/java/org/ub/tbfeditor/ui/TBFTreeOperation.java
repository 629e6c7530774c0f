/*
 * Applies editing operations to a DOM document of sentences and nodes that an SWT tree and
 * attribute table display, keeping each node's user data ("sentencenode", "type", "treeitem",
 * "attitem") in step with the widgets and telling the model what changed. Each public edit first
 * calls registerOperation, which pushes a deep clone of the whole document onto the undo stack.
 * Composite operations such as newParent, joinNodes, moveUnder and split call the inner edits with
 * register false, so that one user action produces one undo state. Undo and redo trade
 * whole-document clones between two stacks and hand the restored document to the model for
 * reloading. Column labels and backgrounds come from TreeColumnDecorator objects stored on the
 * tree columns.
 */
package org.ub.tbfeditor.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.ub.tbfeditor.common.ClonableDataHandler;
import org.ub.tbfeditor.common.ITreeOperation;
import org.ub.tbfeditor.common.TBFModel;
import org.ub.tbfeditor.common.TBFNode;
import org.ub.tbfeditor.common.TBFStrings;
import org.ub.tbfeditor.common.XMLDocFactory;
import org.ub.tbfeditor.plugin.TreeColumnDecorator;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TBFTreeOperation implements ITreeOperation {

	private TBFEditor ui;
	private TBFModel model;
	/**
	 * Both stacks hold full deep clones of the document: undoStack holds the state before each
	 * registered edit, and redoStack holds the state captured at undo time.
	 */
	private Stack<Document> undoStack,redoStack;
	private boolean isSaved;

	public TBFTreeOperation(TBFModel model,TBFEditor tbfeditor) {
		this.model=model;
		undoStack=new Stack<Document>();
		redoStack=new Stack<Document>();
		ui=tbfeditor;
		isSaved=true;
	}

	@Override
	public void treeTreeCollapsed(TreeItem root){
		if(root.isDisposed())
			return;
		setTreeColumnLabel(root, false);
	}
	public void setTreeColumnLabel( TreeItem ti) {
		if(ti.isDisposed())
			return;
		setTreeColumnLabel(ti, ti.getExpanded());
	}
	public void setTreeColumnLabel( TreeItem ti, boolean expanded) {
		Node n=(Node)ti.getData();

		// Columns are walked from last to first, and only columns carrying a "decorator" data
		// entry get new text and background; other columns keep their current text.
		for(int i=ti.getParent().getColumnCount()-1;i>=0;i--){
			TreeColumn tc=ti.getParent().getColumn(i);
			if(tc.getData("decorator")!=null){
				ti.setText(i, ((TreeColumnDecorator)tc.getData("decorator")).getLabel(n, expanded));
				ti.setBackground(i, ((TreeColumnDecorator)tc.getData("decorator")).getBackground(n, expanded));
			}
		}
	}
	

	/**
	 * Recurses through the DOM children and finds each child's item through its "treeitem" user
	 * data; a child without an item is skipped together with its whole subtree.
	 */
	public void resetTreeLabels( TreeItem ti){
		if(ti!=null && !ti.isDisposed()){
			setTreeColumnLabel(ti);
			Node n=(Node)ti.getData();
	
			for(int i=0;i<n.getChildNodes().getLength();i++){
				TreeItem sonitem=(TreeItem)n.getChildNodes().item(i).getUserData("treeitem");
				if(sonitem!=null)
					resetTreeLabels(sonitem);
			}
		}
	}
	
	/**
	 * Does nothing when the editor has no decorator or the node is null.
	 */
	public void resetToReview(Node d){
		if(ui.getDecorator()==null || d==null)
			return;
		ui.getDecorator().setToReview(d);
	}
	public void resetSentenceLabels(TableItem ti){
		Node n=(Node)ti.getData();
		try{
			// If the node has no "id" attribute, getNamedItem returns null and the resulting
			// exception is caught below, so the first column becomes empty.
			ti.setText(n.getAttributes().getNamedItem("id").getNodeValue());
		}
		catch(DOMException e){
			ti.setText("");

		}
		catch(Exception e){
			ti.setText("");			
		}
		ti.setText(1, TBFNode.getAttributeRecursive(n,"wd"));
	}

	/**
	 * Tags n, its attributes and all its descendants as belonging to sentence, with type "node"
	 * for elements and "attribute" for attributes.
	 */
	private void assignNodeData(Node sentence,Node n){
		n.setUserData("sentencenode", sentence, new ClonableDataHandler());
		n.setUserData("type", "node", new ClonableDataHandler());
		for(int i=0;i<n.getAttributes().getLength();i++){
			n.getAttributes().item(i).setUserData("type", "attribute", new ClonableDataHandler());
			n.getAttributes().item(i).setUserData("sentencenode", sentence, new ClonableDataHandler());
		}
		for(Node son:TBFNode.children(n)){
			assignNodeData(sentence, son);
		}
	}

	/**
	 * Marks n as a sentence and its subtree as belonging to it.
	 */
	private void assignNodeData(Node n){
			// Unlike descendant attributes, the sentence's own attributes receive only the "type"
			// tag and no "sentencenode".
			n.setUserData("sentencenode", n, new ClonableDataHandler());
			n.setUserData("type", "sentence", new ClonableDataHandler());
			for(int i=0;i<n.getAttributes().getLength();i++){
				n.getAttributes().item(i).setUserData("type", "attribute", new ClonableDataHandler());
			}
			for(Node son:TBFNode.children(n)){
				assignNodeData(n, son);
			}
	}

	/**
	 * @see org.ub.tbfeditor.common.ITreeOperation#assignNodeData(NodeList)
	 */
	public void assignNodeData(NodeList nodes){
		for(int i=0;i<nodes.getLength();i++){
			assignNodeData(nodes.item(i));
		}
	}
	/**
	 * @see org.ub.tbfeditor.common.ITreeOperation#getTooltipForItem(TreeItem)
	 */
	public String getTooltipForItem(TreeItem ti){
		// Builds one ` name="value"` pair per attribute, each with a leading space; attributes
		// id=3 and wd=casa give ` id="3" wd="casa"`. The result is empty for a null item or an
		// item without data.
		String s="";
		if(ti==null || ti.getData()==null)
			return s;
		Node n=(Node)ti.getData();
		for(int i=0;i<n.getAttributes().getLength();i++){
			Node attribute=n.getAttributes().item(i);
			s+=" "+attribute.getNodeName()+"=\""+attribute.getNodeValue()+"\"";
		}
		return s;

	}

	/**
	 * @see org.ub.tbfeditor.common.ITreeOperation#insertAfter(Node,Node)
	 */
	public void insertAfter(Node anchor,Node node) {
		insertAfter(anchor,node,true);
	}
	public void insertAfter(Node anchor,Node node,boolean register){
		// The snapshot is taken before any change, so undo restores the state before the
		// insertion.
		if(register)
			registerOperation(anchor.getOwnerDocument());
			
		// The node returned by TBFNode.insertAfter is used from here on and may differ from the
		// argument; it inherits the anchor's sentence.
		node=TBFNode.insertAfter(anchor, node);
		assignNodeData((Node)anchor.getUserData("sentencenode"),node);
		TreeItem ti=(TreeItem)anchor.getUserData("treeitem");

		TreeItem parenti=(TreeItem)anchor.getParentNode().getUserData("treeitem");
		// Both the anchor and its parent must already have tree items. If the anchor sits at index
		// 2 under its parent item, the new item is created at index 3.
		int idx=parenti.indexOf(ti);
		ui.newTreeItem((Node)parenti.getData(),node,(idx+1));
		model.selectedNodeChanged(anchor);
		model.selectedNodeChanged(node);
		model.sentenceChanged();
		model.setNode(node);
	}
	
	/**
	 * @see org.ub.tbfeditor.common.ITreeOperation#insertBefore(Node,Node)
	 */
	public Node insertBefore(Node anchor,Node node){
		return insertBefore(anchor,node,true);
	}
	public Node insertBefore(Node anchor,Node node,boolean register) {
		
		if(register)
			registerOperation(anchor.getOwnerDocument());
		
		node=TBFNode.insertBefore(anchor, node);
		assignNodeData((Node)anchor.getUserData("sentencenode"),node);
		TreeItem ti=(TreeItem)anchor.getUserData("treeitem");

		TreeItem parenti=(TreeItem)anchor.getParentNode().getUserData("treeitem");
		int idx=parenti.indexOf(ti);
		// The new item takes the anchor's index, which pushes the anchor's item one place down.
		ui.newTreeItem((Node)parenti.getData(),node,(idx));
		model.selectedNodeChanged(anchor);
		model.selectedNodeChanged(node);
		model.sentenceChanged();
		model.setNode(node);
		return node;
	}

	/**
	 * @see org.ub.tbfeditor.common.ITreeOperation#newChild(Node,Node)
	 */
	public Node newChild(Node parent,Node node) {
		return newChild(parent,node,true);
	}
	public Node newChild(Node parent,Node node,boolean register) {
		if (register)
			registerOperation(parent.getOwnerDocument());
		// The parent must already have a tree item; the new item is appended to it, and the parent
		// is expanded so the new child is visible.
		node=TBFNode.newChild(parent, node);
		assignNodeData((Node)parent.getUserData("sentencenode"),node);
		ui.newTreeItem(parent,node);
		((TreeItem)parent.getUserData("treeitem")).setExpanded(true);
		model.selectedNodeChanged(parent);
		model.selectedNodeChanged(node);
		model.sentenceChanged();
		return node;
	}

	/**
	 * Wraps a contiguous run of parent's children in a new element named name, running from the
	 * lowest to the highest index among brothers, including any siblings in between. With children
	 * a,b,c,d and brothers {d,b}, min is 1 and max is 3: the new element goes before b, and b, c
	 * and d move into it. Every brother must be a child of brothers[0]'s parent, because indexOf
	 * gives -1 otherwise.
	 */
	public Node newParent(Node[] brothers, String name, boolean register) {
		if (brothers.length == 0)
			return null;
		Node parent = brothers[0].getParentNode();
		if (parent == null)
			return null;
		if (register)
			registerOperation(parent.getOwnerDocument());
		// The list is taken before the insertion, so the indexes still point at the original nodes
		// while they are moved.
		ArrayList<Node> allchildren = TBFNode.childrenArrayList(parent);
		int minidx, maxidx;
		minidx = allchildren.indexOf(brothers[0]);
		maxidx = minidx;
		for (int i = 1; i < brothers.length; i++) {
			int idx = allchildren.indexOf(brothers[i]);
			if (minidx > idx)
				minidx = idx;
			if (maxidx < idx)
				maxidx = idx;
		}
		Node n = parent.getOwnerDocument().createElement(name);
		n = insertBefore(allchildren.get(minidx), n, false);
		for (int i = minidx; i <= maxidx; i++) {
			// Each node in the range is added under the new element, and then the original entry
			// in allchildren is removed together with its tree item.
			newChild(n, allchildren.get(i), false);
			removeSubtree(allchildren.get(i), false);
		}
		return n;
	}

	public void merge(Node parent,Node sentence) {
		this.registerOperation(parent.getOwnerDocument());
		// The sentence's content becomes a node named S, tagged as an ordinary node and reassigned
		// to parent's sentence, before it is attached under parent and the old sentence is
		// dropped.
		Node subsentence=TBFNode.newNode(sentence, "S", true);
		subsentence.setUserData("type","node",new ClonableDataHandler());
		TBFNode.setSentenceNodeToSubtree(subsentence, (Node)parent.getUserData("sentencenode"));
		newChild(parent,subsentence);
		TBFNode.removeNode(sentence);
		model.resetDocument(parent.getOwnerDocument());
	}

	/**
	 * Merges nodes into a deep clone of nodes[0]. The children of each later node are appended to
	 * the clone, and any attribute the clone lacks is copied from it, so the first value seen
	 * wins.
	 */
	public void joinNodes(Node parent, Node[] nodes){

		if(nodes.length==0)
			return;
		this.registerOperation(nodes[0].getOwnerDocument());

		String w=TBFNode.getAttribute(nodes[0], "wd");
		String lem=TBFNode.getAttribute(nodes[0], "lem");
		Node n=nodes[0].cloneNode(true);

			
		for(int i=1;i<nodes.length;i++){
			Node m=nodes[i];

			boolean haschildren=false;
			for( Node s:TBFNode.children(m)){
				TBFNode.newChild(n, s);
				haschildren=true;			
			}
			for(int j=0;j<m.getAttributes().getLength();j++){
				Attr att=(Attr)m.getAttributes().item(j);
				if(n.getAttributes().getNamedItem(att.getNodeName())==null)
					TBFNode.newAttribute(n, att.getNodeName(), att.getNodeValue());
			}
			// Only childless nodes add their words. For example, wd "de" followed by "el" gives
			// "de_el". If nodes[0] has an empty wd, the first childless node's wd and lem replace
			// the values instead of being appended.
			if(!haschildren){
				if("".equals(w)){
					w=TBFNode.getAttributeRecursive(m, "wd");
					lem=TBFNode.getAttributeRecursive(m, "lem");
				}
				else{
					w+="_"+TBFNode.getAttributeRecursive(m, "wd");
					lem+="_"+TBFNode.getAttributeRecursive(m, "lem");
				}
			}
			removeSubtree(m,false);
		}
		TBFNode.setAttValue(n, "wd", w);
		TBFNode.setAttValue(n, "lem", lem);
		// The merged clone takes nodes[0]'s position before nodes[0] is removed.
		insertBefore(nodes[0],n,false);
		removeSubtree(nodes[0],false);
	}
	public void removeSubtree(Node node) {
		removeSubtree(node,true);
	}

	public void removeSubtree(Node node,boolean register) {
		if(register)
			registerOperation(node.getOwnerDocument());
		((TreeItem)node.getUserData("treeitem")).dispose();
		Node parentNode=node.getParentNode();
		
		TBFNode.removeNode(node);
		// Removing a direct child of the "article" element reloads the whole document; any other
		// removal only refreshes the parent and the sentence.
		if(parentNode.getNodeName().equals("article"))
			model.resetDocument();
		else{
			model.selectedNodeChanged(parentNode);
			model.sentenceChanged();
		}
	}

	public void removeNode(Node node) {
		removeNode(node,true);
	}
	public void removeNode(Node node,boolean register) {
		if(register)
			registerOperation(node.getOwnerDocument());
		Node parent=node.getParentNode();
		if(parent==null)
			return;

		// Lifts each child out in order, inserting it before node so the children keep their
		// order. Node and whatever remains of its subtree are removed afterwards.
		for( Node child:TBFNode.children(node)){
			insertBefore(node,child,false);
		}
		removeSubtree(node,false);
	}
	
	public void updateAttNodeName(String name,Attr n) {
		updateAttNodeName(name,n,true);
	}
	public void updateAttNodeName(String name,Attr n,boolean register) {
		
		// An empty name is ignored before any undo state is pushed.
		if(name.equals(""))
			return;
				
		if(register)
			registerOperation(n.getOwnerDocument());
		
		// The renamed Attr may be a different object, so the link to the table item is moved to it
		// in both directions.
		Attr attr=TBFNode.setAttName(n,name);
		TableItem ti=(TableItem)n.getUserData("attitem");
		attr.setUserData("attitem", ti, null);
		ti.setData(attr);
		// modificar nom (tal vegada implica altres atributs)
		TBFStrings.Implication[] implication=model.getImplication(attr.getNodeName());
		// Implications for the new name are applied one by one: an empty value removes that
		// attribute if present; otherwise the attribute is created, or overwritten when it already
		// exists.
		for(TBFStrings.Implication imp:implication){
			if(imp.value.equals("")){
				if (TBFNode.hasAttribute(attr.getOwnerElement(), imp.attribute))
					TBFNode.removeAttribute(attr.getOwnerElement(),imp.attribute);
			}
			else if(!TBFNode.hasAttribute(attr.getOwnerElement(), imp.attribute))
				TBFNode.newAttribute(attr.getOwnerElement(), imp.attribute, imp.value);
			else
				TBFNode.setAttValue(attr.getOwnerElement(), imp.attribute, imp.value);
		}
		model.selectedNodeChanged(attr.getOwnerElement());
	}
	public void updateAttNodeValue(String name,Attr n) {
		updateAttNodeValue(name,n,true);
	}
	public void updateAttNodeValue(String name,Attr n,boolean register) {
		if(register)
			registerOperation(n.getOwnerDocument());
		n.setNodeValue(name);
		// Implications here are looked up by attribute name and new value together, and they
		// follow the same remove, create or overwrite rules.
		TBFStrings.Implication[] implication=model.getImplication(n.getNodeName(),name);
		for(TBFStrings.Implication imp:implication){
			if(imp.value.equals("")){
				if (TBFNode.hasAttribute(n.getOwnerElement(), imp.attribute))
					TBFNode.removeAttribute(n.getOwnerElement(),imp.attribute);
			}
			else if(!TBFNode.hasAttribute(n.getOwnerElement(), imp.attribute))
				TBFNode.newAttribute(n.getOwnerElement(), imp.attribute, imp.value);
			else
				TBFNode.setAttValue(n.getOwnerElement(), imp.attribute, imp.value);
		}
		model.selectedNodeChanged(n.getOwnerElement());
	}
	
	public void removeAttribute(Attr attr) {
		removeAttribute(attr,true);
	}
	public void removeAttribute(Attr attr,boolean register) {
		if(register)
			registerOperation(attr.getOwnerDocument());
		// The owner is read first, because a DOM attribute has no owner element once it has been
		// removed.
		Node n=attr.getOwnerElement();
		TBFNode.removeAttNode(attr);
		model.selectedNodeChanged(n);
	}
	public void removeAttribute(Node n,String att) {
		removeAttribute(n,att,true);
	}
	public void removeAttribute(Node n,String att,boolean register) {
		if(register)
			registerOperation(n.getOwnerDocument());
		TBFNode.removeAttribute(n,att);
		model.selectedNodeChanged(n);
	}
	
	public void updateNodeName( String name, Node n) {
		updateNodeName(name,n,true);
	}
	public void updateNodeName( String name, Node n, boolean register) {
		if(register)
			registerOperation(n.getOwnerDocument());
		
		TreeItem ti=(TreeItem)n.getUserData("treeitem");
		// Document.renameNode may return a new node instead of renaming in place, so the item's
		// data and the "treeitem" link are rebound to the returned node.
		Node newnode=n.getOwnerDocument().renameNode(n, null, name);
		ti.setData(newnode);
		newnode.setUserData("treeitem", ti, null);
		model.selectedNodeChanged(newnode.getParentNode());
		model.setNode(newnode);
	}
	public Node newChild(Node parent, String name) {
		Node c=TBFNode.newNode(parent, name, false);
		// Goes through the registering overload, so this call pushes an undo state.
		return newChild(parent,c);
	}

	/**
	 * Moves the nodes of the given items, and any siblings between them and
	 * the parent's node, under the node of parentitem.
	 * 
	 * @param parentitem the item whose node becomes the new parent
	 * @param childrenitems items whose nodes must be siblings of the parent's node
	 */
	public void moveUnder( TreeItem parentitem,
			TreeItem[] childrenitems) {
		Node parent=(Node)parentitem.getData();
		// The undo state is pushed before the sibling check, so a rejected move still leaves one
		// on the stack.
		registerOperation(parent.getOwnerDocument());
		Node currentparent = parent.getParentNode();
		Node firstchild=null;
		try{
			// firstchild stays null when parent has no children; the exception is printed and
			// ignored.
			firstchild=TBFNode.children(parent)[0];
		}catch(Exception e){
			e.printStackTrace();
		}
		List<Node> allbrothers = TBFNode.childrenArrayList(currentparent);
		int parentidx = allbrothers.indexOf(parent);
		// The range spans parent and every selected item. With siblings a,P,b,c and items {a,c},
		// min is 0 and max is 3: a goes before P's first child, and b and c are appended to P.
		int min = parentidx;
		int max = parentidx;
		for (TreeItem ci : childrenitems) {
			Node c=(Node)ci.getData();
			if (c.getParentNode() != currentparent) {
				this.ui.warn("Els nodes han de ser germans. Impossible realitzar l'operaci\u00f3 amb els nodes seleccionats.");
				return;
			}
			int idx = allbrothers.indexOf(c);
			if (min > idx)
				min = idx;
			if (max < idx)
				max = idx;
		}
		for (int i = min; i <= max; i++) {
			if (i != parentidx) {
				if ((i < parentidx) && (firstchild != null))
					insertBefore(firstchild, allbrothers.get(i), false);
				else newChild(parent, allbrothers.get(i), false);
			}
		}
		// The originals are removed only after every copy is placed, so the indexes in allbrothers
		// stay valid during the first loop.
		for (int i = min; i <= max; i++) {
			if (i != parentidx)
				removeSubtree(allbrothers.get(i), false);
		}
	}
		
		public Attr newAttribute(Node n, String name,String val){
			return newAttribute(n,name,val,true);
		}
		public Attr newAttribute(Node n, String name,String val,boolean register){
			return newAttribute(n,name,val,null,register);
		}
		public Attr newAttribute(Node n, String name,String val,TableItem item){
			return newAttribute(n,name,val,item,true);	
		}
		public Attr newAttribute(Node n, String name,String val,TableItem item,boolean register) {

			// An empty name disposes the given item, so callers that pass no item must supply a
			// nonempty name.
			if(name.equals("")){
				item.dispose();
				return null;
			}
			
			if(register)
				registerOperation(n.getOwnerDocument());
			
			{Attr attr;
				attr=TBFNode.newAttribute(n,name,"");
				if(val==null)
					val=model.getDefaultAttributeValue(name);
				attr.setNodeValue(val);
				if(item!=null){
					attr.setUserData("attitem", item, null);
					item.setData(attr);
				}
				
				// Implications that depend only on the name are applied first, then those that
				// depend on name and value, so a later entry for the same attribute wins.
				ArrayList<TBFStrings.Implication> implications=new ArrayList<TBFStrings.Implication>(Arrays.asList(model.getImplication(name)));
				implications.addAll(Arrays.asList(model.getImplication(name,val)));
				for(TBFStrings.Implication imp:implications){
					if(imp.value.equals("")){
						if(TBFNode.hasAttribute(n, imp.attribute))
							TBFNode.removeAttribute(n, imp.attribute);
					}
					else if(!TBFNode.hasAttribute(n, imp.attribute))
						TBFNode.newAttribute(n, imp.attribute, imp.value);
					else
						TBFNode.setAttValue(n, imp.attribute, imp.value);
				}
				model.selectedNodeChanged(n);
				return attr;
			}
			
		}
		
		public void split(Node n,boolean include){
			registerOperation(n.getOwnerDocument());
			int lastactive=model.getActiveTreeNo();
			// With include set, n moves to the head of the new sentence, which becomes sentence
			// lastactive+1. Otherwise the selection stays on n.
			this.splitUpper(n, include?n.cloneNode(true):null);
			if(include)
				TBFNode.removeNode(n);
			model.resetDocument(n.getOwnerDocument());
			if(include)
				model.setSentence(lastactive+1);
			else{
				model.setSentence(lastactive);
				model.setNode(n);
			}
		}
		/**
		 * Climbs from original toward its sentence, carrying cloned. At each level, a shallow
		 * clone of the parent collects the carried clone and deep clones of all following
		 * siblings, and those siblings are then removed. With sentence S(A(x,y),B) split at x
		 * without include, the result is S(A(x)) followed by a new sentence S'(A'(y),B).
		 */
		public void splitUpper(Node original,Node cloned){
			ArrayList<Node> toremove=new ArrayList<Node>();
			// Every node on the path up to the sentence must carry "type" user data. When the
			// sentence is reached with a carried clone, the clone is inserted after it as a new
			// sentence and retagged as its own sentence.
			if(((String)original.getUserData("type")).equals("sentence")){
				if(cloned!=null){
					cloned=TBFNode.insertAfter(original, cloned);
					TBFNode.setSentenceNodeToSubtree(cloned, cloned);
				}
				return;
			}
			Node parent=original.getParentNode();
			// With nothing carried and no following siblings, nothing needs splitting at this
			// level, so the method only climbs.
			if(cloned==null && TBFNode.isLastChild(original)){
				splitUpper(parent,null);
			}else{
				Node parentcloned=parent.cloneNode(false);				
				if(cloned!=null)
					TBFNode.newChild(parentcloned, cloned);
				if(!TBFNode.isLastChild(original)){
					do{
						original=TBFNode.getNextChild(original);
						toremove.add(original);
						TBFNode.newChild(parentcloned, original.cloneNode(true));
					}while(!TBFNode.isLastChild(original));
				}
				for(int i=0;i<toremove.size();i++)
					removeSubtree(toremove.get(i),false);
				splitUpper(parent,parentcloned);
			}
		}
		public void splitWords(Node n,String[] words,String[] lemmas){
			registerOperation(n.getOwnerDocument());
			// Each word becomes a deep clone of n inserted before n, so the words keep their
			// order. Missing lemmas become "": words {a,b} with lemmas {x} give a/x and b/"". An
			// empty words array only removes n.
			for(int i=0;i<words.length;i++){
				String lem="";
				if(i<lemmas.length)
					lem=lemmas[i];
				Node newnode=n.cloneNode(true);

				TBFNode.setAttValue(newnode, "wd", words[i]);
				TBFNode.setAttValue(newnode, "lem", lem);
				insertBefore(n,newnode,false);
			}
			this.removeSubtree(n,false);
		}
		
		public void splitFile(Node n,boolean register){

			if(!ui.warn("The newly created file won't be deleted by undoing. Might be removed manually if needed. Continue?"))
				return;
			if(!((String)n.getUserData("type")).equals("sentence")){
				ui.warn("Warning: the node is not a sentence.");
				return;
			}
			// Proposes the first name of the form basename_Nsplit.tbf.xml that does not exist yet,
			// starting at N=0. If corpus_0split.tbf.xml exists, corpus.tbf.xml yields
			// corpus_1split.tbf.xml.
			int newpart=0;
			String basename=model.file.getParentFile().getAbsolutePath()+File.separator+model.file.getName().replace(".tbf.xml", "");
			File newfile=new File(basename+"_"+(newpart++)+"split.tbf.xml");
			while(newfile.exists())
				newfile=new File(basename+"_"+(newpart++)+"split.tbf.xml");
			String file=ui.askForFile("Enter a file name for split part",new String[]{"*.tbf.xml"},newfile.getAbsolutePath(),SWT.SAVE);
			if(file==null || file.equals("")){
				return;
			}
			Document d=n.getOwnerDocument();
			// The undo state is pushed only after the user has confirmed a file name.
			if(register)
				registerOperation(d);
			Document newd;
			try {
				newd = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				Node article=newd.adoptNode(d.getDocumentElement().cloneNode(false));
				newd.appendChild(article);
				// move this sentence and all following ones to the new document
				while(n!=null){
					Node newn=newd.adoptNode(n.cloneNode(true));
					article.appendChild(newn);
					Node next=TBFNode.getNextChild(n);
					TBFNode.removeNode(n);
					n=next;
				}
				XMLDocFactory.writeToFile(newd, file);
			} catch (Exception e) {
				e.printStackTrace();
				ui.warn("Unable to create new document");
			}
			// Runs in its own try, so the directory view and document are reloaded even if
			// creating or writing the new file failed.
			try{
				ui.resetDirTreeCorpus();
				model.resetDocument(d);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

// Undo & Redo operations
		@Override
		public void registerOperation(Document d) {
			// The model is marked modified even when undo is disabled.
			model.setModified(true);
			if(!model.wantUndo()) return;
			
			isSaved=false;
			// A new edit makes the undone states unreachable.
			redoStack.clear();
			// drop the oldest undo state when memory runs low
			if(undoStack.size()>0 && Runtime.getRuntime().freeMemory()<(Runtime.getRuntime().totalMemory()*0.1)){
				undoStack.remove(0);
				System.err.println("Free memory");
			}
			undoStack.push((Document)d.cloneNode(true));
		}
		public void undo(Document current) {
			// The caller must pass the document currently shown, because its clone becomes the
			// redo state.
			if(undoable()){
				Document d=undoStack.pop();
				redoStack.push((Document)current.cloneNode(true));
				model.resetDocument(d);
			}
		}
		public void redo(Document current) {
			// The current document is cloned back onto the undo stack, so undo and redo can
			// alternate without limit.
			if(redoable()){
				Document d=redoStack.pop();
				undoStack.push((Document)current.cloneNode(true));
				model.resetDocument(d);
			}
		}
		@Override
		public boolean undoable(){
			return !undoStack.empty();
		}
		@Override
		public boolean redoable(){
			return !redoStack.empty();
		}
		@Override
		public boolean isSaved(){
			// Reports the model's modified flag.
			return !model.modified;
		}
}
