/*
 * Loads a labelling XML file in the constructor and answers every later query from what it keeps
 * there: the node names in file order, the set of terminal node names, and the attribute elements
 * keyed by name. Attribute types, defaults, allowed values and implications are read from those
 * kept DOM elements on each call. Values for entity and mention are not declared in the file; they
 * are built from the given node's document through the coreference classes. That call also stores
 * the mentions that have an id on the document as user data under "corefdatamentions", replacing
 * any earlier list.
 */
package org.ub.tbfeditor.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.java.manu.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The labelling file: the node names, the attributes with their type (open, yesno or a list of
 * values), defaults, descriptions and implications. For example:
 * 
 * <pre>
 * &lt;labels&gt;
 *   &lt;node name="n" description="noun" terminal="yes"/&gt;
 *   &lt;attribute name="func" type="list" default="suj"&gt;
 *     &lt;implies attribute="els" value=""/&gt;
 *     &lt;value name="suj" description="subject"&gt;&lt;implies attribute="arg" value="arg0"/&gt;&lt;/value&gt;
 *   &lt;/attribute&gt;
 * &lt;/labels&gt;
 * </pre>
 * 
 * An implication with an empty value removes that attribute. The values of entity and mention are
 * computed from the document.
 */
public class TBFStrings {

	/**
	 * Mode value that callers pass to getNodeNames and getAttNames.
	 */
	public static final int NEW = 0;

	/**
	 * A name and description pair; DOM getAttribute gives "" for a missing attribute, so neither
	 * field is ever null.
	 */
	public static class NodeStringData {
		public String name, description;

		NodeStringData(Element e) {
			name = e.getAttribute("name");
			description = e.getAttribute("description");
		}
	}

	/**
	 * One implies child of an attribute or value; a missing attribute or value on the implies
	 * element reads as "".
	 */
	public static class Implication {
		public String attribute, value;
	}

	private ArrayList<NodeStringData> nodes = new ArrayList<NodeStringData>();
	/**
	 * Names of node elements marked terminal="yes", matched exactly and case-sensitively by
	 * getNodeOnlyTerminal.
	 */
	private HashSet<String> terminals = new HashSet<String>();
	/**
	 * Linked map, so attribute names come back in declaration order; a second declaration with the
	 * same name replaces the element but keeps the first one's position.
	 */
	private LinkedHashMap<String, Element> attributes = new LinkedHashMap<String, Element>();

	public TBFStrings(String path, TBFModel model) throws Exception {
		Document d;
		try {
			d = XMLDocFactory.readFromFile(path);
		} catch (Exception e) {
			// The cause is rethrown as a plain Exception whose message carries the path, so the
			// original exception type is lost to callers.
			throw new Exception("Unable to read the labelling file " + path + ": " + e.getMessage());
		}
		// Only direct children of the root are read, and any child that is neither node nor
		// attribute is ignored.
		for (Node n : TBFNode.children(d.getDocumentElement())) {
			Element e = (Element) n;
			// matches needs the whole name to fit, so only names exactly "sentence" or "article"
			// are left out of the node list.
			if (e.getTagName().equals("node") && !e.getAttribute("name").matches("sentence|article")) {
				nodes.add(new NodeStringData(e));
				if (e.getAttribute("terminal").equals("yes"))
					terminals.add(e.getAttribute("name"));
			} else if (e.getTagName().equals("attribute")) {
				attributes.put(e.getAttribute("name"), e);
			}
		}
	}

	public AttributeData getNodeNames(Node n, int mode) {
		// The same default "" is given for every call, and the list is the one built by the
		// constructor.
		return new AttributeData(nodes, "");
	}

	public boolean getNodeOnlyTerminal(Node n) {
		return terminals.contains(n.getNodeName());
	}

	public AttributeData getAttNames(Node n, int mode) {
		ArrayList<NodeStringData> names = new ArrayList<NodeStringData>();
		for (Element e : attributes.values())
			names.add(new NodeStringData(e));
		return new AttributeData(names, "");
	}

	/**
	 * Undeclared attributes give "", so isOpenAtt and isYesNo are both false for them, as they are
	 * for list attributes.
	 */
	private String getType(String att) {
		Element e = attributes.get(att);
		return e == null ? "" : e.getAttribute("type");
	}

	public boolean isOpenAtt(String att) {
		return getType(att).equals("open");
	}

	public boolean isYesNo(String att) {
		return getType(att).equals("yesno");
	}

	public AttributeData getAttValues(Node n, String att) throws Exception {
		// A Document has no owner document, so it is passed on as is; any other node is mapped to
		// its owner.
		if (att.equals("entity") || att.equals("mention"))
			return getCorefValues(n instanceof Document ? (Document) n : n.getOwnerDocument(), att);
		Element e = attributes.get(att);
		if (e == null)
			throw new Exception("Unknown attribute " + att);
		ArrayList<NodeStringData> values = new ArrayList<NodeStringData>();
		// Only value children count, so implies children are skipped, and an attribute with no
		// value children gives an empty list.
		for (Node v : TBFNode.children(e))
			if (v.getNodeName().equals("value"))
				values.add(new NodeStringData((Element) v));
		return new AttributeData(values, getDefaultValue(att));
	}

	/**
	 * The existing ids, described "id - words", after one fresh id described "> New entity..."
	 * or "> New mention...". The mentions that have an id are stored on the document as
	 * "corefdatamentions".
	 */
	private AttributeData getCorefValues(Document d, String att) {
		ArrayList<Entity> entities = Entity.detectEntities(d.getDocumentElement());
		ArrayList<Mention> mentions = new ArrayList<Mention>();
		// Mentions without a mentionid are dropped here, yet they still add their words to their
		// entity's description below.
		for (Mention m : Mention.extractFromEntities(entities))
			if (m.mentionid != null)
				mentions.add(m);
		d.setUserData("corefdatamentions", mentions, new ClonableDataHandler());
		AttributeData existing = new AttributeData();
		HashSet<String> ids = new HashSet<String>();
		if (att.equals("entity")) {
			for (Entity e : entities) {
				ArrayList<String> words = new ArrayList<String>();
				for (Mention m : e.getMentions())
					words.add(m.getWords());
				// For example, an entity whose mentions read "El gat" and "que" is described
				// "entity1 - El gat, que".
				existing.add(e.getEntityid(), e.getEntityid() + " - " + StringUtils.join(", ", words));
				ids.add(e.getEntityid());
			}
		} else {
			for (Mention m : mentions) {
				existing.add(m.mentionid, m.mentionid + " - " + m.getWords());
				ids.add(m.mentionid);
			}
		}
		existing.sort();
		// The fresh id starts at the count of existing ids plus one and steps up while taken: with
		// entity1 and entity3 it tries entity3, finds it taken and gives entity4.
		int i = ids.size() + 1;
		while (ids.contains(att + i))
			i++;
		// The fresh id is the only given value and its index 0 is the default, so it comes first,
		// ahead of the existing entries.
		return new AttributeData(new String[] { att + i }, new String[] { "> New " + att + "..." }, 0, existing);
	}

	public String getDefaultValue(String att) {
		Element e = attributes.get(att);
		// "" both for an undeclared attribute and for one declared without a default.
		return e == null ? "" : e.getAttribute("default");
	}

	public Implication[] getImplicationsForAttribute(String att) {
		// An undeclared attribute gives null here, which getImplications turns into an empty
		// array.
		return getImplications(attributes.get(att));
	}

	public Implication[] getImplicationsForAttributeValue(String att, String val) {
		Element e = attributes.get(att);
		if (e != null)
			for (Node v : TBFNode.children(e))
				if (v.getNodeName().equals("value") && TBFNode.getAttribute(v, "name").equals(val))
					return getImplications(v);
		return new Implication[0];
	}

	private Implication[] getImplications(Node n) {
		ArrayList<Implication> result = new ArrayList<Implication>();
		// Only direct implies children are read, in document order.
		if (n != null)
			for (Node i : TBFNode.children(n))
				if (i.getNodeName().equals("implies")) {
					Implication imp = new Implication();
					imp.attribute = TBFNode.getAttribute(i, "attribute");
					imp.value = TBFNode.getAttribute(i, "value");
					result.add(imp);
				}
		return result.toArray(new Implication[0]);
	}
}
