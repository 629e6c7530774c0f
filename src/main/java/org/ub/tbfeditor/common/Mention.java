/*
 * Builds coreference mentions from a DOM tree: nodes sharing a mention attribute merge into one
 * mention, and each node carrying only an entity attribute becomes its own mention. Each mention
 * keeps its nodes sorted by the inioffset user data, its character span from the inioffset and
 * endoffset user data, and the wd words in node order. The static fields hold only the state of
 * the latest detectMentions walk.
 */
package org.ub.tbfeditor.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.java.manu.StringUtils;
import org.w3c.dom.Node;

public class Mention {
	private static HashMap<String, Mention> namedmentions;
	private static ArrayList<Mention> allmentions;
	private ArrayList<Node> nodes;
	private ArrayList<String> words;
	public String mentionid;
	public String entityid;
	private Entity entity;
	/**
	 * A value of -1 means no node has supplied an offset yet.
	 */
	public int startsatchar = -1;
	public int endsatchar = -1;

	public Mention() {
		nodes = new ArrayList<Node>();
		words = new ArrayList<String>();
	}

	public Mention(Node n) {
		this();
		addNode(n);
	}

	public void addNode(Node n) {
		nodes.add(n); 
		Integer ini = (Integer)n.getUserData("inioffset");
		// Keeps the smallest start, so adding nodes at 12 and then 5 leaves 5.
		if (ini != null  && (startsatchar < 0 || ini <= startsatchar)) {
			startsatchar = ini;
		}
		Integer end = (Integer)n.getUserData("endoffset");
		// Keeps the largest end offset seen so far.
		if (end != null  && (endsatchar < 0 || end >= endsatchar)) {
			endsatchar = end;
		}
		// Sorting by inioffset keeps words in text order. Nodes without an offset come first.
		Collections.sort(nodes, new Comparator<Node> () {
			  public int compare(Node o1, Node o2)
			  {
				  Integer firstIni = (Integer)o1.getUserData("inioffset"); 
				  Integer secondIni = (Integer)o2.getUserData("inioffset");
				  if (secondIni != null && firstIni != null) {  
					  return firstIni.compareTo(secondIni);
				  } else {
					  // A null offset sorts before a non-null one, so comparing null with 7 gives
					  // -1.
					  return firstIni == null ? (secondIni == null ? 0 : -1) : 1;
				  }
			  }
				});
		// Words are rebuilt from scratch after each add, so they follow the freshly sorted node
		// order.
		assignContent();
	}

	public void assignContent() {
		words = new ArrayList<String>();
		for (Node n : nodes) {
			assignContent(n);
		}
	}

	public void assignContent(Node n) {
		// A node whose recursive wd lookup yields no text adds no word.
		String wdsinnode = TBFNode.getAttributeRecursive(n, "wd");
		if (!wdsinnode.equals(""))
			words.add(wdsinnode);
	}

	public static ArrayList<Mention> detectMentions(Node n) {
		Mention.namedmentions = new HashMap<String, Mention>();
		allmentions = new ArrayList<Mention>();
		detectMentionsRecursive(n);
		return allmentions;
	}
	
	private static void detectMentionsRecursive(Node n) {
		if (TBFNode.hasAttribute(n, "mention")) {			
			String mentionid = TBFNode.getAttribute(n, "mention");
			// The first node with a given mention id creates the mention and sets its entity id,
			// and later nodes are only appended, so their entity attributes are ignored.
			if (namedmentions.containsKey(mentionid)) {
				Mention m = namedmentions.get(mentionid);
				m.addNode(n);
			} else {
				Mention m = new Mention(n);
				m.mentionid = mentionid;
				m.entityid = TBFNode.getAttribute(n, "entity");
				namedmentions.put(mentionid, m);
				allmentions.add(m);
			}
		} else if (TBFNode.hasAttribute(n, "entity")) {
			Mention m = new Mention(n);
			m.entityid = TBFNode.getAttribute(n, "entity");
			allmentions.add(m);
		}
		// Children are visited after their parent, so nested nodes that share a mention id join
		// the same mention.
		for (Node son: TBFNode.children(n)) {
			detectMentionsRecursive(son);
		}
	}

	public static ArrayList<Mention> extractFromEntities(List<Entity>entities) {
		ArrayList<Mention> mentions = new ArrayList<Mention>();
		for (Entity e: entities) {
			mentions.addAll(e.getMentions());
		}
		Collections.sort(mentions, new Comparator<Mention> () {
			  public int compare(Mention o1, Mention o2)
			  {
				  int start1 = o1.startsatchar;
				  int start2 = o2.startsatchar;
				  // Unknown starts (-1) come first. Equal starts compare as equal, and the stable
				  // sort keeps them in entity order.
				  if (start1 == start2) {
					  return 0;
				  } else {
					  // Dividing the difference by its absolute value gives -1 or 1; for starts 3
					  // and 10, -7/7 gives -1.
					  return ((start1 - start2)/Math.abs((start1 - start2))); 
				  }
			  }
				});
		return mentions;
	}

	public ArrayList<Node> getNodes() {return nodes;}	

	public String getWords() {
		if (words.size() == 0) {
			try {
			// With no nodes, get(0) throws and the catch returns Ø.
			if (TBFNode.getAttribute(nodes.get(0), "missing").equals("yes")) {
				return "§";
			} else return "Ø"; 
			} catch (Exception e) {
				return "Ø";
			}
		} else {
			return StringUtils.join(" ", words);
		}
	}

	public Entity getEntity() {return entity;}
	
	public void setEntity(Entity entity) {
		// Node attributes are rewritten only when the mention already had an entity id; otherwise
		// only the fields change.
		if (this.entityid != null && !this.entityid.equals("")) {
			assignNodesEntity(entity.getEntityid());
		}
		this.entityid = entity.getEntityid();
		this.entity = entity;
	}

	public String toString() {
		String res = new String();
		res += (mentionid == null ? "<none>" : mentionid); res += ":";
		// The attached entity's id takes precedence over the stored entityid.
		res += (entity != null ? entity.getEntityid() :  (entityid == null ? "<none>" : entityid)); res += ":";
		res += this.getWords().toString();
		return res;
	}
	
	/**
	 * Strips the four coreference attributes from every node, while this object keeps its ids and
	 * entity.
	 */
	public void deleteNodesData() {
		for (Node n:nodes) {
			TBFNode.removeAttribute(n,"entity");
			TBFNode.removeAttribute(n,"mention");
			TBFNode.removeAttribute(n,"coreftype");
			TBFNode.removeAttribute(n,"corefsubtype");
		}
	}

	public void assignNodesEntity(String entityid) {
		for (Node n:nodes) {
			TBFNode.newAttribute(n,"entity",entityid);
		}
	}
}
