/*
 * Drives the editor through an EditorFixture and checks what a fresh start builds: the menu bar
 * order, the View and Tools entries, the single corpus in the directory tree and the settings
 * files written. A second test opens Help > About and Help > Contents. A third captures the
 * standard output of PluginFactory.main. Each GUI test keeps its fixture in ed so that the
 * after-each hook can close it even when an assertion fails midway.
 */
package org.ub.tbfeditor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.ub.tbfeditor.plugin.PluginFactory;

/** Jobs 1, 28 and 29: the start, the Help menu and the plug-in listing. */
public class StartTest {

	/**
	 * JUnit makes a new instance for each test, so this stays null in the plug-in listing test,
	 * which builds no fixture.
	 */
	EditorFixture ed;

	@AfterEach
	void close() {
		if (ed != null)
			ed.close();
	}

	/**
	 * Returns the item texts of the cascade's drop-down menu in menu order; an item without a menu
	 * makes getMenu() return null and this throws.
	 */
	static List<String> entries(MenuItem cascade) {
		List<String> texts = new ArrayList<String>();
		for (MenuItem mi : cascade.getMenu().getItems())
			texts.add(mi.getText());
		return texts;
	}

	@Test
	void startFillsMenusCorporaAndSettings() throws Exception {
		File home = EditorFixture.corpora("start");
		ed = new EditorFixture(home);
		List<String> bar = new ArrayList<String>();
		for (MenuItem mi : ed.shell.getMenuBar().getItems())
			bar.add(mi.getText());
		assertEquals(Arrays.asList("File", "Edit", "Repositories", "View", "Tools", "Help"), bar);
		// Index 3 is View only because the bar order asserted just above holds.
		List<String> view = entries(ed.shell.getMenuBar().getItem(3));
		assertEquals(4, view.size());
		// Together with the size check, this pins the menu to exactly these four entries, in any
		// order.
		assertTrue(view.containsAll(Arrays.asList("Func/Arg/Tem", "Named entities", "Coreference", "Wordnet Synsets")));
		List<String> tools = entries(ed.shell.getMenuBar().getItem(4));
		assertEquals(4, tools.size());
		assertTrue(tools.containsAll(Arrays.asList("Repair broken chars", "Coreference annotator",
				"Assign id to sentences ...", "Sense annotator by lema")), tools.toString());
		assertEquals(1, ed.dirtree().getItemCount());
		assertEquals("corpus1", ed.dirtree().getItem(0).getText());
		// Checked relative to the working directory, not the corpora home.
		assertTrue(new File("config.tbfeditor.xml").exists());
		assertTrue(new File(home, "info.xml").exists());
		assertTrue(ed.model.getPossibleNodeNames(ed.model.d).getValues().length > 0);
	}

	@Test
	void helpShowsAboutAndPointsAtContents() throws Exception {
		ed = new EditorFixture(EditorFixture.corpora("help"));
		ed.menu("Help", "About");
		Shell about = null;
		// The About dialog is taken to be a shell other than the main one whose parent is the main
		// shell; if there are several, the last wins, and if there are none, about stays null.
		for (Shell s : ed.display.getShells())
			if (s != ed.shell && s.getParent() == ed.shell)
				about = s;
		Label status = EditorFixture.find(about, Label.class, l -> l.getText().startsWith("Vers"));
		assertTrue(status != null);
		ed.menu("Help", "Contents");
		// Contents is expected to record a warning naming the help page as the first warning.
		assertTrue(ed.warnings.get(0).contains("help/index.html"));
	}

	@Test
	void pluginFactoryListsPluginsAndDecorators() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and put back in the finally block, so the runner's
		// output is restored even if main throws.
		System.setOut(new PrintStream(buf));
		try {
			PluginFactory.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// \R matches any line break, including \r\n, and split drops trailing empty strings, so a
		// final newline adds no line.
		List<String> lines = Arrays.asList(buf.toString().split("\\R"));
		assertEquals(8, lines.size(), lines.toString());
		assertTrue(lines.containsAll(Arrays.asList("Repair broken chars", "Func/Arg/Tem", "Wordnet Synsets")));
	}
}
