package org.ub.tbfeditor.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.ub.tbfeditor.common.ITBFui;
import org.ub.tbfeditor.common.TBFModel;
import org.ub.tbfeditor.plugin.Annotator;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * UiAnnotator implements an annotator for SWT GUI. Each annotator is the child
 * class of this and should set up it's specific annotation tools.
 */
public abstract class UiAnnotator implements Annotator {

	ITBFui ui;
	TBFModel model;

	private Composite toolbar;
	public Group tools;
	private Button prevBtn, btnNext;
	private Node current;

	/**
	 * Registers with the model at construction, so the annotator receives model callbacks from
	 * then on.
	 */
	public UiAnnotator(ITBFui ui, TBFModel model) {
		this.ui = ui;
		this.model = model;
		this.model.addListener(this);
	}

	/**
	 * setDocument method listens for setDocument.
	 */
	public void setDocument(Document d) {
	}

	/**
	 * setSentenceList method listens for selected sentence list.
	 */
	public void setSentenceList(NodeList node) {
	}

	/**
	 * initGUI method builds the toolbar and the tools group on the given
	 * parent. This is the core method of the class.
	 * 
	 * @throws Exception
	 */
	void initGUI(Composite parent) throws Exception {
		// With no selection getCurrent returns null and getUserData throws; the catch absorbs that
		// so the toolbar and tools are still built.
		try {
			// A selected node with no "review" user data makes the UI advance to the next node
			// before the widgets are created.
			if (getCurrent().getUserData("review") == null) {
				ui.setNextNode(true);
			}
		} catch (Exception e) {
			setCurrent(null);
		}

		// extract and set toolbar layout
		parent.setLayout(new FormLayout());
		{
			FormData toolbarLData = new FormData();
			// Preferred size only; the height of 29 holds because the bottom edge is left
			// unattached.
			toolbarLData.width = 114;
			toolbarLData.height = 29;
			// Numerator over 1000 sets a fraction of the parent: 0/1000 pins the left and top
			// edges, 1000/1000 stretches the right edge to full width.
			toolbarLData.left = new FormAttachment(0, 1000, 0);
			toolbarLData.top = new FormAttachment(0, 1000, 0);
			toolbarLData.right = new FormAttachment(1000, 1000, 0);
			toolbar = new Composite(parent, SWT.NONE);
			RowLayout toolbarLayout = new RowLayout(SWT.HORIZONTAL);
			// With pack off, RowLayout gives every button the same size.
			toolbarLayout.pack = false;
			toolbar.setLayout(toolbarLayout);

			toolbar.setLayoutData(toolbarLData);
			{
				prevBtn = new Button(toolbar, SWT.PUSH | SWT.CENTER);
				prevBtn.setText("Previous");
				prevBtn.addSelectionListener(new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent evt) {
						setPrevious();
					}
				});
			}
			{
				btnNext = new Button(toolbar, SWT.PUSH | SWT.CENTER);
				btnNext.setText("Next");
				btnNext.addSelectionListener(new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent evt) {
						setNext();
					}
				});
			}
			{
				Button close = new Button(toolbar, SWT.PUSH | SWT.CENTER);
				close.setText("Close");
				close.addSelectionListener(new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent evt) {
						ui.closeCurrentAnnotator();
					}
				});
			}
			
			{
				Button reset = new Button(toolbar, SWT.PUSH | SWT.CENTER);
				reset.setText("Reset data");
				reset.addSelectionListener(new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent evt) {
						resetAnnotation();
					}
				});
			}
		}
		// extract tools layout
		{
			tools = new Group(parent, SWT.NONE);
			FormData toolsLData = new FormData();
			toolsLData.left = new FormAttachment(0, 100, 3);
			// The top hangs 3 pixels below the toolbar's bottom edge, so the toolbar must be
			// created first.
			toolsLData.top = new FormAttachment(toolbar, 3);
			toolsLData.right = new FormAttachment(1000, 1000, -3);
			toolsLData.bottom = new FormAttachment(1000, 1000, -3);
			tools.setLayoutData(toolsLData);
		}
		// Subclasses fill the tools group, so it must exist before this call.
		initTools();

		// Relayout after the subclass has added its controls so they get sizes.
		parent.layout(true);
		// Pushes the model's current document to this annotator once its widgets exist.
		setDocument(model.d);
	}

	/**
	 * initTools method sets up necessary components. This is the only method
	 * that each annotator has to define by itself.
	 * 
	 * @throws Exception
	 */
	abstract void initTools() throws Exception;

	/**
	 * setPrevious method moves to the previous node.
	 */
	public void setPrevious() {
		ui.setPrevNode(true);
	}

	/**
	 * setNext method moves to the next node.
	 */
	public void setNext() {
		ui.setNextNode(true);
	}

	/**
	 * nodeChanged method listens for node that is currently changed.
	 */
	public void nodeChanged(Node node) {
	}

	/**
	 * resetAnnotation method resets annotations.
	 */
	public abstract void resetAnnotation();

	/**
	 * setNode method is used for setting the current node.
	 */
	public void setNode(Node node) {
		this.setCurrent(node);
	}

	/**
	 * setCurrent method checks whether the given node is a sentence; it does
	 * not store the node.
	 * 
	 * @param nn
	 *            the current Node
	 */
	void setCurrent(Node nn) {
		if (nn != null) {
			nn.getUserData("type").equals("sentence");
		}
	}

	/**
	 * getCurrent method returns the first selected tree node, or null if
	 * nothing is selected.
	 */
	Node getCurrent() {
		if (ui.getSelectedTreeNodes().length == 0) {
			return null;
		} else {
			return ui.getSelectedTreeNodes()[0];
		}
	}

}
