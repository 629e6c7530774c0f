/*
 * Each test loads the test synsets into WordNet, connects the editor and opens corpus1/a.tbf.xml
 * in a fresh fixture. The first test walks the Wordnet Synsets panel, clicking sense buttons found
 * by their data and checking the written sense attribute and where the selection moves. The other
 * two queue a prompt answer and a callback with answer before firing the sense annotator by lemma.
 * The callback receives the annotator's shell, waits for its rows, records what it sees into
 * one-element arrays and disposes the shell, and the assertions run after the menu call returns.
 */
package org.ub.tbfeditor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.ub.tbfeditor.common.TBFNode;
import org.ub.wn.WordNetData;
import org.w3c.dom.Document;

/** Jobs 23 and 25: the WordNet sense panel and the sense annotator by lemma. */
public class WordnetJobsTest {

	File home;
	EditorFixture ed;

	@BeforeEach
	void open() throws Exception {
		// WordNetData.load resets the tables and selects Catalan before the editor connects.
		WordNetData.load();
		TBFEditor.connectWordnet();
		home = EditorFixture.corpora("wordnet");
		ed = new EditorFixture(home);
		ed.open("corpus1", "a.tbf.xml");
	}

	@AfterEach
	void close() {
		ed.close();
	}

	/**
	 * Sense buttons are driven by a left-button MouseDown rather than a selection event; the flush
	 * lets the panel's reaction finish before the next assertion.
	 */
	void mouseDown(Button b) {
		Event e = new Event();
		e.button = 1;
		b.notifyListeners(SWT.MouseDown, e);
		ed.flush();
	}

	@Test
	void sensePanelListsTheSynsetsOfTheLemmaAndWritesSense() throws Exception {
		ed.menu("View", "Wordnet Synsets");
		Composite panel = EditorFixture.get(ed.editor, "theannotatorpanel");
		// Opening the panel selects the first word node; the "None found" label means its lemma
		// has no synsets.
		assertSame(ed.node(0, 0, 0), ed.editor.getSelectedTreeNodes()[0]);
		assertNotNull(EditorFixture.find(panel, Label.class, l -> l.getText().equals("None found")));
		ed.press(ed.button("Next"));
		assertSame(ed.node(0, 0, 1), ed.editor.getSelectedTreeNodes()[0]);
		// "felí domèstic" is the Catalan gloss of synset 00001n loaded by WordNetData.
		assertNotNull(EditorFixture.find(panel, Label.class, l -> l.getText().equals("felí domèstic")));
		// Clicking writes the button's data as the sense and moves the selection on to node
		// (1,0,0).
		mouseDown(EditorFixture.find(panel, Button.class, b -> "16:00001".equals(b.getData())));
		assertEquals("16:00001", TBFNode.getAttribute(ed.node(0, 0, 1), "sense"));
		assertSame(ed.node(1, 0, 0), ed.editor.getSelectedTreeNodes()[0]);
		// Whatever the button holds as data, here "C2", is written to the sense attribute
		// unchanged.
		mouseDown(EditorFixture.find(panel, Button.class, b -> "C2".equals(b.getData())));
		assertEquals("C2", TBFNode.getAttribute(ed.node(1, 0, 0), "sense"));
	}

	/** The rows of the sense annotator, once its scan of the corpus has found one, and the first one fetched. */
	Table rows(Shell s) {
		Table rows = EditorFixture.find(s, Table.class, t -> t.getColumnCount() == 3);
		// Waits at most 100 rounds of 20 ms, about two seconds, flushing events each round,
		// because the scan fills the table only after the shell is shown.
		for (int i = 0; i < 100 && rows.getItemCount() == 0; i++) {
			ed.flush();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		assertEquals(1, rows.getItemCount());
		// Reading the text makes the table fetch its first row; the flush lets that fetch complete
		// before the caller inspects the shell.
		rows.getItem(0).getText();
		ed.flush();
		return rows;
	}

	@Test
	void senseAnnotatorByLemmaWritesTheSenseAndSaves() throws Exception {
		// The queued prompt answer is the lemma the annotator asks for.
		ed.prompts.add("gat");
		// A one-element array lets the lambda hand its result back to the test body.
		String[] relation = new String[1];
		ed.answer(s -> {
			rows(s);
			for (Shell info : s.getShells()) {
				Table rels = EditorFixture.find(info, Table.class, t -> t.getColumnCount() == 3);
				// Only the first child shell with a non-empty three-column table is recorded, as
				// source column plus target column.
				if (rels != null && rels.getItemCount() > 0 && relation[0] == null)
					relation[0] = rels.getItem(0).getText(0) + " " + rels.getItem(0).getText(1);
			}
			mouseDown(EditorFixture.find(s, Button.class, b -> "16.00001n".equals(b.getData())));
			s.dispose();
		});
		ed.menu("Tools", "Sense annotator by lema");
		// Expected from the single relation row in WordNetData: relation 1, hypernym, from 00001n
		// to 00003n.
		assertEquals("hypernym 00003n", relation[0]);
		Document saved = EditorFixture.read(new File(home, "corpus1/a.tbf.xml"));
		// Only the second n element receives the chosen sense; the first keeps an empty sense
		// attribute.
		assertEquals("16.00001n", TBFNode.getAttribute(saved.getElementsByTagName("n").item(1), "sense"));
		assertTrue(TBFNode.getAttribute(saved.getElementsByTagName("n").item(0), "sense").equals(""));
	}

	@Test
	void senseAnnotatorMarksTheLastWordOfASentence() throws Exception {
		ed.prompts.add("ser");
		String[] marked = new String[1];
		ed.answer(s -> {
			rows(s);
			// The marked word is read from the first style range of the sentence's text, which
			// must be the last word.
			StyledText text = EditorFixture.find(s, StyledText.class, t -> t.getText().equals("Això és"));
			StyleRange r = text.getStyleRanges()[0];
			marked[0] = text.getText().substring(r.start, r.start + r.length);
			s.dispose();
		});
		ed.menu("Tools", "Sense annotator by lema");
		assertEquals("és", marked[0]);
	}
}
