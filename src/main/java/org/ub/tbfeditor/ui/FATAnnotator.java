/*
 * Provides an SWT tool panel for annotating syntactic nodes with function, argument and
 * thematic-role attributes, plus an els attribute that replaces the function for verbal nodes.
 * Whenever the current node changes, through setNode or nodeChanged, resetData rebuilds three
 * radio-button panes from the values the model allows, and a horizontal strip showing each sibling
 * of the current node with its annotations. Selecting a radio button writes the chosen value to
 * the current node through the UI operator and, once done reports the node complete, moves on with
 * setNext. Clicking any item in the strip hands its node back to the model's setNode. The
 * listeners are built once by iniadaptors, called from the constructor, and shared by every button
 * the fill methods create.
 */
package org.ub.tbfeditor.ui;

import com.cloudgarden.resource.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.ub.tbfeditor.common.AttributeData;
import org.ub.tbfeditor.common.ITBFui;
import org.ub.tbfeditor.common.TBFModel;
import org.ub.tbfeditor.common.TBFNode;
import org.w3c.dom.Node;

public class FATAnnotator extends UiAnnotator {

	private Group structurePane;

	private Group functionPane;

	private Group temPane;

	private Group argPane;

	/**
	 * Row of per-constituent columns that fillStructure rebuilds; it is the content shown by
	 * scrolledComposite1.
	 */
	private Composite structure;

	private ScrolledComposite scrolledComposite1;

	private SelectionAdapter functionadapter;

	private SelectionAdapter temadapter;

	private SelectionAdapter argadapter;

	private SelectionAdapter elsadapter;

	/**
	 * Attached to each column and to each of its labels, because SWT delivers a mouse event only
	 * to the control clicked and not to its parent.
	 */
	private MouseAdapter structureadapter;

	public FATAnnotator(ITBFui ui, TBFModel model) {
		super(ui, model);

		iniadaptors();
	}

	/**
	 * A node counts as complete when els is set, or when func, arg and tem are all set; for
	 * example els empty, func set and arg empty gives false, while a non-empty els gives true
	 * whatever the others hold.
	 */
	public boolean done() {
		if (TBFNode.getAttribute(getCurrent(), "els").equals("")
				&& (TBFNode.getAttribute(getCurrent(), "func").equals("") ||
				    TBFNode.getAttribute(getCurrent(), "arg").equals("") ||
				    TBFNode.getAttribute(getCurrent(), "tem").equals("")))
			return false;
		else
			return true;
	}

	public void iniadaptors() {
		functionadapter = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				// SWT also fires this event on the radio button being deselected, so only the
				// newly selected button writes its value.
				if (!((Button) evt.widget).getSelection())
					return;

				if (getCurrent() == null)
					return;

				// The value comes from the button's data, which the fill methods set to the raw
				// attribute value even where the button text shows a description.
				ui.getOperator().newAttribute(getCurrent(), "func", (String) evt.widget.getData(), true);

				// Checked after the write, so the click that fills the last missing attribute is
				// the one that advances.
				if (done())
					setNext();
			}
		};

		elsadapter = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				if (!((Button) evt.widget).getSelection())
					return;

				if (getCurrent() == null)
					return;

				// A non-empty els alone makes done true, so choosing it for a verbal node advances
				// at once.
				ui.getOperator().newAttribute(getCurrent(), "els", (String) evt.widget.getData(), true);

				if (done())
					setNext();
			}
		};

		temadapter = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				if (!((Button) evt.widget).getSelection())
					return;

				if (getCurrent() == null)
					return;

				ui.getOperator().newAttribute(getCurrent(), "tem", (String) evt.widget.getData(), true);

				if (done())
					setNext();
			}
		};

		argadapter = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				if (!((Button) evt.widget).getSelection())
					return;

				if (getCurrent() == null)
					return;

				ui.getOperator().newAttribute(getCurrent(), "arg", (String) evt.widget.getData(), true);

				if (done())
					setNext();
			}
		};

		structureadapter = new MouseAdapter() {
			public void mouseDown(MouseEvent evt) {
				// Every widget in the strip carries its sibling node as data, so clicking the
				// column or any of its labels selects that node.
				model.setNode((Node) evt.widget.getData());
			}

		};

	}

	@Override
	void initTools() throws Exception {
		// Three equal columns: the structure strip spans all three on the first row, and the
		// function, argument and thematic-role panes fill the second row in that order.
		GridLayout toolsLayout = new GridLayout();
		toolsLayout.makeColumnsEqualWidth = true;
		toolsLayout.numColumns = 3;
		tools.setLayout(toolsLayout);
		tools.setText("Function - Argument - Temathic role");

		{
			structurePane = new Group(tools, SWT.NONE);
			FillLayout structurePaneLayout = new FillLayout(
					org.eclipse.swt.SWT.HORIZONTAL);
			structurePane.setLayout(structurePaneLayout);
			GridData structurePaneLData = new GridData();
			structurePaneLData.horizontalAlignment = GridData.FILL;
			structurePaneLData.verticalAlignment = GridData.FILL;
			structurePaneLData.horizontalSpan = 3;
			structurePaneLData.grabExcessHorizontalSpace = true;
			structurePane.setLayoutData(structurePaneLData);
			structurePane.setText("Structure");

			{
				// Only horizontal scrolling is enabled, for sentences whose constituents are wider
				// than the panel.
				scrolledComposite1 = new ScrolledComposite(structurePane,
						org.eclipse.swt.SWT.H_SCROLL);
				FillLayout scrolledComposite1Layout = new FillLayout(
						org.eclipse.swt.SWT.HORIZONTAL);
				scrolledComposite1.setLayout(scrolledComposite1Layout);

				{
					structure = new Composite(scrolledComposite1, SWT.NONE);
					RowLayout composite1Layout = new RowLayout(
							org.eclipse.swt.SWT.HORIZONTAL);
					structure.setLayout(composite1Layout);
				}
				// The scrolled composite shows structure at its own size without expanding it, so
				// fillStructure must pack structure after each rebuild for the scroll range to
				// match its contents.
				scrolledComposite1.setContent(structure);
			}
		}

		{
			functionPane = new Group(tools, SWT.NONE);
			RowLayout functionPaneLayout = new RowLayout(
					org.eclipse.swt.SWT.VERTICAL);
			functionPaneLayout.spacing = 1;
			functionPaneLayout.wrap = true;
			functionPaneLayout.marginLeft = 1;
			functionPaneLayout.marginTop = 1;
			functionPaneLayout.marginRight = 1;
			functionPaneLayout.marginBottom = 1;
			functionPane.setLayout(functionPaneLayout);
			GridData functionPaneLData = new GridData();
			functionPaneLData.verticalAlignment = GridData.FILL;
			functionPaneLData.horizontalAlignment = GridData.FILL;
			functionPane.setLayoutData(functionPaneLData);
			functionPane.setText("Function");
		}

		{
			argPane = new Group(tools, SWT.NONE);
			RowLayout argPaneLayout = new RowLayout(
					org.eclipse.swt.SWT.VERTICAL);
			argPaneLayout.marginBottom = 1;
			argPaneLayout.marginLeft = 1;
			argPaneLayout.marginRight = 1;
			argPaneLayout.marginTop = 1;
			argPaneLayout.spacing = 1;
			argPaneLayout.wrap = true;
			argPane.setLayout(argPaneLayout);
			GridData argPaneLData = new GridData();
			argPaneLData.verticalAlignment = GridData.FILL;
			argPaneLData.horizontalAlignment = GridData.FILL;
			argPane.setLayoutData(argPaneLData);
			argPane.setText("Argument");
		}

		{
			temPane = new Group(tools, SWT.NONE);
			GridLayout temPaneLayout = new GridLayout();
			temPaneLayout.numColumns = 2;
			temPaneLayout.horizontalSpacing = 1;
			temPaneLayout.verticalSpacing = 1;
			temPaneLayout.makeColumnsEqualWidth = true;
			temPaneLayout.marginLeft = 1;
			temPaneLayout.marginTop = 1;
			temPaneLayout.marginRight = 1;
			temPaneLayout.marginBottom = 1;
			temPane.setLayout(temPaneLayout);
			GridData temPaneLData = new GridData();
			temPaneLData.verticalAlignment = GridData.FILL;
			temPaneLData.horizontalAlignment = GridData.FILL;
			// Only the thematic-role pane grabs extra vertical space, so the second row grows with
			// it.
			temPaneLData.grabExcessVerticalSpace = true;
			temPane.setLayoutData(temPaneLData);
			temPane.setText("Thematic Role");
		}
		// Fills the panes for whatever node is current at this point; with no current node they
		// stay empty.
		resetData();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ub.tbfeditor.ui.UiAnnotator#annotate()
	 */
	public void annotate() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ub.tbfeditor.ui.UiAnnotator#fileStatusChanged()
	 */
	public void fileStatusChanged() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ub.tbfeditor.ui.UiAnnotator#nodeChanged(org.w3c.dom.Node)
	 */
	@Override
	public void nodeChanged(Node n) {
		super.nodeChanged(n);
		// Rebuilds every pane so radio selections and strip labels match the attributes of the new
		// node.
		resetData();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ub.tbfeditor.ui.UiAnnotator#setFile(java.lang.String)
	 */
	public void setFile(String file) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ub.tbfeditor.ui.UiAnnotator#setModified(boolean)
	 */
	public void setModified(boolean modified) {
	}

	private void fillTematic() {

		// Old buttons are disposed first, so each call replaces the pane's contents rather than
		// adding to them; with no current node the pane is left empty.
		for(Control c: temPane.getChildren()) {
			c.dispose();
		}

		if (getCurrent() == null)
			return;

		try {
			// Verbal nodes get no thematic role, so the pane is hidden for them.
			if (getCurrent().getNodeName().matches("grup.verb|gv|participi|infinitiu|gerundi")) {
				temPane.setVisible(false);
				return;
			} else {
				// Visibility has to be restored here because an earlier verbal node may have
				// hidden the pane.
				temPane.setVisible(true);
			}


			// Values and descriptions are read as parallel arrays, so descriptions must be at
			// least as long as values or the loop throws and the catch keeps only the buttons made
			// so far.
			AttributeData data = model.getPossibleAttributeValues(
					getCurrent(), "tem");

			String currentvalue = TBFNode.getAttribute(getCurrent(), "tem");

			String[] values = data.getValues();

			String[] descriptions = data.getDescriptions();

			for (int i = 0; i < values.length; i++) {
				Button button = new Button(temPane, SWT.RADIO | SWT.CENTER);
				button.setText(values[i]);
				button.setData(values[i]);
				button.setToolTipText(descriptions[i]);
				button.addSelectionListener(temadapter);

				// Matching ignores case, so a stored value differing only in case from an allowed
				// one still shows as selected; a value outside the allowed list leaves every
				// button unselected.
				if (currentvalue.equalsIgnoreCase(values[i]))
					button.setSelection(true);

				GridData buttonLData = new GridData();
				buttonLData.verticalAlignment = GridData.FILL;
				buttonLData.grabExcessHorizontalSpace = true;
				button.setLayoutData(buttonLData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs even after an exception, so any buttons already created are still laid out.
		temPane.layout(true);
	}

	private void fillArgument() {
		for(Control c: argPane.getChildren()) {
			c.dispose();
		}
		if (getCurrent() == null)
			return;

		try {
			// Verbal nodes hide the argument pane too, leaving the els choices in the function
			// pane as their only annotation.
			if (getCurrent().getNodeName().matches("grup.verb|gv|participi|infinitiu|gerundi")) {
				argPane.setVisible(false);
				return;
			} else {
				argPane.setVisible(true);
			}

			AttributeData data = model.getPossibleAttributeValues(
					getCurrent(), "arg");

			String currentvalue = TBFNode.getAttribute(getCurrent(), "arg");

			String[] values = data.getValues();
			String[] descriptions = data.getDescriptions();

			for (int i = 0; i < values.length; i++) {
				Button button = new Button(argPane, SWT.RADIO | SWT.CENTER);
				button.setText(values[i]);
				button.setData(values[i]);
				button.setToolTipText(descriptions[i]);
				button.addSelectionListener(argadapter);

				if (currentvalue.equalsIgnoreCase(values[i]))
					button.setSelection(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		argPane.layout(true);

	}

	private void fillFunction() {
		for(Control c: functionPane.getChildren()) {
			c.dispose();
		}
		if (getCurrent() == null)
			return;

		try {
			SelectionAdapter adapter;
			AttributeData data;
			String currentvalue;

			// For verbal nodes this pane switches to els: title, value list, stored value and
			// listener change together, so a click writes els instead of func.
			if (getCurrent().getNodeName().matches("grup.verb|gv|participi|infinitiu|gerundi")) {
				data = model.getPossibleAttributeValues(getCurrent(), "els");
				functionPane.setText("ELS");
				adapter = elsadapter;
				currentvalue = TBFNode.getAttribute(getCurrent(), "els");
			} else {
				data = model.getPossibleAttributeValues(getCurrent(), "func");
				functionPane.setText("Function");
				adapter = functionadapter;
				currentvalue = TBFNode.getAttribute(getCurrent(), "func");
			}

			String[] values = data.getValues();
			String[] descriptions = data.getDescriptions();

			for (int i = 0; i < values.length; i++) {
				Button button = new Button(functionPane, SWT.RADIO | SWT.CENTER);
				// Unlike the other two panes, the button text shows the description and the value
				// lives only in the data the listener writes.
				button.setText(descriptions[i]);
				button.setData(values[i]);

				button.addSelectionListener(adapter);

				if (currentvalue.equalsIgnoreCase(values[i]))
					button.setSelection(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		functionPane.layout(true);
	}

	private void fillStructure() {
		// The strip is cleared first, and stays empty when there is no current node or no suitable
		// parent.
		for(Control c: structure.getChildren()) {
			c.dispose();
		}

		if (getCurrent() == null)
			return;

		Node parent = getCurrent().getParentNode();

		if (parent == null)
			return;

		// The strip appears only when the current node's direct parent is named S or sentence.
		if (!parent.getNodeName().equals("S") && !parent.getNodeName().equals("sentence"))
			return;

		for (Node son : TBFNode.children(parent)) {
			// Children named f are left out of the strip.
			if (son.getNodeName().equals("f"))
				continue;

			// The current node's column is drawn on grey (200,200,200) while the others keep the
			// strip's background, and every label copies the same colour so the whole column looks
			// uniform.
			Color background = (son == getCurrent()) ? SWTResourceManager.getColor(200, 200, 200) : structure.getBackground();

			Composite anItem = new Composite(structure, SWT.NONE);
			anItem.setBackground(background);
			anItem.setData(son);
			anItem.addMouseListener(structureadapter);

			RowLayout anItemLayout = new RowLayout(org.eclipse.swt.SWT.VERTICAL);
			anItemLayout.type = SWT.VERTICAL;
			anItemLayout.fill = true;
			anItem.setLayout(anItemLayout);

			// Label: Constituent Type

			Label constituentName = new Label(anItem, SWT.NONE);
			constituentName.setText(son.getNodeName());
			// Style 1 is SWT.BOLD, so the constituent type shows as bold red.
			constituentName.setFont(SWTResourceManager.getFont("Tahoma", 8, 1, false, false));
			constituentName.setForeground(SWTResourceManager.getColor(255, 0, 0));
			constituentName.setBackground(background);
			constituentName.setData(son);
			constituentName.addMouseListener(structureadapter);

			// Label: Function

			Label constituentFunc = new Label(anItem, SWT.NONE);
			
			// For verbal structures show the ELS function instead.
			if (son.getNodeName().matches("gv|grup.verb|participi|gerundi|infinitiu")) {
				constituentFunc.setText(TBFNode.getAttribute(son, "els"));
				constituentFunc.setForeground(SWTResourceManager.getColor(255, 128, 128));
			} else {
				constituentFunc.setText(TBFNode.getAttribute(son, "func"));
				constituentFunc.setForeground(SWTResourceManager.getColor(0, 128, 128));
			}
			
			constituentFunc.setBackground(background);
			constituentFunc.setData(son);
			constituentFunc.addMouseListener(structureadapter);

			// Label: Argument

			Label constituentArg = new Label(anItem, SWT.NONE);
			constituentArg.setText(TBFNode.getAttribute(son, "arg"));
			constituentArg.setForeground(SWTResourceManager.getColor(255, 0,	128));
			constituentArg.setBackground(background);
			constituentArg.setData(son);
			constituentArg.addMouseListener(structureadapter);

			// Label: Thematic Role

			Label constituentTem = new Label(anItem, SWT.NONE);
			constituentTem.setText(TBFNode.getAttribute(son, "tem"));
			constituentTem.setForeground(SWTResourceManager.getColor(128, 64, 0));
			constituentTem.setBackground(background);
			constituentTem.setData(son);
			constituentTem.addMouseListener(structureadapter);

			// Text

			Label constituentText = new Label(anItem, SWT.WRAP);
			// A fixed 54 by 43 pixel box with wrapping keeps every column the same width however
			// long the text is.
			RowData constituentTextLData = new RowData();
			constituentTextLData.width = 54;
			constituentTextLData.height = 43;
			constituentText.setLayoutData(constituentTextLData);
			constituentText.setText(TBFNode.getAttributeRecursive(son, "wd"));
			constituentText.setFont(SWTResourceManager.getFont("Tahoma", 7, 0, false, false));
			constituentText.setBackground(background);
			constituentText.setData(son);
			constituentText.addMouseListener(structureadapter);

			anItem.layout(true);
		}

		structure.layout(true);
		structure.redraw();

		// Packing sizes structure to fit its columns, which sets how far scrolledComposite1 can
		// scroll.
		structure.pack();
	}

	private void resetData() {
		fillTematic();
		fillArgument();
		fillFunction();
		fillStructure();

	}

	@Override
	public void setNode(Node n) {
		// A null node clears the current node and empties every pane without calling
		// super.setNode.
		if (n == null) {
			setCurrent(null);
			resetData();
			return;
		}
		try {
			super.setNode(n);

			// Only nodes whose user data type is node become current; for others only
			// super.setNode runs, and a node with no such user data throws a NullPointerException
			// that is just printed.
			if (n.getUserData("type").equals("node")) {
				if (n != getCurrent()) {
					setCurrent(n);
				}
				// Rebuilds even when n is already current, so a repeated call refreshes the panes.
				resetData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void resetAnnotation() {
		// Clears all four annotations, including els, so done reports the node incomplete again.
		ui.getOperator().removeAttribute(getCurrent(), "func");
		ui.getOperator().removeAttribute(getCurrent(), "arg", false);
		ui.getOperator().removeAttribute(getCurrent(), "tem", false);
		ui.getOperator().removeAttribute(getCurrent(), "els", false);
	}

}
