/*
 * Drives the editor end to end through its widgets on a fresh copy of the sample corpus. Before
 * each test, open builds a corpora folder and a new EditorFixture and clicks corpus1/a.tbf.xml;
 * after each test, close disposes the shell. Each test edits through tool buttons, menus, popups
 * or the attribute table, then checks the DOM, the widgets, or the files and config.tbfeditor.xml
 * on disk. Node paths are element indexes below the article, so node(0, 2) is the f of the first
 * sentence. Paths shift after every structural edit, so assertions look nodes up again by path.
 * The helpers fire the SWT events that clicks would, because setting a selection in code sends
 * none.
 */
package org.ub.tbfeditor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.ub.tbfeditor.common.TBFNode;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** Jobs 2 to 16, 19, 26 and 27: the tree and file editing jobs, driven through the editor. */
public class EditingTest {

	File home;
	EditorFixture ed;

	/**
	 * Runs before every test, so each test starts from an unedited a.tbf.xml and a new editor;
	 * edits and saves never leak between tests.
	 */
	@BeforeEach
	void open() throws Exception {
		home = EditorFixture.corpora("editing");
		ed = new EditorFixture(home);
		ed.open("corpus1", "a.tbf.xml");
	}

	@AfterEach
	void close() {
		ed.close();
	}

	/**
	 * Joins the wd values below n, so for the first sentence of the sample the result is "El gat
	 * menja .".
	 */
	String words(Node n) {
		return TBFNode.getAttributeRecursive(n, "wd");
	}

	/**
	 * Reads the editor's private sentence table by reflection; the same field is looked up again
	 * on each call rather than cached.
	 */
	Table sentences() throws Exception {
		return EditorFixture.get(ed.editor, "sentences");
	}

	Table attributes() throws Exception {
		return EditorFixture.get(ed.editor, "attributeTable");
	}

	/** Clicks a row of the sentence table. */
	void showSentence(int row) throws Exception {
		Table s = sentences();
		s.setSelection(row);
		Event e = new Event();
		e.item = s.getItem(row);
		s.notifyListeners(SWT.Selection, e);
		ed.flush();
	}

	@Test
	void openChoosesAnotherCorporaFolder() throws Exception {
		File other = ed.chooseOtherFolder("editing-other");
		assertEquals(1, ed.dirtree().getItemCount());
		assertEquals("corpusB", ed.dirtree().getItem(0).getText());
		Properties p = new Properties();
		p.loadFromXML(new java.io.FileInputStream("config.tbfeditor.xml"));
		assertEquals(other.getPath(), p.getProperty("homedir"));
	}

	@Test
	void openingAFileShowsSentencesAndFirstTree() throws Exception {
		assertEquals(2, sentences().getItemCount());
		assertEquals("El gat menja .", sentences().getItem(0).getText(1));
		assertEquals("1", sentences().getItem(1).getText(0));
		Tree t = ed.editor.getTree();
		assertEquals("sentence", t.getItem(0).getText(0));
		assertEquals(3, t.getItem(0).getItemCount());
		assertTrue(((TreeItem) ed.node(0, 0).getUserData("treeitem")).getExpanded());
		showSentence(1);
		assertTrue(((TreeItem) ed.node(1, 1).getUserData("treeitem")).getExpanded());
	}

	@Test
	void openingAFileWithoutLanguageAsksForIt() throws Exception {
		// Removing lng from the sample makes the editor ask for a language; the fixture's
		// getOption hands back the value in option. Writing that language into the document must
		// also mark the model modified.
		EditorFixture.write(new File(home, "corpus1/b.tbf.xml"), EditorFixture.SAMPLE.replace(" lng=\"ca\"", ""));
		ed.option = "es";
		ed.open("corpus1", "b.tbf.xml");
		assertEquals("es", TBFNode.getAttribute(ed.doc().getDocumentElement(), "lng"));
		assertTrue(ed.model.modified);
	}

	@Test
	void movingAroundFollowsSentenceTreeAndHover() throws Exception {
		// After sentence 1 is shown, the tree's data is that sentence element. Selecting its sn
		// fills the attribute table with the node name in row 0, column 1.
		showSentence(1);
		assertEquals(ed.node(1), ed.editor.getTree().getData());
		Node sn = ed.node(1, 0);
		ed.select(sn);
		assertEquals("sn", attributes().getItem(0).getText(1));
		String tip = ed.editor.getOperator().getTooltipForItem((TreeItem) ed.node(1).getUserData("treeitem"));
		assertEquals(" id=\"1\"", tip);
		TreeItem sentenceItem = (TreeItem) ed.node(1).getUserData("treeitem");
		ed.select(ed.node(1));
		// A double-click on the selected sentence item marks it with childrencollapsed and
		// collapses its sn. The popup entry expands that child again.
		ed.editor.getTree().notifyListeners(SWT.MouseDoubleClick, new Event());
		assertEquals(Boolean.TRUE, sentenceItem.getData("childrencollapsed"));
		assertFalse(((TreeItem) sn.getUserData("treeitem")).getExpanded());
		ed.popup(ed.editor.getTree().getMenu(), "Expand children");
		assertTrue(((TreeItem) sn.getUserData("treeitem")).getExpanded());
		// Starting from the sentence, next walks depth-first: first sn, then its n Això. Previous
		// goes back to sn.
		ed.editor.setNextNode(false);
		assertEquals(ed.node(1, 0), ed.editor.getSelectedTreeNodes()[0]);
		ed.editor.setNextNode(false);
		assertEquals(ed.node(1, 0, 0), ed.editor.getSelectedTreeNodes()[0]);
		ed.editor.setPrevNode(false);
		assertEquals(ed.node(1, 0), ed.editor.getSelectedTreeNodes()[0]);
	}

	@Test
	void saveWritesTheDocumentAndClearsTheMark() throws Exception {
		// Removing f leaves "El gat menja" and puts "(not saved)" in the title. The check on the
		// saved file takes the words before " Això", which keeps only the first sentence.
		ed.select(ed.node(0, 2));
		ed.click("Remove Subtree");
		assertTrue(ed.shell.getText().endsWith("(not saved)"));
		ed.menu("File", "Save");
		assertFalse(ed.shell.getText().contains("(not saved)"));
		assertEquals("El gat menja", words(EditorFixture.read(new File(home, "corpus1/a.tbf.xml")).getDocumentElement()).split(" Això")[0]);
		File copy = new File(home, "corpus1/copy.tbf.xml");
		// The fixture's askForFile returns this path and records the dialog style; SWT.SAVE must
		// be requested. After the save, corpus1 lists two files: a.tbf.xml and the copy.
		ed.file = copy.getPath();
		ed.menu("File", "Save as ...");
		assertEquals(SWT.SAVE, ed.fileStyle);
		assertEquals(words(ed.doc().getDocumentElement()), words(EditorFixture.read(copy).getDocumentElement()));
		assertEquals(2, ed.expand("corpus1").getItemCount());
	}

	@Test
	void exitOffersToSaveChanges() throws Exception {
		// With warnAnswers empty the fixture's warn answers true. Exit therefore saves, and the
		// file keeps 2 of the 3 children of the first sentence.
		ed.select(ed.node(0, 2));
		ed.click("Remove Subtree");
		ed.menu("File", "Exit");
		assertTrue(ed.warnings.contains("Save document to keep changes?"));
		assertTrue(ed.shell.isDisposed());
		Document saved = EditorFixture.read(new File(home, "corpus1/a.tbf.xml"));
		assertEquals(2, TBFNode.children(TBFNode.children(saved.getDocumentElement())[0]).length);
	}

	@Test
	void closingTheWindowOffersToSaveChanges() throws Exception {
		ed.select(ed.node(0, 2));
		ed.click("Remove Subtree");
		// The queued false declines the save offered on close, so the file on disk still has all 3
		// children.
		ed.warnAnswers.add(false);
		ed.shell.close();
		ed.flush();
		assertTrue(ed.warnings.contains("Save document to keep changes?"));
		assertEquals(3, TBFNode.children(TBFNode.children(EditorFixture.read(new File(home, "corpus1/a.tbf.xml")).getDocumentElement())[0]).length);
	}

	@Test
	void loadLabelsUsesAndStoresAnotherFile() throws Exception {
		// The labels file declares one node name, xyz, and must become the first possible node
		// name. Its path is stored as labeling in the config.
		File labels = new File("other-labels.xml").getAbsoluteFile();
		EditorFixture.write(labels, "<labels><node name=\"xyz\"/><attribute name=\"wd\" type=\"open\"/></labels>");
		ed.file = labels.getPath();
		ed.menu("Edit", "Load labels file ...");
		assertEquals(SWT.OPEN, ed.fileStyle);
		assertEquals("xyz", ed.model.getPossibleNodeNames(ed.doc()).getValues()[0]);
		Properties p = new Properties();
		p.loadFromXML(new java.io.FileInputStream("config.tbfeditor.xml"));
		assertEquals(labels.getPath(), p.getProperty("labeling"));
	}

	@Test
	void undoAndRedoRestoreDocumentStates() throws Exception {
		// Removing sn leaves "menja .". Undo and redo switch between that state and the full
		// sentence. A new edit after an undo must drop the redo entry.
		ed.select(ed.node(0, 0));
		ed.click("Remove Subtree");
		assertEquals("menja .", words(ed.node(0)));
		ed.click("Undo");
		assertEquals("El gat menja .", words(ed.node(0)));
		ed.click("Redo");
		assertEquals("menja .", words(ed.node(0)));
		ed.click("Undo");
		ed.select(ed.node(0, 2));
		ed.click("Remove Subtree");
		assertFalse(ed.editor.getOperator().redoable());
	}

	@Test
	void disabledUndoingRecordsNothing() throws Exception {
		// The first Edit > Enable undoing must leave wantundo on. The check item is then cleared
		// by hand and the entry sent again, so the removal that follows records no undo step. The
		// item is found by position: the second menu of the bar and the second entry in it.
		ed.menu("Edit", "Enable undoing");
		assertTrue(ed.model.wantundo);
		org.eclipse.swt.widgets.MenuItem check = ed.shell.getMenuBar().getItem(1).getMenu().getItem(1);
		check.setSelection(false);
		ed.menu("Edit", "Enable undoing");
		ed.select(ed.node(0, 2));
		ed.click("Remove Subtree");
		assertFalse(ed.editor.getOperator().undoable());
	}

	@Test
	void addChildAndAddParent() throws Exception {
		ed.select(ed.node(0, 0));
		// answer must be queued before the click, because Add Child opens a modal dialog and click
		// returns only after that dialog closes. Choosing the list entry and sending MouseUp picks
		// the name.
		ed.answer(s -> {
			List names = EditorFixture.find(s, List.class, l -> true);
			names.select(names.indexOf("relatiu - relative pronoun"));
			names.notifyListeners(SWT.MouseUp, new Event());
		});
		ed.click("Add Child");
		// The new child goes after El and gat, so it is at index 2 of sn, and it carries
		// elliptic=yes.
		Node added = ed.node(0, 0, 2);
		assertEquals("relatiu", added.getNodeName());
		assertEquals("yes", TBFNode.getAttribute(added, "elliptic"));
		// grup.verb and f are wrapped in a new S, so the sentence has 2 children. A single undo
		// reverts only the new parent; the relatiu added earlier stays.
		ed.select(ed.node(0, 1), ed.node(0, 2));
		ed.answer(s -> {
			List names = EditorFixture.find(s, List.class, l -> true);
			names.select(names.indexOf("S - clause"));
			names.notifyListeners(SWT.MouseUp, new Event());
		});
		ed.click("Add Parent");
		assertEquals("S", ed.node(0, 1).getNodeName());
		assertEquals("menja .", words(ed.node(0, 1)));
		assertEquals(2, TBFNode.children(ed.node(0)).length);
		ed.click("Undo");
		assertEquals("grup.verb", ed.node(0, 1).getNodeName());
		assertEquals("relatiu", ed.node(0, 0, 2).getNodeName());
	}

	@Test
	void removeSubtreeAndRemoveNode() throws Exception {
		// Remove Node lifts El and gat into the sentence, giving 4 children (n, n, grup.verb, f).
		// The words stay unchanged, and the shown tree has 4 items. After that, index 2 is
		// grup.verb, so removing its subtree drops menja.
		ed.select(ed.node(0, 0));
		ed.click("Remove Node");
		assertEquals("n", ed.node(0, 0).getNodeName());
		assertEquals(4, TBFNode.children(ed.node(0)).length);
		assertEquals("El gat menja .", words(ed.node(0)));
		assertEquals(4, ed.editor.getTree().getItem(0).getItemCount());
		ed.select(ed.node(0, 2));
		ed.click("Remove Subtree");
		assertEquals("El gat .", words(ed.node(0)));
	}

	@Test
	void downLeftAndDownRight() throws Exception {
		// Down Left puts grup.verb as the last child of sn (index 2), leaving sn and f. Down Right
		// on El is then expected to leave an element with wd gat as the first child of sn.
		ed.select(ed.node(0, 1));
		ed.click("Down Left");
		assertEquals("grup.verb", ed.node(0, 0, 2).getNodeName());
		assertEquals(2, TBFNode.children(ed.node(0)).length);
		ed.select(ed.node(0, 0, 0));
		ed.click("Down Right");
		assertEquals("gat", TBFNode.getAttribute(ed.node(0, 0, 0), "wd"));
	}

	@Test
	void leftAndRight() throws Exception {
		// Left moves f into the end of grup.verb, and Right takes it back to index 2 of the
		// sentence. Left on El takes it out of sn, in front of sn, and undo puts it back.
		ed.select(ed.node(0, 2));
		ed.click("Left");
		assertEquals("f", ed.node(0, 1, 1).getNodeName());
		ed.select(ed.node(0, 1, 1));
		ed.click("Right");
		assertEquals("f", ed.node(0, 2).getNodeName());
		ed.select(ed.node(0, 0, 0));
		ed.click("Left");
		assertEquals("El", TBFNode.getAttribute(ed.node(0, 0), "wd"));
		assertEquals("gat", words(ed.node(0, 1)));
		ed.click("Undo");
		assertEquals("El gat", words(ed.node(0, 0)));
	}

	@Test
	void moveAndMoveBrothers() throws Exception {
		// The order of selection matters: f is selected first, then grup.verb. Move puts f into
		// grup.verb at index 1. Move brothers leaves the sentence with a single child whose first
		// child is sn, and the word order is kept.
		ed.select(ed.node(0, 2), ed.node(0, 1));
		ed.click("Move");
		assertEquals("f", ed.node(0, 1, 1).getNodeName());
		ed.select(ed.node(0, 0), ed.node(0, 1));
		ed.click("Move brothers");
		assertEquals(1, TBFNode.children(ed.node(0)).length);
		assertEquals("El gat menja .", words(ed.node(0)));
		assertEquals("sn", ed.node(0, 0, 0).getNodeName());
	}

	@Test
	void dragAndDropMovesANodeWhenEnabled() throws Exception {
		Tree t = ed.editor.getTree();
		ed.select(ed.node(0, 2));
		// The fixture's press also ticks the check button before sending Selection. The drag
		// source and drop target are then fetched from the keys SWT stores them under on the tree.
		ed.press(ed.button("enable drag nodes"));
		DragSource ds = (DragSource) t.getData(DND.DRAG_SOURCE_KEY);
		DropTarget dt = (DropTarget) t.getData(DND.DROP_TARGET_KEY);
		// A drag is replayed by calling the listeners in SWT's order: dragSetData fills drag.data,
		// drop receives that data aimed at grup.verb, and dragFinished reports a move. The drop
		// must end with f as the second child of grup.verb, with the words unchanged.
		DragSourceEvent drag = EditorFixture.dndEvent(DragSourceEvent.class, ds, null);
		for (DragSourceListener l : ds.getDragListeners())
			l.dragSetData(drag);
		DropTargetEvent drop = EditorFixture.dndEvent(DropTargetEvent.class, dt, (TreeItem) ed.node(0, 1).getUserData("treeitem"));
		drop.data = drag.data;
		for (DropTargetListener l : dt.getDropListeners())
			l.drop(drop);
		drag.detail = DND.DROP_MOVE;
		for (DragSourceListener l : ds.getDragListeners())
			l.dragFinished(drag);
		ed.flush();
		assertEquals("f", ed.node(0, 1, 1).getNodeName());
		assertEquals(2, TBFNode.children(ed.node(0)).length);
		assertEquals("El gat menja .", words(ed.node(0)));
	}

	@Test
	void mergePrevPutsThePreviousSentenceUnderTheNode() throws Exception {
		// Merging at sn of sentence 1 leaves one sentence. That sentence's sn gets the earlier
		// sentence as an S at index 1, so the words read "Això El gat menja . és". With only one
		// sentence left, the button is expected to be disabled.
		showSentence(1);
		ed.select(ed.node(1, 0));
		ed.click("Merge prev");
		assertEquals(1, ed.model.treelist.getLength());
		assertEquals("S", ed.node(0, 0, 1).getNodeName());
		assertEquals("Això El gat menja . és", words(ed.node(0)));
		ed.select(ed.node(0, 0));
		assertFalse(ed.button("Merge prev").isEnabled());
	}

	@Test
	void splitBeforeAndAfter() throws Exception {
		// Split before at grup.verb moves El gat into a sentence of their own, making 3 sentences.
		// Split after at El then splits that sentence again, making 4.
		ed.select(ed.node(0, 1));
		ed.click("Split before");
		assertEquals(3, ed.model.treelist.getLength());
		assertEquals("El gat", words(ed.node(0)));
		assertEquals("menja .", words(ed.node(1)));
		showSentence(0);
		ed.select(ed.node(0, 0, 0));
		ed.click("Split after");
		assertEquals(4, ed.model.treelist.getLength());
		assertEquals("El", words(ed.node(0)));
		assertEquals("gat", words(ed.node(1)));
	}

	@Test
	void splitFileMovesTheSentencesFromThereOn() throws Exception {
		// Split file before at sentence 1 must ask for a save path. It leaves one sentence open
		// and writes sentence 1 to part.tbf.xml, keeping lng ca.
		File part = new File(home, "corpus1/part.tbf.xml");
		ed.file = part.getPath();
		showSentence(1);
		ed.select(ed.node(1));
		ed.click("Split file before");
		assertEquals(SWT.SAVE, ed.fileStyle);
		assertEquals(1, ed.model.treelist.getLength());
		Document d = EditorFixture.read(part);
		assertEquals("ca", d.getDocumentElement().getAttribute("lng"));
		assertEquals("Això és", words(d.getDocumentElement()));
	}

	@Test
	void splitTextAndJoinText() throws Exception {
		ed.select(ed.node(0, 1, 0));
		// A one-element array is used because the lambda cannot assign a captured local. It stays
		// true only if the Cancel and OK bounds, mapped into the dialog's coordinates, lie fully
		// inside its client area.
		boolean[] buttonsShown = { true };
		ed.answer(s -> {
			Text word = EditorFixture.find(s, Text.class, x -> x.getText().equals("menja"));
			// Underscores mark the split points in both the word and the lemma, so menja becomes
			// three v nodes (men, j, a), and the middle one gets lemma j. Joining the first two
			// puts the underscore back: "men_j".
			word.setText("men_j_a");
			EditorFixture.find(s, Text.class, x -> x.getText().equals("menjar")).setText("men_j_ar");
			for (String text : new String[] { "Cancel", "OK" }) {
				Button b = EditorFixture.find(s, Button.class, x -> x.getText().equals(text));
				Rectangle r = s.getDisplay().map(b.getParent(), s, b.getBounds());
				buttonsShown[0] &= s.getClientArea().intersection(r).equals(r);
				if (text.equals("OK"))
					b.notifyListeners(SWT.Selection, new Event());
			}
		});
		ed.click("Split text");
		assertTrue(buttonsShown[0]);
		assertEquals("men j a", words(ed.node(0, 1)));
		assertEquals("j", TBFNode.getAttribute(ed.node(0, 1, 1), "lem"));
		ed.select(ed.node(0, 1, 0), ed.node(0, 1, 1));
		ed.click("Join text");
		assertEquals("men_j a", words(ed.node(0, 1)));
		assertEquals("men_j", TBFNode.getAttribute(ed.node(0, 1, 0), "lem"));
	}

	/** Clicks the attribute table where a person would: a cell, or below the rows. */
	void clickAttributes(int row, int column) throws Exception {
		Table t = attributes();
		Event e = new Event();
		if (row < t.getItemCount()) {
			Rectangle r = t.getItem(row).getBounds(column);
			e.x = r.x + 2;
			e.y = r.y + r.height / 2;
		} else {
			Rectangle r = t.getItem(t.getItemCount() - 1).getBounds(0);
			e.x = r.x + 2;
			e.y = r.y + r.height * 2;
		}
		e.button = 1;
		t.notifyListeners(SWT.MouseDown, e);
		ed.flush();
	}

	/**
	 * Returns -1 when the node has no such attribute.
	 */
	int row(String attribute) throws Exception {
		TableItem[] items = attributes().getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].getText(0).equals(attribute))
				return i;
		return -1;
	}

	void choose(CCombo combo, String value) {
		// CCombo.select sends no event, so Selection is sent by hand for the editor's listener to
		// apply the value.
		combo.select(combo.indexOf(value));
		combo.notifyListeners(SWT.Selection, new Event());
		ed.flush();
	}

	CCombo combo() throws Exception {
		// Editors are created as children of the table; the first CCombo found that is not
		// disposed is taken as the open editor.
		return EditorFixture.find(attributes(), CCombo.class, c -> !c.isDisposed());
	}

	@Test
	void attributeTableAddsEditsRenamesAndRemoves() throws Exception {
		Node sn = ed.node(0, 0);
		ed.select(sn);
		// The attribute is added behind the editor's back, then selectedNodeChanged refreshes the
		// table. Choosing func sets suj and arg0 and removes els; switching to cd changes arg to
		// arg1. FocusOut on an open editor must leave the value as it was.
		TBFNode.newAttribute(sn, "els", "a1");
		ed.model.selectedNodeChanged(sn);
		clickAttributes(9, 0);
		choose(combo(), "func - syntactic function");
		assertEquals("suj", TBFNode.getAttribute(sn, "func"));
		assertEquals("arg0", TBFNode.getAttribute(sn, "arg"));
		assertFalse(TBFNode.hasAttribute(sn, "els"));
		choose(combo(), "cd - direct object");
		assertEquals("cd", TBFNode.getAttribute(sn, "func"));
		assertEquals("arg1", TBFNode.getAttribute(sn, "arg"));
		clickAttributes(row("func"), 1);
		combo().notifyListeners(SWT.FocusOut, new Event());
		assertEquals("cd", TBFNode.getAttribute(sn, "func"));
		clickAttributes(0, 1);
		combo().notifyListeners(SWT.FocusOut, new Event());
		assertEquals("sn", ed.node(0, 0).getNodeName());
		clickAttributes(row("func"), 1);
		choose(combo(), "atr - attribute");
		assertFalse(TBFNode.hasAttribute(sn, "arg"));
		clickAttributes(0, 1);
		// After the rename the node is looked up again by path rather than reusing sn. The row is
		// selected with MouseUp before Remove attribute so the button knows which attribute to
		// remove.
		choose(combo(), "S - clause");
		Node renamed = ed.node(0, 0);
		assertEquals("S", renamed.getNodeName());
		assertEquals("S", attributes().getItem(0).getText(1));
		ed.select(renamed);
		Table t = attributes();
		t.setSelection(row("func"));
		t.notifyListeners(SWT.MouseUp, new Event());
		ed.click("Remove attribute");
		assertFalse(TBFNode.hasAttribute(renamed, "func"));
	}

	@Test
	void attributeValueEditorsFollowTheType() throws Exception {
		Node n = ed.node(0, 0, 0);
		ed.select(n);
		TBFNode.newAttribute(n, "elliptic", "no");
		ed.model.selectedNodeChanged(n);
		clickAttributes(row("elliptic"), 1);
		// elliptic is edited with a check button and wd with a text field. In both cases a
		// Traverse with TRAVERSE_RETURN commits the value.
		Button check = EditorFixture.find(attributes(), Button.class, b -> true);
		check.setSelection(true);
		check.notifyListeners(SWT.Selection, new Event());
		Event ret = new Event();
		ret.detail = SWT.TRAVERSE_RETURN;
		check.notifyListeners(SWT.Traverse, ret);
		ed.flush();
		assertEquals("yes", TBFNode.getAttribute(n, "elliptic"));
		clickAttributes(row("wd"), 1);
		Text text = EditorFixture.find(attributes(), Text.class, x -> true);
		assertEquals("El", text.getText());
		text.setText("Els");
		text.notifyListeners(SWT.Traverse, ret);
		ed.flush();
		assertEquals("Els", TBFNode.getAttribute(n, "wd"));
	}

	@Test
	void setLanguageWritesEachFileAndKeepsTheOpenDocument() throws Exception {
		// b.tbf.xml gets the full sample, lng ca included. Set language with the answer es must
		// rewrite both files on disk, yet the open document must remain the same object, still ca
		// in memory.
		EditorFixture.write(new File(home, "corpus1/b.tbf.xml"), EditorFixture.SAMPLE);
		ed.option = "es";
		Document open = ed.doc();
		ed.dirtree().setSelection(ed.corpusItem("corpus1"));
		ed.dirPopup("Set language");
		ed.flush();
		for (String f : new String[] { "a.tbf.xml", "b.tbf.xml" })
			assertEquals("es", EditorFixture.read(new File(home, "corpus1/" + f)).getDocumentElement().getAttribute("lng"));
		assertTrue(open == ed.doc());
		assertEquals("ca", TBFNode.getAttribute(ed.doc().getDocumentElement(), "lng"));
		assertTrue(ed.warnings.contains("Language assigned to all files in corpus"));
	}

	@Test
	void repairBrokenCharsRedecodesWordsAndLemmas() throws Exception {
		// Only the first word of sentence 1 is damaged. The repair must restore it, leave gat
		// untouched and record an undo step.
		TBFNode.setAttValue(ed.node(1, 0, 0), "wd", "AixÃ²");
		ed.menu("Tools", "Repair broken chars");
		assertEquals("Això", TBFNode.getAttribute(ed.node(1, 0, 0), "wd"));
		assertEquals("gat", TBFNode.getAttribute(ed.node(0, 0, 1), "wd"));
		assertTrue(ed.editor.getOperator().undoable());
	}

	@Test
	void assignIdToSentencesNumbersThemByPosition() throws Exception {
		// One id is changed and the other removed. The tool renumbers the sentences by position,
		// giving 0 and 1, and the sentence table shows the new id.
		ed.node(0).getAttributes().getNamedItem("id").setNodeValue("7");
		TBFNode.removeAttribute(ed.node(1), "id");
		ed.menu("Tools", "Assign id to sentences ...");
		assertEquals("0", TBFNode.getAttribute(ed.node(0), "id"));
		assertEquals("1", TBFNode.getAttribute(ed.node(1), "id"));
		assertEquals("1", sentences().getItem(1).getText(0));
	}
}
