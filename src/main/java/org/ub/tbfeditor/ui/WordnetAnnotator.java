/*
 * Lets the user tag every occurrence of a prompted lemma in a corpus folder with a WordNet noun
 * sense or a special-case value. The constructor asks for the word, loads the special-case values
 * and starts a low-priority thread. That thread scans each tagged XML file with XPath, appends
 * NodeToAnnotate entries to the shared data list, and refreshes the virtual table on the UI thread
 * after each file. open() builds the dialog: the selected-sentence pane, one button per special
 * case and per synset, and the sentences table, whose listener fills rows lazily from data. A
 * button press calls assignSynset, which writes the sense attribute through the model, saves the
 * file and moves the selection to the next row.
 */
package org.ub.tbfeditor.ui;

import com.cloudgarden.resource.SWTResourceManager;

import java.io.File;
import java.util.ArrayList;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.java.manu.StringUtils;
import org.ub.tbfeditor.common.AttributeData;
import org.ub.tbfeditor.common.ITBFui;
import org.ub.tbfeditor.common.TBFModel;
import org.ub.tbfeditor.common.TBFNode;
import org.ub.tbfeditor.common.TbfXmlFilenameFilter;
import org.ub.tbfeditor.common.XMLDocFactory;
import org.ub.wn.Synset;
import org.ub.wn.WordNet;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WordnetAnnotator extends org.eclipse.swt.widgets.Dialog {

	/**
	 * Shared token highlight backgrounds, created once on the default display when the class
	 * loads. The first marks a token that already has a sense and the second one that has none;
	 * both the table rows and the selected-sentence pane use them.
	 */
	private static final Color COLOR_ANNOTATED = new Color(Display.getDefault(), 255, 255, 20);
	private static final Color COLOR_NOT_ANNOTATED = new Color(Display.getDefault(), 255, 100, 20);
	private static final String ANOTATING = "Anotating";
	
	/**
	 * Generate event sends it's event not just to the widget that needs to be 
	 * notified but also to it's parent. This allows the mouse move listener to
	 * capture and globally manage the move events of the child components
	 * regardless of which is the current active component.
	 */
	static MouseMoveListener BUBBLING_LISTENER = new MouseMoveListener() {
		public void mouseMove(MouseEvent evt) {
			Control c = (Control)evt.widget;
			Control parent = c.getParent();
			Event e = new Event();
			// Adding the child's origin inside its parent turns the point into parent coordinates.
			// For example, a label at x=10 that reports x=5 makes the parent receive x=15. Each
			// synset row level registers this listener, so the event climbs label, synsetdata,
			// synset and then wncomposite, where the scrolling listener consumes it.
			e.x = evt.x + c.getBounds().x;
			e.y = evt.y + c.getBounds().y;
			e.type = SWT.MouseMove;
			e.widget = parent;
			parent.notifyListeners(SWT.MouseMove, e);
		}
	};
	

	/**
	 * Created in open(); the filler thread disposes it when the scan finds nothing, which ends
	 * open()'s event loop.
	 */
	private Shell dialogShell;
	
	// Dades de l'editor
	private final File corpus;
	/**
	 * The lemma typed at the prompt; when it is null, both the constructor and open() stop early.
	 */
	private final String word;
	/**
	 * Filled by the filler thread and read on the UI thread by the SetData handler. A table row
	 * index is the index in this list, and entries are only ever appended.
	 */
	private final ArrayList<NodeToAnnotate> data;
	private ITBFui ui;
	private Label statusbar;
	private SashForm leftPanel;
	private Button button1;
	private Group group1;
	private Composite wncomposite;
	private ScrolledComposite scrolledComposite1;
	private Group wordnetgroup;
	private StyledText selectedSentenceText;
	private Group selectedSentence;
	private TableColumn sentenceColumn;
	private TableColumn sentencenoColumn;
	private TableColumn fileColumn;
	private Table sentences;
	private Composite composite1;
	private SashForm sashForm1;
	private TBFModel model;
	
	/**
	 * A nice to have class to warp the element retrived from the table in a more accesible struct
	 */
	public class NodeToAnnotate {
		/** The file from witch the element belongs to */
		public File file;
		/** Number of sentence in parsed document. <br/> This number might change through time if manual changes are made to the file */
		public int nsentence;
		/** Position into the sentence */
		public int pos;
		/** The sentence full text */
		public String sentence;
		/**
		 * Inclusive character span of the target token in sentence; both stay -1 when pos is
		 * beyond the last token.
		 */
		public int charstart;
		public int charend;
		/**
		 * Current sense value; null or "" means not yet annotated. assignSynset overwrites it so a
		 * refetched row changes colour.
		 */
		public String sense;
		public NodeToAnnotate(File file, int nsentence, int pos, String sentence, String sense) {
			this.file=file;
			this.nsentence=nsentence;
			this.pos=pos;
			this.sentence=sentence;
			this.sense=sense;
			charstart=-1;charend=-1; 
			// Finds the character span of the pos-th token, with tokens split on single spaces.
			// Every space advances the count, so two spaces in a row make an empty token. charend
			// is inclusive and is set when a space or the end of the sentence closes the token.
			// Example: "el gat menja" with pos=1 gives charstart=3 and charend=5.
			for(int i=0;i<sentence.length();i++) {
				if(sentence.charAt(i)!=' ') {
					if(pos==0 && charstart<0) charstart=i;
				} else {
					// Returning here keeps the end-of-sentence assignment below from overwriting
					// charend.
					if(pos==0) { charend=i-1; return; }
					pos--;
				}
			}
			// Covers a target token with no trailing space; when the token was never found,
			// charstart is still -1 and charend stays -1.
			if(charstart>=0) charend=sentence.length()-1;
		}
	}
	
	/**
	 * One instance serves four events on the virtual table. SetData fills a row when it is first
	 * shown or after a clear, MeasureItem and PaintItem custom-draw the sentence column with the
	 * highlighted token, and Selection retargets the pane.
	 */
	private class SentencesTableListener implements Listener {
		TextStyle backgroundstyle;
		TextStyle backgroundstyleannotated;
		public SentencesTableListener(Control c) {
			// The two styles differ only in background colour and take the table's font, so a
			// drawn sentence matches the other columns.
			backgroundstyle = new TextStyle(c.getFont(), Display.getCurrent().getSystemColor(SWT.COLOR_BLACK), COLOR_NOT_ANNOTATED);
			backgroundstyleannotated = new TextStyle(c.getFont(), Display.getCurrent().getSystemColor(SWT.COLOR_BLACK), COLOR_ANNOTATED);
		}
		
		public void handleEvent(Event event) {
			TableItem item = (TableItem) event.item;			
			if(event.type == SWT.SetData) {
				int index = event.index;
				NodeToAnnotate d = data.get(index);
				item.setText(0,d.file.getName());
				// The Num column shows sentence number and token position, for example "3:1".
				item.setText(1,""+d.nsentence+":"+d.pos);
				TextLayout tl = new TextLayout(Display.getDefault());
				tl.setText(d.sentence);
				// TextLayout.setStyle takes an inclusive end, which matches how charend is
				// computed.
				if(d.sense==null || d.sense.equals("")) tl.setStyle(backgroundstyle, d.charstart, d.charend);
				else tl.setStyle(backgroundstyleannotated, d.charstart, d.charend);
				item.setData("data", d);
				// The layout of an earlier fetch of this row is released first.
				if(item.getData("textlayout")!=null) ((TextLayout) item.getData("textlayout")).dispose();
				item.setData("textlayout", tl);
				// While nothing is targeted yet, the first row fetched becomes the target, so the
				// pane fills as soon as the first match arrives.
				if(nodetoannotate==null) { setToAnnotate(item); sentences.setSelection(item); }
			} else if(event.type == SWT.PaintItem) {
				// Only the sentence column (index 2) is custom drawn; the other columns show the
				// text set in SetData.
				if(event.index!=2) return;
				NodeToAnnotate d = (NodeToAnnotate) item.getData("data");
				TextLayout tl = (TextLayout) item.getData("textlayout");
				// Rows painted before SetData stored a layout are left blank.
				if(tl==null) return;
				
				Point endExtent = event.gc.stringExtent(d.sentence.substring(0, d.charend));
				Point startExtent = event.gc.stringExtent(d.sentence.substring(0,d.charstart));
				
				// La sentencia es demacisado ampla??
				Point sentenceExtent = event.gc.stringExtent(d.sentence);
				Rectangle bounds = item.getBounds(2);
				int indent = 5;
				// Wide sentences are shifted so the token sits near the cell centre. Example:
				// column width 200, token extents 300 and 340 give centre 320, so indent = min(5,
				// 100-320) = -220. With a sentence extent of 500, -220+500 = 280 is not below 200,
				// so -220 stays and the text starts left of the cell.
				if(sentenceExtent.x > bounds.width) {
					// Intentar situar la paraula al centre 
					indent = Math.min(5,bounds.width/2 - (endExtent.x + startExtent.x)/2);
					// Situar la sentencia sencera si s'ha's dejat situar el centre entre asqui i lo lluny que podem cap a la dreta
					if(indent + sentenceExtent.x < bounds.width) indent = bounds.width - sentenceExtent.x; 
				}
				
				tl.draw(event.gc, event.x+indent, event.y);
				
			} else if(event.type == SWT.MeasureItem) {
				NodeToAnnotate d = (NodeToAnnotate) item.getData("data");
				TextLayout tl = (TextLayout) item.getData("textlayout");
				if(tl==null) return;
				Point extent = event.gc.stringExtent(d.sentence);
				// Reports the full sentence width as the cell's content width, matching what
				// PaintItem draws.
				event.width = extent.x;
			} else if(event.type == SWT.Selection) {
				setToAnnotate(item);
			}
		}
	} 
	
	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();
			Shell shell = new Shell(display);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Started once by fillData from the constructor. For each file it builds a local list and
	 * appends it in one addAll, so the table only ever sees whole files; a failure inside a file
	 * drops that file's partial list.
	 */
	private Thread filler = new Thread() {
		// Running count of lem-bearing nodes in the current sentence. It is reset per sentence and
		// advanced by lookForCoincidentWords in document order.
		int pos; 
		public void run() {
			setPriority(Thread.MIN_PRIORITY);
			XPathExpression exp;
			try {
				XPath xpath = XPathFactory.newInstance().newXPath();
				// The searched word is bound as a variable instead of being spliced into the expression
				xpath.setXPathVariableResolver(new XPathVariableResolver() {
					public Object resolveVariable(QName name) {
						return word;
					}
				});
				exp = xpath.compile("//sentence[//@lem=$word]");
			} catch (Exception e) {
				// If the XPath setup fails, the thread ends without scanning and the status text
				// is never updated.
				return;
			}
			for(File f: corpus.listFiles(new TbfXmlFilenameFilter())) {
				try {
					ArrayList<NodeToAnnotate> dataaux = new ArrayList<NodeToAnnotate>();
					// Trobar dins aquest document totes les paraules properes als punts d'interes
					NodeList nodes = (NodeList) exp.evaluate(XMLDocFactory.readFromFile(f.getAbsolutePath()), XPathConstants.NODESET);
					for(int j=0; j<nodes.getLength(); j++) {
						pos=0;
						ArrayList<Integer> posicions = lookForCoincidentWords(nodes.item(j));
						for(int pos:posicions) {
							// One entry per matching token. The sentence text and the sense come
							// from the matched sentence node through TBFNode.
							dataaux.add(new NodeToAnnotate(f, j, pos,TBFNode.getAttributeRecursive(nodes.item(j), "wd"),TBFNode.getAttribute(nodes.item(j), "sense")));
						}
					}
					
					data.addAll(dataaux);
					
					// Stops scanning once the dialog's table has been disposed.
					if(sentences!=null && sentences.isDisposed()) return;
					final File currentfile = f;
					// syncExec blocks this thread until the UI thread has run the update. exec
					// passes the current file into the runnable's own field.
					Display.getDefault().syncExec(new Runnable() {						
						File f;
						public Runnable exec(File currentfile) { this.f=currentfile; return this;}
						public void run() {
							if(sentences!=null && sentences.isDisposed()) return;
							sentences.setItemCount(data.size());
							// clearAll makes every row fetch again through SetData, rebuilding its
							// layout and colour.
							sentences.clearAll(); //new files were added! this also must provoke a re-asign of textstyles
							sentences.layout(true);
							statusbar.setText("Scanning "+f.getName()+". Found "+data.size()+" times.");
						}
					}.exec(currentfile));
				} catch (Exception e) {
				}
			}
			Display.getDefault().syncExec(new Runnable() {						
				public void run() {
					statusbar.setText("Completed. Found "+data.size()+" times.");
				}});
			// With no matches, the user is warned and the shell is disposed, which returns open().
			if(data.size()<=0) { 
				Display.getDefault().syncExec(new Runnable() {						
					public void run() {
						ui.warn("No occurrences found for word \""+word+"\". Might be mispelled...");
						dialogShell.dispose();
					}});
				
			}
		}

		// Pre-order walk that numbers every node carrying lem through the shared pos counter and
		// returns the numbers whose lem equals word. Example: lems el, gat, menja with word gat
		// give [1].
		private ArrayList<Integer> lookForCoincidentWords(Node node) {
			ArrayList<Integer> posicions = new ArrayList<Integer>();
			if(TBFNode.hasAttribute(node,"lem")) {
				if(TBFNode.getAttribute(node, "lem").equals(word)) posicions.add(pos);
				pos++;
			}
			for(Node son:TBFNode.children(node)) {
				posicions.addAll(lookForCoincidentWords(son));
			}
			return posicions;
		}
		
		
	};
	/**
	 * Possible values of the sense attribute from the model, one button each; it is an empty
	 * AttributeData when loading fails.
	 */
	private AttributeData specialcasesdata;

	/**
	 * Current target row's data; null until a row is fetched or selected.
	 */
	private NodeToAnnotate nodetoannotate;
	
	public WordnetAnnotator(Shell parent, TBFModel model, ITBFui ui) {
		super(parent, SWT.NONE);
		this.ui = ui;
		this.model=model;
		this.corpus=model.getCorpus();
		this.word = getData();
		this.data = new ArrayList<NodeToAnnotate>();
		// Returning here leaves the special-case data null and starts no scan.
		if(word==null) return;
		
		// Carregar els casos especials
		try {
			// A missing WordNet connection only warns; the special-case values are still loaded
			// and setSynsets later adds no synset rows.
			if(!WordNet.isConnected()) ui.warn("No es pot connectar amb WordNet. Nomes podreu anotar els casos especials.");
			specialcasesdata = model.getPossibleAttributeValues(model.d,"sense");
		} catch(Exception e) {
			specialcasesdata=new AttributeData();
		}
		
		
		// The scan starts before open(), so data may already hold entries when the table is built.
		fillData();
	}
	
	private String getData() {
		return ui.prompt("De quina paraula voleu anotar els sentits?");
	}

	/**
	 * To be called from the plugin
	 */
	public void open() {
		if(word==null) return;
		try {
			Shell parent = getParent();
			dialogShell = new Shell(parent, SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
			dialogShell.setImage(SWTResourceManager.getImage("org/ub/tbfeditor/ui/img/anchor.jpg"));
			dialogShell.setText("Anotador de sentits de WordNet. "+model.getCorpus().getName());
			GridLayout dialogShellLayout = new GridLayout();
			dialogShellLayout.makeColumnsEqualWidth = true;
			dialogShell.setLayout(dialogShellLayout);
			dialogShell.setSize(821, 518);
			dialogShell.layout();
			dialogShell.pack();
			// The size set after pack() overrides the packed size.
			dialogShell.setSize(755, 253);
			{
				GridData sashForm1LData = new GridData();
				sashForm1LData.verticalAlignment = GridData.FILL;
				sashForm1LData.horizontalAlignment = GridData.FILL;
				sashForm1LData.grabExcessHorizontalSpace = true;
				sashForm1LData.grabExcessVerticalSpace = true;
				sashForm1 = new SashForm(dialogShell, SWT.NONE);
				GridLayout sashForm1Layout = new GridLayout();
				sashForm1Layout.makeColumnsEqualWidth = true;
				sashForm1Layout.horizontalSpacing = 0;
				sashForm1Layout.marginHeight = 0;
				sashForm1Layout.marginWidth = 0;
				sashForm1Layout.verticalSpacing = 0;
				sashForm1.setLayout(sashForm1Layout);
				sashForm1.setLayoutData(sashForm1LData);
				{
					GridData sashForm2LData = new GridData();
					leftPanel = new SashForm(sashForm1, SWT.NONE);
					GridLayout sashForm2Layout = new GridLayout();
					sashForm2Layout.makeColumnsEqualWidth = true;
					leftPanel.setLayout(sashForm2Layout);
					leftPanel.setLayoutData(sashForm2LData);
					leftPanel.setOrientation(SWT.VERTICAL);
					{
						selectedSentence = new Group(leftPanel, SWT.NONE);
						FillLayout selectedSentenceLayout = new FillLayout(SWT.HORIZONTAL);

						selectedSentence.setLayout(selectedSentenceLayout);
						selectedSentence.setSize(12, 150);
						selectedSentence.setText(ANOTATING+" current : *none*");
						{
							selectedSentenceText = new StyledText(selectedSentence, SWT.WRAP | SWT.V_SCROLL);
							selectedSentenceText.setEditable(false);
							selectedSentenceText.setJustify(true);
							selectedSentenceText.setText("\n\n\n");
						}
					}
					{
						wordnetgroup = new Group(leftPanel, SWT.NONE);
						GridLayout wordnetgroupLayout = new GridLayout();
						wordnetgroupLayout.horizontalSpacing = 2;
						wordnetgroupLayout.marginHeight = 2;
						wordnetgroupLayout.marginWidth = 2;
						wordnetgroupLayout.verticalSpacing = 2;
						wordnetgroup.setLayout(wordnetgroupLayout);
						GridData wordnetgroupLData = new GridData();
						wordnetgroup.setLayoutData(wordnetgroupLData);
						wordnetgroup.setText("Annotation for \""+word+"\"");
						
						{
							// BOTONS ESPECIALS
							Composite css = new Composite(wordnetgroup, SWT.NONE);
							RowLayout cssLayout = new RowLayout(org.eclipse.swt.SWT.HORIZONTAL);
							cssLayout.fill = true;
							GridData cssLData = new GridData();
							cssLData.horizontalAlignment = GridData.FILL;
							cssLData.verticalAlignment = GridData.FILL;
							cssLData.grabExcessHorizontalSpace = true;
							css.setLayoutData(cssLData);
							css.setLayout(cssLayout);
							
							// Each special-case button stores its value as widget data and passes
							// it unchanged to assignSynset on any mouse button.
							for(int i=0; i<specialcasesdata.getValues().length; i++) {
								Button cs = new Button(css, SWT.PUSH | SWT.CENTER);
								cs.setText(specialcasesdata.getValues()[i]);
								cs.setToolTipText(specialcasesdata.getDescriptions()[i]);
								cs.setData(specialcasesdata.getValues()[i]);
								cs.addMouseListener(new MouseAdapter() {
									public void mouseDown(MouseEvent evt) {
										assignSynset((String) evt.widget.getData());
									}
								});
							}
						}
						{
							GridData scrolledComposite1LData = new GridData();
							scrolledComposite1LData.horizontalAlignment = GridData.FILL;
							scrolledComposite1LData.grabExcessHorizontalSpace = true;
							scrolledComposite1LData.grabExcessVerticalSpace = true;
							scrolledComposite1LData.verticalAlignment = GridData.FILL;
							scrolledComposite1 = new ScrolledComposite(wordnetgroup, SWT.BORDER | SWT.V_SCROLL);
							FillLayout scrolledComposite1Layout = new FillLayout(org.eclipse.swt.SWT.HORIZONTAL);
							scrolledComposite1.setLayout(scrolledComposite1Layout);
							scrolledComposite1.setLayoutData(scrolledComposite1LData);
							{
								wncomposite = new Composite(scrolledComposite1,0);
								scrolledComposite1.setContent(wncomposite);
								GridLayout wncompositeLayout = new GridLayout();
								wncompositeLayout.makeColumnsEqualWidth = true;
								wncomposite.setLayout(wncompositeLayout);
								wncomposite.setSize(60, 30);
								// Scrolls the synset list in proportion to the pointer height.
								// Example: viewport 200 high, content 600, origin 0, pointer y=75
								// gives h = 75/150 = 0.5 and origin 0.5*400 = 200. Pointer heights
								// at or beyond 75% of the viewport map to the bottom or beyond.
								wncomposite.addMouseMoveListener(new MouseMoveListener() {
									public void mouseMove(MouseEvent evt) {
										Composite content = (Composite) evt.widget;
										ScrolledComposite sc = (ScrolledComposite) content.getParent();
										// Content that fits in the viewport is never scrolled.
										if(content.getBounds().height<sc.getBounds().height) return;
										Point orig = sc.getOrigin();
										double h = (evt.y - orig.y)/((sc.getBounds().height*0.75)); 
										
										double paney = h*(content.getBounds().height-sc.getBounds().height);
										if(paney<0) paney=0;
										sc.setOrigin(orig.x,(Double.valueOf(paney).intValue()));
									}
								});
								// Synset rows must exist before pack() so the content gets their
								// size.
								setSynsets();
								wncomposite.pack();
							}
						}
						wordnetgroup.addMouseListener(new MouseAdapter() {
							public void mouseDown(MouseEvent evt) {
								System.out.println("wordnetgroup.mouseDown, event="+evt);
							}
						});
					}
					// Splits the left panel between the sentence pane and the annotation panel in
					// a 2:9 ratio.
					leftPanel.setWeights(new int[] {2, 9});
				}
				{
					GridData composite1LData = new GridData();

					composite1 = new Composite(sashForm1, SWT.NONE);
					GridLayout composite1Layout = new GridLayout();
					composite1Layout.makeColumnsEqualWidth = true;
					composite1Layout.horizontalSpacing = 0;
					composite1Layout.marginHeight = 0;
					composite1Layout.marginWidth = 0;
					composite1Layout.verticalSpacing = 0;
					composite1.setLayout(composite1Layout);
					composite1.setLayoutData(composite1LData);
					{
						group1 = new Group(composite1, SWT.NONE);
						GridLayout group1Layout = new GridLayout();
						group1Layout.makeColumnsEqualWidth = true;
						group1.setLayout(group1Layout);
						GridData group1LData = new GridData();
						group1LData.verticalAlignment = GridData.FILL;
						group1LData.horizontalAlignment = GridData.FILL;
						group1LData.grabExcessVerticalSpace = true;
						group1LData.grabExcessHorizontalSpace = true;
						group1.setLayoutData(group1LData);
						group1.setText("Sentences containing \""+word+"\"");
						{
							GridData sentencesLData = new GridData();
							sentencesLData.verticalAlignment = GridData.FILL;
							sentencesLData.horizontalAlignment = GridData.FILL;
							sentencesLData.grabExcessVerticalSpace = true;
							sentencesLData.grabExcessHorizontalSpace = true;

							// VIRTUAL means rows are filled on demand through SetData; the row
							// count is set by the filler thread as files complete.
							sentences = new Table(group1, SWT.SINGLE | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.VIRTUAL);
							sentences.setLayoutData(sentencesLData);
							sentences.setLinesVisible(true);
							sentences.setHeaderVisible(true);
							{
								fileColumn = new TableColumn(sentences, SWT.NONE);
								fileColumn.setText("File");
								fileColumn.setWidth(60);
							}
							{
								sentencenoColumn = new TableColumn(sentences, SWT.NONE);
								sentencenoColumn.setText("Num");
								sentencenoColumn.setWidth(39);
							}
							{
								sentenceColumn = new TableColumn(sentences, SWT.NONE);
								sentenceColumn.setText("Sentence");
								sentenceColumn.setWidth(221);
							}
							Listener l = new SentencesTableListener(sentences);
							sentences.addListener(SWT.SetData, l);
							sentences.addListener(SWT.PaintItem, l);
							sentences.addListener(SWT.MeasureItem, l);
							sentences.addListener(SWT.Selection, l);
						}
					}
					// STATUS BAR
					{
						statusbar = new Label(composite1, SWT.NONE);
						GridData statusbarLData = new GridData();
						statusbarLData.verticalAlignment = GridData.FILL;
						statusbarLData.horizontalAlignment = GridData.FILL;
						statusbarLData.grabExcessHorizontalSpace = true;
						statusbar.setLayoutData(statusbarLData);
						statusbar.setText("status");
					}
				}
			}
			// Closing the dialog interrupts the scanning thread.
			dialogShell.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent evt) {
					filler.interrupt();
				}
			});
			dialogShell.setLocation(getParent().toDisplay(100, 100));
			dialogShell.open();
			Display display = dialogShell.getDisplay();
			// Blocks until the shell is disposed, either by the user or by the filler thread when
			// nothing matched.
			while (!dialogShell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Set everything into motion!
	 */
	private void fillData() {
		// With no corpus directory, no scan runs, so the table stays empty and the status keeps
		// its initial text.
		if(corpus==null) return;
		if(!corpus.isDirectory()) return;
		filler.start();
	}
	
	/**
	 * Initializes the wordnet panel and loads the synsets into it
	 */
	private void setSynsets() {
		// It does nothing before open() creates wncomposite; earlier rows are disposed so a second
		// call does not duplicate them.
		if(wncomposite==null) return;
		for(Control c : wncomposite.getChildren()) c.dispose();
		if(!WordNet.isConnected()) return;
		// Only noun synsets of the word are listed.
		Synset[] synsets = WordNet.getFullSynsets(word, 'n');
		for(Synset s:synsets) {
			// The English counterpart may be null, in which case the second gloss line is left
			// empty.
			Synset es = WordNet.getEnSynset(s.offset, s.pos);
			// One hover info dialog is created per synset up front and reused on every hover.
			final WnSynsetDialog infodlg = new WnSynsetDialog(dialogShell, SWT.NONE );
			infodlg.setSynset(s.offset, s.pos);
			final Composite synset = new Composite(wncomposite, SWT.NONE);
			{
				RowLayout synsetLayout = new RowLayout(org.eclipse.swt.SWT.HORIZONTAL);
				synsetLayout.wrap = false;
				synsetLayout.fill = true;
				GridData synsetLData = new GridData();
				synsetLData.horizontalAlignment = GridData.FILL;
				
				synsetLData.grabExcessHorizontalSpace = true;
				synset.setLayoutData(synsetLData);
				synset.setLayout(synsetLayout);
				synset.addMouseMoveListener(BUBBLING_LISTENER);
				Button synsetbtn = new Button(synset, SWT.PUSH | SWT.CENTER);
				RowData synsetbtnLData = new RowData();
				synsetbtnLData.width = 69;
				synsetbtnLData.height = 45;
				synsetbtn.setLayoutData(synsetbtnLData);
				synsetbtn.setText(s.offset+""+s.pos);
				// The widget data, a fixed "16." prefix followed by offset and part of speech, is
				// exactly what assignSynset writes as the sense.
				synsetbtn.setData("16."+s.offset+""+s.pos);
				synsetbtn.addMouseListener(new MouseAdapter() {
					public void mouseDown(MouseEvent evt) {
						// Only the left button assigns here, unlike the special-case buttons.
						if(evt.button==1) assignSynset((String) evt.widget.getData());
					}
				});
				synsetbtn.addMouseMoveListener(BUBBLING_LISTENER);
				MouseTrackListener mouseTrackListener = new MouseTrackListener() {
					public void mouseEnter(MouseEvent evt) {
						mouseHover(evt);
					}
					public void mouseExit(MouseEvent evt) {
						infodlg.close();
					}
					// Adds up bounds up the parent chain until the shell's direct child, then
					// places the info dialog 30 px right of the row and 150 px above it.
					public void mouseHover(MouseEvent evt) {
						Control c = synset;
						Rectangle r = c.getBounds();
						while(c.getParent()!=null && !(c.getParent() instanceof Shell)) {
							c=c.getParent();
							r.x+=c.getBounds().x;
							r.y+=c.getBounds().y;
						}
						infodlg.setLocation(r.x+r.width + 30, r.y-150);
						// Opens the dialog only when it is hidden and not disposed; errors while
						// opening are ignored.
						if(!infodlg.isDisposed() && !infodlg.getVisible()) 
							try { infodlg.open(); } catch (Exception e) { }
					}
				};
				// The same listener is attached to the row and every child, so hovering anywhere
				// in the row shows or hides the dialog.
				synset.addMouseTrackListener(mouseTrackListener);
				synsetbtn.addMouseTrackListener(mouseTrackListener);
				{
					Composite synsetdata = new Composite(synset, SWT.NONE);
					GridLayout synsetdataLayout = new GridLayout();
					synsetdataLayout.makeColumnsEqualWidth = true;
					synsetdataLayout.horizontalSpacing = 1;
					synsetdataLayout.marginHeight = 1;
					synsetdataLayout.marginWidth = 2;
					synsetdataLayout.verticalSpacing = 1;
					RowData synsetdataLData = new RowData();
					synsetdataLData.width = 400;
					synsetdata.setLayoutData(synsetdataLData);
					synsetdata.setLayout(synsetdataLayout);
					synsetdata.addMouseMoveListener(BUBBLING_LISTENER);
					synsetdata.addMouseTrackListener(mouseTrackListener);
					{
						Label gloss = new Label(synsetdata, SWT.NONE);
						gloss.setText(s.gloss);
						gloss.setToolTipText(s.gloss);
						GridData glossLData = new GridData();
						glossLData.horizontalAlignment = GridData.FILL;
						glossLData.grabExcessHorizontalSpace = true;
						gloss.setLayoutData(glossLData);
						gloss.setBackground(SWTResourceManager.getColor(255, 128, 128));
						gloss.addMouseMoveListener(BUBBLING_LISTENER);gloss.addMouseTrackListener(mouseTrackListener);
					}
					{
						String engloss="";
						if(es!=null) engloss=es.gloss;
						Label gloss2 = new Label(synsetdata, SWT.NONE);
						GridData gloss2LData = new GridData();
						gloss2LData.horizontalAlignment = GridData.FILL;
						gloss2LData.grabExcessHorizontalSpace = true;
						gloss2.setLayoutData(gloss2LData);
						gloss2.setText(engloss);
						gloss2.setToolTipText(engloss);
						gloss2.setBackground(SWTResourceManager.getColor(123,0xED,90));
						gloss2.addMouseMoveListener(BUBBLING_LISTENER);gloss2.addMouseTrackListener(mouseTrackListener);
					}
					{
						Label words = new Label(synsetdata, SWT.NONE);
						GridData wordsLData = new GridData();
						wordsLData.horizontalAlignment = GridData.FILL;
						words.setLayoutData(wordsLData);
						// The synset's words are shown joined by ", ".
						words.setText(StringUtils.join(String.valueOf(',')+' ', s.getWords()));
						words.setToolTipText(StringUtils.join(String.valueOf(',')+' ', s.getWords()));
						words.setBackground(SWTResourceManager.getColor(192, 130, 255));words.addMouseMoveListener(BUBBLING_LISTENER);words.addMouseTrackListener(mouseTrackListener);
					}
				}
			}
		}
		wncomposite.pack();
	}

	/**
	 * Locates the token by the table selection, not by nodetoannotate. The sentence is the
	 * nsentence-th child of the document element, then getNextInTree steps forward counting lem
	 * nodes. Example: pos=1 goes 1 to 0 at the first lem and 0 to -1 at the second, so the second
	 * lem node gets the sense. Any failure, including having no selection, prints the trace and
	 * leaves the selection as it is.
	 */
	public void assignSynset(String value) {
		try {
			NodeToAnnotate nta=(NodeToAnnotate)sentences.getSelection()[0].getData("data");
			model.setFile(nta.file);
			Node n = model.d.getDocumentElement();
			
			int nsent = nta.nsentence;
			n=TBFNode.children(n)[nsent];
			int nword = nta.pos;
			while(n!=null && nword>=0) { 
				n=TBFNode.getNextInTree(n);
				if(TBFNode.hasAttribute(n,"lem")) nword--;
			}
			TBFNode.newAttribute(n, "sense", value);
			nta.sense=value;
			
			
			// Every assignment saves the whole file through the model.
			model.save();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		// Canviar selecció
		int idx = sentences.getSelectionIndex();
		// The row fetches again, so it shows the annotated colour.
		if(idx>=0) sentences.clear(idx);
		// On the last row the selection stays put.
		if(idx+1 >= sentences.getItemCount()) return;
		sentences.deselect(idx); idx++;
		sentences.select(idx);
		setToAnnotate(sentences.getItem(idx));
	}
	
	/**
	 * Shows the row's sentence in the pane with the token in bold; the length is
	 * charend-charstart+1, so span 3..5 gives 3. The group title shows the sense, or *none* when
	 * it is missing.
	 */
	private void setToAnnotate(TableItem item) {
		nodetoannotate = (NodeToAnnotate) item.getData("data");
		// Rows not yet filled by SetData carry no data and leave the pane unchanged.
		if(nodetoannotate==null) return;
		selectedSentenceText.setText(nodetoannotate.sentence);
		StyleRange r = new StyleRange();
		r.start=nodetoannotate.charstart;
		r.length=nodetoannotate.charend-nodetoannotate.charstart+1;
		r.fontStyle = SWT.BOLD;
		if(nodetoannotate.sense == null|| nodetoannotate.sense.equals("")) {
			r.background = COLOR_NOT_ANNOTATED;
			selectedSentence.setText(ANOTATING+" current : *none*");
		} else {
			r.background = COLOR_ANNOTATED;
			selectedSentence.setText(ANOTATING+" current : "+nodetoannotate.sense);
		}
		selectedSentenceText.setStyleRange(r);
	}
	
}
