/*
 * Builds an SWT panel for setting the "sense" attribute of the current tree node, using special
 * values from the model and synsets looked up in WordNet. initTools lays out a sentence view, a
 * row of buttons for the model's "sense" values, and a scrolled list of synset rows. setNode
 * refreshes the sentence highlight and the synset list. Both refreshes return early until
 * initTools has created their widgets. Clicking any value or synset button goes through
 * assignSynset, which writes the value and then calls setNext.
 */
package org.ub.tbfeditor.ui;

import com.cloudgarden.resource.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.java.manu.StringUtils;
import org.ub.tbfeditor.common.AttributeData;
import org.ub.tbfeditor.common.ITBFui;
import org.ub.tbfeditor.common.TBFModel;
import org.ub.tbfeditor.common.TBFNode;
import org.ub.wn.Synset;
import org.ub.wn.WordNet;
import org.w3c.dom.Node;

public class WordnetPluginAnnotator extends UiAnnotator {

	/**
	 * Scrolled content that holds the synset rows; it stays null until initTools gets past its
	 * current-node check, and setSynsets does nothing while it is null.
	 */
	private Composite buttons;

	public WordnetPluginAnnotator(ITBFui ui, TBFModel model){
		super(ui, model);
	}

	@Override
	void initTools() throws Exception {
		AttributeData data;
		// A failed connection only triggers a warning, but any exception while checking or
		// fetching the "sense" values falls back to an empty AttributeData, so no special buttons
		// are built.
		try {
			if (!WordNet.isConnected()){
				ui.warn("No es pot connectar amb WordNet. Només podreu anotar els casos especials.");
			}
			data = model.getPossibleAttributeValues(model.d, "sense");
		} catch (Exception e) {
			data = new AttributeData();
		}
		// With no current node, no widgets are built, so buttons and sentencetext stay null and
		// later setNode calls change nothing on screen.
		if (getCurrent() == null) return;
		GridLayout toolsLayout = new GridLayout();
		toolsLayout.makeColumnsEqualWidth = true;
		tools.setLayout(toolsLayout);
		tools.setText("Wordnet annotation");
		final Group sentence = new Group(tools, SWT.NONE);
		FillLayout sentenceLayout = new FillLayout();
		sentence.setLayout(sentenceLayout);
		GridData sentenceLData = new GridData();
		sentenceLData.horizontalAlignment = GridData.FILL;
		sentenceLData.verticalAlignment = GridData.FILL;
		sentenceLData.grabExcessHorizontalSpace = true;
		sentenceLData.minimumHeight = 200;
		sentence.setLayoutData(sentenceLData);
		sentence.setText("sentence");
		sentence.setSize(751, 184);
		sentence.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent evt) {
				System.out.println("sentence.paintControl, event=" + evt);
			}
		});
		sentencetext = new StyledText(sentence, SWT.WRAP|SWT.V_SCROLL);
		sentencetext.setText("\n\n\n");
		final Group buttonsgeneral = new Group(tools, SWT.NONE);
		GridLayout buttonsgeneralLayout = new GridLayout();
		buttonsgeneralLayout.makeColumnsEqualWidth = true;
		buttonsgeneral.setLayout(buttonsgeneralLayout);
		GridData buttonsgeneralLData = new GridData();
		buttonsgeneralLData.verticalAlignment = GridData.FILL;
		buttonsgeneralLData.horizontalAlignment = GridData.FILL;
		buttonsgeneralLData.grabExcessHorizontalSpace = true;
		buttonsgeneralLData.grabExcessVerticalSpace = true;
		buttonsgeneral.setLayoutData(buttonsgeneralLData);
		buttonsgeneral.setText("Synsets");
		Composite css = new Composite(buttonsgeneral, SWT.NONE);
		RowLayout cssLayout = new RowLayout(SWT.HORIZONTAL);
		cssLayout.fill = true;
		GridData cssLData = new GridData();
		cssLData.horizontalAlignment = GridData.FILL;
		cssLData.verticalAlignment = GridData.FILL;
		css.setLayoutData(cssLData);
		css.setLayout(cssLayout);
		// Descriptions are indexed in step with values, so that array must be at least as long;
		// each button stores its value as widget data for assignSynset.
		for (int i = 0; i < data.getValues().length; i++) {
			Button cs = new Button(css, SWT.PUSH | SWT.CENTER);
			cs.setText(data.getValues()[i]);
			cs.setToolTipText(data.getDescriptions()[i]);
			cs.setData(data.getValues()[i]);
			cs.addMouseListener(new MouseAdapter() {
				public void mouseDown(MouseEvent evt) {
					assignSynset((String) evt.widget.getData());
				}
			});
		}
		final ScrolledComposite scroller = new ScrolledComposite(buttonsgeneral, SWT.H_SCROLL|SWT.V_SCROLL);
		GridData scrollerLData = new GridData();
		scrollerLData.verticalAlignment = GridData.FILL;
		scrollerLData.horizontalAlignment = GridData.FILL;
		scrollerLData.grabExcessHorizontalSpace = true;
		scrollerLData.grabExcessVerticalSpace = true;
		scroller.setLayoutData(scrollerLData);
		buttons = new Composite(scroller, SWT.NONE);
		GridLayout buttonsLayout = new GridLayout();
		buttonsLayout.makeColumnsEqualWidth = true;
		buttons.setLayout(buttonsLayout);
		scroller.setContent(buttons);
		// The sentence and synsets are filled in before packing, so the computed sizes and the
		// scroller's minimum size reflect the real content.
		setSentence();
		setSynsets();
		buttons.pack(true);
		buttonsgeneral.setBounds(0, 0, 200, 200);
		scroller.setMinSize(buttonsgeneral.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		buttons.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseScrolled(MouseEvent evt) {
				System.out.println("scroller.mouseScrolled, event=" + evt);
			}
		});
		// Scrolls the synset list proportionally to the mouse position
		buttons.addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent evt) {
				// The listener is attached to the content composite, so its parent is always the
				// ScrolledComposite.
				Composite content = (Composite) evt.widget;
				ScrolledComposite sc = (ScrolledComposite) content.getParent();
				// No scrolling when the content already fits in the viewport.
				if (content.getBounds().height < sc.getBounds().height){
					return;
				}
				Point orig = sc.getOrigin();
				// Pointer position relative to 75% of the viewport height picks the scroll
				// fraction; e.g. viewport 200 and content 600 with evt.y - orig.y = 75 gives h =
				// 75/150 = 0.5 and paney = 0.5 * 400 = 200.
				double h = ((double)(evt.y - orig.y)/((double)sc.getBounds().height*0.75));
				double paney = h * (content.getBounds().height - sc.getBounds().height);
				if (paney < 0){
					paney = 0;
				}
				sc.setOrigin(orig.x, Double.valueOf(paney).intValue());
			}
		});
	}

	private void setSynsets() {
		// Old rows are disposed first, so switching nodes never stacks lists; any early return
		// below leaves the list empty.
		if (buttons == null) return;
		for (Control c : buttons.getChildren()){
			c.dispose();
		}

		if (getCurrent() == null) return;

		String lema = TBFNode.getAttribute(getCurrent(), "lem");
		// The part of speech passed to WordNet is the first character of the node's element name.
		char pos = getCurrent().getNodeName().charAt(0);
		if (lema == null || lema.equals("")){
			return;
		}
		System.err.println("setting synsets for " + lema + "-" + pos);
		if (!WordNet.isConnected()){
			System.err.println("WordNet is not connected");
			return;
		}
		// A "Searching" label is shown during the lookup; it becomes "None found" when nothing
		// matches and is disposed otherwise.
		Label l = new Label(buttons, SWT.NONE);
		l.setText("Searching");
		buttons.redraw();
		Synset[] synsets = WordNet.getFullSynsets(lema, pos);
		if (synsets.length == 0){
			l.setText("None found");
		} else {
			l.dispose();
		}
		for (Synset s : synsets) {
			// The English synset is looked up with the same offset and pos; it may be null, in
			// which case the English gloss label stays empty.
			Synset es = WordNet.getEnSynset(s.offset, s.pos);
			Composite synset = new Composite(buttons, SWT.NONE);
			RowLayout synsetLayout = new RowLayout(org.eclipse.swt.SWT.HORIZONTAL);
			synsetLayout.wrap = false;
			synsetLayout.fill = true;
			GridData synsetLData = new GridData();
			synsetLData.horizontalAlignment = GridData.FILL;
			synsetLData.grabExcessHorizontalSpace = true;
			synset.setLayoutData(synsetLData);
			synset.setLayout(synsetLayout);
			// Every nested widget of a row gets the bubbling listener so pointer moves over any of
			// them reach the scroll listener on buttons.
			synset.addMouseMoveListener(BUBBLING_LISTENER);

			Button synsetbtn = new Button(synset, org.eclipse.swt.SWT.PUSH | org.eclipse.swt.SWT.CENTER);
			RowData synsetbtnLData = new RowData();
			synsetbtnLData.width = 69;
			synsetbtnLData.height = 45;
			synsetbtn.setLayoutData(synsetbtnLData);
			// The label shows offset and pos, e.g. offset 123 and pos 'n' give "123n", while the
			// value written as the sense is "16:" followed by the offset alone.
			synsetbtn.setText(s.offset + "" + s.pos);
			synsetbtn.setData("16:" + s.offset);
			synsetbtn.addMouseListener(new MouseAdapter() {
				public void mouseDown(MouseEvent evt) {
					assignSynset((String) evt.widget.getData());
				}
			});
			synsetbtn.addMouseMoveListener(BUBBLING_LISTENER);

			Composite synsetdata = new Composite(synset, org.eclipse.swt.SWT.NONE);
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

			Label gloss = new Label(synsetdata, org.eclipse.swt.SWT.NONE);
			gloss.setText(s.gloss);
			gloss.setToolTipText(s.gloss);
			GridData glossLData = new GridData();
			glossLData.horizontalAlignment = GridData.FILL;
			glossLData.grabExcessHorizontalSpace = true;
			gloss.setLayoutData(glossLData);
			gloss.setBackground(SWTResourceManager.getColor(255, 128, 128));
			gloss.addMouseMoveListener(BUBBLING_LISTENER);
			
			String engloss = "";
			if (es != null){
				engloss = es.gloss;
			}
			Label gloss2 = new Label(synsetdata, org.eclipse.swt.SWT.NONE);
			GridData gloss2LData = new GridData();
			gloss2LData.horizontalAlignment = GridData.FILL;
			gloss2LData.grabExcessHorizontalSpace = true;
			gloss2.setLayoutData(gloss2LData);
			gloss2.setText(engloss);
			gloss2.setToolTipText(engloss);
			gloss2.setBackground(SWTResourceManager.getColor(123, 237, 90));
			gloss2.addMouseMoveListener(BUBBLING_LISTENER);

			Label words = new Label(synsetdata, org.eclipse.swt.SWT.NONE);
			GridData wordsLData = new GridData();
			wordsLData.horizontalAlignment = GridData.FILL;
			words.setLayoutData(wordsLData);
			words.setText(StringUtils.join(", ", s.getWords()));
			words.setBackground(SWTResourceManager.getColor(192, 130, 255));
			words.addMouseMoveListener(BUBBLING_LISTENER);
		}

		// Layout and pack run again after adding rows so the scroller sees the new content size.
		buttons.layout(true);
		buttons.redraw();
		buttons.pack(true);
		// The count is of direct children, so it reports 1 when the "None found" label is the only
		// child.
		System.err.println("already set synsets for " +
				lema + "-" + pos + " : " + buttons.getChildren().length + " synsets");
	}

	// Forwards mouse move events to the parent, translated to its coordinates
	static MouseMoveListener BUBBLING_LISTENER = new MouseMoveListener() {
		// Adds the widget's position within its parent so the event uses the parent's coordinates.
		// If the parent also carries this listener, the event keeps climbing; e.g. a move at y=10
		// on a gloss label at y=20, inside data at y=0, in a row at y=90, reaches buttons as
		// y=120.
		public void mouseMove(MouseEvent evt) {
			Control c = (Control) evt.widget;
			Control parent = c.getParent();
			Event e = new Event();
			e.x = evt.x + c.getBounds().x;
			e.y = evt.y + c.getBounds().y;
			e.type = SWT.MouseMove;
			e.widget = parent;
			parent.notifyListeners(SWT.MouseMove, e);
		}
	};

	static MouseTrackListener INFO_SHOW_LISTENER = new MouseTrackListener() {
		@Override
		public void mouseHover(MouseEvent arg0) {
		}
		@Override
		public void mouseExit(MouseEvent arg0) {
		}
		@Override
		public void mouseEnter(MouseEvent arg0) {
		}
	};

	/**
	 * Created in initTools; setSentence returns while it is null.
	 */
	private StyledText sentencetext;

	/**
	 * Ignored when there is no current node; otherwise writes the "sense" value, then calls
	 * setNext.
	 */
	public void assignSynset(String value) {
		if (getCurrent() == null) return;
		ui.getOperator().newAttribute(getCurrent(), "sense", value, true);
		super.setNext();
	}

	public void annotate() {
	}

	public void fileStatusChanged() {
	}

	public void setFile(String file) {
	}

	@Override
	public void setNode(Node n){
		// The superclass call comes first so getCurrent returns n before the sentence and synsets
		// are rebuilt.
		super.setNode(n);
		if (n == null) return;
		setSentence();
		setSynsets();
	}

	/**
	 * Only nodes whose user data "type" is "node" are handled. The text is the sentence ancestor's
	 * recursive "wd" attribute; without such an ancestor, the walk stops at the root.
	 */
	private void setSentence() {
		if (sentencetext == null || getCurrent() == null) return;
		if (getCurrent().getUserData("type").equals("node")){
			Node n = getCurrent();
			while(n.getParentNode() != null && ! n.getNodeName().equals("sentence")){
				n = n.getParentNode();
			}
			String s = TBFNode.getAttributeRecursive(n, "wd");
			StyleRange r = new StyleRange();
			// The highlight length is the length of the current node's own "wd" attribute.
			r.length = TBFNode.getAttribute(getCurrent(), "wd").length();
			r.start = 0;
			n = TBFNode.getPrevInTree(getCurrent());
			// The start offset sums each earlier node's "wd" length plus one separator, moving
			// back in tree order until the sentence node; e.g. earlier words "El" and "gat" give
			// start 3 + 4 = 7.
			while(n != null && ! n.getNodeName().equals("sentence")){
				r.start += TBFNode.hasAttribute(n, "wd")?TBFNode.getAttribute(n, "wd").length() + 1: 0;
				n = TBFNode.getPrevInTree(n);
			}
			r.background = SWTResourceManager.getColor(255, 180, 20);
			sentencetext.setText(s);
			sentencetext.setStyleRange(r);
		}
	}

	public void setModified(boolean value) {
	}
	
	@Override
	public void resetAnnotation(){
		// Clears only the "sense" attribute of the current node.
		ui.getOperator().removeAttribute(getCurrent(), "sense");
	}

}
