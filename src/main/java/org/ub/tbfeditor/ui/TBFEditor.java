/*
 * Builds and drives the main SWT window of a tree-bank annotation editor: a directory tree of
 * corpora and files with repository sync icons, a sentence table, one syntax Tree per sentence, a
 * panel of edit buttons and an attribute table. The constructor creates the TBFModel (retrying on
 * failure), builds the widgets, fills the corpus list and schedules a periodic status refresh on
 * the UI thread. The model calls back through IModelListener methods such as setSentenceList,
 * setNode and nodeChanged, while user edits go to the ITreeOperation returned lazily by
 * getOperator. DOM nodes and widgets point at each other through user-data keys such as
 * "treeitem", "sentenceitem", "tree", "sentencenode" and "attitem", which the refresh methods use
 * to reuse widgets instead of rebuilding them. The static shell must be created by main before the
 * constructor runs, because the constructor and initGUI attach to it directly.
 */
package org.ub.tbfeditor.ui;

import com.cloudgarden.resource.SWTResourceManager;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.java.manu.StringUtils;
import org.ub.tbfeditor.common.AttributeData;
import org.ub.tbfeditor.common.CorpusRepository;
import org.ub.tbfeditor.common.IModelListener;
import org.ub.tbfeditor.common.ITBFui;
import org.ub.tbfeditor.common.ITreeOperation;
import org.ub.tbfeditor.common.TBFModel;
import org.ub.tbfeditor.common.TBFNode;
import org.ub.tbfeditor.common.TbfXmlFilenameFilter;
import org.ub.tbfeditor.plugin.IPlugin;
import org.ub.tbfeditor.plugin.PluginFactory;
import org.ub.tbfeditor.plugin.TreeColumnDecorator;
import org.ub.wn.WordNet;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Main class of the TBF editor and entry point to the program
 */

public class TBFEditor extends org.eclipse.swt.widgets.Composite implements
		IModelListener, ITBFui {

	/**
	 * Shown as status text in the splash screen at startup and in the About dialog.
	 */
	private static final String VERSIO = "Versió 3.7.9";
	/**
	 * Base window title; setFile appends " - " and the file name, and setModified appends or
	 * strips the unsaved marker.
	 */
	private static String TBFEDITOR = "AnCoraPipe";

	private Menu menu1;
	private SashForm dirtree_sentences;
	private MenuItem aboutMenuItem;
	private MenuItem contentsMenuItem;
	private Menu helpMenu;
	private MenuItem helpMenuItem;
	private MenuItem exitMenuItem;
	private MenuItem saveFileMenuItem;
	private MenuItem saveAsFileMenuItem;
	private MenuItem openFileMenuItem;
	private MenuItem connectFileMenuItem;
	private Tree dirtree;
	private Composite treespanel;
	private ScrolledComposite scrolledComposite1;
	private TableColumn sentence;
	private TableColumn id;
	/**
	 * Root TreeItem of the most recently built sentence tree; updateAttTable relabels this item
	 * after each attribute refresh.
	 */
	private TreeItem root;
	private TreeColumn wordColumn;
	private TreeColumn lemaColumn;
	private TreeColumn arbreColumn;
	/**
	 * Every per-sentence Tree created since the last file load; setSentenceList disposes all of
	 * them and replaces the list, so it stays null until the first file is loaded.
	 */
	private ArrayList<Tree> trees;
	/**
	 * Created on demand by getOperator and cleared when the shell closes, so callers always go
	 * through getOperator rather than reading this field.
	 */
	private ITreeOperation treeoperator;
	private UiAnnotator treeannotator;
	private TreeColumnDecorator decorator;
	private Table sentences;
	private SashForm sentences_tree;
	private Menu fileMenu;
	private Button tbAddNode;
	private MenuItem menuItem1;
	private Menu menu4;
	private MenuItem viewMenu;
	private MenuItem toolsMenuItem;
	private Menu menu3;
	private MenuItem toolsMenu;
	private MenuItem get;
	private MenuItem put;
	private MenuItem connect;
	private MenuItem remove;
	private MenuItem removefromserver;
	private MenuItem setlanguage;
	private MenuItem changeLabelsEditMenu;
	private Menu menu2;
	private MenuItem editMenu;
	private Button attbRemove;
	private Button tbDownRight;
	private Button tbDownLeft;
	private Group attTableContainer;
	private SashForm button_attribute;
	private TableColumn atvalueColumn;
	private TableColumn atnameColumn;
	private Table attributeTable;
	private Button tbJoinText;
	private Button tbSplitText;
	private Button tbSplitAfter;
	private Button tbSplitBefore;
	private Button tbMergePost;
	private Button tbMergePrev;
	private Button tbRedo;
	private Button tbUndo;
	private Button tbMove;
	private Button tbRight;
	private Button tbLeft;
	private Button tbRemove;
	private SashForm tools_tree;
	private MenuItem fileMenuItem;
	private TableEditor attValueEditor;
	/**
	 * Static because main creates it before the editor exists; the constructor and initGUI
	 * register listeners and menus on it.
	 */
	private static Shell shell;
	private Composite composite1;
	private ScrolledComposite buttonpane;
	private Composite theannotatorpanel;
	private Composite annotationpanel;
	private Menu menu5;
	private MenuItem menuRepositoris;
	/**
	 * Set by the constructor's retry loop; every handler below assumes it is non-null.
	 */
	private TBFModel model;
	/**
	 * Second column of each sentence tree; its "decorator" data is swapped whenever the View menu
	 * changes the annotation decorator.
	 */
	private TreeColumn fatColumn;
	private MenuItem connectAllFileMenuItem;
	/**
	 * Decides whether the left tool pane shows the button and attribute panel or the panel built
	 * by a decorator's annotator.
	 */
	private StackLayout annotationpanellayout;
	/**
	 * Static colour created on the default Display when the class loads and shared by every tree
	 * and table that uses the selection painter below.
	 */
	private static Color SELECTED_COLOR = new Color(Display.getDefault(), 170,
			150, 250);
	/**
	 * EraseItem painter used by the directory tree, the sentence table and every sentence tree to
	 * draw selected rows in a fixed colour instead of the platform highlight.
	 */
	private static Listener backgroundForSelectionListener = new Listener() {
		public void handleEvent(Event event) {
			// Rows that are not selected keep the default drawing.
			if ((event.detail & SWT.SELECTED) == 0)
				return; // item not selected

			Color c = SELECTED_COLOR;
			if (event.widget instanceof Tree) {
				Tree t = (Tree) event.widget;
				ArrayList<TreeItem> selected = (ArrayList<TreeItem>) t
						.getData("selectednodes");
				// The last entry of the tree's "selectednodes" list is the target of Move and Move
				// brothers; when two or more items are selected it gets a red fill, e.g. clicking
				// A then ctrl-clicking B paints A purple and B red.
				if (selected != null && selected.size() > 1
						&& selected.get(selected.size() - 1) == event.item) {
					c = SWTResourceManager.getColor(255, 100, 100);
				}
			}

			event.gc.setBackground(c);
			event.gc.setForeground(SWTResourceManager.getColor(0, 0, 0));
			Rectangle bounds = event.getBounds();
			event.gc.fillRectangle(bounds);

			// disable default smooth scheme for selection:
			event.detail &= ~SWT.BACKGROUND;
			event.detail &= ~SWT.SELECTED;
			event.detail &= ~SWT.FOCUSED;
		}
	};

	private Button tbEnableDragNodes;
	private Button tbAddParentNode;
	private Button tbRemoveNode;
	private Button tbMoveUnder;

	private MenuItem collapsechildren;
	private MenuItem expandchildren;
	private Button tbSplitFileAfter;
	private Button tbSplitFileBefore;

	/**
	 * Order matters: the model must exist before initGUI builds listeners that use it, and
	 * loadCorpora needs the directory tree that initGUI creates.
	 */
	public TBFEditor(Composite parent, int style) {
		super(parent, style);

		SWTResourceManager.registerResourceUser(this);

		// Keeps trying to build the model until it succeeds; declining the retry dialog ends the
		// process with status -1.
		while (model == null) {
			try {
				model = new TBFModel(this);
				model.addListener(this);
				// At this point fatColumn does not exist yet, so setDecorator only stores the
				// decorator and the exception from updating the column is caught inside it.
				setDecorator(PluginFactory.getDecorator(model.columndecorator));
			} catch (Exception e) {
				// could not load
				if (!warn("Unable to load the data. Retry?")) {
					System.exit(-1);
				}
				e.printStackTrace();
			}
		}

		initGUI();

		loadCorpora();

		// this thread works as a cron. Executes every three minutes
		shell.getDisplay().asyncExec(new Thread() {
			public void run() {
				this.setPriority(Thread.MIN_PRIORITY);

				// Status checks are skipped while the model reports a repository transfer in
				// progress, so icons are not recomputed in the middle of an upload or download.
				if (model.getRepositoryBusy()) {
					System.err
							.println("Skipping reset status. Repository seems busy");
					shell.getDisplay().timerExec(10000, this);
					return;
				}

				// if not busy we can check the status of repositories to update
				// icons
				model.resetFileStatus();
				// reset icons in directory tree
				resetDirTreeItems(true);
				shell.redraw();

				shell.getDisplay().timerExec(180000, this);
			}
		});
	}

	/**
	 * Builds every widget and menu; any exception is printed and swallowed, which leaves whatever
	 * part of the GUI was built before the failure.
	 */
	private void initGUI() {
		try {
			setSize(795, 410);
			setBackground(SWTResourceManager.getColor(192, 192, 192));
			FillLayout thisLayout = new FillLayout(org.eclipse.swt.SWT.HORIZONTAL);
			this.setLayout(thisLayout);
			// On close, offers to save when the operator reports unsaved changes, then lets the
			// model release its resources and drops the operator.
			shell.addShellListener(new ShellAdapter() {
				public void shellClosed(ShellEvent arg0) {
					if (getOperator() != null && !getOperator().isSaved()) {
						saveChangesIfDesired();
					}

					// ensure model deletes it's resources

					model.finalize();
					// and treeoperator
					treeoperator = null;
				}
			});
			{
				// Horizontal sash: directory tree on the left, sentence table plus editing area on
				// the right, weighted 1:5 at the end of this block.
				dirtree_sentences = new SashForm(this, 0);
				dirtree_sentences.setSize(20, 30);
				{
					dirtree = new Tree(dirtree_sentences, SWT.V_SCROLL
							| SWT.H_SCROLL);
					dirtree.setToolTipText("Arbre de drectoris");
					dirtree.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent evt) {
							dirtreeWidgetSelected(evt);
						}
					});
					dirtree.addTreeListener(new TreeAdapter() {
						public void treeExpanded(TreeEvent evt) {
							dirtreeTreeExpanded(evt);
						}
					});

					dirtree.addListener(SWT.EraseItem,
							backgroundForSelectionListener);

					{
						// Popup for the directory tree; menuShown stores the selected TreeItem as
						// the menu's "treeitem" data, and each action below reads it back from its
						// parent menu.
						Menu dirtreeMenu = new Menu(shell, SWT.POP_UP);

						// Download: refuses when the file is missing on the server and asks for
						// confirmation when the local copy is newer, since downloading would
						// overwrite local changes.
						get = new MenuItem(dirtreeMenu, SWT.POP_UP);
						get.setText("Download from repository");
						get.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent evt) {
								TreeItem ti = (TreeItem) ((MenuItem) evt.widget)
										.getParent().getData("treeitem");
								if (ti == null)
									return;
								File f = (File) ti.getData("file");
								File corpus = (File) ti.getData("corpus");

								if (model.getFileStatus(corpus, f) == CorpusRepository.DONT_EXIST_IN_SERVER) {
									warn("L'arxiu no existeix al servidor");
									return;
								} else if (model.getFileStatus(corpus, f) == CorpusRepository.NEWER_THAN_SERVER) {
									if (!warn("Sembla que la còpia local d'aquest arxiu és més nova que la del servidor. \n"
											+ "Baixar l'arxiu podria significar la pèrdua dels canvis efectuats localment.\n"
											+ "Continuar?")) {
										return;
									}
								}

								// After a transfer the cached status of this file is recomputed
								// and only this item's icon and label are refreshed.
								try {
									model.getFromRepository(corpus, f);
									model.resetFileStatus(corpus, f);
									resetDirTreeItem(ti);
								} catch (Exception e) {
									e.printStackTrace();
									warn(e.getMessage());
								}
							}
						});

						// Upload: mirror of the download action, refusing when there is no local
						// copy and confirming when the server copy is newer.
						put = new MenuItem(dirtreeMenu, SWT.POP_UP);
						put.setText("Upload to repository");
						put.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent evt) {
								TreeItem ti = (TreeItem) ((MenuItem) evt.widget)
										.getParent().getData("treeitem");
								if (ti == null)
									return;
								File f = (File) ti.getData("file");
								File corpus = (File) ti.getData("corpus");

								if (model.getFileStatus(corpus, f) == CorpusRepository.DONT_EXIST_IN_LOCAL) {
									warn("L'arxiu no existeix en la c\ufffdpia local del corpus");
									return;
								} else if (model.getFileStatus(corpus, f) == CorpusRepository.OLDER_THAN_SERVER) {
									if (!warn("Sembla que la còpia d'aquest arxiu en el servidor és més nova. \n"
											+ "Pujar l'arxiu podria significar la pèrdua dels canvis fets per altres usuaris.\n"
											+ "Continuar?")) {
										return;
									}
								}

								try {
									model.putIntoRepository(corpus, f);
									model.resetFileStatus(corpus, f);
									resetDirTreeItem(ti);
								} catch (Exception e) {
									e.printStackTrace();
									warn(e.getMessage());
								}
							}
						});

						// Connect: a corpus with no stored repository data opens the connection
						// dialog for that corpus name; otherwise the model reconnects from what it
						// already knows.
						connect = new MenuItem(dirtreeMenu, SWT.POP_UP);
						connect.setText("Connect to repository");
						connect.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent evt) {
								TreeItem ti = (TreeItem) ((MenuItem) evt.widget)
										.getParent().getData("treeitem");
								if (ti == null)
									return;
								File corpus = (File) ti.getData("corpus");
								try {
									if (model.getCorpusStatus(corpus) == CorpusRepository.NO_INFO) {
										connectCorpus(corpus.getName());
									} else {
										model.connectCorpus(corpus);
									}
								} catch (Exception e) {
									e.printStackTrace();
									warn(e.getMessage());
								}
								// Statuses are recomputed even when connecting failed, so icons
								// show the current state either way.
								model.resetFileStatus(corpus);

								// reset items in tree!
								if (ti.getData("file") != null)
									ti = ti.getParentItem();
								if (ti.getExpanded())
									dirtreeTreeExpanded(ti);
								else
									resetDirCorpusTreeItem(ti);
							}
						});

						// Remove: only applies to file items; after confirmation the local file is
						// removed and the parent corpus listing is rebuilt.
						remove = new MenuItem(dirtreeMenu, SWT.POP_UP);
						remove.setText("Remove");
						remove.addSelectionListener(new SelectionAdapter() {

							public void widgetSelected(SelectionEvent evt) {
								TreeItem ti = (TreeItem) ((MenuItem) evt.widget)
										.getParent().getData("treeitem");
								if (ti == null)
									return;
								File f = (File) ti.getData("file");
								File corpus = (File) ti.getData("corpus");
								if (f == null)
									// not a file remove
									return;

								if (!warn("You are about to remove file "
										+ f + " . Proceed?"))
									return;

								try {

									model.removeFile(corpus, f);

									model.resetFileStatus(corpus, f);
									dirtreeTreeExpanded(ti.getParentItem());

								} catch (Exception e) {
									warn(e.getMessage());
								}

							}

						});

						// Remove from server: same flow as Remove but deletes the repository copy.
						removefromserver = new MenuItem(dirtreeMenu,
								SWT.POP_UP);
						removefromserver.setText("Remove from server");
						removefromserver
								.addSelectionListener(new SelectionAdapter() {

									public void widgetSelected(SelectionEvent evt) {
										TreeItem ti = (TreeItem) ((MenuItem) evt.widget)
												.getParent()
												.getData("treeitem");
										if (ti == null)
											return;
										File f = (File) ti.getData("file");
										File corpus = (File) ti
												.getData("corpus");
										if (f == null)
											// not a file remove
											return;

										if (!warn("You are about to remove file "
												+ f + " from repository. Proceed?"))
											return;

										try {
											model.removeFromRepository(corpus,
													f);
											model.resetFileStatus(corpus, f);
											dirtreeTreeExpanded(ti
													.getParentItem());
										} catch (Exception e) {
											e.printStackTrace();
											warn(e.getMessage());
										}
									}

								});

						// Set language: the language code is chosen first; an empty result from
						// getOption means nothing was chosen and the action stops.
						setlanguage = new MenuItem(dirtreeMenu, SWT.POP_UP);
						setlanguage.setText("Set language");
						setlanguage.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent evt) {
								TreeItem ti = (TreeItem) ((MenuItem) evt.widget)
										.getParent().getData("treeitem");

								String lng = getOption(
										"Escull la llengua de l'arxiu",
										new String[] { "ca", "es" },
										new String[] { "Català", "Castellà" });

								if (ti == null)
									return;

								if (lng == null || lng.equals(""))
									return;

								final File f = (File) ti.getData("file");
								final File corpus = (File) ti.getData("corpus");

								// A corpus item means every file in the corpus directory accepted
								// by TbfXmlFilenameFilter gets the language, so the user confirms
								// first.
								if (f == null) {
									// not a file: the whole corpus
									if (!warn("You are about to change the language for all files in the corpus. Proceed?"))
										return;
								}

								// Runs later on the UI thread; files whose setLanguage throws are
								// collected by name and reported in one message joined with ", ",
								// otherwise a single success message is shown.
								shell.getDisplay().asyncExec(new Thread() {
									public void run() {
										ArrayList<String> problemfiles = new ArrayList<String>();
										this.setPriority(2);

										if (f == null) {

											for (File corpusFile : corpus
													.listFiles(new TbfXmlFilenameFilter())) {
												try {
													model.setLanguage(
															corpusFile, lng);
												} catch (Exception e) {
													e.printStackTrace();
													problemfiles
															.add(corpusFile
																	.getName());
												}

											}
										} else {
											try {
												model.setLanguage(f, lng);
											} catch (Exception e) {
												e.printStackTrace();
												problemfiles.add(f.getName());
											}
										}

										if (problemfiles.size() > 0)
											warn("Impossible assign language to following files: "
													+ StringUtils.join(", ",
															problemfiles));
										else
											warn("Language assigned to all files in corpus");
									}
								});
							}
						});

						// The menu is shown only with a selected item: with no selection the index
						// access throws, the exception is caught and the menu is hidden.
						dirtree.setMenu(dirtreeMenu);
						dirtreeMenu.addMenuListener(new MenuAdapter() {

							public void menuShown(MenuEvent evt) {
								TreeItem ti;

								try {
									ti = dirtree.getSelection()[0];
								} catch (Exception e) {
									((Menu) evt.widget).setVisible(false);
									return;
								}
								// File-only actions are disabled on corpus items; Connect and Set
								// language stay enabled for both.
								boolean enable = ti.getData("file") != null;

								put.setEnabled(enable);
								get.setEnabled(enable);
								remove.setEnabled(enable);
								removefromserver.setEnabled(enable);

								((Menu) evt.widget).setData("treeitem", ti);
							}

						});
					}

				}
				{
					// Vertical sash: sentence table on top, tools and tree area below, weighted
					// 2:5.
					sentences_tree = new SashForm(dirtree_sentences, 0);
					sentences_tree.setBounds(307, 38, 400, 300);
					sentences_tree.setOrientation(SWT.VERTICAL);
					{
						scrolledComposite1 = new ScrolledComposite(
								sentences_tree, SWT.V_SCROLL | SWT.H_SCROLL);
						FillLayout scrolledComposite1Layout = new FillLayout(
								org.eclipse.swt.SWT.HORIZONTAL);
						scrolledComposite1.setLayout(scrolledComposite1Layout);
						scrolledComposite1.setExpandHorizontal(true);
						scrolledComposite1.setExpandVertical(true);
						{
							// One row per sentence, column 0 the id and column 1 the words; rows
							// are built by setSentenceList and each row's data is its sentence
							// Node.
							sentences = new Table(scrolledComposite1,
									org.eclipse.swt.SWT.FULL_SELECTION);
							scrolledComposite1.setContent(sentences);
							sentences.setLinesVisible(true);
							sentences.setHeaderVisible(true);
							sentences.setToolTipText("Frases dintre l'arxiu");
							sentences
									.addSelectionListener(new SelectionAdapter() {
										public void widgetSelected(
												SelectionEvent evt) {
											sentencesWidgetSelected(evt);
										}
									});
							sentences.addListener(SWT.EraseItem,
									backgroundForSelectionListener);
							{
								id = new TableColumn(sentences, SWT.NONE);
								id.setText("id");
								id.setWidth(30);
							}
							{
								sentence = new TableColumn(sentences, SWT.NONE);
								sentence.setText("Sentence");
								sentence.setWidth(571);
							}
						}
					}
					{
						// Holds the tool pane on the left and the stack of sentence trees on the
						// right, weighted 1:4 and changed to 2:2 when an annotator panel is shown.
						tools_tree = new SashForm(sentences_tree, SWT.NONE);
						{
							FormData composite3LData = new FormData();
							annotationpanel = new Composite(tools_tree,
									org.eclipse.swt.SWT.NONE);
							// Stack layout: only one of the button/attribute pane or the annotator
							// panel is visible, chosen through topControl.
							annotationpanellayout = new StackLayout();
							annotationpanel.setLayout(annotationpanellayout);
							annotationpanel.setLayoutData(composite3LData);
							{
								button_attribute = new SashForm(
										annotationpanel, org.eclipse.swt.SWT.VERTICAL);
								{
									GridLayout sashForm1Layout1 = new GridLayout();
									sashForm1Layout1.makeColumnsEqualWidth = true;
									sashForm1Layout1.marginHeight = 2;
									sashForm1Layout1.marginWidth = 2;
									sashForm1Layout1.verticalSpacing = 2;
									sashForm1Layout1.horizontalSpacing = 2;
									{
										buttonpane = new ScrolledComposite(
												button_attribute,
												org.eclipse.swt.SWT.V_SCROLL);
										FillLayout scrolledComposite2Layout = new FillLayout(
												org.eclipse.swt.SWT.VERTICAL);
										scrolledComposite2Layout.type = org.eclipse.swt.SWT.VERTICAL;
										buttonpane
												.setLayout(scrolledComposite2Layout);
										GridData scrolledComposite2LData = new GridData();
										scrolledComposite2LData.verticalAlignment = org.eclipse.swt.SWT.FILL;
										scrolledComposite2LData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
										scrolledComposite2LData.grabExcessHorizontalSpace = true;
										buttonpane
												.setLayoutData(scrolledComposite2LData);
										{
											// Two-column grid of edit buttons; their enabled
											// states are recomputed by enableTreeButtons whenever
											// the tree selection or the model changes.
											composite1 = new Composite(
													buttonpane, SWT.NONE);
											GridLayout composite1Layout = new GridLayout();
											composite1Layout.makeColumnsEqualWidth = true;
											composite1Layout.numColumns = 2;
											composite1Layout.marginHeight = 1;
											composite1Layout.marginWidth = 1;
											composite1Layout.verticalSpacing = 1;
											composite1Layout.horizontalSpacing = 1;
											composite1.setLayout(composite1Layout);
											{
												// Spans both columns; the drag source and drop
												// target listeners read this checkbox and do nothing
												// while it is unchecked.
												tbEnableDragNodes = new Button(
														composite1, SWT.CHECK);
												GridData tbEnableDragNodesLData = new org.eclipse.swt.layout.GridData();
												tbEnableDragNodesLData.verticalAlignment = org.eclipse.swt.SWT.FILL;
												tbEnableDragNodesLData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
												tbEnableDragNodesLData.grabExcessHorizontalSpace = true;
												tbEnableDragNodesLData.horizontalSpan = 2;
												tbEnableDragNodes
														.setLayoutData(tbEnableDragNodesLData);
												tbEnableDragNodes
														.setText("enable drag nodes");
												tbEnableDragNodes
														.setToolTipText("enable/disable dragging nodes in tree");
												tbEnableDragNodes.setEnabled(true);
											}
											{
												tbAddNode = new Button(
														composite1, SWT.PUSH
																| SWT.CENTER
																| SWT.BACKGROUND);
												GridData tbAddNodeLData = new org.eclipse.swt.layout.GridData();
												tbAddNodeLData.verticalAlignment = org.eclipse.swt.SWT.FILL;
												tbAddNodeLData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
												tbAddNodeLData.grabExcessHorizontalSpace = true;
												tbAddNode
														.setLayoutData(tbAddNodeLData);
												tbAddNode.setText("Add Child");
												tbAddNode
														.setToolTipText("Afegir un node fill del node seleccionat");
												tbAddNode
														.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
															public void mouseUp(
																	MouseEvent evt) {
																addNode(evt);
															}
														});

												tbAddNode.setEnabled(false);
											}
											{
												tbAddParentNode = new Button(
														composite1, SWT.PUSH
																| SWT.CENTER
																| SWT.BACKGROUND);
												GridData tbAddNodeLData1 = new org.eclipse.swt.layout.GridData();
												tbAddNodeLData1.verticalAlignment = org.eclipse.swt.SWT.FILL;
												tbAddNodeLData1.horizontalAlignment = org.eclipse.swt.SWT.FILL;
												tbAddNodeLData1.grabExcessHorizontalSpace = true;
												tbAddParentNode
														.setLayoutData(tbAddNodeLData1);
												tbAddParentNode
														.setText("Add Parent");
												tbAddParentNode
														.setToolTipText("Afegir un node pare del node seleccionat");
												tbAddParentNode
														.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
															public void mouseUp(
																	MouseEvent evt) {
																addParent(evt);
															}
														});

												tbAddParentNode.setEnabled(true);
											}
											{
												tbRemove = new Button(composite1,
														SWT.PUSH | SWT.CENTER
																| SWT.BACKGROUND);
												tbRemove.setText("Remove Subtree");
												GridData tbRemoveLData = new org.eclipse.swt.layout.GridData();
												tbRemoveLData.verticalAlignment = org.eclipse.swt.SWT.FILL;
												tbRemoveLData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
												tbRemoveLData.grabExcessHorizontalSpace = true;
												tbRemove.setLayoutData(tbRemoveLData);
												tbRemove
														.setToolTipText("Esborrar el subarbre seleccionat");
												tbRemove.setEnabled(false);
												tbRemove
														.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
															public void mouseUp(
																	MouseEvent evt) {
																removeSelectedItems();
															}
														});
											}
											{
												tbRemoveNode = new Button(
														composite1, SWT.PUSH
																| SWT.CENTER
																| SWT.BACKGROUND);
												tbRemoveNode.setText("Remove Node");
												GridData tbRemoveLData1 = new org.eclipse.swt.layout.GridData();
												tbRemoveLData1.verticalAlignment = org.eclipse.swt.SWT.FILL;
												tbRemoveLData1.horizontalAlignment = org.eclipse.swt.SWT.FILL;
												tbRemoveLData1.grabExcessHorizontalSpace = true;
												tbRemoveNode
														.setLayoutData(tbRemoveLData1);
												tbRemoveNode
														.setToolTipText("Esborrar el node seleccionat");
												tbRemoveNode.setEnabled(true);
												tbRemoveNode
														.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
															public void mouseUp(
																	MouseEvent evt) {
																removeSelectedItemsNodes();
															}
														});
											}
											{
												tbDownLeft = new Button(composite1,
														SWT.PUSH | SWT.CENTER
																| SWT.BACKGROUND);
												GridData tbDownLeftLData = new org.eclipse.swt.layout.GridData();
												tbDownLeftLData.verticalAlignment = org.eclipse.swt.SWT.FILL;
												tbDownLeftLData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
												tbDownLeftLData.grabExcessHorizontalSpace = true;
												tbDownLeft.setLayoutData(tbDownLeftLData);
												tbDownLeft.setText("Down Left");
												tbDownLeft.setEnabled(false);
												tbDownLeft
														.setToolTipText("Col.locar el node seleccionat per sota de l'anterior (esquerra)");
												tbDownLeft
														.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
															public void mouseUp(
																	MouseEvent evt) {
																// Uses only the first selected item of the active
																// tree.
																downLeft((Node) getTree()
																		.getSelection()[0]
																		.getData());
															}
														});
											}
											{
												tbDownRight = new Button(composite1,
														SWT.PUSH | SWT.CENTER
																| SWT.BACKGROUND);
												GridData tbDownRightLData = new org.eclipse.swt.layout.GridData();
												tbDownRightLData.verticalAlignment = org.eclipse.swt.SWT.FILL;
												tbDownRightLData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
												tbDownRightLData.grabExcessHorizontalSpace = true;
												tbDownRight
														.setLayoutData(tbDownRightLData);
												tbDownRight.setText("Down Right");
												tbDownRight.setEnabled(false);
												tbDownRight
														.setToolTipText("Col.locar el node seleccionat per sota del seg\ufffdent (dreta)");
												tbDownRight
														.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
															public void mouseUp(
																	MouseEvent evt) {
																downRight((Node) getTree()
																		.getSelection()[0]
																		.getData());
															}
														});
											}
											{
												tbLeft = new Button(composite1,
														SWT.PUSH | SWT.CENTER
																| SWT.BACKGROUND);
												GridData tbLeftLData = new org.eclipse.swt.layout.GridData();
												tbLeftLData.verticalAlignment = org.eclipse.swt.SWT.FILL;
												tbLeftLData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
												tbLeftLData.grabExcessHorizontalSpace = true;
												tbLeft.setLayoutData(tbLeftLData);
												tbLeft.setText("Left");
												tbLeft
														.setToolTipText("Col.locar un node seleccionat abans de l'anterior (esquerra)");
												tbLeft
														.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
															public void mouseUp(
																	MouseEvent evt) {
																moveLeft((Node) getTree()
																		.getSelection()[0]
																		.getData());
															}
														});

												tbLeft.setEnabled(false);
											}
											{
												tbRight = new Button(composite1,
														SWT.PUSH | SWT.CENTER
																| SWT.BACKGROUND);
												GridData tbRightLData = new org.eclipse.swt.layout.GridData();
												tbRightLData.verticalAlignment = org.eclipse.swt.SWT.FILL;
												tbRightLData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
												tbRightLData.grabExcessHorizontalSpace = true;
												tbRight.setLayoutData(tbRightLData);
												tbRight.setText("Right");
												tbRight
														.setToolTipText("Col.locar el node seleccionat despr\ufffds del seg\ufffdent (dreta)");
												tbRight
														.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
															public void mouseUp(
																	MouseEvent evt) {
																moveRight((Node) getTree()
																		.getSelection()[0]
																		.getData());
															}
														});

												tbRight.setEnabled(false);
											}
											{
												tbMove = new Button(composite1,
														SWT.PUSH | SWT.CENTER
																| SWT.BACKGROUND);
												GridData tbMoveLData = new org.eclipse.swt.layout.GridData();
												tbMoveLData.verticalAlignment = org.eclipse.swt.SWT.FILL;
												tbMoveLData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
												tbMoveLData.grabExcessHorizontalSpace = true;
												tbMove.setLayoutData(tbMoveLData);
												tbMove.setText("Move");
												tbMove
														.setToolTipText("Moure el 1er node seleccionat per sota del 2n");

												tbMove
														.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
															// Move uses mouseDown; it moves every other tracked
															// selected node under the last one clicked.
															public void mouseDown(
																	MouseEvent evt) {
																moveNodes(evt);
															}
														});

												tbMove.setEnabled(false);
											}

											{
												tbMoveUnder = new Button(composite1,
														SWT.PUSH | SWT.CENTER
																| SWT.BACKGROUND);
												GridData tbMoveLData1 = new org.eclipse.swt.layout.GridData();
												tbMoveLData1.verticalAlignment = org.eclipse.swt.SWT.FILL;
												tbMoveLData1.horizontalAlignment = org.eclipse.swt.SWT.FILL;
												tbMoveLData1.grabExcessHorizontalSpace = true;
												tbMoveUnder.setLayoutData(tbMoveLData1);
												tbMoveUnder.setText("Move brothers");
												tbMoveUnder
														.setToolTipText("Moure els nodes seleccionat a sota l'últim seleccionat mantenint l'ordre de les paraules. Han de ser germans");

												tbMoveUnder
														.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
															public void mouseDown(
																	MouseEvent evt) {
																// Moves the selected siblings under the last
																// selected node, which the button label and tooltip
																// describe as keeping word order.
																moveNodesUnder(evt);
															}
														});

												tbMoveUnder.setEnabled(true);
											}
											{
												tbUndo = new Button(composite1,
														SWT.PUSH | SWT.CENTER
																| SWT.BACKGROUND);
												GridData tbUndoLData = new org.eclipse.swt.layout.GridData();
												tbUndoLData.verticalAlignment = org.eclipse.swt.SWT.FILL;
												tbUndoLData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
												tbUndoLData.grabExcessHorizontalSpace = true;
												tbUndo.setLayoutData(tbUndoLData);
												tbUndo.setText("Undo");
												tbUndo
														.setToolTipText("Desfer l'últim canvi");
												tbUndo.setEnabled(false);
												tbUndo
														.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
															public void mouseUp(
																	MouseEvent evt) {
																undo(evt);
															}
														});
											}
											{
												tbRedo = new Button(composite1,
														SWT.PUSH | SWT.CENTER
																| SWT.BACKGROUND);
												GridData tbRedoLData = new org.eclipse.swt.layout.GridData();
												tbRedoLData.verticalAlignment = org.eclipse.swt.SWT.FILL;
												tbRedoLData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
												tbRedoLData.grabExcessHorizontalSpace = true;
												tbRedo.setLayoutData(tbRedoLData);
												tbRedo.setText("Redo");
												tbRedo
														.setToolTipText("Refer l'últim canvi desfet");
												tbRedo.setEnabled(false);
												tbRedo
														.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
															public void mouseUp(
																	MouseEvent evt) {
																redo(evt);
															}
														});
											}
											{
												tbMergePrev = new Button(composite1,
														SWT.PUSH | SWT.CENTER
																| SWT.BACKGROUND);
												GridData tbMergePrevLData = new org.eclipse.swt.layout.GridData();
												tbMergePrevLData.verticalAlignment = org.eclipse.swt.SWT.FILL;
												tbMergePrevLData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
												tbMergePrevLData.grabExcessHorizontalSpace = true;
												tbMergePrev
														.setLayoutData(tbMergePrevLData);
												tbMergePrev.setText("Merge prev");
												tbMergePrev
														.setToolTipText("Col.locar la frase anterior per sota del node sel.leccionat");
												tbMergePrev
														.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
															public void mouseUp(
																	MouseEvent evt) {
																// true merges the previous sentence, false below
																// merges the next one.
																mergeWithSentence(true);
															}
														});

												tbMergePrev.setEnabled(false);
											}
											{
												tbMergePost = new Button(composite1,
														SWT.PUSH | SWT.CENTER
																| SWT.BACKGROUND);
												GridData tbMergePostLData = new org.eclipse.swt.layout.GridData();
												tbMergePostLData.verticalAlignment = org.eclipse.swt.SWT.FILL;
												tbMergePostLData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
												tbMergePostLData.grabExcessHorizontalSpace = true;
												tbMergePost
														.setLayoutData(tbMergePostLData);
												tbMergePost.setText("Merge post");
												tbMergePost
														.setToolTipText("Col.locar la frase següent per sota el node sel.leccionat");
												tbMergePost
														.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
															public void mouseUp(
																	MouseEvent evt) {
																mergeWithSentence(false);
															}
														});

												tbMergePost.setEnabled(false);
											}
											{
												tbSplitBefore = new Button(composite1,
														SWT.PUSH | SWT.CENTER
																| SWT.BACKGROUND);
												GridData tbSplitBeforeLData = new org.eclipse.swt.layout.GridData();
												tbSplitBeforeLData.verticalAlignment = org.eclipse.swt.SWT.FILL;
												tbSplitBeforeLData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
												tbSplitBeforeLData.grabExcessHorizontalSpace = true;
												tbSplitBefore
														.setLayoutData(tbSplitBeforeLData);
												tbSplitBefore.setText("Split before");
												tbSplitBefore
														.setToolTipText("Crear una frase nova. El node sel.leccionat ser\ufffd el 1er de la nova frase");
												tbSplitBefore
														.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
															public void mouseUp(
																	MouseEvent evt) {
																splitBefore();
															}
														});

												tbSplitBefore.setEnabled(false);
											}
											{
												tbSplitAfter = new Button(composite1,
														SWT.PUSH | SWT.CENTER
																| SWT.BACKGROUND);
												GridData tbSplitAfterLData = new org.eclipse.swt.layout.GridData();
												tbSplitAfterLData.verticalAlignment = org.eclipse.swt.SWT.FILL;
												tbSplitAfterLData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
												tbSplitAfterLData.grabExcessHorizontalSpace = true;
												tbSplitAfter
														.setLayoutData(tbSplitAfterLData);
												tbSplitAfter.setText("Split after");
												tbSplitAfter
														.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
															public void mouseUp(
																	MouseEvent evt) {
																splitAfter();
															}
														});

												tbSplitAfter.setEnabled(false);
											}
											{
												tbSplitFileBefore = new Button(
														composite1, SWT.PUSH
																| SWT.CENTER
																| SWT.BACKGROUND);
												GridData tbSplitFileBeforeLData = new org.eclipse.swt.layout.GridData();
												tbSplitFileBeforeLData.verticalAlignment = org.eclipse.swt.SWT.FILL;
												tbSplitFileBeforeLData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
												tbSplitFileBeforeLData.grabExcessHorizontalSpace = true;
												tbSplitFileBefore
														.setLayoutData(tbSplitFileBeforeLData);
												tbSplitFileBefore
														.setText("Split file before");
												tbSplitFileBefore
														.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
															public void mouseUp(
																	MouseEvent evt) {
																splitFileBefore();
															}
														});

												tbSplitAfter.setEnabled(false);
											}
											{
												tbSplitFileAfter = new Button(
														composite1, SWT.PUSH
																| SWT.CENTER
																| SWT.BACKGROUND);
												GridData tbSplitFileAfterLData = new org.eclipse.swt.layout.GridData();
												tbSplitFileAfterLData.verticalAlignment = org.eclipse.swt.SWT.FILL;
												tbSplitFileAfterLData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
												tbSplitFileAfterLData.grabExcessHorizontalSpace = true;
												tbSplitFileAfter
														.setLayoutData(tbSplitFileAfterLData);
												tbSplitFileAfter
														.setText("Split file after");
												tbSplitFileAfter
														.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
															public void mouseUp(
																	MouseEvent evt) {
																splitFileAfter();
															}
														});

												tbSplitAfter.setEnabled(false);
											}
											{
												tbSplitText = new Button(composite1,
														SWT.PUSH | SWT.CENTER
																| SWT.BACKGROUND);
												GridData tbSplitTextLData = new org.eclipse.swt.layout.GridData();
												tbSplitTextLData.verticalAlignment = org.eclipse.swt.SWT.FILL;
												tbSplitTextLData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
												tbSplitTextLData.grabExcessHorizontalSpace = true;
												tbSplitText
														.setLayoutData(tbSplitTextLData);
												tbSplitText.setText("Split text");
												tbSplitText
														.setToolTipText("Crea nous nodes dividint el text del node sel.leccionat.");
												tbSplitText
														.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
															public void mouseUp(
																	MouseEvent evt) {
																splitNode();
															}
														});

												tbSplitText.setEnabled(false);
											}
											{
												tbJoinText = new Button(composite1,
														SWT.PUSH | SWT.CENTER
																| SWT.BACKGROUND);
												GridData tbJoinTextLData = new org.eclipse.swt.layout.GridData();
												tbJoinTextLData.verticalAlignment = org.eclipse.swt.SWT.FILL;
												tbJoinTextLData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
												tbJoinTextLData.grabExcessHorizontalSpace = true;
												tbJoinText.setLayoutData(tbJoinTextLData);
												tbJoinText.setText("Join text");
												tbJoinText
														.setToolTipText("Crea un nou node ajuntant el text dels nodes seleccionats");
												tbJoinText
														.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
															public void mouseUp(
																	MouseEvent evt) {
																// Passes the tree's current selection in the order
																// getSelection returns it.
																joinNodes(getTree()
																		.getSelection());
															}
														});
												tbJoinText.setEnabled(false);
											}
											// Packing before setContent gives the scrolled pane
											// the content size; horizontal expansion only, so a
											// tall button grid scrolls vertically.
											composite1.pack();
											buttonpane.setContent(composite1);
											buttonpane.setExpandHorizontal(true);
											buttonpane.setExpandVertical(false);
										}
									}
									{
										// Attribute editor of the selected node: a remove button
										// above a two-column table whose first row, labelled
										// "name", stands for the element name.
										attTableContainer = new Group(button_attribute,
												SWT.NONE);
										GridLayout group1Layout = new GridLayout();
										group1Layout.makeColumnsEqualWidth = true;
										group1Layout.marginHeight = 2;
										group1Layout.marginWidth = 2;
										group1Layout.verticalSpacing = 2;
										group1Layout.horizontalSpacing = 2;
										attTableContainer.setLayout(group1Layout);
										GridData attTableContainerLData = new org.eclipse.swt.layout.GridData();
										attTableContainerLData.verticalAlignment = org.eclipse.swt.SWT.FILL;
										attTableContainerLData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
										attTableContainerLData.grabExcessHorizontalSpace = true;
										attTableContainerLData.grabExcessVerticalSpace = true;
										attTableContainerLData.minimumHeight = 200;
										attTableContainerLData.heightHint = 200;
										attTableContainer
												.setLayoutData(attTableContainerLData);
										attTableContainer.setText("Atributs del node");
										{
											attbRemove = new Button(attTableContainer,
													SWT.PUSH | SWT.CENTER
															| SWT.BACKGROUND);
											GridData attbRemoveLData = new org.eclipse.swt.layout.GridData();
											attbRemoveLData.verticalAlignment = org.eclipse.swt.SWT.FILL;
											attbRemoveLData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
											attbRemoveLData.grabExcessHorizontalSpace = true;
											attbRemove.setLayoutData(attbRemoveLData);
											attbRemove.setText("Remove attribute");
											attbRemove.setEnabled(false);
											attbRemove
													.setToolTipText("Esborrar l'atribut seleccionat");
											attbRemove
													.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
														public void mouseUp(
																MouseEvent evt) {
															removeAttributes(attributeTable
																	.getSelection());
														}
													});
										}
										{
											attributeTable = new Table(
													attTableContainer, SWT.NONE);
											attributeTable
													.setHeaderVisible(true);
											GridData attributeTableLData = new org.eclipse.swt.layout.GridData();
											attributeTableLData.verticalAlignment = org.eclipse.swt.SWT.FILL;
											attributeTableLData.horizontalAlignment = org.eclipse.swt.SWT.FILL;
											attributeTableLData.grabExcessVerticalSpace = true;
											attributeTableLData.grabExcessHorizontalSpace = true;
											attributeTable
													.setLayoutData(attributeTableLData);
											attributeTable.setLinesVisible(true);
											attributeTable
													.setToolTipText("Atributs del node. Clica en una fila buida per a crear un atribut nou");
											// One TableEditor shared by all cells;
											// attributeTableMouseDown disposes its previous
											// control before placing a new one.
											attValueEditor = new TableEditor(
													attributeTable);
											attValueEditor.horizontalAlignment = SWT.LEFT;
											attValueEditor.grabHorizontal = true;
											// mouseDown opens the cell editor, mouseUp only
											// refreshes the remove button's state.
											attributeTable
													.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
														public void mouseUp(
																MouseEvent evt) {
															attributeTableMouseUp(evt);
														}

														public void mouseDown(
																MouseEvent evt) {
															attributeTableMouseDown(evt);
														}
													});

											{
												atnameColumn = new TableColumn(
														attributeTable, SWT.NONE);
												atnameColumn.setText("Atribut");
												atnameColumn.setWidth(60);
												atnameColumn
														.setToolTipText("Nom de l'atribut");
											}
											{
												atvalueColumn = new TableColumn(
														attributeTable, SWT.NONE);
												atvalueColumn.setText("Valor");
												atvalueColumn.setWidth(60);
												atvalueColumn
														.setToolTipText("Valor de l'atribut");
											}
										}
									}
								}
							}

						}
						{
							// Placeholder that the View menu handler disposes and recreates for
							// each newly chosen decorator's annotator.
							theannotatorpanel = new Composite(annotationpanel,
									SWT.NONE);
							GridLayout theannotatorpanelLayout = new GridLayout();
							theannotatorpanelLayout.makeColumnsEqualWidth = true;
							theannotatorpanel.setLayout(theannotatorpanelLayout);
						}
						{
							// Stack of per-sentence trees; getTree returns whichever one is its
							// topControl.
							treespanel = new Composite(tools_tree, SWT.NONE);
							StackLayout treespanelLayout = new StackLayout();
							FormData treespanelLData = new FormData();
							treespanelLData.width = 508;
							treespanelLData.height = 217;
							treespanel.setLayoutData(treespanelLData);
							treespanel.setLayout(treespanelLayout);
						}
					}
					// The button and attribute pane is shown first; closeCurrentAnnotator restores
					// this state.
					annotationpanellayout.topControl = button_attribute;

					tools_tree.setWeights(new int[] { 1, 4 });
				}
				sentences_tree.setWeights(new int[] { 2, 5 });
				dirtree_sentences.setWeights(new int[] { 1, 5 });
			}
			{
				menu1 = new Menu(getShell(), SWT.BAR);
				getShell().setMenuBar(menu1);
				{
					fileMenuItem = new MenuItem(menu1,
							org.eclipse.swt.SWT.CASCADE);
					fileMenuItem.setText("File");

					fileMenu = new Menu(fileMenuItem);
					{
						openFileMenuItem = new MenuItem(fileMenu,
								org.eclipse.swt.SWT.CASCADE);
						openFileMenuItem.setText("Open");
						openFileMenuItem
								.addSelectionListener(new SelectionAdapter() {
									public void widgetSelected(SelectionEvent evt) {
										try {
											// Resets the corpora directory through the model with
											// null and rebuilds the directory tree; an exception
											// is reported as a property-file save failure.
											model.setCorporaDir(null);
										} catch (Exception e) {
											warn("Could not save property file");
										}
										loadCorpora();
									}
								});
					}
					{
						saveFileMenuItem = new MenuItem(fileMenu,
								org.eclipse.swt.SWT.CASCADE);
						saveFileMenuItem.setText("Save");
						saveFileMenuItem
								.addSelectionListener(new SelectionAdapter() {
									public void widgetSelected(SelectionEvent evt) {
										// Save reports a write error but still goes on to
										// recompute the status of the selected directory item, so
										// it expects an item to be selected.
										try {
											model.save();
										} catch (IOException e) {
											warn("Unable to write\n"
													+ e.getLocalizedMessage());
											e.printStackTrace();
										}

										TreeItem ti = dirtree
												.getSelection()[0];
										File corpus = (File) ti
												.getData("corpus");
										model.resetFileStatus(corpus);
										int cstatus = model
												.getCorpusStatus(corpus);
										File file = (File) ti.getData("file");
										model.resetFileStatus(corpus, file);
										model.getFileStatus(corpus, file);

										int fstatus = model.getFileStatus(
												corpus, file);
										// Offers an upload only for a connected corpus whose file
										// is now newer than, or absent from, the server, e.g. a
										// freshly edited file shows NEWER_THAN_SERVER and triggers
										// the question.
										if (cstatus == CorpusRepository.CONNECTED
												&& (fstatus == CorpusRepository.NEWER_THAN_SERVER || fstatus == CorpusRepository.DONT_EXIST_IN_SERVER)) {
											if (warn("Per mantenir la sincronització amb el repositori, vols pujar l'arxiu al servidor?")) {
												try {
													model
															.putIntoRepository(
																	corpus,
																	file);
												} catch (Exception e) {
													e.printStackTrace();
													warn(e
															.getLocalizedMessage());
												}
											}
										}
										// Recomputed again because an upload may just have changed
										// the file's status.
										model.resetFileStatus(
												(File) ti.getData("corpus"),
												(File) ti.getData("file"));
										resetDirTreeItem(ti);
									}
								});
					}
					{
						saveAsFileMenuItem = new MenuItem(fileMenu,
								org.eclipse.swt.SWT.CASCADE);
						saveAsFileMenuItem.setText("Save as ...");
						saveAsFileMenuItem
								.addSelectionListener(new SelectionAdapter() {
									public void widgetSelected(SelectionEvent evt) {
										// Save dialog starting at the current file's path; null
										// means cancelled, and afterwards expanded corpora are
										// re-listed so a new file name appears.
										String selected = askForFile(
												"Save as ...",
												new String[] { "*.tbf.xml" },
												model.file.getAbsolutePath(), SWT.SAVE);
										if (selected == null)
											return;

										try {
											model.save(selected);
										} catch (IOException e) {
											warn("Unable to write\n"
													+ e.getLocalizedMessage());
											e.printStackTrace();
										}

										updateCorporaFiles();
									}
								});
					}
					{
						exitMenuItem = new MenuItem(fileMenu,
								org.eclipse.swt.SWT.CASCADE);
						exitMenuItem.setText("Exit");
						exitMenuItem
								.addSelectionListener(new SelectionAdapter() {
									public void widgetSelected(SelectionEvent evt) {
										// getOperator never returns null, since it creates the
										// operator on first use.
										if (getOperator().isSaved() == false) {
											saveChangesIfDesired();
										}
										shell.close();
									}
								});

					}

					fileMenuItem.setMenu(fileMenu);

				}
				{
					editMenu = new MenuItem(menu1, SWT.CASCADE);
					editMenu.setText("Edit");

					menu2 = new Menu(editMenu);
					editMenu.setMenu(menu2);
					{
						changeLabelsEditMenu = new MenuItem(menu2, SWT.POP_UP);
						changeLabelsEditMenu.setText("Load labels file ...");
						changeLabelsEditMenu
								.addSelectionListener(new SelectionAdapter() {
									public void widgetSelected(SelectionEvent evt) {
										try {
											model.setLabelFile(null);
										} catch (Exception e) {
											warn("Unable to load file");
										}
									}
								});
					}

					// setSelection below does not fire the listener, so model.wantundo keeps its
					// own initial value until the user toggles this item.
					MenuItem rememberundomenuitem = new MenuItem(menu2,
							SWT.CHECK);
					rememberundomenuitem.setText("Enable undoing");
					rememberundomenuitem
							.addSelectionListener(new SelectionAdapter() {
								public void widgetSelected(SelectionEvent evt) {
									model.wantundo = ((MenuItem) evt.widget)
											.getSelection();
								}
							});
					rememberundomenuitem.setSelection(true);

				}
				{
					menuRepositoris = new MenuItem(menu1, SWT.CASCADE);
					menuRepositoris.setText("Repositories");
					{
						menu5 = new Menu(menuRepositoris);
						menuRepositoris.setMenu(menu5);
						{
							connectAllFileMenuItem = new MenuItem(menu5,
									SWT.CASCADE);
							connectAllFileMenuItem
									.setText("Connect repositories");
							connectAllFileMenuItem
									.addSelectionListener(new SelectionAdapter() {
										public void widgetSelected(
												SelectionEvent evt) {
											try {
												model.connectAllCorpora();
											} catch (Exception e) {
												e.printStackTrace();
												warn(e.getMessage());
											}
											resetDirTreeItems();
										}
									});
						}
						{
							connectFileMenuItem = new MenuItem(menu5, SWT.CASCADE);
							connectFileMenuItem
									.setText("Connect corpus to repository...");
							connectFileMenuItem
									.addSelectionListener(new SelectionAdapter() {
										public void widgetSelected(
												SelectionEvent evt) {
											try {
												connectCorpus();
											} catch (Exception e) {
												e.printStackTrace();
												warn(e.getMessage());
											}
											resetDirTreeItems();
										}
									});
						}
					}

				}
				{
					viewMenu = new MenuItem(menu1, SWT.CASCADE);
					viewMenu.setText("View");

					menu4 = new Menu(viewMenu);
					viewMenu.setMenu(menu4);
					// One View entry per decorator class for which PluginFactory yields an
					// instance; the instance is stored as the item's data.
					for (Class c : PluginFactory.getDecorators()) {
						TreeColumnDecorator tcd = PluginFactory
								.getDecorator(c);
						if (tcd == null)
							continue;

						toolsMenuItem = new MenuItem(menu4, SWT.POP_UP);
						toolsMenuItem.setText(tcd.getDescription());
						toolsMenuItem.setData(tcd);
						final ITBFui ui = this;
						toolsMenuItem
								.addSelectionListener(new SelectionAdapter() {
									public void widgetSelected(
											SelectionEvent evt) {
										// Always records the chosen decorator class as the default
										// labeler; the rest runs only once a sentence tree is
										// shown, because getTree returns null before that.
										TreeColumnDecorator tcd = (TreeColumnDecorator) evt.widget
												.getData();
										try {
											model.setDefaultLabeler(tcd
													.getClass());
										} catch (Exception e) {
											e.printStackTrace();
										}
										if (getTree() != null) {
											setDecorator(tcd);
											try {

												// The old annotator panel is replaced and the old
												// annotator stops listening to the model before the
												// new one is created for this UI and model.
												theannotatorpanel.dispose();
												theannotatorpanel = new Composite(
														annotationpanel,
														SWT.NONE);
												model
														.removeListener(treeannotator);
												treeannotator = (UiAnnotator) tcd
														.getAnnotator(ui, model);
												resetDirTreeItemsReview();
												resetSentenceItems();
												// Item 0 of the active tree is its root sentence
												// item, so every row is relabelled with the new
												// decorator.
												getOperator().resetTreeLabels(
														getTree().getItem(0));

												treeannotator
														.initGUI(theannotatorpanel);

												// Switches the tool pane to the annotator and widens
												// it to half the area.
												annotationpanellayout.topControl = theannotatorpanel;

												tools_tree
														.setWeights(new int[] {
																2, 2 });
												annotationpanel.layout(true);

											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								});
					}
				}
				{
					toolsMenu = new MenuItem(menu1, SWT.CASCADE);
					toolsMenu.setText("Tools");

					menu3 = new Menu(toolsMenu);
					toolsMenu.setMenu(menu3);

					// Tools menu: one entry per plugin class; after a plugin runs, the model
					// reloads its current document so changes made by the plugin reach the UI.
					for (Class c : PluginFactory.getPlugins()) {
						toolsMenuItem = new MenuItem(menu3, SWT.POP_UP);
						final IPlugin plugin = PluginFactory.getPlugin(c);
						toolsMenuItem.setText(plugin.getName());
						toolsMenuItem.setData(plugin);
						final ITBFui ui = this;
						toolsMenuItem.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent evt) {
								IPlugin p = (IPlugin) evt.widget.getData();
								p.execute(shell,model,ui);
								model.resetDocument(model.d);
							}
						});
					}

				}
				{
					helpMenuItem = new MenuItem(menu1,
							org.eclipse.swt.SWT.CASCADE);
					helpMenuItem.setText("Help");
					helpMenu = new Menu(helpMenuItem);
					{
						contentsMenuItem = new MenuItem(helpMenu,
								org.eclipse.swt.SWT.CASCADE);
						contentsMenuItem.setText("Contents");
						contentsMenuItem
								.addSelectionListener(new SelectionAdapter() {
									public void widgetSelected(SelectionEvent evt) {

										// The help page is opened through the Windows shell only;
										// elsewhere a warning tells the user to open it manually.
										try {
											if (System.getProperty("os.name")
													.startsWith("Win"))
												Runtime
														.getRuntime()
														.exec(
																"cmd /c start http://tbfeditor.example/help/index.html");
											else
												warn("Try to open http://tbfeditor.example/help/index.html file externally");
										} catch (IOException e) {
											warn("Unable to show help file. Try to open http://tbfeditor.example/help/index.html externally");
											e.printStackTrace();
										}
									}
								});
					}
					{
						aboutMenuItem = new MenuItem(helpMenu,
								org.eclipse.swt.SWT.CASCADE);
						aboutMenuItem.setText("About");
						aboutMenuItem
								.addSelectionListener(new SelectionAdapter() {
									public void widgetSelected(SelectionEvent evt) {
										// About reuses the splash dialog, with the version string
										// as its status text.
										SplashDialog sd = new SplashDialog(
												shell, 0);
										sd.open(SWT.DIALOG_TRIM);
										sd.setStatus(VERSIO);

									}
								});
					}
					helpMenuItem.setMenu(helpMenu);
				}
			}
			// Lays out the composite once the whole widget hierarchy exists.
			this.layout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the Tree for one sentence inside the tree stack with its selection tracking,
	 * double-click toggling, context menu, four decorated columns and drag and drop; it adds to
	 * the trees list, so setSentenceList must have created that list first.
	 */
	private Tree buildTBFTreeAndOperator() {

		Tree tree = new Tree(treespanel, SWT.MULTI | SWT.V_SCROLL
				| SWT.H_SCROLL);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		// "selectednodes" keeps the items in the order they were clicked, with the latest last;
		// Move, Move brothers and the red highlight depend on that order.
		tree.setData("selectednodes", new ArrayList());
		tree.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				enableTreeButtons();

				Tree t = (Tree) evt.widget;
				TreeItem ti = (TreeItem) evt.item;

				ArrayList<TreeItem> selected = (ArrayList<TreeItem>) t
						.getData("selectednodes");
				// Multi-selection: newly selected items other than the clicked one are added,
				// items no longer selected are dropped, and the clicked item is appended last if
				// still selected. E.g. A, then ctrl-B, then ctrl-C gives [A, B, C]; ctrl-clicking
				// B again gives [A, C].
				if (t.getSelection().length != 1) {
					for (TreeItem seli : t.getSelection()) {
						if (seli != ti && !selected.contains(seli))
							selected.add(seli);
					}
					// remove all those not selected anymore
					List<TreeItem> treeselected = Arrays.asList(t
							.getSelection());
					ArrayList<TreeItem> toremove = new ArrayList<TreeItem>();
					for (TreeItem seli : selected) {
						if (!treeselected.contains(seli))
							toremove.add(seli);
					}
					for (TreeItem item : toremove) {
						selected.remove(item);
					}
					if (treeselected.contains(ti))
						selected.add(ti);
				} else {
					// A single selection resets the list and hands the node to the model;
					// multi-selections do not change the model's current node.
					selected.clear();
					selected.add(ti);
					model.setNode((Node) ti.getData());
				}
				t.redraw();

				System.err.println("Selection : " + selected);
			}
		});

		tree.addMouseListener(new MouseAdapter() {

			// Double-click toggles the direct children of the last selected item between collapsed
			// and expanded, tracking the state in the item's "childrencollapsed" data; an empty
			// list throws and the exception is only printed.
			public void mouseDoubleClick(MouseEvent e) {
				Tree t = (Tree) e.widget;
				ArrayList<TreeItem> selected = (ArrayList<TreeItem>) t
						.getData("selectednodes");
				try {
					TreeItem ti = selected.get(selected.size() - 1);
					if (ti.getData("childrencollapsed") == null) {
						expandTreeItemChildren(ti, false);
						ti.setData("childrencollapsed", true);
					} else {
						expandTreeItemChildren(ti, true);
						ti.setData("childrencollapsed", null);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}

		});

		tree.addTreeListener(new TreeAdapter() {
			public void treeExpanded(TreeEvent evt) {
				treeTreeExpanded((TreeItem) evt.item);
			}

			public void treeCollapsed(TreeEvent evt) {
				treeTreeCollapsed((TreeItem) evt.item);
			}
		});

		tree.addListener(SWT.EraseItem, backgroundForSelectionListener);

		Menu treeMenu = new Menu(shell, SWT.POP_UP);
		{
			collapsechildren = new MenuItem(treeMenu, SWT.POP_UP);
			collapsechildren.setText("Collapse children");
			collapsechildren.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					TreeItem ti = (TreeItem) ((MenuItem) evt.widget)
							.getParent().getData();
					expandTreeItemChildren(ti, false);
				}
			});
		}
		{
			expandchildren = new MenuItem(treeMenu, SWT.POP_UP);
			expandchildren.setText("Expand children");
			expandchildren.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					TreeItem ti = (TreeItem) ((MenuItem) evt.widget)
							.getParent().getData();
					expandTreeItemChildren(ti, true);
				}
			});

		}

		// The popup opens only with a selection and stores the first selected item as the menu's
		// data for the two actions above.
		treeMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent evt) {
				try {
					if (getTree().getSelection().length == 0) {
						((Menu) evt.widget).setVisible(false);
						return;
					}

					TreeItem ti = getTree().getSelection()[0];
					((Menu) evt.widget).setData(ti);

				} catch (Exception e) {
					((Menu) evt.widget).setVisible(false);
				}
			}
		});
		tree.setMenu(treeMenu);

		// Column order is fixed: 0 tree labels, 1 annotation, 2 lemmas, 3 words; setSentence
		// relies on index 1 being the annotation column. Each column's "decorator" data supplies
		// its text and colour.
		trees.add(tree); // keep for later disposal
		arbreColumn = new TreeColumn(tree, SWT.LEFT);
		arbreColumn.setText("Arbre");
		arbreColumn.setWidth(250);
		arbreColumn.setMoveable(true);
		arbreColumn.setToolTipText("Arbre sintàctic");

		arbreColumn.setData("decorator", new TreeColumnDecorator() {

			// Yellow marks nodes with a non-empty "review" mark, green nodes with children, the
			// third colour leaves.
			public Color getBackground(Node n, boolean expanded) {
				if (n.getUserData("review") != null
						&& !n.getUserData("review").equals(""))
					return SWTResourceManager.getColor(255, 255, 0);
				else if (TBFNode.children(n).length > 0) {
					return SWTResourceManager.getColor(200, 250, 200);
				} else
					return SWTResourceManager.getColor(220, 230, 180);
			}

			public String getLabel(Node n, boolean expanded) {
				return TBFNode.name(n);
			}

		});


		// Annotation column driven by the decorator chosen in the View menu.
		fatColumn = new TreeColumn(tree, SWT.NONE);
		fatColumn.setText("Anno");
		fatColumn.setWidth(100);
		fatColumn
				.setToolTipText("Podeu triar el coningut a través del menú 'View'");
		fatColumn.setData("decorator", getDecorator());


		lemaColumn = new TreeColumn(tree, SWT.NONE);
		lemaColumn.setText("Lemes");
		lemaColumn.setWidth(60);
		lemaColumn.setMoveable(true);
		lemaColumn.setToolTipText("Lemes");

		lemaColumn.setData("decorator", new TreeColumnDecorator() {
			public String getLabel(Node n, boolean expanded) {
				return TBFNode.getAttribute(n, "lem");
			}
		});

		wordColumn = new TreeColumn(tree, SWT.NONE);
		wordColumn.setText("Paraules");
		wordColumn.setWidth(200);
		wordColumn.setMoveable(true);
		wordColumn.setToolTipText("Paraules sota el node");

		wordColumn.setData("decorator", new TreeColumnDecorator() {

			// An expanded node with child nodes shows no words, so words appear only on collapsed
			// nodes and leaves, taken from the "wd" attribute through getAttributeRecursive.
			public String getLabel(Node n, boolean expanded) {
				if (expanded && n.hasChildNodes())
					return "";
				else
					return TBFNode.getAttributeRecursive(n, "wd");
			}
		});

		this.makeTBFTreeDragable(tree);

		return tree;
	}




	/**
	 * Startup order: shell and splash, WordNet connection, then the editor, which needs the static
	 * shell, then layout and the event loop.
	 */
	public static void main(String args[]) {

		System.setProperty("java.library.path", "./lib");

		Display display = Display.getDefault();
		shell = new Shell(display);
		final SplashDialog splash = new SplashDialog(shell, SWT.NONE);
		splash.open();
		splash.setStatus(VERSIO + "\nConnectant WordNet");

		connectWordnet();

		splash.setStatus(VERSIO + "\nCreant l'editor");

		TBFEditor inst = new TBFEditor(shell, SWT.NONE);

		Point size = inst.getSize();
		shell.setLayout(new FillLayout());
		shell.setText(TBFEDITOR);
		shell.setImage(SWTResourceManager.getImage("org/ub/tbfeditor/ui/img/anchor.jpg"));
		shell.setMaximized(true);
		shell.layout();
		// initGUI sets 795×410 as its first step, so normally the else branch sizes the shell to
		// fit that client area.
		if (size.x == 0 && size.y == 0) {
			inst.pack();
			shell.pack();
		} else {
			Rectangle shellBounds = shell.computeTrim(0, 0, size.x, size.y);
			shell.setSize(shellBounds.width, shellBounds.height);
		}
		splash.dispose();

		shell.open();

		// Exceptions thrown by event handlers are caught here so the loop keeps running; the user
		// is offered an immediate save of the current document.
		while (!shell.isDisposed()) {
			try {
				if (!display.readAndDispatch())
					display.sleep();
			} catch (Exception e) {
				System.err.println("General failure : might have crashed: ");
				e.printStackTrace();

				if (inst
						.warn("General error. System may become unstable.\nSending \"log.txt\" to developer would be appreciated.\nKeep saving your changes continuously if you don't want to close the program and restart. Save now?")) {
					try {
						inst.model.save();
					} catch (IOException e1) {
						e1.printStackTrace();
						inst.warn("Save failed.");
					}
				}

			}
		}
	}

	/**
	 * Expanding a row builds any missing child items, refits the words column and relabels the row
	 * as expanded.
	 */
	private void treeTreeExpanded(TreeItem root) {
		resetTreeItems(root);
		wordColumn.pack();
		getOperator().setTreeColumnLabel(root, true);
	}

	public void treeTreeCollapsed(TreeItem root) {
		getOperator().setTreeColumnLabel(root, false);
		wordColumn.pack();
	}

	/**
	 * Appends the new item after its siblings.
	 */
	public TreeItem newTreeItem(Node p, Node n) {
		return newTreeItem(p, n, -1);
	}

	/**
	 * The parent Node must already be linked to its TreeItem through "treeitem". A node with
	 * children is built recursively through treeTreeExpanded, so a new subtree appears fully
	 * expanded; idx -1 appends, any other value inserts at that position.
	 */
	public TreeItem newTreeItem(Node p, Node n, int idx) {
		TreeItem ti = (TreeItem) p.getUserData("treeitem");
		TreeItem item;
		if (idx == -1)
			item = new TreeItem(ti, SWT.NONE);
		else
			item = new TreeItem(ti, SWT.NONE, idx);
		// GTK opens an item only below an open parent, so the parent opens before its children do.
		ti.setExpanded(true);

		item.setData(n);
		n.setUserData("treeitem", item, null);

		if (TBFNode.children(n).length > 0) {
			treeTreeExpanded(item);
			item.setExpanded(true);
		}

		getOperator().setTreeColumnLabel(item);

		return item;
	}


    /**
     * Opens ti, sets each direct child to the requested state, then resynchronises the items with
     * the DOM.
     */
    public void expandTreeItemChildren(TreeItem ti,boolean expand) {
    	ti.setExpanded(true);
    	for(TreeItem cti : ti.getItems())
    	{
    		cti.setExpanded(expand);
    		resetTreeItems(cti);
    	}
    	resetTreeItems(ti);
    }


	/**
	 * Reconciles the item subtree with the DOM: children already linked to a live item keep it and
	 * are relabelled, missing ones get a new item appended, and items matching no child are
	 * disposed. E.g. DOM children [a, b] with items [a, x] keeps a, creates b and disposes x.
	 */
	public void resetTreeItems(TreeItem root) {
		if(root.isDisposed()) return;

		Node n = (Node) root.getData();
		Node[] children = TBFNode.children(n);
		// A node with no children array leaves the item untouched.
		if (children == null)
			return;

		TreeItem[] items = root.getItems();
		ArrayList<TreeItem> itemlist = new ArrayList<TreeItem>();
		for (TreeItem ti : items)
			itemlist.add(ti);

		for (Node c : children) {
			TreeItem ci = (TreeItem) c.getUserData("treeitem");
			if (ci == null || ci.isDisposed()) {
				ci = newTreeItem((Node) root.getData(), c);
			} else {
				itemlist.remove(ci);
				getOperator().setTreeColumnLabel(ci, ci.getExpanded());
			}
			resetTreeItems(ci);
		}

		for (TreeItem ti : itemlist.toArray(new TreeItem[0])) {
			// remove nodes not existing now
			ti.dispose();
		}

		getOperator().setTreeColumnLabel(root, root.getExpanded());
	}

	/**
	 * Required by the listener interface; file status changes are handled by the explicit refresh
	 * calls elsewhere.
	 */
	public void fileStatusChanged() {
	}

	/**
	 * Tells the model which sentence index to show, then clears the sentence's review flag and
	 * repaints its row white.
	 */
	private void sentencesWidgetSelected(SelectionEvent evt) {
		TableItem ti = (TableItem) evt.item;
		model.setSentence(sentences.indexOf(ti));

		// review changed!
		Node sentence = (Node) ti.getData();
		sentence.setUserData("reviewsentence", null, null);

		resetSentenceItem(ti);

	}

	public void resetSentenceItems() {
		for (int i = 0; i < sentences.getItemCount(); i++)
			resetSentenceItem(sentences.getItem(i));
	}

	/**
	 * Row text comes from the sentence's "id" attribute and its words; yellow when its
	 * "reviewsentence" user data equals "yes".
	 */
	public void resetSentenceItem(TableItem ti) {
		Node n = (Node) ti.getData();

		ti.setText(0, TBFNode.getAttribute(n, "id"));
		ti.setText(1, TBFNode.getAttributeRecursive(n, "wd"));

		if (n.getUserData("reviewsentence") != null
				&& ((String) n.getUserData("reviewsentence")).equals("yes")) {
			ti.setBackground(0, SWTResourceManager.getColor(255, 255, 0));
			ti.setBackground(1, SWTResourceManager.getColor(255, 255, 0));
		} else {

			ti.setBackground(0, SWTResourceManager.getColor(255, 255, 255));
			ti.setBackground(1, SWTResourceManager.getColor(255, 255, 255));
		}

	}

	/**
	 * Rebuilds the sentence table for a new document; a null list only clears the table.
	 */
	public void setSentenceList(NodeList sentencelist) {
		sentences.removeAll();

		if (sentencelist == null) {
			return;
		}

		TreeColumnDecorator tcd = PluginFactory
				.getDecorator(model.columndecorator);

		for (int i = 0; i < sentencelist.getLength(); i++) {
			final Node n = sentencelist.item(i);
			TableItem ti = new TableItem(sentences, SWT.NONE);
			ti.setData(n);
			n.setUserData("sentenceitem", ti, null); // for
			// traceability
			resetSentenceItem(ti);
		}

		// The document root's "lng" attribute decides the WordNet language; when missing, the user
		// chooses one and it is stored through the operator, while a cancelled choice stores
		// nothing.
		if (sentencelist.getLength() > 0) {
			final Node root = sentencelist.item(0).getOwnerDocument()
					.getDocumentElement();

			String lng = TBFNode.getAttribute(root, "lng");

			if (lng == null || lng.equals("")) {
				lng = getOption("Escull la llengua de l'arxiu", new String[] {
						"ca", "es" }, new String[] { "Català", "Castellà" });
				if (!lng.equals(""))
					getOperator().newAttribute(root, "lng", lng);
			}
			WordNet.setLanguage(lng);
		}

		// Trees from the previous document are disposed because each belongs to a sentence of that
		// document.
		if (trees != null) {
			for (Tree t : trees) {
				t.dispose();
			}
		}
		trees = new ArrayList<Tree>(sentencelist.getLength());

		// if there is a control over it.
		try {
			((StackLayout) treespanel.getLayout()).topControl.dispose();
		} catch (Exception e) {
		}

		// Asks the model for the first sentence, which fills the tree area.
		if (sentencelist.getLength() > 0)
			model.setSentence(0);

		// Fits the sentence column to its longest text.
		sentence.pack();
	}

	public void resetOperator() {
		// Binds a fresh operator to the current model and this UI.
		treeoperator = new TBFTreeOperation(model, this);
	}

	/*
	 * Returns the active tree in the GUI
	 */
	public Tree getTree() {
		// Returns null until a sentence has been shown, because the stack then has no top control.
		return (Tree) ((StackLayout) treespanel.getLayout()).topControl;
	}

	/*
	 * Shows a given sentence. If it was previously shown it recovers the
	 * previously created TreeItem
	 */
	public void setSentence(final Node n) {
		// Each sentence Node caches its Tree in user data "tree", so revisiting a sentence reuses
		// the tree with its expansion and selection.
		Tree t = (Tree) n.getUserData("tree");
		if (t == null || t.isDisposed()) {

			t = buildTBFTreeAndOperator();
			root = new TreeItem(t, SWT.NONE);

			root.setText("S");
			root.setBackground(SWTResourceManager.getColor(250, 200, 200));
			root.setData(n);
			n.setUserData("tree", t, null);
			t.setData(n);
			// The tooltip follows the row under the pointer; off a row getItem returns null, which
			// is passed to the operator as is.
			t.addMouseMoveListener(new MouseMoveListener() {
				public void mouseMove(MouseEvent evt) {
					if (evt.widget == null)
						return;

					TreeItem ti = ((Tree) evt.widget).getItem(new Point(evt.x,
							evt.y));
					((Tree) evt.widget).setToolTipText(getOperator()
							.getTooltipForItem(ti));
				}
			});

			// The root must be linked before resetTreeItems, because newTreeItem finds a parent's
			// item through this user data.
			n.setUserData("treeitem", root, null); // for
			// traceability
			resetTreeItems(root);
			root.setExpanded(true);
		} else {
			// A reused tree may carry an older decorator, so column 1 gets the current one and
			// every row is relabelled.
			fatColumn = t.getColumn(1);
			fatColumn.setData("decorator", getDecorator());
			for (TreeItem item : t.getItems())
				getOperator().resetTreeLabels(item);
		}

		((StackLayout) treespanel.getLayout()).topControl = t;
		treespanel.layout();

		enableTreeButtons();
	}

	/**
	 * Shows the filename in the title
	 * 
	 * @param filename
	 */
	public void setFile(String filename) {
		shell.setText(TBFEDITOR + " - " + filename);
	}

	/**
	 * Properly advices that a modification or saves is taking place
	 * 
	 * @param modified
	 */
	public void setModified(boolean modified) {
		// true appends the marker to the title, false removes its first occurrence.
		if (modified)
			shell.setText(shell.getText() + " (not saved)");
		else
			shell.setText(shell.getText()
					.replaceFirst(" \\(not saved\\)", ""));
	}

	/**
	 * Maps repository statuses to icons; any other value gets the synchronised icon.
	 */
	private Image getImageFromSyncStatus(int status) {
		if (status == CorpusRepository.SYNCRONIZED) {
			return SWTResourceManager.getImage("org/ub/tbfeditor/ui/img/tick.jpg");
		} else if (status == CorpusRepository.CONFLICT_WITH_SERVER) {
			return SWTResourceManager.getImage("org/ub/tbfeditor/ui/img/cross.jpg");
		} else if (status == CorpusRepository.DONT_EXIST_IN_SERVER) {
			return SWTResourceManager.getImage("org/ub/tbfeditor/ui/img/up-plus.jpg");
		} else if (status == CorpusRepository.DONT_EXIST_IN_LOCAL) {
			return SWTResourceManager.getImage("org/ub/tbfeditor/ui/img/down-plus.jpg");
		} else if (status == CorpusRepository.NEWER_THAN_SERVER) {
			return SWTResourceManager.getImage("org/ub/tbfeditor/ui/img/up.jpg");
		} else if (status == CorpusRepository.OLDER_THAN_SERVER) {
			return SWTResourceManager.getImage("org/ub/tbfeditor/ui/img/down.jpg");
		} else if (status == CorpusRepository.NO_INFO) {
			return SWTResourceManager.getImage("org/ub/tbfeditor/ui/img/question.jpg");
		} else if (status == CorpusRepository.NOT_CONNECTED) {
			return SWTResourceManager.getImage("org/ub/tbfeditor/ui/img/disconnected.jpg");
		} else if (status == CorpusRepository.CONNECTED) {
			return SWTResourceManager.getImage("org/ub/tbfeditor/ui/img/connected.jpg");
		}

		return SWTResourceManager.getImage("org/ub/tbfeditor/ui/img/tick.jpg");
	}

	private void dirtreeTreeExpanded(
			org.eclipse.swt.events.TreeEvent evt) {
		dirtreeTreeExpanded((TreeItem) evt.item);
	}

	/**
	 * Re-lists one corpus: refreshes its icon, then merges the files from the model into the
	 * existing child items, both taken in case-insensitive name order.
	 */
	private void dirtreeTreeExpanded(TreeItem item) {
		// creem el corpus i posem-lo dins l'arbre
		File corpus = (File) item.getData("corpus");
		model.resetFileStatus(corpus);
		resetDirCorpusTreeItem(item);

		File[] files = model.getCorporaFiles(corpus);
		if (files == null) {
			warn("Unable to open corpora '" + item.getText() + "'");
			return;
		}

		TreeItem[] items = item.getItems();
		int itemi = 0, filei = 0;

		// items ha de contenir els TreeItem ja ordenats
		while (filei < files.length && itemi < items.length) {
			// Items without data are the placeholder that loadCorpora adds so the corpus can be
			// expanded; they are dropped on the first pass.
			if (items[itemi].getData() == null) {
				items[itemi++].dispose();
				continue;
			}

			int cmp = files[filei].getName().compareToIgnoreCase(
					items[itemi].getText());
			// Merge step, e.g. files [a, c] and items [a, b, d]: a matches and is kept, b sorts
			// before c and is disposed, c sorts before d and is inserted at d's index; the loop
			// then ends with d left over.
			if (cmp < 0) { // si el element de l'arbre es
				// mes gran, comprovarem el
				// seguent
				final File f = files[filei++];
				final TreeItem ti = new TreeItem(item, SWT.NONE, item.indexOf(items[itemi]));
				ti.setData("corpus", corpus);
				ti.setData("file", f);
				ti.setData(f);
				resetDirTreeItem(ti);
			} else if (cmp > 0) { // o potser esborrem un item de l'arbre
				items[itemi++].dispose();
			} else { // els trobem en ordre ;)
				resetDirTreeItem(items[itemi++]);
				filei++;
			}
		}

		// comproven que s'hagin acabat d'utilitzar tots els arxius:
		if (itemi == items.length) {
			// si quan termina d'utilitzar-se l'array d'items, encara tenim
			// arxius, els afegim
			for (; filei < files.length; filei++) {
				final File f = files[filei];
				final TreeItem ti = new TreeItem(item, SWT.NONE);
				ti.setData("corpus", corpus);
				ti.setData("file", f);
				ti.setData(f);
				resetDirTreeItem(ti);
				resetDirTreeItemReview(ti);
			}
		} else {
			// si encara tenim elements de l'arbre sense mirar, els esborrem
			for (; itemi < items.length; itemi++)
				items[itemi].dispose();
		}
	}

	/**
	 * Recolours every file item under every corpus item.
	 */
	public void resetDirTreeItemsReview() {
		for (TreeItem ti : dirtree.getItems()) {
			for (TreeItem fti : ti.getItems()) {
				resetDirTreeItemReview(fti);
			}
		}
	}

	/**
	 * Deferred with asyncExec; disposed items, corpus items and the case of no decorator are
	 * skipped.
	 */
	public void resetDirTreeItemReview(final TreeItem ti) {
		shell.getDisplay().asyncExec(new Thread() {
			public void run() {
				this.setPriority(2);

				TreeColumnDecorator tcd = PluginFactory.getDecorator(model.columndecorator);
				if (ti.isDisposed() || tcd == null || ti.getData("file") == null) {
					return;
				}

				ti.setBackground(getColorFromReviewStatus(ti));

			}
		});
	}

	/**
	 * Yellow when the current decorator says the file needs review, white otherwise.
	 */
	private Color getColorFromReviewStatus(TreeItem ti) {
		File f = (File) ti.getData("file");
		TreeColumnDecorator tcd = PluginFactory
				.getDecorator(model.columndecorator);
		Color c;
		if (f != null
				&& tcd.fileHasToReview(f))
			c = SWTResourceManager.getColor(255, 255, 0);
		else
			c = SWTResourceManager.getColor(255, 255, 255);
		return c;
	}

	/**
	 * Drops corpus items whose directory no longer exists and re-lists the expanded ones, so files
	 * created by Save as appear.
	 */
	private void updateCorporaFiles() {
		for (int i = 0; i < dirtree.getItemCount(); i++) {
			if (((File) dirtree.getItem(i).getData("corpus")).exists()) {
				if (dirtree.getItem(i).getExpanded()) {
					dirtreeTreeExpanded(dirtree.getItem(i));
				}
			} else {
				dirtree.getItem(i).dispose();
			}
		}
	}

	/**
	 * One item per corpus with its status icon plus an empty child, so the expand arrow shows and
	 * the first expansion runs dirtreeTreeExpanded.
	 */
	private void loadCorpora() {
		dirtree.removeAll();
		File[] corpora = model.getCorpora();
		if (corpora == null) {
			return;
		}

		for (int i = 0; i < corpora.length; i++) {
			final String s = corpora[i].getName();
			final TreeItem corpus = new TreeItem(dirtree, SWT.NONE);
			corpus.setText(s);
			corpus.setData("corpus", corpora[i]);
			resetDirCorpusTreeItem(corpus);
			new TreeItem(corpus, SWT.NONE);
		}
	}

	/**
	 * Selecting a corpus item makes the model select it with no file; selecting a file checks its
	 * sync status before opening it. The white background clears any review highlight.
	 */
	private void dirtreeWidgetSelected(
			org.eclipse.swt.events.SelectionEvent evt) {
		try {
			TreeItem ti = (TreeItem) evt.item;
			File corpus = (File) ti.getData("corpus");

			model.setCorpus(corpus);
			File file = (File) ti.getData("file");
			ti.setBackground(SWTResourceManager.getColor(255, 255, 255));
			if (file == null) {
				model.setFile(null);
			} else {
				// A conflicting file opens only after the user accepts the risk; otherwise no file
				// is loaded.
				if (model.getFileStatus(corpus, file) == CorpusRepository.CONFLICT_WITH_SERVER) {

					if (warn("ATENCIÓ : L'arxiu no està sincronitzat amb el servidor. Aixà pot portar problemes i la pèrdua dels canvis efectuats per altres usuaris. Continuar?")) {
						model.setFile((File) evt.item.getData("file"));
					} else
						model.setFile(null);
				} else if (model.getFileStatus(corpus, file) == CorpusRepository.OLDER_THAN_SERVER) {
					// For an outdated local copy the user may download first; declining opens the
					// local copy anyway.
					if (warn("ATENCIÓ : La còpia local que teniu no és la última. Voleu baixar-la del repositori abans de continuar?")) {
						model.getFromRepository(corpus, file);
						resetDirTreeItem(ti);
						model.setFile(file);
					} else
						model.setFile((File) evt.item.getData("file"));

				} else if (model.getFileStatus(corpus, file) == CorpusRepository.DONT_EXIST_IN_LOCAL) {
					// Without a local copy, declining the download moves on to the next file,
					// which triggers this handler again.
					if (warn("ATENCIÓ : No teniu còpia local per aquest arxiu. Voleu baixar-la del repositori?")) {
						model.getFromRepository(corpus, file);
						resetDirTreeItem(ti);
						model.setFile(file);
					} else
						setNextFile(false);
				} else {
					model.setFile((File) evt.item.getData("file"));
				}
			}
		} catch (Exception e) {
			warn("Unknown file or wrong format\n" + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Re-lists the corpus that owns the selected file; exceptions such as an empty selection are
	 * printed.
	 */
	public void resetDirTreeCorpus() {
		try {
			TreeItem ti = dirtree.getSelection()[0];
			dirtreeTreeExpanded(ti.getParentItem());
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public void resetDirTreeItems() {
		resetDirTreeItems(false);
	}

	/**
	 * Refreshes the icon of every corpus item and every file item below it.
	 */
	private void resetDirTreeItems(boolean propagate) {
		for (TreeItem ti : dirtree.getItems()) {
			resetDirCorpusTreeItem(ti);
			propagateDirTreeItem(ti);
		}
	}

	/**
	 * Corpus items are ignored; they are refreshed by resetDirCorpusTreeItem.
	 */
	private void resetDirTreeItem(TreeItem ti) {
		if(ti.getData("file") == null) return;

		int fstatus = model.getFileStatus(
				(File) ti.getData("corpus"),
				(File) ti.getData("file"));
		ti.setImage(getImageFromSyncStatus(fstatus));
		ti.setText(((File) ti.getData("file")).getName());
	}

	private void resetDirCorpusTreeItem(TreeItem ti) {
		final File corpus = (File) ti.getData("corpus");

		int status = model.getCorpusStatus(corpus);
		ti.setImage(getImageFromSyncStatus(status));
		ti.setText(((File) ti.getData("corpus")).getName());
	}

	private void propagateDirTreeItem(TreeItem ti) {
		for (final TreeItem fti : ti.getItems()) {
			resetDirTreeItem(fti);
		}
	}

	/**
	 * A corpus item moves to its first file, expanding it if needed, or to the next corpus when
	 * empty; a file item moves to its next sibling or, after the last one, to the next corpus.
	 */
	public void setNextFile(boolean istoreview) {
		TreeItem selti;
		TreeItem ti = dirtree.getSelection()[0];
		if (ti == null)
			return;

		try {
			if (ti.getParentItem() == null) {

				if (!ti.getExpanded()) {
					ti.setExpanded(true);
					dirtreeTreeExpanded(ti);
				}
				if (ti.getItemCount() > 0)
					selti = ti.getItems()[0];
				else {
					int idx = dirtree.indexOf(ti);
					selti = dirtree.getItem(idx + 1);
				}
			} else {
				int idx = ti.getParentItem().indexOf(ti);
				try {
					selti = ti.getParentItem().getItem(idx + 1);
				} catch (RuntimeException e) {
					idx = dirtree.indexOf(ti.getParentItem());
					selti = dirtree.getItem(idx + 1);
				}
			}
			// setSelection does not fire events, so a Selection event is sent by hand to run
			// dirtreeWidgetSelected and load the new item.
			dirtree.setSelection(selti);
			Event evt = new Event();
			evt.item = selti;
			evt.widget = dirtree;
			dirtree.notifyListeners(SWT.Selection, evt);


		} catch (RuntimeException e) {
			e.printStackTrace();
			warn("No more files beyond this one");
		}
	}

	/**
	 * A file item moves to its previous sibling, and the first file in a corpus moves to the
	 * corpus item itself; a corpus item looks at the previous top-level item.
	 */
	public void setPrevFile(boolean istoreview) {
		TreeItem ti = dirtree.getSelection()[0];
		TreeItem selti = null;
		if (ti == null)
			return;
		try {
			if (ti.getParentItem() == null) {
				int idx = dirtree.indexOf(ti);
				selti = dirtree.getItem(idx - 1);
				if (selti == null || selti.getData("file") == null)
					return;
			} else {
				int idx = ti.getParentItem().indexOf(ti);
				if (idx == 0)
					selti = ti.getParentItem();
				else
					selti = ti.getParentItem().getItem(idx - 1);
			}
			dirtree.setSelection(selti);
			Event evt = new Event();
			evt.item = selti;
			evt.widget = dirtree;
			dirtree.notifyListeners(SWT.Selection, evt);
		} catch (RuntimeException e) {
			e.printStackTrace();
			warn("No more files previous to this one");
		}
	}

	/**
	 * Drag and drop within sentence trees: the dragged node is serialized as text, the drop parses
	 * it into a copy and inserts it, and for a move the source subtree is removed afterwards in
	 * dragFinished.
	 */
	private void makeTBFTreeDragable(Tree t) {
		DragSource ds = new DragSource(t, DND.DROP_COPY | DND.DROP_MOVE);
		final Tree tree = t;
		ds.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		ds.addDragListener(new DragSourceAdapter() {

			TreeItem src;
			Node srcdata;

			public void dragSetData(DragSourceEvent event) {
				// Only the first selected item is dragged; its node is remembered so it can be
				// removed once the move finishes.
				this.src = tree.getSelection()[0];
				this.srcdata = ((Node) src.getData());
				event.data = TBFNode.toString((Node) src.getData());
			}

			public void dragFinished(DragSourceEvent event) {
				super.dragFinished(event);

				if (!tbEnableDragNodes.getSelection())
					return;

				// Runs after the drop has inserted the copy, so a move leaves the new copy in
				// place and removes the original.
				if (event.detail == DND.DROP_MOVE)
					getOperator().removeSubtree(srcdata, false);
			}
		});

		DropTarget dt = new DropTarget(t, DND.DROP_COPY | DND.DROP_MOVE);
		dt.setTransfer(new Transfer[] { TextTransfer.getInstance() });

		dt.addDropListener(new DropTargetAdapter() {

			boolean alreadyset;
			int prevoperation;

			public void dragOver(DropTargetEvent event) {

				if (!tbEnableDragNodes.getSelection()) {
					event.detail = DND.DROP_NONE;
					return;
				}

				// Feedback follows the pointer's position in the row: top quarter inserts before,
				// bottom quarter after, the middle drops as a child.
				event.feedback = DND.FEEDBACK_SELECT;
				float feedbackFloat = getHeightInItem(event);
				if (feedbackFloat > .75) {
					event.feedback = DND.FEEDBACK_INSERT_AFTER;
				}
				if (feedbackFloat < .25) {
					event.feedback = DND.FEEDBACK_INSERT_BEFORE;
				}
				event.feedback |= DND.FEEDBACK_EXPAND
						| DND.FEEDBACK_SCROLL;

				// The first operation seen is remembered so it can be restored after passing over
				// places where dropping is refused.
				if (!alreadyset) {
					alreadyset = true;
					prevoperation = event.detail;
				}
				// A drop is allowed over any non-root item, and over a top-level item only in the
				// middle band, so nothing can be placed before or after a root sentence item.
				if (event.item != null
						&& (((TreeItem) event.item).getParentItem() != null || !(feedbackFloat < .25 || feedbackFloat > .75))
						&& event.item != event.getSource())
					event.detail = prevoperation;
				else {
					if (event.detail != DND.DROP_NONE) {
						prevoperation = event.detail;
					}
					event.detail = DND.DROP_NONE;
				}

			}

			public void dragOperationChanged(DropTargetEvent event) {
				super.dragOperationChanged(event);

				if (!tbEnableDragNodes.getSelection()) {
					return;
				}

				prevoperation = event.detail;
			}

			public void drop(DropTargetEvent event) {

				if (!tbEnableDragNodes.getSelection()) {
					return;
				}

				TreeItem item = (TreeItem) event.item;
				// The dropped text is turned back into a node, which the operator inserts relative
				// to the target row's node.
				Node b = TBFNode.fromString((String) event.data);

				float feedbackFloat = getHeightInItem(event);
				if (feedbackFloat > .75) {
					getOperator().insertAfter((Node) item.getData(), b);
				} else if (feedbackFloat < .25) {
					getOperator().insertBefore((Node) item.getData(), b);
				} else {

					getOperator().newChild((Node) item.getData(), b);

				}
			}

			// Returns the pointer's position as a fraction of the row height, e.g. 17 pixels into
			// a 20-pixel row gives 0.85 and an insert-after; no item counts as the middle, 0.5.
			private float getHeightInItem(DropTargetEvent event) {
				if (event.item == null)
					return 0.5f;
				if (event.item instanceof TreeItem) {
					TreeItem treeItem = (TreeItem) event.item;
					Control control = treeItem.getParent();
					Point point = control.toControl(new Point(event.x, event.y));
					Rectangle bounds = treeItem.getBounds();
					return (float) (point.y - bounds.y) / bounds.height;
				} else if (event.item instanceof TableItem) {
					TableItem tableItem = (TableItem) event.item;
					Control control = tableItem.getParent();
					Point point = control.toControl(new Point(event.x, event.y));
					Rectangle bounds = tableItem.getBounds(0);
					return (float) (point.y - bounds.y) / bounds.height;
				} else
					return 0.0f;
			}
		});

	}

	/**
	 * Removes the whole subtree of each selected item.
	 */
	private void removeSelectedItems() {
		for (TreeItem ti : getTree().getSelection()) {
			getOperator().removeSubtree((Node) ti.getData());
		}
		return;
	}

	/**
	 * Items disposed by an earlier removal in the same loop are skipped.
	 */
	protected void removeSelectedItemsNodes() {
		for (TreeItem ti : getTree().getSelection()) {
			if(!ti.isDisposed()) getOperator().removeNode((Node) ti.getData());

		}
		return;
	}

	/**
	 * Selects the sentence's table row, shows its tree and fills the attribute table from that
	 * tree's first selected item, or clears it; sentences without a live row are ignored.
	 */
	public void setSentenceNode(Node n) {

		if(n == null) return;

		TableItem ti = (TableItem) n.getUserData("sentenceitem");
		if (ti != null && !ti.isDisposed()) {
			ti.getParent().setSelection(ti);
			setSentence(n);

			Tree t = (Tree) n.getUserData("tree");
			if(t.getSelection().length > 0)
				setAttTable((Node)t.getSelection()[0].getData());
			else
				attributeTable.removeAll();

		}
	}

	/**
	 * Viewing a node sets its "review" mark to an empty string, which the tree column colours
	 * treat as reviewed; failures while relabelling are ignored.
	 */
	private void setTreeNode(Node n) {
		getTree().setSelection((TreeItem) n.getUserData("treeitem"));

		try {
			n.setUserData("review", "", null);
			getOperator().setTreeColumnLabel((TreeItem)n.getUserData("treeitem"));
		} catch (Exception e) {
		}
		setAttTable(n);
	}

	/**
	 * Model callback; the node's "type" user data decides whether a sentence or a tree node is
	 * shown, and untyped nodes are ignored.
	 */
	public void setNode(Node n) {

		System.err.println("Node set " + n);

		String type = (String) n.getUserData("type");

		if (type == null) {
			System.err.println("No type for node " + n);
			return;
		}

		if (type.equals("sentence")) {

			setSentenceNode(n);

			setTreeNode(n);

		} else if (type.equals("node")) {
			// A tree node's own sentence is shown first so its tree is on top before the node is
			// selected.
			if (n.getUserData("sentencenode") != null)
				setSentenceNode((Node) n.getUserData("sentencenode"));
			setTreeNode(n);

		} else if (type.equals("attribute")) {
		}

		enableTreeButtons();
	}

	/**
	 * Model callback after an edit: refreshes the labels of the sentence row and tree items that
	 * show the node, rebuilds a node's child items and reloads its attributes.
	 */
	public void nodeChanged(Node n) {
		if(n == null) return;

		System.err.println("Node changed " + n);

		String type = (String) n.getUserData("type");

		if (type == null || type.equals(""))
			return;

		if (type.equals("sentence")) {
			TableItem ti = (TableItem) n.getUserData("sentenceitem");
			getOperator().resetSentenceLabels(ti);

			Tree t = (Tree) n.getUserData("tree");

			if (t != null) {
				// reset treecolumns too
				for (TreeItem item : t.getItems()) {
					getOperator().resetTreeLabels(item);
				}
			}

		} else if (type.equals("node")) {
			TreeItem ti = (TreeItem) n.getUserData("treeitem");

			if (ti != null) {
				getOperator().resetTreeLabels(ti);
				resetTreeItems(ti);
			}

			Node sentence = (Node) n.getUserData("sentencenode");

			if (sentence != null && sentence.getUserData("sentenceitem") != null) {
				getOperator().resetSentenceLabels(
						(TableItem) sentence.getUserData("sentenceitem"));
			}

			setAttTable(n);
		} else if (type.equals("attribute")) {
		}

		enableTreeButtons();
	}

	/**
	 * Switching to another node rebuilds the table with a first row labelled "name" bound to the
	 * node itself.
	 */
	public void setAttTable(Node n) {
		if (attributeTable.getData() != n) {
			attributeTable.removeAll();
			TableItem tn = new TableItem(attributeTable, SWT.NONE);
			tn.setText(0, "name");
			tn.setData(n);
			attributeTable.setData(n);
		}
		// A node renamed in place keeps its rows, so its name row is refreshed here.
		for (TableItem ti : attributeTable.getItems())
			if (ti.getData() == n)
				ti.setText(1, n.getNodeName());

		updateAttTable(n);
	}

	/**
	 * Reconciles attribute rows with the node's attributes through each Attr's "attitem" user
	 * data: rows of this table are reused, missing ones appended, and rows of removed attributes
	 * disposed; the "name" row is never touched.
	 */
	public void updateAttTable(Node n) {
		TableItem[] items = attributeTable.getItems();
		ArrayList<TableItem> itemlist = new ArrayList<TableItem>();
		for (TableItem ti : items)
			if (!ti.getText(0).equals("name"))
				itemlist.add(ti);

		NamedNodeMap atts = n.getAttributes();
		for (int i = 0; i < atts.getLength(); i++) {
			Attr a = (Attr) atts.item(i);
			TableItem ti = (TableItem) a.getUserData("attitem");
			// A row from another table or a disposed one cannot be reused, so a new row is created
			// and linked.
			if (ti == null || ti.isDisposed()
					|| ti.getParent() != attributeTable) {
				ti = new TableItem(attributeTable, SWT.NONE);
				atts.item(i).setUserData("attitem", ti, null);
				ti.setData(a);
			} else
				itemlist.remove(ti);

			ti.setText(0, a.getNodeName());
			ti.setText(1, a.getNodeValue());
		}

		for (TableItem ti : itemlist.toArray(new TableItem[0])) {
			// remove attributes not existing now
			ti.dispose();
		}

		// Relabels the root of the most recently built tree.
		getOperator().setTreeColumnLabel(root, true);

	}

	/**
	 * Remove attribute is enabled only while a row is selected.
	 */
	private void enableAttrButtons() {
		attbRemove.setEnabled(attributeTable.getSelection().length > 0);
	}

	private void attributeTableMouseUp(MouseEvent evt) {
		enableAttrButtons();
	}

	/** Handle the selection of a table cell * */
	private void attributeTableMouseDown(MouseEvent event) {
		// Dispose the previous editor (if any)
		if (attValueEditor.getEditor() != null)
			attValueEditor.getEditor().dispose();
		// Get the area of the table that is currently visible
		Rectangle clientArea = attributeTable.getClientArea();
		// Use the event to determine which cell was selected
		Point pt = new Point(event.x, event.y);
		// Get the top index of the table
		int index = attributeTable.getTopIndex();

		// Cycle through all of the items in the table to see which was selected
		while (index < attributeTable.getItemCount()) {
			// Set when any cell of this row overlaps the visible area; the first fully hidden row
			// ends the search.
			boolean visible = false;
			TableItem item = attributeTable.getItem(index);
			// Cycle through all of the columns of this row
			for (int i = 0; i < attributeTable.getColumnCount(); i++) {
				Rectangle rect = item.getBounds(i);
				// if it was the name we do nothing
				if (rect.contains(pt)) {
					// Clicking the first column of an existing row opens no editor; only the value
					// cell is edited by clicking.
					if (i == 0)
						return;
					final int column = i;
					final TableItem item2 = item;
					setEditor(index, column, item2);
					return;
				}

				if (!visible && rect.intersects(clientArea)) {
					visible = true;
				}
			}
			if (!visible)
				return;
			index++;
		}
		// If there are no more rows not shown, and there is an empty row, or
		// there are no rows, empty row was selected
		TableItem newattr = new TableItem(attributeTable, SWT.NONE);
		setEditor(attributeTable.indexOf(newattr), 0, newattr);
	}

	/**
	 * Shows descriptions cut to 30 characters plus "...", e.g. a 45-character description becomes
	 * its first 30 characters followed by "...", while the full AttributeData kept as "values"
	 * maps the selected index back to its value.
	 */
	private CCombo getComboEditor(AttributeData items) {
		final CCombo combo = new CCombo(attributeTable, SWT.NONE);
		combo.setData("values", items);
		String[] descriptions = items.getDescriptions();
		String[] shortdescriptions = new String[descriptions.length];
		for (int i = 0; i < descriptions.length; i++)
			shortdescriptions[i] = descriptions[i].length() <= 30 ? descriptions[i]
					: descriptions[i].substring(0, 30) + "...";

		combo.setItems(shortdescriptions);
		combo.setEditable(false);
		combo.setVisibleItemCount(20);
		return combo;
	}

	/**
	 * Picks the editor for a cell: the "name" row gets a combo of allowed element names (none for
	 * sentence elements), column 0 a combo of allowed attribute names, column 1 depends on the
	 * attribute's value type; an empty list of options opens no editor.
	 */
	private void setEditor(final int row, final int column,
			final TableItem item) {

		// New rows have no data, so the node shown in the table is used for looking up allowed
		// names.
		Node reference = (Node) (item.getData() != null ? item.getData()
				: attributeTable.getData());
		final Control text;
		if (item.getText(0).equals("name")) {
			if (reference.getNodeName().equals("sentence"))
				return; // not elements

			AttributeData items = model.getPossibleNodeNames(reference);
			if (items.getDescriptions().length == 0)
				return;

			text = getComboEditor(items);
		} else if (column == 0) { // column 0
			AttributeData items = model.getPossibleAttributeNames(reference);
			if (items.getDescriptions().length == 0)
				return;

			text = getComboEditor(items);

		} else { // column 1
			int valtype = model.getAttributeValueType(item.getText(0));

			// Open values get free text, yes/no values a checkbox whose label follows its state,
			// the rest a combo of allowed values.
			if (valtype == TBFModel.ATTRIBUTE_OPEN_VALUE) {
				text = new Text(attributeTable, SWT.NONE);
			} else if (valtype == TBFModel.ATTRIBUTE_YES_NO) {
				final Button yesNoEditor = new Button(attributeTable, SWT.CHECK);
				yesNoEditor.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						yesNoEditor.setText(yesNoEditor.getSelection() ? "yes" : "no");
						yesNoEditor.pack();
					}
				});
				text = yesNoEditor;
			} else {

				AttributeData items;

				try {
					items = model.getPossibleAttributeValues(reference, item
							.getText(0));
				} catch (Exception e1) {
					e1.printStackTrace();
					warn("Unsupported attribute");
					return;
				}

				if (items.getDescriptions().length == 0)
					return;

				text = getComboEditor(items);
			}
		}
		// The row's Attr or Node, or null for a new row, travels with the editor so
		// assignAttributeValue can tell an edit from a creation.
		text.setData(item.getData());
		text.setBounds(item.getBounds());
		text.pack();

		// Selection and focus loss commit and close the editor, Return commits, Escape closes
		// without saving, and other traversal keys are left to SWT. After a name is chosen in
		// column 0 on a live row, the value editor opens, so creating an attribute is name then
		// value.
		Listener textListener = new Listener() {

			public void handleEvent(final Event e) {
				boolean chosevalue = false;
				switch (e.type) {
				case SWT.Selection:
				case SWT.FocusOut:
					assignAttributeValue(item, column, text, e);
					text.dispose();
					chosevalue = column == 0 && !item.isDisposed();
					break;
				case SWT.Traverse:
					switch (e.detail) {
					case SWT.TRAVERSE_RETURN:
						assignAttributeValue(item, column, text, e);
						chosevalue = column == 0 && !item.isDisposed();
						break;
					case SWT.TRAVERSE_ESCAPE:

						break;
					default:
						return;
					}
					text.dispose();
					e.doit = false;
				}
				if (chosevalue)
					setEditor(item.getParent().indexOf(item), 1, item);
			}
		};
		text.addListener(SWT.FocusOut, textListener);
		text.addListener(SWT.Traverse, textListener);
		if (text instanceof CCombo)
			((CCombo) text).addListener(SWT.Selection, textListener);

		// Assign the editor a new text object
		attValueEditor.setEditor(text, item, column);
		// Copy the text from the cell to the text object
		setOrGetTextToEditor(text, item.getText(column), true);
		// Set focus on the text object
		text.setFocus();
	}

	/**
	 * Routes the committed editor value to the operator: a node rename for the name row, a new
	 * attribute or an attribute rename for column 0, and a value change otherwise; a disposed row
	 * is ignored.
	 */
	public void assignAttributeValue(TableItem item, int column,
			Control text, Event e) {
	    if(item.isDisposed()) return;

	    if (item.getText(0) == "name") { // update node name
			getOperator().updateNodeName(
					setOrGetTextToEditor(text, "", false),
					(Node) e.widget.getData());
		} else if (column == 0) { // attribute name

			if (e.widget.getData() == null) // creating a new attribute
				getOperator().newAttribute((Node) attributeTable.getData(),
						setOrGetTextToEditor(text, "", false), null, item);
			else { // updating the name of the attribute
				getOperator().updateAttNodeName(
						setOrGetTextToEditor(text, "", false),
						(Attr) e.widget.getData());
			}

		} else {
			getOperator()
					.updateAttNodeValue(setOrGetTextToEditor(text, "", false),
							(Attr) e.widget.getData());
		}
	}

	/**
	 * Both loads and reads an editor control: set=true shows s and returns it, set=false returns
	 * the current value.
	 */
	public String setOrGetTextToEditor(Control c, String s, boolean set) {
		if (c instanceof CCombo) {
			CCombo combo = (CCombo) c;
			if (set) {
				// A value not among the options selects the first entry.
				int idx = Arrays.asList(((AttributeData) combo.getData("values")).getValues()).indexOf(s);
				if (idx < 0)
					idx = 0;
				combo.select(idx);
				return s;
			} else {
				AttributeData ad = (AttributeData) combo.getData("values");
				int selected = combo.getSelectionIndex();
				try {
					// With nothing selected the index is -1, the lookup throws and "" is returned.
					return ad.getValues()[selected];
				} catch (Exception e) {
					return "";
				}
			}
		} else if (c instanceof Button) {
			// Any text other than "no" counts as yes.
			if (set) {
				((Button) c).setSelection(!s.equals("no"));
				((Button) c).setText(s.equals("no") ? "no" : "yes");
				return s;
			} else {
				return ((Button) c).getText();
			}
		} else if (set) {
			((Text) c).setText(s);
			((Text) c).selectAll();
			return s;
		} else {
			return ((Text) c).getText();
		}
	}

	/**
	 * Undo and Redo are set enabled here, but enableTreeButtons overwrites them from the operator
	 * straight after.
	 */
	public void disableTreeButtons() {
		tbJoinText.setEnabled(false);
		tbSplitText.setEnabled(false);
		tbSplitAfter.setEnabled(false);
		tbSplitBefore.setEnabled(false);
		tbMergePost.setEnabled(false);
		tbMergePrev.setEnabled(false);
		tbRedo.setEnabled(true);
		tbUndo.setEnabled(true);
		tbMove.setEnabled(false);
		tbRight.setEnabled(false);
		tbLeft.setEnabled(false);
		tbRemove.setEnabled(false);

		tbAddNode.setEnabled(false);
		tbAddParentNode.setEnabled(false);
		tbRemoveNode.setEnabled(false);
		tbMoveUnder.setEnabled(false);
	}

	public void enableTreeButtons() {
		TreeItem[] items = getTree().getSelection();
		disableTreeButtons();

		// Exactly one selected node enables the single-node actions; Add Child depends on whether
		// the model allows only terminals under it.
		if (items.length == 1) {
			Node n = (Node) items[0].getData();

			tbAddNode.setEnabled(!model.getNodeOnlyTerminal(n));
			tbRemove.setEnabled(true);
			// Left is allowed for a non-first child, or for a first child whose parent is not a
			// sentence, which moveLeft lifts out before its parent. Right follows the same rule.
			tbLeft.setEnabled(!TBFNode.isFirstChild(n)
					|| n.getParentNode() != null
					&& !"sentence".equals(n.getParentNode().getUserData("type")));
			tbRight.setEnabled(!TBFNode.isLastChild(n)
					|| n.getParentNode() != null
					&& !"sentence".equals(n.getParentNode().getUserData("type")));

			// Merge prev is off on the first sentence and Merge post on the last.
			tbMergePrev.setEnabled(model.getActiveTreeNo() != 0);
			tbMergePost.setEnabled(model.getActiveTreeNo() != model.treelist
					.getLength() - 1);
			tbDownLeft.setEnabled(!TBFNode.isFirstChild(n));
			tbDownRight.setEnabled(!TBFNode.isLastChild(n));
			tbSplitAfter.setEnabled(true);
			tbSplitBefore.setEnabled(true);

			tbAddParentNode.setEnabled(true);
			tbRemoveNode.setEnabled(true);

			// Splitting text is offered only for leaves.
			int children = TBFNode.children(n).length;
			if (children == 0) {
				tbSplitText.setEnabled(true);
			}

		} else if (items.length == 2) {

			tbMove.setEnabled(true);
			tbJoinText.setEnabled(true);
			tbMoveUnder.setEnabled(true);

			Node parent = ((Node) items[0].getData()).getParentNode();
			for (TreeItem ti : items) {
				Node n = (Node) ti.getData();

				if (n.getParentNode() != parent)
					tbMoveUnder.setEnabled(false);

				if (TBFNode.getAttribute(n, "wd").equals("")) {
					tbJoinText.setEnabled(false);
					break;
				}
			}

		} else {
			tbJoinText.setEnabled(false);
		}
		// Undo and Redo reflect the operator's history.
		tbUndo.setEnabled(getOperator().undoable());
		tbRedo.setEnabled(getOperator().redoable());
	}

	/**
	 * Serves both as notice and as yes/no question: OK returns true, Cancel or closing returns
	 * false. A null message shows a generic text.
	 */
	public boolean warn(String message) {
		MessageBox mb = new MessageBox(shell, SWT.OK | SWT.CANCEL
				| SWT.ICON_WARNING);

		mb.setText("Warning");

		if (message == null)
			message = "Unknown error";
		mb.setMessage(message);

		if (mb.open() == SWT.OK)
			return true;

		return false;
	}

	public String prompt(String message) {
		return prompt(message, "", false);
	}

	public String prompt(String message, String defvalue) {
		return prompt(message, defvalue, false);
	}

	/**
	 * Returns whatever the input dialog returns; password=true asks it to hide the typed text.
	 */
	public String prompt(String message, String defvalue, boolean password) {
		InputDialog id = new InputDialog(shell, 4);
		return id.open(message, defvalue, password);
	}

	/**
	 * Returns the option code at the chosen index, or "" when the index is out of range.
	 */
	public String getOption(String message, String[] options,
			String[] descriptions) {
		OptionDialog od = new OptionDialog(shell, SWT.NONE);
		int choosen = od.open(message, options, descriptions);
		try {
			return options[choosen];
		} catch (Exception e) {
			return "";
		}
	}

	public String askForFile(String s, String[] extensions, String defpath) {
		return askForFile(s, extensions, defpath, SWT.OPEN);
	}

	/**
	 * style is SWT.OPEN for an existing file, or SWT.SAVE, which also takes a new file name.
	 */
	public String askForFile(String s, String[] extensions, String defpath, int style) {
		FileDialog fd = new FileDialog(shell, style);
		fd.setText(s);
		if (defpath != null && !defpath.equals("")) {
			fd.setFilterPath(defpath);
			fd.setFileName(defpath);
		}
		if (extensions != null && extensions.length > 0)
			fd.setFilterExtensions(extensions);
		String selected = fd.open();

		return selected;
	}

	/**
	 * Returns the chosen directory, or null on cancel.
	 */
	public String askForDirectory(String s, String defpath) {
		DirectoryDialog fd = new DirectoryDialog(shell, SWT.NONE);
		if (defpath != null && !defpath.equals("")) {
			fd.setFilterPath(defpath);
		}
		fd.setMessage(s);
		return fd.open();
	}

	/**
	 * The active tree's data is its sentence Node, whose owner document identifies which history
	 * to undo.
	 */
	private void undo(MouseEvent evt) {
		getOperator().undo(((Node) getTree().getData()).getOwnerDocument());
	}

	private void redo(MouseEvent evt) {
		getOperator().redo(((Node) getTree().getData()).getOwnerDocument());
	}

	/**
	 * The last item clicked becomes the new parent and is taken off the tracked list; the
	 * remaining items are passed as the nodes to move.
	 */
	protected void moveNodesUnder(MouseEvent evt) {

		ArrayList<TreeItem> selected = (ArrayList<TreeItem>) getTree()
				.getData("selectednodes");
		TreeItem a = selected.get(selected.size() - 1);
		selected.remove(selected.size() - 1);
		getOperator().moveUnder(a, selected.toArray(new TreeItem[0]));

	}

	/**
	 * E.g. clicking A, B, then C copies A and B under C in that order and removes the originals;
	 * only the first insertion passes true. Items disposed during earlier moves are skipped.
	 */
	private void moveNodes(MouseEvent evt) {

		ArrayList<TreeItem> selected = (ArrayList<TreeItem>) getTree()
				.getData("selectednodes");
		Node a = (Node) selected.get(selected.size() - 1).getData();

		selected.remove(selected.size() - 1);
		boolean first = true;
		for (TreeItem ti : selected) {
			if (ti.isDisposed())
				continue;

			Node b = (Node) ti.getData();
			getOperator().newChild(a, b.cloneNode(true), first);
			getOperator().removeSubtree(b, false);
			first = false;
		}
	}

	/**
	 * The dialog proposes names allowed under the selected node; a new child is marked
	 * elliptic="yes". Cancelling or an empty name does nothing.
	 */
	private void addNode(MouseEvent evt) {
		Node parent = (Node) getTree().getSelection()[0].getData();
		NewNodeDialog d = new NewNodeDialog(shell, SWT.NONE);
		String childname = d.open(parent, model,NewNodeDialog.DIALOG_NODE);

		if (childname == null || childname.equals(""))
			return;

		Node child = getOperator().newChild(parent, childname);
		getOperator().newAttribute(child, "elliptic", "yes", false);
	}
	
	/**
	 * All selected nodes must share one parent; otherwise, or with no parent, nothing happens. The
	 * chosen element then wraps them as their new parent.
	 */
	private void addParent(MouseEvent evt) {
		TreeItem[] selected = getTree().getSelection();
		
		if(selected.length == 0) return;
		
		Node parent = ((Node) selected[0].getData()).getParentNode();
		ArrayList<Node> selectednodes = new ArrayList<Node>();
		selectednodes.add((Node) selected[0].getData());

		if(parent==null) return;
		for(int i=1;i<selected.length;i++)
		{
			Node bnode = (Node) selected[i].getData();
			if(bnode == null || bnode.getParentNode()!=parent) return;
			selectednodes.add(bnode);
		}
		
		NewNodeDialog d = new NewNodeDialog(shell, SWT.NONE);
		String childname = d.open(parent, model,NewNodeDialog.DIALOG_NODE);
		if (childname == null || childname.equals("")) return;
		
		this.getOperator().newParent(selectednodes.toArray(new Node[0]),childname,true);
	}


	/**
	 * Makes n the last child of its previous sibling, e.g. siblings [P, N] become P containing N
	 * after P's own children. The clone is taken before removeSubtree detaches n, and the previous
	 * sibling's item is expanded to show the result.
	 */
	private void downLeft(Node n) {
		if (!TBFNode.isFirstChild(n)) {
			Node prev = TBFNode.getPrevChild(n);
			Node[] children = TBFNode.children(prev);

			Node newnode = n.cloneNode(true);

			getOperator().removeSubtree(n, true);

			if (children.length > 0)
				getOperator().insertAfter(children[children.length - 1],
						newnode, false);
			else
				getOperator().newChild(prev, newnode, false);

			((TreeItem) prev.getUserData("treeitem")).setExpanded(true);

		} else {
			warn("Should not be the first child");
		}
	}

	/**
	 * Mirror of downLeft: n becomes the first child of its next sibling.
	 */
	private void downRight(Node n) {
		if (!TBFNode.isLastChild(n)) {
			Node next = TBFNode.getNextChild(n);
			Node[] children = TBFNode.children(next);

			Node newnode = n.cloneNode(true);

			getOperator().removeSubtree(n, true);

			if (children.length > 0)
				getOperator().insertBefore(children[0], newnode, false);
			else
				getOperator().newChild(next, newnode, false);

			((TreeItem) next.getUserData("treeitem")).setExpanded(true);

		} else {
			warn("Should not be last child!");
		}

	}

	/**
	 * A non-first child moves into its previous sibling after that sibling's last child, or, if
	 * the sibling has no children, in front of it; e.g. [A, N] with leaf A becomes [N, A]. A first
	 * child moves before its parent unless the parent is a sentence.
	 */
	private void moveLeft(Node n) {

		Node newnode = n.cloneNode(true);

		if (!TBFNode.isFirstChild(n)) {
			Node prev = TBFNode.getPrevChild(n);
			getOperator().removeSubtree(n, true);

			Node[] prevchildren = TBFNode.children(prev);

			if (prevchildren.length > 0)
				getOperator().insertAfter(prevchildren[prevchildren.length - 1],
						newnode, false);
			else
				getOperator().insertBefore(prev, n.cloneNode(true), false);
		} else {
			Node prev = n.getParentNode();
			if (prev == null || prev.getUserData("type").equals("sentence"))
				return;

			getOperator().removeSubtree(n, true);
			getOperator().insertBefore(prev, n.cloneNode(true), false);
		}
	}

	/**
	 * Mirror of moveLeft: into the next sibling before its first child, past a leaf sibling, or
	 * after the parent when n is the last child.
	 */
	private void moveRight(Node n) {
		Node newnode = n.cloneNode(true);

		if (!TBFNode.isLastChild(n)) {
			Node next = TBFNode.getNextChild(n);
			getOperator().removeSubtree(n, true);

			Node[] nextchildren = TBFNode.children(next);
			if (nextchildren.length > 0)
				getOperator().insertBefore(nextchildren[0], newnode, false);
			else
				getOperator().insertAfter(next, newnode, false);

		} else {
			Node next = n.getParentNode();
			if (next == null || next.getUserData("type").equals("sentence"))
				return;

			getOperator().removeSubtree(n, true);
			getOperator().insertAfter(next, newnode, false);

		}
	}

	/**
	 * Picks the sentence before or after the active one; DOM NodeList.item returns null for an
	 * index out of range.
	 */
	private void mergeWithSentence(boolean prev) {

		Node sentence;

		if (prev)
			sentence = model.treelist.item(model.getActiveTreeNo() - 1);
		else
			sentence = model.treelist.item(model.getActiveTreeNo() + 1);

		if (sentence == null)
			warn("Unable to find sentence to merge");

		Node n = (Node) getTree().getSelection()[0].getData();

		getOperator().merge(n, sentence);

	}

	/**
	 * true splits so that the selected node starts the new sentence.
	 */
	private void splitBefore() {
		try {
			Node n = (Node) getTree().getSelection()[0].getData();
			getOperator().split(n, true);
		} catch (RuntimeException e) {
			e.printStackTrace();
			warn("Not found node to split");
		}
	}

	/**
	 * false splits so that the new sentence starts after the selected node.
	 */
	private void splitAfter() {
		try {
			Node n = (Node) getTree().getSelection()[0].getData();
			getOperator().split(n, false);
		} catch (RuntimeException e) {
			e.printStackTrace();
			warn("Not found node to split");
		}
	}

	/**
	 * Splits the file at the node after the selection, so nothing is cut after the last node.
	 */
	protected void splitFileAfter() {
		try {
			Node n = (Node) getTree().getSelection()[0].getData();
			Node sent = (Node)n.getUserData("sentencenode");
			if(TBFNode.getNextChild(n) == null)
			{
				warn("You can't cut after the last node");
			}else{
			    getOperator().splitFile(TBFNode.getNextChild(n), true);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			warn("Not found sentence to split after");
		}

	}

	/**
	 * Splits the file at the selected node, so nothing is cut before the first node.
	 */
	protected void splitFileBefore() {
		try {
			Node n = (Node) getTree().getSelection()[0].getData();
			Node sent = (Node) n.getUserData("sentencenode");
			if(TBFNode.getPrevChild(n) == null)
			{
				warn("You can't cut before the first node");
			}else{
			    getOperator().splitFile(n, true);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			warn("Not found sentence to split before");
		}
	}


	/**
	 * The first node fixes the parent; each node with a different parent is joined only if the
	 * user confirms it. E.g. A and B under P and C under Q: A and B are added at once and C
	 * prompts.
	 */
	private void joinNodes(TreeItem[] selected) {

		// given a set of nodes, join them together
		// nodes from different parents are only joined after confirmation
		ArrayList<Node> nodes = new ArrayList<Node>();
		Node parentnode = null;

		for (TreeItem ti : selected) {
			Node n = (Node) ti.getData();
			if (nodes.size() == 0 || n.getParentNode() == parentnode
					|| n.getParentNode() != parentnode
					&& warn("Nodes belong to diferent parents. Continue?")) {
				nodes.add(n);
				if (parentnode == null)
					parentnode = n.getParentNode();
			}
		}

		getOperator().joinNodes(parentnode, nodes.toArray(new Node[0]));

	}

	/**
	 * The dialog returns word and lemma lists; a split needs more than one of each, and unequal
	 * counts such as 2 words and 3 lemmas ask for confirmation.
	 */
	private void splitNode() {
		boolean doit = false;

		try {
			Node n = (Node) getTree().getSelection()[0].getData();
			SplitWordDialog dialog = new SplitWordDialog(shell, SWT.NONE);
			SplitWordDialog.SplitData data = dialog.open(n);
			if(data != null && data.words.length > 1 && data.lemas.length > 1)
				if(data.words.length != data.lemas.length)
				{
					doit = warn("Number of words differ from number of lemmas. Continue?");
				}
				else
					doit = true;
			if(doit)
			getOperator().splitWords(n, data.words, data.lemas);
		} catch (Exception e) {
			e.printStackTrace();
			warn("Not found node to split");
		}

	}

	private void removeAttributes(TableItem[] selection) {
		for (TableItem ti : selection) {
			// getText reads column 0, so the "name" row is refused.
			if (ti.getText().equals("name")) {
				warn("Cannot delete the name of a node");
				continue;
			}
			Attr a = (Attr) ti.getData();
			getOperator().removeAttribute(a);
		}
	}

	/**
	 * The modified flag is cleared before asking, so it is cleared even when the user declines;
	 * true only after a successful save.
	 */
	public boolean saveChangesIfDesired() {
		model.setModified(false);

		if (warn("Save document to keep changes?")) {
			try {
				model.save();
				return true;
			} catch (IOException e) {
				warn("Could not save");
				return false;
			}
		} else
			return false;
	}

	public void connectCorpus() {
		connectCorpus(null);
	}

	/**
	 * With no corpus name all corpora are offered in the dialog; after a connection attempt,
	 * whether it succeeded or not, every status and icon is recomputed.
	 */
	public void connectCorpus(String corpus) {
		CorpusConnectDialog dlg = new CorpusConnectDialog(shell, SWT.NONE);
		String[] corpora;
		if (corpus == null) {
			corpora = new String[model.corpora.length];
			int i =0;
			for(File f : model.corpora)
			{
				corpora[i++] = f.getName();
			}
		}
		else
			corpora = new String[] { corpus };

		CorpusConnectDialog.ConnectionData data = dlg.open(corpora);
		if (!data.cancelled) {
			try {
				model.connectCorpus(data.corpus, data.host, data.username,
						data.remotedir);
			} catch (Exception e) {
				e.printStackTrace();
				String msg = e.getMessage();
				if (msg == null)
					msg = "problems connecting corpus";
				warn(msg);
			}
			model.resetFileStatus();
			resetDirTreeItems();
		}
	}

	/**
	 * Progress window for SFTP transfers started by the model.
	 */
	public SftpProgressMonitor getProgressDialog() {
		return new ProgressDialog(shell, SWT.NONE);
	}

	/**
	 * Lazily creates the operator, so every caller gets one bound to the current model.
	 */
	public ITreeOperation getOperator() {
		if (treeoperator == null)
			resetOperator();
		return treeoperator;
	}

	public UiAnnotator getTreeannotator() {
		return treeannotator;
	}

	public void setTreeannotator(UiAnnotator treeannotator) {
		this.treeannotator = treeannotator;
	}

	public TreeColumnDecorator getDecorator() {
		return decorator;
	}

	/**
	 * Stores the decorator, gives it to the annotation column, recomputes review marks over the
	 * model's document and rebuilds the active tree; before a tree is shown these steps throw and
	 * are only printed.
	 */
	public void setDecorator(TreeColumnDecorator decorator) {
		this.decorator = decorator;
		try {
			fatColumn.setData("decorator", decorator);
			getOperator().resetToReview(model.d);
			resetTreeItems(getTree().getItem(0));
		} catch (Exception e) {
			// something wrong happened
			e.printStackTrace();
		}

	}

	/**
	 * Restores the button and attribute pane and its 1:4 width.
	 */
	public void closeCurrentAnnotator() {
		annotationpanellayout.topControl = button_attribute;
		tools_tree.setWeights(new int[] { 1, 4 });
	}

	public static void connectWordnet() {
		try {
			WordNet.connect();
			// Initial language; setSentenceList switches it to each loaded file's "lng".
			WordNet.setLanguage("sp");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Nodes in the order getSelection returns the items.
	 */
	public Node[] getSelectedTreeNodes() {
		TreeItem[] tis = getTree().getSelection();
		Node[] result = new Node[tis.length];
		for (int i = 0; i < tis.length; i++) {
			result[i] = (Node) tis[i].getData();
		}
		return result;
	}

	/**
	 * Walks forward in tree order from the selection, or from the active tree when nothing is
	 * selected; with istoreview it skips nodes without a "review" mark and jumps over sentences
	 * not flagged "reviewsentence". Reaching the end opens the next file; more than one selected
	 * item does nothing.
	 */
	public void setNextNode(boolean istoreview) {
		Tree t = getTree();
		if(t==null || t.isDisposed()) return;

		TreeItem[] tis = t.getSelection();
		if (tis.length > 1)
			return; // ilegal

		Node n;
		if (tis.length == 1) {
			n = (Node) tis[0].getData();
			n = TBFNode.getNextInTree(n);
		} else {
			n = model.getActiveTree();
		}

		try {

			while (n == null || istoreview && n.getUserData("review") == null) {

				if (n == null) {
					setNextFile(istoreview);
					return;
				}

				else if (n.getNodeName().equals("sentence")
						&& n.getUserData("reviewsentence") == null) {
					n = TBFNode.getNextChild(n);
					continue;
				}
				n = TBFNode.getNextInTree(n);
			}
			model.setNode(n);
		} catch (RuntimeException e) {
			e.printStackTrace();
			warn("You reached the last node");
			return;
		}
	}

	/**
	 * Backward counterpart: running off the start or reaching the article root opens the previous
	 * file and continues from the last node of the tree then shown.
	 */
	public void setPrevNode(boolean istoreview) {
		TreeItem[] tis = getTree().getSelection();
		if (tis.length > 1)
			return; // ilegal

		Node n;
		if (tis.length == 1) {
			n = (Node) tis[0].getData();
			n = TBFNode.getPrevInTree(n);
		} else {
			n = model.getActiveTree();
		}

		try {

			while (n == null
					|| n.getNodeName().equals("article")
					|| istoreview
					&& n.getUserData("review") == null) {

				if (n == null || n.getNodeName().equals("article")) {
					setPrevFile(istoreview);
					n = TBFNode.getLastNodeInTree((Node)getTree().getItem(0).getData());
					continue;
				} else if (n.getNodeName().equals("sentence")
						&& n.getUserData("reviewsentence") == null) {
					n = TBFNode.getPrevChild(n);
					continue;
				}
				n = TBFNode.getPrevInTree(n);
			}
			model.setNode(n);
		} catch (RuntimeException e) {
			e.printStackTrace();
			warn("You reached the first node");
			return;
		}
	}

}
