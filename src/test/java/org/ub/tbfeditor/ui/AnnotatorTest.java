/*
 * Drives the editor through EditorFixture, opening corpus1/a.tbf.xml from a fresh corpora copy
 * before each test and closing it after. Each test picks a View panel or the coreference tool,
 * presses its buttons or chooses table rows, then checks the attributes written, the tree labels,
 * which node is selected next and which nodes carry the review mark. Dialogs are handled by
 * callbacks given to ed.answer before the menu that opens them; each callback gets the dialog
 * shell and disposes it when done.
 */
package org.ub.tbfeditor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.ub.tbfeditor.common.TBFNode;
import org.w3c.dom.Node;

/** Jobs 20, 21, 22 and 24: the annotation panels of the View menu and the coreference dialog. */
public class AnnotatorTest {

	File home;
	EditorFixture ed;

	@BeforeEach
	void open() throws Exception {
		home = EditorFixture.corpora("annotators");
		ed = new EditorFixture(home);
		ed.open("corpus1", "a.tbf.xml");
	}

	@AfterEach
	void close() {
		ed.close();
	}

	Composite panel() throws Exception {
		return EditorFixture.get(ed.editor, "theannotatorpanel");
	}

	/** The panel button that writes this value. */
	Button value(String value) throws Exception {
		// Disposed buttons left from earlier panels are skipped; a match is on the button's plain
		// data or its "value" data.
		Button b = EditorFixture.find(panel(), Button.class,
				x -> !x.isDisposed() && (value.equals(x.getData()) || value.equals(x.getData("value"))));
		assertNotNull(b, value);
		return b;
	}

	/**
	 * The panels act on the first selected tree node.
	 */
	Node current() {
		return ed.editor.getSelectedTreeNodes()[0];
	}

	String label(Node n) {
		// Column 1 of the node's tree item holds the label the panels update.
		return ((TreeItem) n.getUserData("treeitem")).getText(1);
	}

	@Test
	void funcArgTemPanelWritesAndMovesToTheNextNodeToReview() throws Exception {
		ed.menu("View", "Func/Arg/Tem");
		Node sn = ed.node(0, 0);
		// Opening the panel marks the first node of the second sentence for review.
		assertEquals("yes", ed.node(1, 0).getUserData("review"));
		assertSame(sn, current());
		ed.press(value("suj"));
		// The arg0 written with suj matches the implication the labelling file gives that value.
		assertEquals("arg0", TBFNode.getAttribute(sn, "arg"));
		// The node still lacks a value, so the selection stays on it.
		assertSame(sn, current());
		ed.press(value("agt"));
		// With all three values set the label shows them and the selection moves to the next node.
		assertEquals("suj/arg0/agt", label(sn));
		assertSame(ed.node(0, 1), current());
		ed.press(value("a1"));
		// a1 lands on els of the second node, and the selection jumps to the second sentence.
		assertEquals("a1", TBFNode.getAttribute(ed.node(0, 1), "els"));
		assertSame(ed.node(1, 0), current());
		ed.press(ed.button("Previous"));
		assertSame(ed.node(0, 1), current());
		ed.press(ed.button("Reset data"));
		// Reset data clears the values of the current node, which Previous made the second node
		// again.
		assertFalse(TBFNode.hasAttribute(ed.node(0, 1), "els"));
		ed.press(ed.button("Close"));
		// Closing the panel brings back the tree editing buttons.
		assertTrue(ed.button("Add Child") != null);
	}

	@Test
	void namedEntityPanelWritesNe() throws Exception {
		ed.menu("View", "Named entities");
		assertSame(ed.node(0, 0), current());
		assertEquals("yes", ed.node(0, 0, 0).getUserData("review"));
		// Only some nodes are marked for review: the first child of the first node is, the first
		// child of the second is not.
		assertEquals(null, ed.node(0, 1, 0).getUserData("review"));
		ed.press(value("person"));
		assertEquals("person", TBFNode.getAttribute(ed.node(0, 0), "ne"));
		assertEquals("person", label(ed.node(0, 0)));
		assertSame(ed.node(0, 0, 0), current());
	}

	void chooseRow(Table t, String text) {
		for (TableItem ti : t.getItems())
			if (ti.getText(1).equals(text) || ti.getText(0).equals(text)) {
				t.setSelection(ti);
				Event e = new Event();
				e.item = ti;
				// setSelection alone sends no Selection event in SWT, so the event is fired by
				// hand with the item set.
				t.notifyListeners(SWT.Selection, e);
				ed.flush();
				return;
			}
		throw new AssertionError("No row " + text);
	}

	@Test
	void coreferencePanelMakesAnEntityThenAMentionOfIt() throws Exception {
		ed.menu("View", "Coreference");
		Object annotator = ed.editor.getTreeannotator();
		Table entities = EditorFixture.get(annotator, "annotateentitytable");
		Table mentions = EditorFixture.get(annotator, "mentiontable");
		Node sn = ed.node(0, 0);
		assertSame(sn, current());
		assertEquals("yes", ed.node(1, 0).getUserData("review"));
		chooseRow(entities, "> New entity...");
		// The new entity row writes a fresh id on the selected node.
		assertEquals("entity1", TBFNode.getAttribute(sn, "entity"));
		chooseRow(mentions, "> New mention...");
		assertEquals("mention1", TBFNode.getAttribute(sn, "mention"));
		// The label shows the entity and the mention together.
		assertEquals("entity1 - mention1", label(sn));
		ed.press(value("ident"));
		assertEquals("ident", TBFNode.getAttribute(sn, "coreftype"));
		// The selection is moved through the model, not through the tree.
		ed.model.setNode(ed.node(1, 0));
		ed.flush();
		// Choosing an existing mention on another node writes both its mention id and its entity.
		chooseRow(mentions, "mention1");
		assertEquals("entity1", TBFNode.getAttribute(ed.node(1, 0), "entity"));
		assertEquals("mention1", TBFNode.getAttribute(ed.node(1, 0), "mention"));
	}

	@Test
	void coreferenceDialogMergesEntitiesAndSaves() throws Exception {
		// Two nodes get different entity ids, so the dialog starts with two entities.
		String text = EditorFixture.SAMPLE.replace("<sn>", "<sn entity=\"entity1\">")
				.replace("<n wd=\"Això\" lem=\"això\"/>", "<n wd=\"Això\" lem=\"això\" entity=\"entity2\"/>");
		EditorFixture.write(new File(home, "corpus1/c.tbf.xml"), text);
		ed.open("corpus1", "c.tbf.xml");
		String[] article = new String[1];
		ed.answer(s -> {
			article[0] = EditorFixture.find(s, StyledText.class, x -> true).getText();
			// The entity table is the table that has a context menu.
			Table entities = EditorFixture.find(s, Table.class, t -> t.getMenu() != null);
			assertEquals(2, entities.getItemCount());
			entities.setSelection(0);
			String kept = entities.getItem(0).getText(0);
			// The merge opens a second dialog, answered by pressing its button whose data is 0.
			ed.answer(s, option -> EditorFixture.find(option, Button.class, b -> Integer.valueOf(0).equals(b.getData()))
					.notifyListeners(SWT.Selection, new Event()));
			ed.popup(entities.getMenu(), "Merge with another entity...");
			// After the merge one row is left, and it is the one first selected.
			assertEquals(1, entities.getItemCount());
			assertEquals(kept, entities.getItem(0).getText(0));
			EditorFixture.find(s, Button.class, b -> b.getText().equals("save")).notifyListeners(SWT.Selection, new Event());
			s.dispose();
		});
		ed.menu("Tools", "Coreference annotator");
		// Nodes marked with an entity appear bracketed in the article text.
		assertTrue(article[0].startsWith("[ El gat ] menja . \n\n[ Això ] és"), article[0]);
		org.w3c.dom.Document saved = EditorFixture.read(new File(home, "corpus1/c.tbf.xml"));
		String first = TBFNode.getAttribute(saved.getElementsByTagName("sn").item(0), "entity");
		String second = TBFNode.getAttribute(saved.getElementsByTagName("n").item(2), "entity");
		// After saving, both marked nodes share one entity id, and it is not empty.
		assertEquals(first, second);
		assertFalse(first.equals(""));
	}

	/**
	 * Finds a button by its text in the given shell and fires its Selection listeners.
	 */
	void press(org.eclipse.swt.widgets.Shell s, String text) {
		EditorFixture.find(s, Button.class, b -> b.getText().equals(text)).notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void coreferenceDialogToolsOnNoOrUnevenSelections() throws Exception {
		// One-element arrays carry values out of the callback, since the lambda can only capture
		// effectively final locals.
		boolean[] menuDisabled = new boolean[1];
		ed.answer(s -> {
			press(s, "unselect all");
			org.eclipse.swt.widgets.Menu menu = EditorFixture.find(s, Table.class, t -> t.getMenu() != null).getMenu();
			// The Show event lets the menu update its items; with nothing selected the first two
			// are disabled.
			menu.notifyListeners(SWT.Show, new Event());
			menuDisabled[0] = !menu.getItem(0).getEnabled() && !menu.getItem(1).getEnabled();
			StyledText article = EditorFixture.find(s, StyledText.class, x -> true);
			// The selection runs from gat to the end of menja, across node boundaries, so join
			// under sn adds a warning instead of a node.
			article.setSelection(article.getText().indexOf("gat"), article.getText().indexOf("menja") + 5);
			article.notifyListeners(SWT.MouseUp, new Event());
			press(s, "join under sn");
			// Two presses and then undo leave exactly one missing sn, as checked below.
			press(s, "add missing title");
			press(s, "add missing title");
			press(s, "undo");
			s.dispose();
		});
		ed.menu("Tools", "Coreference annotator");
		assertTrue(menuDisabled[0]);
		assertTrue(ed.warnings.toString().contains("germans"), ed.warnings.toString());
		int missing = 0;
		for (Node sn : TBFNode.children(ed.node(0)))
			if (TBFNode.getAttribute(sn, "missing").equals("yes"))
				missing++;
		assertEquals("yes", TBFNode.getAttribute(ed.node(0), "title"));
		assertEquals(1, missing);
	}
}
