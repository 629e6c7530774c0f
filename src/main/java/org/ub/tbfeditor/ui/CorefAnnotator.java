/*
 * Shows a TBF XML document as flat text in a modal SWT dialog and lets the user attach coreference
 * attributes (entity, mention, coreftype, corefsubtype, entityref and yes/no flags) to its tree
 * nodes. The three-argument constructor calls setDocument, which walks the DOM once to build
 * articlestring and stores each node's character offsets as DOM user data; every later selection
 * step relies on those offsets. A text or table selection goes through resetSelectedNodes, which
 * widens it to whole nodes under one common ancestor, rebuilds the checkable tree and refreshes
 * the annotation buttons. Annotating goes through assignToSelected and the ui operator, and then
 * resetMentionsEntities reloads the entity list stored as "corefdata" user data on the document
 * and repaints the mention highlights. open needs the model and the collections set up by that
 * constructor, and it blocks in the SWT event loop until the dialog is closed.
 */
package org.ub.tbfeditor.ui;

import com.cloudgarden.resource.SWTResourceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.java.manu.StringUtils;
import org.ub.tbfeditor.common.AttributeData;
import org.ub.tbfeditor.common.ClonableDataHandler;
import org.ub.tbfeditor.common.Entity;
import org.ub.tbfeditor.common.ITBFui;
import org.ub.tbfeditor.common.Mention;
import org.ub.tbfeditor.common.TBFModel;
import org.ub.tbfeditor.common.TBFNode;
import org.w3c.dom.Document;
import org.w3c.dom.Node;


public class CorefAnnotator extends Dialog {

	/**
	 * Background used by setColorToMention for every mention not belonging to the currently
	 * selected entity; mentionsChanged and setSelectedEntity both start by painting all mentions
	 * with it.
	 */
	private static final Color COLOR_UNSELECTED_ENTITY = new Color(Display.getDefault(), 250, 180, 40);
	private static final Color COLOR_SELECTED_ENTITY = new Color(Display.getDefault(), 50, 250, 150);
	private static final Color COLOR_TO_REVIEW = new Color(Display.getDefault(), 255, 255, 128);

	/**
	 * EraseItem handler shared by the three tables: for a selected row it fills the cell bounds
	 * with a fixed blue and clears the BACKGROUND, SELECTED and FOCUSED detail bits, so SWT draws
	 * the row text over that fill instead of the native selection highlight.
	 */
	public static Listener BACKGROUND_FOR_SELECTION_LISTENER =
		new Listener() {
			public void handleEvent(Event event) {
				// Rows that are not selected keep the default drawing untouched.
				if ((event.detail & SWT.SELECTED) == 0) return; /* item not selected */				
				event.gc.setBackground(SWTResourceManager.getColor(0, 100, 255));
				event.gc.setForeground(SWTResourceManager.getColor(0, 0, 0));
	
				Rectangle bounds = event.getBounds();
				event.gc.fillRectangle(bounds);
				// Clearing these bits stops SWT from painting its own background, selection and
				// focus rectangle over the blue just drawn.
				event.detail &= ~SWT.BACKGROUND;
				event.detail &= ~SWT.SELECTED;
				event.detail &= ~SWT.FOCUSED;
			}
		};
	private Shell dialogShell;

	private TreeColumn selectednodecontents;
	private TreeColumn selectednodename;
	private Group group1;
	private Tree selectednodes;
	private SashForm sashForm3;
	private StyledText article;
	private Group entitygroup;
	private Group mentiongroup;
	private SashForm mention_entity_panel;
	private SashForm sashForm1;
	private Composite composite1;
	private Button toolItem1;
	private ToolBar toolBar1;
	private TableColumn contentcolumn;
	private TreeColumn selectednodeattribute;
	private SashForm sashForm2;
	private Button toolItem2;
	private Button toolItem3;
	private Button toolItem4;
	@SuppressWarnings("unused")
	private CTabItem cTabItem2;
	private CTabFolder cTabFolder1;
	@SuppressWarnings("unused")
	private CTabItem cTabItem1;
	private TableColumn anotatecontentcolumn;
	private TableColumn anotateentitycolumn;
	private Table annotateentitytable;
	private Group yesnopanel;
	@SuppressWarnings("unused")
	private Group entityreftype;
	@SuppressWarnings("unused")
	private Group subtypepanel;
	@SuppressWarnings("unused")
	private Group typepanel;
	private Group annotationgroup;
	private Composite annotation_panel;
	private TableColumn entitycontent;
	private TableColumn entityentitycolumn;
	private Table entitytable;
	private TableColumn entitycolumn;
	private TableColumn mentioncolumn;
	private Table mentiontable;
	private CTabFolder composite2;
	@SuppressWarnings("unused")
	private CoolItem coolItem1;
	private Composite toolBar;
	/**
	 * Maps an attribute name to the buttons fillPane created for it, without the DELETE button;
	 * resetAnnotationButtons treats a list of exactly one button as a yes/no check box and longer
	 * lists as radio values. Created by the three-argument constructor, so fillPane needs that
	 * constructor to have run.
	 */
	private HashMap<String,ArrayList<Button>> attributebuttons;

	/**
	 * Flat text of the document; every inioffset and endoffset stored on a node is an index into
	 * this string, so it must be rebuilt whenever the DOM changes.
	 */
	private String articlestring = "";
	/**
	 * Italic ranges for nodes carrying an ne attribute, gathered during the text walk and applied
	 * whenever the text is set.
	 */
	private ArrayList<StyleRange> inimentionranges;
	/**
	 * Background ranges currently painted for mentions; kept so mentionsChanged can reset them to
	 * no background before painting the new set.
	 */
	private ArrayList<StyleRange> mentionranges;

	/**
	 * Entity list read from the document's "corefdata" user data by setEntitiesForAnnotation; it
	 * fills the entity table and the merge dialog.
	 */
	private ArrayList<Entity> entities;

	private ArrayList<Mention> mentions;

	/**
	 * Nodes that write visible text (wd, elliptic or missing), appended in document order, so
	 * their inioffset values rise; the mouseUp scan and getTooltipAtOffset depend on that order.
	 */
	private ArrayList<Node> words;

	/**
	 * Nodes currently selected for annotation; generalizeSelectedNodes replaces its contents with
	 * the widened set, and every annotation action loops over it.
	 */
	private ArrayList<Node> selectednodeslist;

	/**
	 * Lowest node covering the whole selection; it becomes the root item of the selected-nodes
	 * tree and the target of "select father node" when several nodes are selected.
	 */
	private Node commonancestor;

	private Document d;

	/**
	 * Anchor of a drag selection in the text: -1 means no drag is in progress; the first selection
	 * event records it and mouseUp resets it.
	 */
	private int mouseselectionini = -1;
	private int mouseselectionend = -1;

	private ITBFui ui;

	private TBFModel model;

	/**
	 * One more than the highest numeric mention id seen by mentionsChanged; it only ever grows.
	 */
	private int newmentionid = 0;

	private StackLayout rightpanellayout;

	private Button toolItem5;

	private Button toolItem6;

	private Button toolItem7;

	/**
	 * Entity value whose description marks it as the "New..." entry, found by
	 * setEntitiesForAnnotation; "add missing title" puts it on the node it creates.
	 */
	private String thenewentityid = "entity00";

	private MenuItem merge;

	private MenuItem delete;

	private Button toolItem8;

	private Button toolItem9;

	/**
	 * Auto-generated main method to display this org.eclipse.swt.widgets.Dialog
	 * inside a new Shell.
	 */
	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();
			Shell shell = new Shell(display);
			CorefAnnotator inst = new CorefAnnotator(shell, SWT.NULL);
			inst.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the document only when the model has both a DOM and a file; otherwise it warns and
	 * leaves attributebuttons, mentionranges and selectednodeslist unset, so open must not follow.
	 * setDocument runs before any widget exists, so at this point it only builds the text and
	 * offsets.
	 */
	public CorefAnnotator(Shell parent, TBFModel model, ITBFui ui) {
		this(parent, SWT.NULL);
		this.ui = ui;
		this.model = model;
		if(model.d!=null && model.file!=null) {
			setDocument(model.d);
			attributebuttons = new HashMap<String,ArrayList<Button>>();
			mentionranges = new ArrayList<StyleRange>();
			selectednodeslist = new ArrayList<Node>();
		} else {
			ui.warn("A document must be selected before running this tool");
		}
	}
	
	public CorefAnnotator(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Builds the whole widget tree, fills the tables once, then runs the event loop, so the call
	 * returns only after the dialog has been disposed.
	 */
	public void open() {
		try {
			Shell parent = getParent();
			dialogShell = new Shell(parent, SWT.SHELL_TRIM
					| SWT.APPLICATION_MODAL);
			
			SWTResourceManager.registerResourceUser(dialogShell);
			
			dialogShell.setImage(SWTResourceManager.getImage("org/ub/tbfeditor/ui/img/anchor.jpg"));
			dialogShell.setText("Anotador de corefer\u00e8ncia. "+model.file.getName());
			GridLayout dialogShellLayout = new GridLayout();
			dialogShellLayout.makeColumnsEqualWidth = true;
			dialogShellLayout.verticalSpacing = 0;
			dialogShellLayout.marginWidth = 0;
			dialogShellLayout.marginHeight = 0;
			dialogShellLayout.horizontalSpacing = 0;
			dialogShell.setLayout(dialogShellLayout);
			dialogShell.layout();
			dialogShell.pack();
			dialogShell.setSize(766, 519);
			// On close with unsaved operations, if ui.saveChangesIfDesired returns false, the
			// model is given its own file again through setFile, so the in-memory edits are not
			// kept in the model.
			dialogShell.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent evt) {
					if(!ui.getOperator().isSaved()) {
						 if (!ui.saveChangesIfDesired()) {
							 try {
							 	model.setFile(model.file);
							 } catch (Exception e) {
								 e.printStackTrace();
							 }
						 }
					}
				}
			});
			{
				GridData toolBarLData = new GridData();
				toolBarLData.verticalAlignment = GridData.FILL;
				toolBarLData.horizontalAlignment = GridData.FILL;
				toolBarLData.grabExcessHorizontalSpace = true;
				toolBar = new Composite(dialogShell, SWT.NONE);
				{
					RowLayout toolBarLayout = new RowLayout(SWT.HORIZONTAL);
					toolBarLayout.fill = true;
					toolBarLayout.marginBottom = 0;
					toolBarLayout.marginLeft = 0;
					toolBarLayout.marginRight = 0;
					toolBarLayout.marginTop = 0;
					toolBar.setLayout(toolBarLayout);
				}
				toolBar.setLayoutData(toolBarLData);
				{
					toolItem1 = new Button(toolBar, SWT.NONE);
					toolItem1.setText("select father node");
					toolItem1.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent evt) {
							// With several nodes selected, the selection becomes their common
							// ancestor; with one node it becomes that node's parent. For example a
							// single word node turns into its enclosing sn. resetSelectedNodes
							// then widens and redraws as usual.
							if (selectednodeslist.size()==0) {
								return;
							} else if (selectednodeslist.size()>1) {
								selectednodeslist.clear();
								selectednodeslist.add(commonancestor);
							} else {
								Node n = selectednodeslist.get(0);
								if (n==null) { return;}
								selectednodeslist.clear();
								selectednodeslist.add(n.getParentNode());
							}
							resetSelectedNodes();
						}
					});
				}
				{
					toolItem2 = new Button(toolBar, SWT.NONE);
					toolItem2.setText("unselect all");
					toolItem2.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent evt) {
							selectednodeslist.clear();
							resetSelectedNodes();
						}
					});
				}
				{
					toolItem3 = new Button(toolBar, SWT.NONE);
					toolItem3.setText("add missing title");
					toolItem3.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent evt) {
							// Saves an undo point and makes sure the root's first child is a
							// sentence marked title="yes", inserting one in front when that child
							// has no title. It then adds a new sn carrying missing, title and the
							// new-entity id, and rebuilds the text so the node shows as a
							// placeholder symbol.
							if(d!=null) {
										Node root = d.getDocumentElement();
										try {
											Node first = TBFNode.children(root)[0];
											ui.getOperator().registerOperation(d);
											// getAttribute is compared with "" to tell whether the
											// first child already carries a title attribute.
											if (TBFNode.getAttribute(first,"title").equals("")) {
												Node title = d.createElement("sentence");
												TBFNode.newAttribute(title,"title","yes");
												first = TBFNode.insertBefore(first,title);
											}
											Node newnode = TBFNode.newNode(first,"sn",false);
											TBFNode.newAttribute(newnode,"missing","yes");
											TBFNode.newAttribute(newnode,"entity",thenewentityid);
											TBFNode.newAttribute(newnode,"title","yes");
											TBFNode.newChild(first, newnode);
											// The model and the local text both need rebuilding,
											// because the offsets and the word list must include
											// the new node.
											model.resetDocument(d);
											setDocument(d);
										} catch (Exception e) {
											e.printStackTrace();
											ui.warn("Failed to insert empty title node");
										}
							}
						}
					});
				}
				{
					toolItem4 = new Button(toolBar, SWT.NONE);
					toolItem4.setText("erase info from nodes");
					toolItem4.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent evt) {
							// Strips the five coreference attributes from every selected node and
							// then reloads the mention and entity tables, so the highlights match
							// the DOM.
							for (Node n : selectednodeslist) {
								for (String att: new String[] { "entity", "mention", "coreftype", "corefsubtype", "entityref" }) {
									TBFNode.removeAttribute(n, att);
								}
							}
							resetMentionsEntities();
						}
					});
				}
				{
					toolItem5 = new Button(toolBar, SWT.NONE);
					toolItem5.setText("erase entity from nodes");
					toolItem5.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent evt) {
							// Like the button above, but removes only entity and mention, so
							// coreftype, corefsubtype and entityref stay on the nodes.
							for (Node n : selectednodeslist) {
								for (String att: new String[] { "entity", "mention" }) {
									TBFNode.removeAttribute(n, att);
								}
							}
							resetMentionsEntities();
						}
					});
				}
				{
					toolItem6 = new Button(toolBar, SWT.NONE);
					toolItem6.setText("save");
					toolItem6.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent evt) {
							try {
								model.save();
							} catch (IOException e) {
								ui.warn("An error occurred while saving the file");
								e.printStackTrace();
							}
						}
					});
				}
				{
					toolItem7 = new Button(toolBar, SWT.NONE);
					toolItem7.setText("undo");
					toolItem7.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent evt) {
							// The operator restores model.d to the last registered state; the
							// text, tables and buttons are then rebuilt from it in this order,
							// because the tables read the rebuilt entity data.
							if(ui.getOperator().undoable()) {
								ui.getOperator().undo(model.d);
								setDocument(model.d);
								resetMentionsEntities();
								resetAnnotationButtons();
							} else {
								ui.warn("Nothing to undo.");
							}
						}
					});
				}
				{
					toolItem9 = new Button(toolBar, SWT.NONE);
					toolItem9.setText("join under sn");
					toolItem9.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent evt) {
							// Every selected node must be a child of the first one's parent. The
							// new sn takes the whole run of children from the lowest to the
							// highest selected index, including unselected siblings between them.
							// For example, selected indexes 1 and 3 out of 5 put children 1, 2 and
							// 3 under the sn.
							if (selectednodeslist.size()==0) { return; }
							ui.getOperator().registerOperation(d);
							List<Node> nodes = selectednodeslist;
							Node parent = nodes.get(0).getParentNode();
							ArrayList<Node> children = TBFNode.childrenArrayList(parent);
							// min starts at the last index and max at 0, so the first selected
							// node already narrows both bounds.
							int min = children.size()-1;
							int max = 0;
							for (int i = 0; i < nodes.size(); i++) {
								if (!children.contains(nodes.get(i))) {
									ui.warn("Els nodes han de ser germans. Impossible realitzar l'operaci\u00f3 amb els nodes seleccionats.");
									return;
								}
								min = Math.min(min, children.indexOf(nodes.get(i)));
								max = Math.max(max, children.indexOf(nodes.get(i)));
							}
							Node sn = parent.getOwnerDocument().createElement("sn");
							Node refnode = children.get(min);
							// The sn is inserted before the first child of the run before any
							// child moves. The children list is a plain Java list, so moving DOM
							// nodes does not shift its indexes during the loop.
							parent.insertBefore(sn, refnode);
							for (int i = min; i <= max; i++) {
								sn.appendChild(children.get(i));
							}
							model.resetDocument(d);
							setDocument(d);
							selectednodeslist.clear();
							// The new sn becomes the only selected node, so the tree shows it at
							// once.
							selectednodeslist.add(sn);
							resetSelectedNodes();
						}
					});
				}
				{
					toolItem8 = new Button(toolBar, SWT.NONE);
					toolItem8.setText("search");
					toolItem8.addSelectionListener(new SelectionAdapter() {
						// Keeps the last search word so the prompt offers it again; the search
						// starts one character after the current selection start, so clicking
						// again finds the next occurrence. Nothing wraps around to the start.
						private String searchwd = "";
						public void widgetSelected(SelectionEvent evt) {
							searchwd = ui.prompt("Insert word to look for", searchwd);
							int pos = article.getText().indexOf(searchwd, article.getSelection().x+1);
							if (pos<0) {
								ui.warn("Not found : "+searchwd);
								return;
							}
							article.setSelectionRange(pos, searchwd.length());
							article.showSelection();
						}
					});
				}
			}
			{
				composite1 = new Composite(dialogShell, SWT.NONE);
				FillLayout composite1Layout = new FillLayout(
					org.eclipse.swt.SWT.HORIZONTAL);
				GridData composite1LData = new GridData();
				composite1LData.verticalAlignment = GridData.FILL;
				composite1LData.horizontalAlignment = GridData.FILL;
				composite1LData.grabExcessVerticalSpace = true;
				composite1LData.grabExcessHorizontalSpace = true;
				composite1.setLayoutData(composite1LData);
				composite1.setLayout(composite1Layout);
				{
					sashForm1 = new SashForm(composite1, SWT.NONE);
					sashForm1.setSize(60, 30);
					{
						sashForm3 = new SashForm(sashForm1, SWT.NONE);
						GridLayout sashForm3Layout = new GridLayout();
						sashForm3Layout.makeColumnsEqualWidth = true;
						sashForm3.setLayout(sashForm3Layout);
						sashForm3.setOrientation(SWT.VERTICAL);
						{
							article = new StyledText(sashForm3, SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
							// Shows the text and italic ranges built by setDocument;
							// inimentionranges is non-null only when setDocument has already run.
							if(articlestring!=null){
								article.setText(articlestring);
								for (StyleRange r: inimentionranges) {
									article.setStyleRange(r);
								}
							}
							article.setEditable(false);
							article.setJustify(true);
							article.setIndent(2);
							article.addMouseMoveListener(new MouseMoveListener(){
								public void mouseMove(MouseEvent evt) {
									try{
									// getOffsetAtLocation throws when the pointer is not over
									// text; the catch clears the tooltip in that case.
									int offset = article.getOffsetAtLocation(new Point(evt.x, evt.y));
									String tooltip = getTooltipAtOffset(offset);
									article.setToolTipText(tooltip);
									} catch(Exception e) {
										article.setToolTipText("");
									}
								}
							});
							article.addMouseListener(new MouseAdapter(){
								public void mouseUp(MouseEvent evt){
									Point p = article.getSelection();
									// Clamps the selection to the last character, then widens both
									// ends to word boundaries. With "la casa blanca " and a
									// selection 4..5 inside "casa", ini moves back to 3 and fi
									// forward to 6, then becomes 7, so the selection is 3..7,
									// exactly "casa".
									int ini = Math.min(p.x, articlestring.length()-1);
									int fi  = Math.min(p.y, articlestring.length()-1);
									// Extend the selection to whole words
									while(ini>0 && (articlestring.charAt(ini)==' ' || articlestring.charAt(ini-1)!=' ')) { ini--; }
									while(fi<articlestring.length()-1 && (articlestring.charAt(fi)==' ' || articlestring.charAt(fi+1)!=' ')) { fi++; }
									fi = fi + 1;
									StyledText s = (StyledText) evt.widget;
									s.setSelection(ini, fi);
									// Collects every word whose inioffset lies within ini..fi;
									// words is ordered by offset, so the loop stops at the first
									// word past fi.
									selectednodeslist = new ArrayList<Node>();
									for (Node n: words) {
										if ((Integer)n.getUserData("inioffset") < ini) { continue; }
										if ((Integer)n.getUserData("inioffset") > fi) { break; }
										selectednodeslist.add(n);
									}
									resetSelectedNodes();
									// The drag is over, so the next selection event starts a new
									// anchor.
									mouseselectionini = -1;
									mouseselectionend = -1;
								}
								public void mouseDoubleClick(MouseEvent evt) {
								}
							});
							article.addSelectionListener(new SelectionAdapter() {
								public void widgetSelected(
									org.eclipse.swt.events.SelectionEvent evt) {
									// The first event of a drag records its range as the anchor.
									// Later events extend from the anchor start to the current end
									// when the end has grown, and otherwise run from the current
									// start to the anchor end. The result is then snapped to whole
									// words like mouseUp does.
									if (mouseselectionini < 0 ) { 
										mouseselectionini = evt.x;
										mouseselectionend = evt.y;
									}
									int ini = Math.min(evt.x,  articlestring.length()-1);
									int fi  = Math.min(mouseselectionend, articlestring.length()-1);
									if (evt.y > mouseselectionend) {
										ini = mouseselectionini;
										fi = evt.y;
									}
									while(ini>0 && (articlestring.charAt(ini)==' ' || articlestring.charAt(ini-1)!=' ')) { ini--; }
									while(fi<articlestring.length()-1 && (articlestring.charAt(fi)==' ' || articlestring.charAt(fi+1)!=' ')) { fi++; }
									fi = fi + 1;
									StyledText s = (StyledText) evt.widget;
									s.setSelection(ini, fi);
								}
							});
						}
						{
							group1 = new Group(sashForm3, SWT.NONE);
							GridLayout group1Layout = new GridLayout();
							group1Layout.makeColumnsEqualWidth = true;
							group1.setLayout(group1Layout);
							{
								GridData group1LData = new GridData();
								group1LData.verticalAlignment = GridData.FILL;
								group1LData.horizontalAlignment = GridData.FILL;

								group1.setLayoutData(group1LData);
								group1.setText("Selected nodes (will be labeled)");
							}
							{
								GridData selectednodesLData = new GridData();
								selectednodesLData.verticalAlignment = GridData.FILL;
								selectednodesLData.horizontalAlignment = GridData.FILL;
								selectednodesLData.grabExcessHorizontalSpace = true;
								selectednodesLData.grabExcessVerticalSpace = true;
								// Check boxes let the user adjust the widened selection by hand; a
								// check change goes to hasBeenChecked.
								selectednodes = new Tree(group1, SWT.CHECK | SWT.V_SCROLL);
								selectednodes.setLayoutData(selectednodesLData);
								selectednodes.setHeaderVisible(true);
								selectednodes.setLayoutDeferred(true);
								selectednodes.setLinesVisible(true);
								selectednodes.addMouseMoveListener(new MouseMoveListener(){
									public void mouseMove(MouseEvent evt) {
										String tooltip = "";
										try{
										// getItem returns null when the pointer is not over an
										// item; the catch leaves the tooltip empty.
										TreeItem ti = selectednodes.getItem(new Point(evt.x, evt.y));
										tooltip = (String) ti.getData("tooltip");
										} catch(Exception e) {
										}
										selectednodes.setToolTipText(tooltip);
									}
								});
								selectednodes.addListener(SWT.Selection, new Listener() {
									public void handleEvent(Event event) {
										if(event.detail==SWT.CHECK)
											hasBeenChecked((TreeItem)event.item);
									}
								});
								{
									selectednodename = new TreeColumn(selectednodes, SWT.NONE);
									selectednodename.setText("Name");
									selectednodename.setWidth(60);
								}
								{
									selectednodeattribute = new TreeColumn(selectednodes, SWT.NONE);
									selectednodeattribute.setText("Entity");
									selectednodeattribute.setWidth(60);
								}
								{
									selectednodecontents = new TreeColumn(selectednodes, SWT.NONE);
									selectednodecontents.setText("Contents");
									selectednodecontents.setWidth(60);
								}
							}
						}
					}
					{
						composite2 = new CTabFolder(sashForm1, SWT.NONE);
						rightpanellayout = new StackLayout();
						{
							cTabItem1 = new CTabItem(composite2, SWT.NONE);
							cTabItem1.setText("Document content");
							mention_entity_panel = new SashForm(composite2, SWT.NONE);
							cTabItem1.setControl(mention_entity_panel);
							rightpanellayout.topControl = mention_entity_panel;
							mention_entity_panel.setOrientation(SWT.VERTICAL);
							{
								mentiongroup = new Group(mention_entity_panel, SWT.NONE);
								GridLayout mentiongroupLayout = new GridLayout();
								mentiongroupLayout.makeColumnsEqualWidth = true;
								mentiongroup.setLayout(mentiongroupLayout);
								mentiongroup.setText("Mentions");
								{
									GridData mentiontableLData = new GridData();
									mentiontableLData.verticalAlignment = GridData.FILL;
									mentiontableLData.horizontalAlignment = GridData.FILL;
									mentiontableLData.grabExcessHorizontalSpace = true;
									mentiontableLData.grabExcessVerticalSpace = true;
									mentiontable = new Table(mentiongroup, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
									mentiontable.setLayoutData(mentiontableLData);
									mentiontable.setHeaderVisible(true);
									mentiontable.setLinesVisible(true);
									mentiontable.addListener(SWT.EraseItem, BACKGROUND_FOR_SELECTION_LISTENER);
									{
										mentioncolumn = new TableColumn(mentiontable, SWT.NONE);
										mentioncolumn.setText("mention");
										mentioncolumn.setWidth(60);
									}
									{
										entitycolumn = new TableColumn(mentiontable, SWT.NONE);
										entitycolumn.setText("entity");
										entitycolumn.setWidth(60);
									}
									{
										contentcolumn = new TableColumn(mentiontable, SWT.NONE);
										contentcolumn.setText("content");
										contentcolumn.setWidth(60);
									}
									mentiontable.addSelectionListener(new SelectionAdapter() {
										@SuppressWarnings("unchecked")
										public void widgetSelected(SelectionEvent evt) {
											// Selecting a mention selects a copy of its nodes, so
											// the later widening does not alter the mention's own
											// list. It then highlights the row and text of the
											// mention's entity.
											Mention m = (Mention) evt.item.getData();
											selectednodeslist = (ArrayList<Node>) m.getNodes().clone();
											resetSelectedNodes();
											// Clears the entity table selection first, so a stale
											// row is not left selected when no entity row matches.
											entitytable.select(new int[0]);
											for(TableItem ti: entitytable.getItems()) {
												if(((Entity)ti.getData()).getEntityid()==m.entityid) {
													entitytable.setSelection(ti);
													setSelectedEntity(ti.getText(0));
												}
											}
										}
									});
								}
							}
							{
								entitygroup = new Group(mention_entity_panel, SWT.NONE);
								GridLayout entitygroupLayout = new GridLayout();
								entitygroupLayout.makeColumnsEqualWidth = true;
								entitygroup.setLayout(entitygroupLayout);
								entitygroup.setText("Entities");
								{
									GridData entitytableLData = new GridData();
									entitytableLData.verticalAlignment = GridData.FILL;
									entitytableLData.horizontalAlignment = GridData.FILL;
									entitytableLData.grabExcessHorizontalSpace = true;
									entitytableLData.grabExcessVerticalSpace = true;
									entitytable = new Table(entitygroup, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
									entitytable.setLayoutData(entitytableLData);
									entitytable.setHeaderVisible(true);
									entitytable.setLinesVisible(true);
									entitytable.addListener(SWT.EraseItem, BACKGROUND_FOR_SELECTION_LISTENER);
									{
										entityentitycolumn = new TableColumn(entitytable, SWT.NONE);
										entityentitycolumn.setText("entity");
										entityentitycolumn.setWidth(60);
									}
									{
										entitycontent = new TableColumn(entitytable, SWT.NONE);
										entitycontent.setText("content");
										entitycontent.setWidth(60);
									}
									// Highlights every mention of the clicked entity in the text
									// and selects its row in both entity tables.
									entitytable.addSelectionListener(new SelectionAdapter() {
										public void widgetSelected(SelectionEvent evt) {
											setSelectedEntity(((TableItem)evt.item).getText(0));
										}
									});
									{
										/**
										 * Context menu for the entity table. The selected item is stored
										 * as the menu's data when the menu is shown.
										 */
									  Menu entitytablemenu = new Menu (dialogShell, SWT.POP_UP);
									  {  
									    merge = new MenuItem (entitytablemenu, SWT.PUSH);
									    merge.setText("Merge with another entity...");
									    merge.addSelectionListener(new SelectionAdapter() {
									    	public void widgetSelected(SelectionEvent e) { 
									    		// The menu's data is the table row stored by
									    		// menuShown, and the item's parent is that menu.
									    		TableItem ti = (TableItem) ((MenuItem)e.widget).getParent().getData();
									    		Entity ent = (Entity) ti.getData();
									    		OptionDialog od = new OptionDialog(dialogShell, SWT.NONE);
									    		ArrayList<String> entityids = new ArrayList<String>();
									    		ArrayList<String> descriptions = new ArrayList<String>();
									    		ArrayList<Entity> mergeableentities = new ArrayList<Entity>();
									    		// Offers every entity except the clicked one. The
									    		// three lists are filled in the same order, so the
									    		// index the dialog returns points straight into
									    		// mergeableentities.
									    		for (Entity entity: entities) {
									    			if (entity == ent) continue;
									    			entityids.add(entity.getEntityid());
									    			descriptions.add(entity.getMentions().size()+" mencio(ns)");
									    			mergeableentities.add(entity);
									    		}
									    		int idx = od.open("Which entity should be merged to "+ent.getEntityid()+"?", entityids.toArray(new String[]{}), descriptions.toArray(new String[]{}));
									    		// A negative index leaves everything unchanged.
									    		if (idx < 0) return;
									    		// merge is called on the clicked entity with the
									    		// chosen one as argument, and then the tables and
									    		// highlights are rebuilt from the updated data.
									    		ent.merge(mergeableentities.get(idx));
									    		resetMentionsEntities();
									    	};
									    });
									  }
									  {
									    delete = new MenuItem (entitytablemenu, SWT.PUSH);
									    delete.setText("Delete entity");
									    delete.addSelectionListener(new SelectionAdapter() {
									    	public void widgetSelected(SelectionEvent e) { 
									    		TableItem ti = (TableItem) ((MenuItem)e.widget).getParent().getData();
									    		Entity ent = (Entity) ti.getData();
									    		// Deleting works on the Entity object and then
									    		// reloads the tables so they match the updated data.
									    		ent.delete();
									    		resetMentionsEntities();
									    	};
									    });
									  }
									  entitytable.setMenu(entitytablemenu);
									  entitytablemenu.addMenuListener(new MenuAdapter() {
										  // Stores the selected row on the menu for the Merge and
										  // Delete actions, which are disabled while no row is
										  // selected.
										  public void menuShown(MenuEvent evt) {
											  // Both actions need a selected row, because their
											  // handlers read it from the menu's data.
											  merge.setEnabled(entitytable.getSelectionCount() > 0);
											  delete.setEnabled(entitytable.getSelectionCount() > 0);
											  try {
										            TableItem ti = entitytable.getSelection()[0];
										            evt.widget.setData(ti);
										        } catch (RuntimeException e) { e.printStackTrace(); }
										  }
										});
									}
								}
							}
						}
						{
							cTabItem2 = new CTabItem(composite2, SWT.NONE);
							{
								cTabItem2.setText("Annotate");
								sashForm2 = new SashForm(composite2, SWT.NONE);
								cTabItem2.setControl(sashForm2);
								GridLayout sashForm2Layout = new GridLayout();
								sashForm2Layout.makeColumnsEqualWidth = true;
								sashForm2Layout.horizontalSpacing = 1;
								sashForm2Layout.marginHeight = 1;
								sashForm2Layout.marginWidth = 1;
								sashForm2Layout.verticalSpacing = 1;
								sashForm2.setLayout(sashForm2Layout);
								sashForm2.setOrientation(SWT.VERTICAL);
									{
										annotation_panel = new Composite(sashForm2, SWT.NONE);
										GridLayout annotation_panelLayout = new GridLayout();
										annotation_panelLayout.makeColumnsEqualWidth = true;
										annotation_panelLayout.horizontalSpacing = 1;
										annotation_panelLayout.marginHeight = 1;
										annotation_panelLayout.marginWidth = 1;
										annotation_panelLayout.verticalSpacing = 1;
										annotation_panel.setLayout(annotation_panelLayout);
										{
											annotationgroup = new Group(annotation_panel, SWT.NONE);
											GridLayout annotationgroupLayout = new GridLayout();
											annotationgroupLayout.makeColumnsEqualWidth = true;
											annotationgroupLayout.numColumns = 2;
											annotationgroupLayout.horizontalSpacing = 1;
											annotationgroupLayout.marginHeight = 1;
											annotationgroupLayout.marginWidth = 1;
											annotationgroupLayout.verticalSpacing = 1;
											annotationgroup.setLayout(annotationgroupLayout);
											GridData annotationgroupLData = new GridData();
											annotationgroupLData.verticalAlignment = GridData.FILL;
											annotationgroupLData.horizontalAlignment = GridData.FILL;
											annotationgroupLData.grabExcessVerticalSpace = true;
											annotationgroupLData.grabExcessHorizontalSpace = true;
											annotationgroup.setLayoutData(annotationgroupLData);
											annotationgroup.setText("Annotate");
											{
												entityreftype = new Group(annotationgroup, SWT.NONE);
												GridLayout entityreftypeLayout = new GridLayout();
												entityreftypeLayout.makeColumnsEqualWidth = true;
												entityreftypeLayout.numColumns = 2;
												entityreftype.setLayout(entityreftypeLayout);
												GridData entityreftypeLData = new GridData();
												entityreftypeLData.horizontalAlignment = GridData.FILL;
												entityreftypeLData.verticalAlignment = GridData.FILL;
												entityreftypeLData.grabExcessHorizontalSpace = true;
												entityreftype.setLayoutData(entityreftypeLData);
												entityreftype.setText("entityref");
												// fillPane runs here while nothing is selected yet,
												// so the offered values come from the document root
												// element.
												fillPane(entityreftype, "entityref");
											}
											{
												yesnopanel = new Group(annotationgroup, SWT.NONE);
												GridLayout yesnopanelLayout = new GridLayout();
												yesnopanelLayout.makeColumnsEqualWidth = true;
												yesnopanel.setLayout(yesnopanelLayout);
												GridData yesnopanelLData = new GridData();
												yesnopanelLData.verticalAlignment = GridData.FILL;
												yesnopanelLData.horizontalAlignment = GridData.FILL;
												yesnopanelLData.grabExcessHorizontalSpace = true;
												yesnopanel.setLayoutData(yesnopanelLData);
												yesnopanel.setText("other attributes");
												fillPane(yesnopanel, "homophoricDD");
												fillPane(yesnopanel, "title");
											}											
											{
												typepanel = new Group(annotationgroup, SWT.NONE);
												GridLayout group2Layout = new GridLayout();
												group2Layout.makeColumnsEqualWidth = true;
												group2Layout.numColumns = 2;
												typepanel.setLayout(group2Layout);
												GridData typepanelLData = new GridData();
												typepanelLData.horizontalAlignment = GridData.FILL;
												typepanelLData.verticalAlignment = GridData.FILL;
												typepanelLData.grabExcessHorizontalSpace = true;
												typepanelLData.grabExcessVerticalSpace = true;
												typepanel.setLayoutData(typepanelLData);
												typepanel.setText("coreftype");
												fillPane(typepanel, "coreftype");
											}
											{
												subtypepanel = new Group(annotationgroup, SWT.NONE);
												GridLayout subtypepanelLayout = new GridLayout();
												subtypepanelLayout.makeColumnsEqualWidth = true;
												subtypepanelLayout.numColumns = 2;
												subtypepanel.setLayout(subtypepanelLayout);
												GridData subtypepanelLData = new GridData();
												subtypepanelLData.horizontalAlignment = GridData.FILL;
												subtypepanelLData.verticalAlignment = GridData.FILL;
												subtypepanelLData.grabExcessHorizontalSpace = true;
												subtypepanelLData.grabExcessVerticalSpace = true;
												subtypepanel.setLayoutData(subtypepanelLData);
												subtypepanel.setText("corefsubtype");
												fillPane(subtypepanel, "corefsubtype");
											}											
										}
									}
									{
										GridData annotateentitytableLData = new GridData();
										annotateentitytable = new Table(sashForm2, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
										annotateentitytable.setLayoutData(annotateentitytableLData);
										annotateentitytable.setLinesVisible(true);
										annotateentitytable.setHeaderVisible(true);
										annotateentitytable.addListener(SWT.EraseItem, BACKGROUND_FOR_SELECTION_LISTENER);
										// Clicking an entity row writes its value to the entity
										// attribute of every selected node, then refreshes the
										// tables and buttons so the new mention shows up.
										annotateentitytable.addSelectionListener(new SelectionAdapter() {
											public void widgetSelected(SelectionEvent evt) {
												TableItem ti = (TableItem) evt.item;
												assignToSelected(ti);
												resetMentionsEntities();
												resetAnnotationButtons();
											}
										});
										{
											anotateentitycolumn = new TableColumn(annotateentitytable, SWT.NONE);
											anotateentitycolumn.setText("entity");
											anotateentitycolumn.setWidth(60);
										}
										{
											anotatecontentcolumn = new TableColumn(annotateentitytable, SWT.NONE);
											anotatecontentcolumn.setText("content");
											anotatecontentcolumn.setWidth(60);
										}
									}
							}
						}
					}
				}
			}
			// Fills the mention and entity tables once, now that those widgets exist.
			if(d!=null){
				resetMentionsEntities();
			}
			composite2.setSelection(0);
			dialogShell.setLocation(getParent().toDisplay(100,100));
			dialogShell.open();
			Display display = dialogShell.getDisplay();
			// Standard SWT loop that keeps the modal dialog alive until it is disposed.
			while (!dialogShell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the tooltip of the first word whose endoffset lies past the offset, which is the
	 * word under the pointer or, between words, the next one; past the last word it returns "".
	 */
	protected String getTooltipAtOffset(int offset) {
		for (Node n: words) {
			if((Integer)n.getUserData("endoffset") > offset){
				return getTooltipForNode(n,true);
			}
		}
		return "";
	}

	/**
	 * Climbs from the node to its nearest sn ancestor, keeping any ne value met on the way, and
	 * lists the sn's coreference attributes in a fixed order. The sn's own ne wins over the one
	 * met while climbing. Returns "" when no sn ancestor exists.
	 */
	private String getTooltipForNode(Node n, boolean intable) {
		String ne = null;
		// Walk up to the nearest sn ancestor, remembering any ne attribute on the way
		while (n!=null && !n.getNodeName().equals("sn")) {
			if (TBFNode.hasAttribute(n, "ne")) {
				ne = "ne=\""+TBFNode.getAttribute(n, "ne")+"\" ";
			}
			n = n.getParentNode();
		}
		if (n==null) { return ""; }
		String data = "";
		data += (TBFNode.hasAttribute(n, "entity")?"entity=\""+TBFNode.getAttribute(n, "entity")+"\" ":"");
		data += (TBFNode.hasAttribute(n, "mention")?"mention=\""+TBFNode.getAttribute(n, "mention")+"\" ":"");
		data += (TBFNode.hasAttribute(n, "coreftype")?"coreftype=\""+TBFNode.getAttribute(n, "coreftype")+"\" ":"");
		data += (TBFNode.hasAttribute(n, "corefsubtype")?"corefsubtype=\""+TBFNode.getAttribute(n, "corefsubtype")+"\" ":"");
		data += (TBFNode.hasAttribute(n, "entityref")?"entityref=\""+TBFNode.getAttribute(n, "entityref")+"\" ":"");
		data += (TBFNode.hasAttribute(n, "homophoricDD")?"homophoricDD=\""+TBFNode.getAttribute(n, "homophoricDD")+"\" ":"");
		data += (TBFNode.hasAttribute(n, "title")?"title=\""+TBFNode.getAttribute(n, "title")+"\" ":"");
		data += (TBFNode.hasAttribute(n, "caption")?"caption=\""+TBFNode.getAttribute(n, "caption")+"\" ":"");
		data += (TBFNode.hasAttribute(n, "ne")?"ne=\""+TBFNode.getAttribute(n, "ne")+"\" ":(ne!=null?ne:""));
		// Ends with the wd value that TBFNode.getAttributeRecursive gives for the sn, in
		// parentheses.
		data += "("+TBFNode.getAttributeRecursive(n, "wd")+")";
		return data;
	}

	/**
	 * Checking adds the item's node and unchecks its direct children, so a node and its own
	 * children are not both selected. Unchecking removes the node. The selection is then widened
	 * again while the existing tree items are kept.
	 */
	private void hasBeenChecked(TreeItem item) {
		Node n = (Node) item.getData("node");
		if (item.getChecked()) {
			selectednodeslist.add(n);
			uncheckSons(item);
		} else {
			selectednodeslist.remove(n);
		}
		resetSelectedNodes(false);
	}

	private void uncheckSons(TreeItem ti) {
		for (TreeItem son: ti.getItems()) {
			son.setChecked(false);
			selectednodeslist.remove(son.getData("node"));
		}
	}
	
	/**
	 * Stores the document and rebuilds the text and offsets; it must run after every DOM change
	 * that adds or removes nodes.
	 */
	public void setDocument(Document d) {
		this.d = d;
		constructArticleText();
	}

	/**
	 * Clears the accumulators before the walk, because the recursive method only appends to them.
	 * The widget and tables are updated only once open has created them.
	 */
	public void constructArticleText() {
		inimentionranges = new ArrayList<StyleRange>();
		words = new ArrayList<Node>();
		articlestring = "";
		constructArticleText(d);
		if (article!=null && !article.isDisposed()) {
			article.setText(articlestring);
			for (StyleRange r: inimentionranges) {
				article.setStyleRange(r);
			}
		}
		if (entitytable!=null) {
			resetMentionsEntities();
		}
	}

	/**
	 * Walks the tree depth first, writing each word followed by a space; sn and relatiu nodes are
	 * wrapped in "[ " and "] ". Each node gets inioffset, endoffset and lenoffset, and the return
	 * value is the end of the last word under it. For example, an sn holding "el" and "gat" on an
	 * empty string writes "[ el gat ] " with the sn covering 2..8 and the words 2..4 and 5..7.
	 */
	public int constructArticleText(Node n) {
		boolean delimite = n.getNodeName().matches("sn|relatiu");
		if(delimite)articlestring += "[ ";
		int len = 0;
		// The start offset is taken after "[ ", so the brackets lie outside the node's own span
		// and a parent starts two characters before its sn child.
		int ini = articlestring.length();
		int end = ini;
		n.setUserData("inioffset", ini, new ClonableDataHandler());
		if(TBFNode.hasAttribute(n,"wd")) {
			String wd = TBFNode.getAttribute(n, "wd");
			articlestring += wd + " ";
			len = wd.length();
			end = ini + len;
			words.add(n);
		} else if(TBFNode.hasAttribute(n,"elliptic") && TBFNode.getAttribute(n,"elliptic").equals("yes") && !n.getNodeName().equals("sentence")) {
			articlestring += "\u00d8"+" ";
			len = 1;
			end = ini + len;
			words.add(n);
		} else if (TBFNode.hasAttribute(n,"missing") && !n.getNodeName().equals("sentence")) {
			articlestring += "\u00a7"+" ";
			len = 1;
			end = ini + len;
			words.add(n);
		}
		Node[] nodes = TBFNode.children(n);
		for (Node son: nodes) {
			end = constructArticleText(son);
			// Each child moves end forward, so a node's span ends at its last child's end; a node
			// with no text and no children keeps end == ini and length 0.
			len = end - ini;
		}
		n.setUserData("lenoffset", len, new ClonableDataHandler());
		n.setUserData("endoffset", end, new ClonableDataHandler());
		if(delimite)articlestring += "] ";
		// Named-entity nodes are set in italics over their full span.
		if(TBFNode.hasAttribute(n, "ne")){
			StyleRange r = new StyleRange();
			r.start = ini;
			r.length = len;
			r.fontStyle = SWT.ITALIC;
			inimentionranges.add(r);
		}
		// Each sentence is followed by a blank line; the extra characters lie outside every node's
		// span.
		if(n.getNodeName().equals("sentence")){
			articlestring = articlestring + "\n\n";
		}
		return end;
	}
/*
 * This method searches for a node that covers all the selection and has no parent
 * that also covers all such selection. Then it marks the nodes under it that lie
 * within the selection.
 */
	public void generalizeSelectedNodes() {
		if (selectednodeslist.size()==0) {
			article.setSelection(0, 0);
			return;
		}
		Node[] aux = get1stAndLastSelectedNodes();
		Node start = aux[0];
		Node finish = aux[1]; 
		selectednodeslist.clear();
		int ini = (Integer)start.getUserData("inioffset");
		int end = (Integer)finish.getUserData("endoffset");
		// A lone v node keeps itself as the ancestor instead of being widened.
		if(start==finish && start.getNodeName().equals("v")) {
			commonancestor = start;
		} else {
			commonancestor = TBFNode.getCommonAncestor(start,finish);
			// Climbs while the parent still fits inside the selected span, so the ancestor is the
			// largest node the span covers completely, or the lowest common one if none fits.
			while (commonancestor.getParentNode() != null && ini <= (Integer) commonancestor.getParentNode().getUserData("inioffset") && 
					(Integer) commonancestor.getParentNode().getUserData("endoffset") <= end) {
				commonancestor = commonancestor.getParentNode();
			}
			if(commonancestor==null) {
				return;
			}
		}
		// Then resume: fill the commonancestor node up
		setSelectedNodesBetween(ini, end, commonancestor);
		// Shows the widened span in the text.
		article.setSelection(ini, end);
		article.redraw();
	}

	/**
	 * Adds a node whole when its span lies inside ini..fi and then skips its descendants;
	 * otherwise it descends. Nodes without offsets are skipped with all their children.
	 */
	public void setSelectedNodesBetween(int ini, int fi, Node current) {
		if(current.getUserData("inioffset")==null && current.getUserData("endoffset")==null) {
			return;
		}
		if((Integer)current.getUserData("inioffset")<ini || (Integer)current.getUserData("endoffset")>fi) {
			for (Node son: TBFNode.children(current)) {
				setSelectedNodesBetween(ini,fi,son);
			}
		} else {
			selectednodeslist.add(current);
		}
		
	}

	/**
	 * Returns the node with the smallest inioffset and the one with the largest endoffset; on ties
	 * the earlier list entry wins, and both can be the same node. With an empty list both are
	 * null.
	 */
	public Node[] get1stAndLastSelectedNodes() {
		Node start = null;
		Node end = null;
		for (Node n: selectednodeslist) {
			if(start==null || (Integer)start.getUserData("inioffset")>(Integer)n.getUserData("inioffset")) {
				start = n;
			}
			if(end==null || (Integer)end.getUserData("endoffset")<(Integer)n.getUserData("endoffset")) {
				end = n;
			}
		}
		return new Node[] {start,end};
	}

	public void resetSelectedNodes() {
		resetSelectedNodes(true);
	}
	
	/**
	 * Widens the selection first, because the tree and the buttons are built from the widened
	 * list. The tree is cleared when nothing is selected or when its root is not the new common
	 * ancestor.
	 */
	public void resetSelectedNodes(boolean regeneratetree) {
		generalizeSelectedNodes();
		if (regeneratetree && (selectednodeslist.size()==0 || (selectednodes.getItemCount()>0 && selectednodes.getItem(0).getData("node")!=commonancestor))) {
			selectednodes.removeAll();
		}
		Node sentencenode = null;
		for (Node n: selectednodeslist) {
			// Tells the model about each change of sentence while going through the selection; the
			// sentence comes from the node's "sentencenode" user data.
			if((Node)n.getUserData("sentencenode")!=sentencenode){
				sentencenode = (Node)n.getUserData("sentencenode");
				model.setSentence(sentencenode);
			}
		}
		// Nothing has been selected yet while commonancestor is null.
		if (regeneratetree && commonancestor != null) {
			// Rebuilds from the common ancestor when asked; otherwise only refreshes the check
			// marks and texts of the existing items.
			generateTreeItem(commonancestor, selectednodes);
		} else if (selectednodes.getItems().length >0 ){
			resetTreeItemRecursive(selectednodes.getItem(0));
		}
		selectednodename.pack();
		selectednodecontents.pack();
		resetAnnotationButtons();
	}
	
	/**
	 * Reuses the TreeItem cached on the node as "coreftreeitem" unless it has been disposed.
	 * Returns true when the node or any descendant is selected; that result is used to expand the
	 * parent so every selected node is visible.
	 */
	public boolean generateTreeItem(Node n, Widget p) {
		TreeItem ti = (TreeItem) n.getUserData("coreftreeitem");
		if(ti==null || ti.isDisposed()) {
			if (p instanceof Tree) {
				ti = new TreeItem((Tree)p, SWT.NONE);
			} else {
				ti = new TreeItem((TreeItem)p, SWT.NONE);
			}
			ti.setData("node", n);
			n.setUserData("coreftreeitem", ti, null);
		}
		boolean should_expand = false;
		for (Node son: TBFNode.children(n)) {
			// The recursive call comes before the ||, so every child gets an item even after one
			// has already returned true.
			should_expand = generateTreeItem(son, ti) || should_expand;
		}
		resetTreeItem(ti, should_expand);
		if(!selectednodeslist.contains(n) && !should_expand) { return false; }
		return true;
	}

	public void resetTreeItemRecursive(TreeItem ti) {
		resetTreeItem(ti, ti.getExpanded());
		for(TreeItem son: ti.getItems()) {
			resetTreeItemRecursive(son);
		}		
	}
	
	/**
	 * Sets the check mark from the selection and the columns to node name, "entity - mention" and
	 * the wd text.
	 */
	public void resetTreeItem(TreeItem ti, boolean expanded) {
		Node n = (Node) ti.getData("node");
		ti.setChecked(selectednodeslist.contains(n));
		ti.setExpanded(expanded);
		String entityinfo = TBFNode.getAttribute(n, "entity")+(TBFNode.hasAttribute(n,"mention")?" - "+TBFNode.getAttribute(n,"mention"):"");
		ti.setText(new String[] {n.getNodeName(), entityinfo, TBFNode.getAttributeRecursive(n, "wd") });
		ti.setData("tooltip", getTooltipForNode(n, false));
	}

	@SuppressWarnings("unchecked")
	public void setEntitiesForAnnotation() {
		annotateentitytable.removeAll();
		AttributeData data;
		try {
			data = model.getPossibleAttributeValues(d.getDocumentElement(), "entity");
			entities = (ArrayList<Entity>) d.getUserData("corefdata");
			mentions = Mention.extractFromEntities(entities);
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		String[] values = data.getValues();
		String[] descs  = data.getDescriptions();
		for (int i=0; i<values.length; i++) {
			TableItem ti = new TableItem(annotateentitytable, SWT.NONE);
			ti.setData("value",values[i]); 
			ti.setData("attribute","entity");
			// Strips everything up to the first dash from the description, so "e3 - la casa" shows
			// as "la casa".
			ti.setText(new String[] { values[i], descs[i].replaceFirst("^[^-]*\\s*-\\s*","") });
			// A description with "> New ..." marks the entry that creates a new entity; its value
			// is stored in thenewentityid and its row is shown in red.
			if (descs[i].matches(".*\\>\\s*New.*\\.\\.\\..*")) {
				thenewentityid = values[i];
				ti.setBackground(0,SWTResourceManager.getColor(255,100,100));
				ti.setBackground(1,SWTResourceManager.getColor(255,100,100));
			}
		}
		anotateentitycolumn.pack();
		anotatecontentcolumn.pack();
	}
	
	/**
	 * Paints every mention in the unselected colour first, then the chosen entity's mentions on
	 * top, and selects that entity's row in both entity tables.
	 */
	public void setSelectedEntity(String entity) {
		for (Mention m: mentions) {
			setColorToMention(m, COLOR_UNSELECTED_ENTITY);
		}
		for (Mention m: mentions) {
			if (m.entityid.equals(entity)) {
				setColorToMention(m, COLOR_SELECTED_ENTITY);
			}
		}
		for (Table t: new Table[] { annotateentitytable, entitytable }) {
			for (TableItem ti: t.getItems()) {
				if (ti.getText(0).equals(entity)) {
					t.setSelection(ti);
				}
			}
		}
	}

	/**
	 * Order matters: setEntitiesForAnnotation reloads entities and mentions, which the next two
	 * calls read. With an empty tree, getItem(0) throws and the catch skips the refresh.
	 */
	public void resetMentionsEntities() {
		setEntitiesForAnnotation();
		mentionsChanged();
		entitiesChanged();
		try {
			if (selectednodes!=null && selectednodes.getItem(0)!=null) {
				resetTreeItemRecursive(selectednodes.getItem(0));
			}
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Rebuilds one row per entity and sizes the columns to fit.
	 */
	public void entitiesChanged() {
		entitytable.removeAll();
		for (Entity e: entities) {
			TableItem ti = new TableItem(entitytable, SWT.NONE);
			ti.setData(e);
			resetEntityItem(ti);
		}
		entityentitycolumn.pack();
		entitycontent.pack();
	}

	/**
	 * Shows the entity id and the words of all its mentions joined with " | ".
	 */
	public void resetEntityItem(TableItem ti) {
		Entity e = (Entity) ti.getData();
		ArrayList<String> content = new ArrayList<String>();
		for (Mention m: e.getMentions()) {
			content.add(m.getWords());
		}
		ti.setText(new String[] { e.getEntityid(), StringUtils.join(" | ", content)} );
	}

	public void setColorToMention(Mention m, Color c) {
		StyleRange r = new StyleRange();
		// Mentions with a negative start or end are not painted, and neither are those of zero
		// length. Painted ranges are recorded for later clearing.
		if ( m.startsatchar<0 || m.endsatchar<0 ) { return; }
		r.length = (m.endsatchar - m.startsatchar);
		if(r.length>0) { 
			r.start = m.startsatchar;
			r.background = c;
			article.setStyleRange(r);
			mentionranges.add(r);
		}
	}

	/**
	 * Clears the backgrounds painted last time by applying the same ranges with no background,
	 * then refills the table and paints each mention again.
	 */
	public void mentionsChanged() {
		for (StyleRange range: mentionranges) {
			range.background = null;
			article.setStyleRange(range);
		}
		mentionranges.clear();
		mentiontable.removeAll();
		for (Mention m: mentions) {
			TableItem ti = new TableItem(mentiontable, SWT.NONE);
			ti.setData(m);
			resetMentionItem(ti);
			if(m.mentionid!=null) {
				// To find a good number for newmentionid, check first no mentionid is greater than it
				String thismentionnum = m.mentionid.replaceFirst("entity", "");
				try {
					if (newmentionid <= (new Integer(thismentionnum)).intValue()) {
						newmentionid = (new Integer(thismentionnum)).intValue() + 1;
					}
				} catch(Exception e) {}
			}
			setColorToMention(m, COLOR_UNSELECTED_ENTITY);
		}
		mentioncolumn.pack();
		entitycolumn.pack();
		contentcolumn.pack();
	}
	
	public void resetMentionItem(TableItem ti) {
		Mention m = (Mention) ti.getData();
		String mentionid = (m.mentionid!=null)?m.mentionid:"<none>";
		ti.setText(new String[] { mentionid, m.entityid, m.getWords().replaceFirst("^[^-]+\\s*-\\s*", "") });
	}

	/**
	 * Removes the attribute named by the widget's "attribute" data from every selected node
	 * through the operator.
	 */
	public void resetSelected(Widget item) {
		String attribute = (String) item.getData("attribute");
		for (Node n:selectednodeslist) {
			ui.getOperator().removeAttribute(n, attribute);
		}
	}
	

	/**
	 * The widget carries the attribute name and value as data, set by fillPane or
	 * setEntitiesForAnnotation.
	 */
	public void assignToSelected(Widget item) {
		String value = (String) item.getData("value");
		String attribute = (String) item.getData("attribute");
		assignToSelected(attribute, value);
	}
	
	/**
	 * Asks for confirmation when more than one node is selected; ui.warn's answer decides. The
	 * operation is registered for undo before any change. An existing entity is combined with the
	 * new one: a node with "e1" given "e2" ends up with "e1+e2". Other attributes are simply
	 * replaced.
	 */
	public void assignToSelected(String attribute, String value) {
		if (selectednodeslist.size()>1 && !ui.warn("You are about to assign an entity id to more than one node at a time. This operation is permitted but might not be what you pretended. Continue?")) {
			return;
		}
		ui.getOperator().registerOperation(d);
		for (Node n: selectednodeslist) {
			if (attribute.equals("entity") && !TBFNode.getAttribute(n,"entity").equals("")) {
				ui.getOperator().newAttribute(n,attribute, TBFNode.getAttribute(n,"entity")+"+"+value, false);
			} else {
				ui.getOperator().newAttribute(n,attribute,value, false);
			}
		}
	}
	
	/**
	 * Fills the given panel with the buttons for the possible values of an attribute.
	 * @param parent the panel to fill
	 * @param attribute the attribute whose values are offered
	 */
	public void fillPane(Composite parent, String attribute) {
		AttributeData data;
		try {
			// The offered values depend on the first selected node, or on the root when nothing is
			// selected.
			Node n = selectednodeslist.size()>0?selectednodeslist.get(0):d.getDocumentElement();
			data = model.getPossibleAttributeValues(n, attribute);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		ArrayList<Button> valuesbutton = new ArrayList<Button>();
		// For attributes that are not yes/no, the panel's old controls are removed first, so
		// refilling it does not leave duplicate buttons.
		if (model.getAttributeValueType(attribute)!=TBFModel.ATTRIBUTE_YES_NO) {
			for (Control c: parent.getChildren()) {
				c.dispose();
			}
			String currentvalue = "";
			Button button;
			String[] values = data.getValues();
			String[] descriptions = data.getDescriptions();
			if (values.length==0) {
				Label l = new Label(parent, SWT.NONE);
				l.setText("Not available");
			} else {
				for(int i=0; i<values.length; i++){
					// The value "ne" never gets a button.
					if (values[i].equals("ne")) { continue; }
					button = new Button(parent,SWT.RADIO | SWT.CENTER);
					button.setText(values[i]);
					button.setData("value", values[i]);
					button.setData("attribute", attribute);
					button.setToolTipText(descriptions[i]);
					button.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent evt) {
							assignToSelected(evt.widget);
							resetAnnotationButtons();
						}
					});
					valuesbutton.add(button);
					if(currentvalue.equalsIgnoreCase(values[i])) {
						button.setSelection(true);
					}
					GridData buttonLData = new GridData();
					buttonLData.verticalAlignment = GridData.FILL;
					buttonLData.grabExcessHorizontalSpace = true;
					button.setLayoutData(buttonLData);
				}
				// The DELETE radio removes the attribute from the selected nodes instead of
				// setting a value.
				Button erasebutton = new Button(parent,SWT.RADIO | SWT.CENTER);
				Rectangle r = erasebutton.getBounds();
				erasebutton.setSize(r.width,5);
				erasebutton.setData("attribute", attribute);
				erasebutton.setText("DELETE");
				erasebutton.setBackground(new Color(Display.getDefault(), 255, 0, 0));
				erasebutton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						resetSelected(evt.widget);
						resetAnnotationButtons();
						((Button) evt.widget).setSelection(false);
					}
				});
			}
		} else {
			// A yes/no attribute gets a single check box that sets the value to "yes" or removes
			// it from every selected node. It adds to the panel without removing its existing
			// controls, so several such attributes can share one panel.
			Button button = new Button(parent,SWT.CHECK | SWT.CENTER);
			button.setText(attribute);
			button.setData("attribute",attribute);
			button.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					String attribute = (String)evt.widget.getData("attribute");
					for (Node n: selectednodeslist) {
						if (((Button)evt.widget).getSelection()) {
							ui.getOperator().newAttribute(n,attribute,"yes", true);
						} else {
							ui.getOperator().removeAttribute(n,attribute);
						}
					}
					resetAnnotationButtons();
				}
			});
			valuesbutton.add(button);
			GridData buttonLData = new GridData();
			buttonLData.verticalAlignment = GridData.FILL;
			buttonLData.grabExcessHorizontalSpace = true;
			button.setLayoutData(buttonLData);
		}
		parent.layout(true);
		// Replaces any earlier button list for this attribute, so resetAnnotationButtons only
		// updates the current buttons.
		attributebuttons.put(attribute, valuesbutton);
	}

	/**
	 * Sets buttons when a new tree item is selected or affected
	 * e.g.: setting an entity to some node; removing a value, etc.
	 */
	private void resetAnnotationButtons() {
		// Collects the selected nodes' entity values, but empties the set as soon as one node
		// lacks an entity. With exactly one shared entity it is highlighted and the table tooltip
		// offers combining.
		Set<String> entities = new HashSet<String>();
		boolean attributesenabled = true; 
		for (Node n: selectednodeslist) {
			if (!TBFNode.hasAttribute(n, "entity")) {
				entities.clear();
				break;
			}
			entities.add(TBFNode.getAttribute(n, "entity"));
		}
		if (entities.size()==1) {
			setSelectedEntity((String)entities.toArray()[0]);
			annotateentitytable.setToolTipText("Combine entity");
		} else {
			annotateentitytable.setToolTipText(entities.size()==0?"Assign entity":"Assign/Combine entity");  
		}
		// An attribute's button is selected only when every selected node has the same value. For
		// example, two nodes both set to "ident" select the "ident" radio, while one "ident" and
		// one node without the attribute select none.
		for (String attribute: attributebuttons.keySet()) {
			// Re-check the attribute: If the entire selected set has the same attribute value,
			// then that button should be selected. If there are more than one values, no button
			// should be selected.
			Set<String> attval = new HashSet<String>();
			for (Node n: selectednodeslist) {
				if (!TBFNode.hasAttribute(n, attribute)) {
					attval.clear();
					break;
				}
				attval.add(TBFNode.getAttribute(n, attribute));
			}
			String value = attval.size()!=1?"":(String)attval.toArray()[0];
			List<Button> buttons = attributebuttons.get(attribute);
			// A single-button list is treated as a yes/no check box, which is ticked only for the
			// value "yes".
			if(buttons.size()==1 && !buttons.get(0).isDisposed()) {
				buttons.get(0).setSelection(value.equals("yes"));
				buttons.get(0).setEnabled(attributesenabled);
			} else {
				for (Button b: buttons) {
					// Disposed buttons are skipped, because fillPane may have replaced the panel's
					// controls.
					if(b.isDisposed()) continue;
					b.setSelection(value.equals((String) b.getData("value")));
					b.setEnabled(attributesenabled);
				}
			}
		}
	}

}
