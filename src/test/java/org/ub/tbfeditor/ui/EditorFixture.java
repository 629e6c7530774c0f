package org.ub.tbfeditor.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.ub.tbfeditor.common.TBFModel;
import org.ub.tbfeditor.common.XMLDocFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Starts the editor as TBFEditor.main does, on a corpora folder made by the test, and drives it
 * through its widgets. Only the native message, option, file and prompt dialogs are answered by
 * the test instead of a person.
 */
public class EditorFixture {

	public static final String SAMPLE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<article lng=\"ca\">\n"
			+ "<sentence id=\"0\"><sn><n wd=\"El\" lem=\"el\"/><n wd=\"gat\" lem=\"gat\"/></sn>"
			+ "<grup.verb><v wd=\"menja\" lem=\"menjar\"/></grup.verb><f wd=\".\" lem=\".\"/></sentence>\n"
			+ "<sentence id=\"1\"><sn><n wd=\"Això\" lem=\"això\"/></sn><grup.verb><v wd=\"és\" lem=\"ser\"/></grup.verb></sentence>\n"
			+ "</article>\n";

	public final Display display = Display.getDefault();
	public final List<String> warnings = new ArrayList<String>();
	public final Deque<Boolean> warnAnswers = new ArrayDeque<Boolean>();
	public final Deque<String> prompts = new ArrayDeque<String>();
	public String option = "ca", file, directory;
	public int fileStyle;
	public Shell shell;
	public TBFEditor editor;
	public TBFModel model;

	/**
	 * A corpora folder under the working directory with corpus1/a.tbf.xml holding SAMPLE.
	 */
	public static File corpora(String name) throws Exception {
		File home = new File(name).getAbsoluteFile();
		deleteAll(home);
		new File(home, "corpus1").mkdirs();
		write(new File(home, "corpus1/a.tbf.xml"), SAMPLE);
		return home;
	}

	public static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static void deleteAll(File f) {
		File[] sons = f.listFiles();
		if (sons != null)
			for (File s : sons)
				deleteAll(s);
		f.delete();
	}

	public static Document read(File f) throws Exception {
		return XMLDocFactory.readFromFile(f.getAbsolutePath());
	}

	/**
	 * Writes config.tbfeditor.xml for that folder and the shipped nodenames.xml, then builds the
	 * editor in its shell.
	 */
	public EditorFixture(File home) throws Exception {
		Properties p = new Properties();
		p.setProperty("homedir", home.getAbsolutePath());
		p.setProperty("labeling", new File(System.getProperty("project.dir", ".."), "nodenames.xml").getAbsolutePath());
		p.setProperty("columnlabeler", TBFModel.DEFAULT_LABELER);
		p.storeToXML(new FileOutputStream("config.tbfeditor.xml"), "test");
		shell = new Shell(display);
		Field f = TBFEditor.class.getDeclaredField("shell");
		f.setAccessible(true);
		f.set(null, shell);
		editor = new TBFEditor(shell, SWT.NONE) {
			public boolean warn(String message) {
				warnings.add(message);
				return warnAnswers.isEmpty() ? true : warnAnswers.poll();
			}

			public String getOption(String message, String[] options, String[] descriptions) {
				return option;
			}

			public String askForFile(String s, String[] extensions, String defpath, int style) {
				fileStyle = style;
				return file;
			}

			public String askForDirectory(String s, String defpath) {
				return directory;
			}

			public String prompt(String message, String defvalue, boolean password) {
				return prompts.poll();
			}
		};
		model = get(editor, "model");
		shell.setLayout(new org.eclipse.swt.layout.FillLayout());
		shell.setSize(1200, 900);
		shell.open();
		flush();
	}

	/** A new corpora folder with an empty corpusB, chosen through File > Open. */
	public File chooseOtherFolder(String name) {
		File other = new File(name).getAbsoluteFile();
		deleteAll(other);
		new File(other, "corpusB").mkdirs();
		directory = other.getPath();
		menu("File", "Open");
		return other;
	}

	public void close() {
		if (!shell.isDisposed())
			shell.dispose();
		flush();
	}

	public void flush() {
		while (display.readAndDispatch())
			;
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Widget> T find(Composite root, Class<T> type, Predicate<T> test) {
		for (Control c : root.getChildren()) {
			if (type.isInstance(c) && test.test((T) c))
				return (T) c;
			if (c instanceof Composite) {
				T found = find((Composite) c, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	public Button button(String text) {
		return find(shell, Button.class, b -> b.getText().equals(text) && b.isVisible());
	}

	public void send(Widget w, int type) {
		w.notifyListeners(type, new Event());
		flush();
	}

	/** Clicks a tool button: its listener acts on mouse up, Move and Move brothers on mouse down. */
	public void click(String text) {
		Button b = button(text);
		send(b, SWT.MouseDown);
		send(b, SWT.MouseUp);
	}

	/** Presses an annotator or dialog button, which listens for selection; a radio or check gets ticked. */
	public void press(Button b) {
		if ((b.getStyle() & (SWT.RADIO | SWT.CHECK)) != 0)
			b.setSelection(true);
		send(b, SWT.Selection);
	}

	/** Chooses File > Open and the like, by the texts of the menu bar entries. */
	public void menu(String... path) {
		Menu m = shell.getMenuBar();
		MenuItem item = null;
		for (String text : path) {
			item = null;
			for (MenuItem mi : m.getItems())
				if (mi.getText().equals(text))
					item = mi;
			if (item == null)
				throw new AssertionError("No menu entry " + text);
			m = item.getMenu();
		}
		send(item, SWT.Selection);
	}

	public Tree dirtree() throws Exception {
		return get(editor, "dirtree");
	}

	public TreeItem corpusItem(String corpus) throws Exception {
		for (TreeItem ti : dirtree().getItems())
			if (ti.getText().equals(corpus))
				return ti;
		throw new AssertionError("No corpus " + corpus);
	}

	/** Expands a corpus in the directory tree as a click on its arrow does. */
	public TreeItem expand(String corpus) throws Exception {
		TreeItem ci = corpusItem(corpus);
		ci.setExpanded(true);
		Event e = new Event();
		e.item = ci;
		dirtree().notifyListeners(SWT.Expand, e);
		flush();
		return ci;
	}

	public void selectInDirTree(TreeItem ti) throws Exception {
		dirtree().setSelection(ti);
		Event e = new Event();
		e.item = ti;
		dirtree().notifyListeners(SWT.Selection, e);
		flush();
	}

	/** Expands the corpus and clicks the file. */
	public void open(String corpus, String name) throws Exception {
		for (TreeItem ti : expand(corpus).getItems())
			if (ti.getText().equals(name)) {
				selectInDirTree(ti);
				return;
			}
		throw new AssertionError("No file " + name);
	}

	/** Chooses an entry of the directory tree popup on the selected item. */
	public void dirPopup(String text) throws Exception {
		popup(dirtree().getMenu(), text);
	}

	public void popup(Menu m, String text) {
		send(m, SWT.Show);
		for (MenuItem mi : m.getItems())
			if (mi.getText().equals(text)) {
				send(mi, SWT.Selection);
				return;
			}
		throw new AssertionError("No popup entry " + text);
	}

	public Document doc() {
		return model.d;
	}

	/** The element at that path of element indexes below the document element. */
	public Node node(int... path) {
		Node n = doc().getDocumentElement();
		for (int i : path)
			n = org.ub.tbfeditor.common.TBFNode.children(n)[i];
		return n;
	}

	/** Selects the nodes in the shown tree one after the other, as ctrl-clicks do. */
	public void select(Node... nodes) {
		Tree t = editor.getTree();
		TreeItem[] items = new TreeItem[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			items[i] = (TreeItem) nodes[i].getUserData("treeitem");
			TreeItem[] sel = new TreeItem[i + 1];
			System.arraycopy(items, 0, sel, 0, i + 1);
			t.setSelection(sel);
			Event e = new Event();
			e.item = items[i];
			t.notifyListeners(SWT.Selection, e);
			flush();
		}
	}

	/** Answers the next dialog that the editor's shell opens, from inside its event loop. */
	public void answer(Consumer<Shell> answer) {
		answer(shell, answer);
	}

	/**
	 * Answers the next dialog opened over parent, once it has been seen open on an earlier tick:
	 * GTK runs timers inside Shell.open, where a dialog that closed at once would not yet be in
	 * its own event loop.
	 */
	public void answer(Shell parent, Consumer<Shell> answer) {
		display.timerExec(100, new Runnable() {
			public void run() {
				if (parent.isDisposed())
					return;
				for (Shell s : parent.getShells())
					if (!s.isDisposed() && s.isVisible() && s.getData("answered") == null) {
						if (s.getData("seen") == null) {
							s.setData("seen", true);
							break;
						}
						s.setData("answered", true);
						answer.accept(s);
						return;
					}
				display.timerExec(100, this);
			}
		});
	}

	/** A drag or drop event as SWT hands it to the listeners; a drop is aimed at the middle of item. */
	public static <T> T dndEvent(Class<T> type, Widget source, TreeItem item) throws Exception {
		Class<?> c = Class.forName("org.eclipse.swt.dnd.DNDEvent");
		Constructor<?> k = c.getDeclaredConstructor();
		k.setAccessible(true);
		Event e = (Event) k.newInstance();
		e.widget = source;
		e.item = item;
		if (item != null) {
			org.eclipse.swt.graphics.Rectangle r = item.getBounds();
			org.eclipse.swt.graphics.Point p = item.getParent().toDisplay(r.x + 2, r.y + r.height / 2);
			e.x = p.x;
			e.y = p.y;
		}
		return type.getConstructor(c).newInstance(e);
	}
}
