/*
 * Reads nodenames.xml from the directory in the project.dir system property, or from the parent of
 * the working directory, and checks node names, attribute types, defaults, values, implications
 * and the coreference values built from a small article. Most expected names and values rest on
 * that file's content.
 */
package org.ub.tbfeditor.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/** The shipped labelling file as TBFStrings reads it. */
public class TBFStringsTest {

	TBFStrings labels;
	/**
	 * entity1 has two nodes, an sn with mention1 and a relatiu without a mention; entity3 has one
	 * sn with mention2.
	 */
	Node root = TBFNode.fromString("<article><sentence>"
			+ "<sn entity=\"entity1\" mention=\"mention1\"><n wd=\"El\"/><n wd=\"gat\"/></sn>"
			+ "<v wd=\"menja\"/><relatiu entity=\"entity1\" wd=\"que\"/><sn entity=\"entity3\" mention=\"mention2\" wd=\"ell\"/>"
			+ "</sentence></article>");

	public TBFStringsTest() throws Exception {
		labels = new TBFStrings(new File(System.getProperty("project.dir", ".."), "nodenames.xml").getPath(), null);
	}

	@Test
	void namesTypesAndDefaults() throws Exception {
		List<String> nodes = Arrays.asList(labels.getNodeNames(root, TBFStrings.NEW).getValues());
		assertTrue(nodes.containsAll(Arrays.asList("S", "sn", "grup.verb", "relatiu", "n", "v", "f")));
		// sentence is declared in the file but left out of the node list by the constructor.
		assertFalse(nodes.contains("sentence"));
		assertTrue(labels.getNodeOnlyTerminal(TBFNode.fromString("<n/>")));
		assertFalse(labels.getNodeOnlyTerminal(TBFNode.fromString("<sn/>")));
		assertTrue(Arrays.asList(labels.getAttNames(root, TBFStrings.NEW).getValues()).containsAll(Arrays.asList("func", "ne", "sense")));
		assertTrue(labels.isOpenAtt("wd"));
		assertTrue(labels.isYesNo("elliptic"));
		assertFalse(labels.isOpenAtt("func") || labels.isYesNo("func"));
		assertEquals("yes", labels.getDefaultValue("elliptic"));
		assertEquals("", labels.getDefaultValue("undeclared"));
	}

	@Test
	void valuesComeWithTheirDescriptions() throws Exception {
		AttributeData ne = labels.getAttValues(root, "ne");
		assertArrayEquals(new String[] { "date", "location", "number", "organization", "person" }, ne.getValues());
		assertEquals("person - person", ne.getDescriptions()[4]);
		// elliptic is yesno and has no value children, so no values come back.
		assertEquals(0, labels.getAttValues(root, "elliptic").getValues().length);
		AttributeData func = labels.getAttValues(root, "func");
		// defaultvalue is an index into getValues, not the value itself.
		assertEquals("suj", func.getValues()[func.defaultvalue]);
		AttributeData sorted = new AttributeData(new String[] { "b", "a" }, new String[] { "", "" }, 0, new AttributeData());
		// With two given values and an empty existing list, the default index still points at "b",
		// the first given value, though "a" sorts before it.
		assertEquals("b", sorted.getValues()[sorted.defaultvalue]);
		assertThrows(Exception.class, () -> labels.getAttValues(root, "undeclared"));
		// A missing file fails in the constructor, through the rethrown read error.
		assertThrows(Exception.class, () -> new TBFStrings("missing.xml", null));
	}

	@Test
	void implicationsOfAttributesAndValues() {
		TBFStrings.Implication[] onFunc = labels.getImplicationsForAttribute("func");
		assertEquals(1, onFunc.length);
		assertEquals("els", onFunc[0].attribute);
		// An empty value, which under the class's rules means the implication removes els.
		assertEquals("", onFunc[0].value);
		TBFStrings.Implication[] onSuj = labels.getImplicationsForAttributeValue("func", "suj");
		assertEquals("arg", onSuj[0].attribute);
		assertEquals("arg0", onSuj[0].value);
		// A declared value with no implies children gives an empty array.
		assertEquals(0, labels.getImplicationsForAttributeValue("func", "cc").length);
		assertEquals(0, labels.getImplicationsForAttribute("undeclared").length);
		assertEquals(0, labels.getImplicationsForAttributeValue("undeclared", "x").length);
	}

	@Test
	@SuppressWarnings("unchecked")
	void entitiesAndMentionsComeFromTheDocument() throws Exception {
		AttributeData entities = labels.getAttValues(root.getOwnerDocument(), "entity");
		// Worked id: two existing entities give a first try of entity3, which is taken, so the
		// fresh id is entity4.
		assertArrayEquals(new String[] { "entity4", "entity1", "entity3" }, entities.getValues());
		assertEquals("> New entity...", entities.getDescriptions()[0]);
		assertEquals("entity1 - El gat, que", entities.getDescriptions()[1]);
		AttributeData mentions = labels.getAttValues(root, "mention");
		// Two mentions give a first try of mention3, which is free.
		assertArrayEquals(new String[] { "mention3", "mention1", "mention2" }, mentions.getValues());
		assertEquals("> New mention...", mentions.getDescriptions()[0]);
		assertEquals("mention2 - ell", mentions.getDescriptions()[2]);
		// The call above was given an element, yet the list is stored on its owner document.
		ArrayList<Mention> withId = (ArrayList<Mention>) root.getOwnerDocument().getUserData("corefdatamentions");
		// Two, as the relatiu node carries no mention attribute.
		assertEquals(2, withId.size());
		assertEquals(2, ((ArrayList<Entity>) root.getOwnerDocument().getUserData("corefdata")).size());
		Entity e = new Entity("entity9");
		// Mentions of one entity are given out of order, with -1 among them, to check the text
		// order extractFromEntities returns.
		for (int start : new int[] { 5, -1, 3 }) {
			Mention m = new Mention();
			m.startsatchar = start;
			e.getMentions().add(m);
		}
		ArrayList<Mention> inTextOrder = Mention.extractFromEntities(Arrays.asList(e));
		// The mention at -1 comes first, so 3 and 5 follow at indexes 1 and 2.
		assertEquals(3, inTextOrder.get(1).startsatchar);
		assertEquals(5, inTextOrder.get(2).startsatchar);
	}
}
