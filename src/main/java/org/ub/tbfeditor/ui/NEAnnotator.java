/*
 * Builds the named-entity tool panel: a wrapping label showing the current node's "wd" value, and
 * a two-column grid that pairs one push button per allowed "ne" value with its description.
 * Pressing a button writes that value as the node's "ne" attribute through the UI's operator, then
 * calls setNext(), so annotation moves on node by node. The panel is built lazily from setNode,
 * and a null label marks it as not yet built. resetAnnotation drops the "ne" attribute again.
 */
package org.ub.tbfeditor.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.ub.tbfeditor.common.AttributeData;
import org.ub.tbfeditor.common.ITBFui;
import org.ub.tbfeditor.common.TBFModel;
import org.ub.tbfeditor.common.TBFNode;
import org.w3c.dom.Node;

public class NEAnnotator extends UiAnnotator {
	
	private Button button;
	private Label label;
	private Composite buttonscomposite;
	private Label descriptionLabel;
	
	public NEAnnotator(ITBFui u, TBFModel m) {
		super(u,m);
	}

	@Override
	void initTools() throws Exception {

		if (getCurrent() == null) return;
		
		// The allowed values come from the model for the current node. descriptions is read in
		// step with values, so it must have at least as many entries.
		AttributeData data = model.getPossibleAttributeValues(getCurrent(),"ne");
		String[] values = data.getValues();
		String[] descriptions = data.getDescriptions();		
				
		GridLayout toolsLayout = new GridLayout();
		toolsLayout.makeColumnsEqualWidth = true;
		tools.setLayout( toolsLayout );
		tools.setText("Named entities");
		
		this.label = new Label(tools, SWT.WRAP);
		GridData labelLData = new GridData();
		labelLData.verticalAlignment = SWT.FILL;
		labelLData.heightHint = 100;
		labelLData.horizontalAlignment = SWT.FILL;
		labelLData.grabExcessHorizontalSpace = true;
		label.setLayoutData( labelLData );
		if (getCurrent() != null) label.setText( TBFNode.getAttributeRecursive(getCurrent(),"wd") );
		
		this.buttonscomposite = new Composite(tools, SWT.NONE);
		GridLayout buttonscompositeLayout = new GridLayout();
		buttonscompositeLayout.numColumns = 2;
		buttonscompositeLayout.makeColumnsEqualWidth = true;
		buttonscompositeLayout.marginWidth = 2;
		buttonscompositeLayout.marginHeight = 2;
		buttonscompositeLayout.horizontalSpacing = 2;
		buttonscompositeLayout.verticalSpacing = 2;
		GridData buttonscompositeLData = new GridData();
		buttonscompositeLData.verticalAlignment = GridData.FILL;
		buttonscompositeLData.horizontalAlignment = GridData.FILL;
		buttonscompositeLData.grabExcessVerticalSpace = true;
		buttonscompositeLData.grabExcessHorizontalSpace = true;
		buttonscomposite.setLayoutData(buttonscompositeLData);
		buttonscomposite.setLayout(buttonscompositeLayout);
	
		// Each pass adds two cells, a button and its description, which fill one row of the
		// two-column grid.
		for (int i = 0; i < values.length; i++) {			
			Button button = new Button(buttonscomposite, SWT.PUSH | SWT.CENTER);
			GridData buttonLData = new GridData();
			buttonLData.verticalAlignment = GridData.FILL;
			buttonLData.horizontalAlignment = GridData.FILL;
			buttonLData.grabExcessHorizontalSpace = true;
			button.setLayoutData(buttonLData);
			button.setText(values[i]);
			// The value is stored on the button so the listener reads it back from whichever
			// widget fired, not from the loop index.
			button.setData(values[i]);			
			button.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent evt) {						    
					if (getCurrent() == null) return;
					String newValue = (String) evt.widget.getData();
					ui.getOperator().newAttribute(getCurrent(), "ne", newValue);
					setNext();
				}
			});
			
			Label descriptionLabel = new Label(buttonscomposite, SWT.NONE);
			GridData descriptionLData = new GridData();
			descriptionLData.horizontalAlignment = GridData.FILL;
			descriptionLData.grabExcessHorizontalSpace = true;
			descriptionLabel.setLayoutData(descriptionLData);
			descriptionLabel.setText(descriptions[i]);
		}
		tools.layout();
	}

	public void annotate() {
		// not implemented
	}

	public void fileStatusChanged() {
		// not implemented
	}

	public void setFile(String file) {
		// not implemented
	}

	public void setModified(boolean modified) {
		// not implemented
	}

	/**
	 * Tools are built only if a current node was already set before this call, because initTools
	 * returns at once without one. If building throws, the new node is not taken.
	 */
	@Override
	public void setNode(Node n) {

		// tools are not initialized yet
		if (label == null && getCurrent() != null) {
			try {
				initTools();				
			} catch (Exception e) {
				return;
			}
		}
		
		// A null node only blanks the label, if the tools are built, and leaves the current node
		// unchanged.
		if (n == null) {
			if (label != null)
				label.setText("");
			return;
		}
		// Errors from switching node or writing the label are swallowed, so the label may keep its
		// previous text.
		try {
			super.setNode(n);
			// For a node named "w" whose "wd" value is "casa", the label reads "(w) casa".
			label.setText("(" + getCurrent().getNodeName() + ") " + TBFNode.getAttributeRecursive(getCurrent(),"wd") );
		} catch (Exception e) {};
		
	}

	@Override
	public void resetAnnotation() {
		ui.getOperator().removeAttribute(getCurrent(),"ne");
	}
	
}
