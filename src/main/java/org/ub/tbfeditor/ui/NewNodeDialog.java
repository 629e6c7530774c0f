/*
 * Shows a modal list from which the user picks the name of a new child node or attribute under a
 * parent node, and returns that name. The list displays the model's descriptions, while the
 * AttributeData behind them is stored on the list. A click maps the selected row back to the
 * matching entry of getValues(). open runs its own event loop until the shell is disposed, so it
 * blocks. It returns "" when the window closes without a pick and null when building throws.
 */
package org.ub.tbfeditor.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.ub.tbfeditor.common.AttributeData;
import org.ub.tbfeditor.common.TBFModel;
import org.w3c.dom.Node;

public class NewNodeDialog extends org.eclipse.swt.widgets.Dialog {
	/**
	 * Mode for open: DIALOG_NODE offers node names, and any other value is treated as attribute
	 * mode.
	 */
	public static int DIALOG_NODE = 1;
	public static int DIALOG_ATTRIBUTE = 2;
			
	private Shell dialogShell;
	private Button okButton;
	private Button cancelButton;
	private List nameList;

	// required data	
	private Node parentnode;			//the parent of the new node or attribute
	private String newnodename;			//the return object

	private TBFModel model;
	private List name;
	private Label typeLabel;

	/** Testing */
	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();			
			Shell shell = new Shell(display);
			new NewNodeDialog(shell, SWT.NULL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public NewNodeDialog(Shell parent, int style) {
		super(parent, style);
	}

	/** Convenience method. parentnode cannot be null. */
	public String open(Node parentnode, TBFModel model, int mode) {
		return open(parentnode,model,null,mode);
	}; 
	
	// argument parentnode cannot be null
	public String open(Node parentnode, TBFModel model, Node copyfrom, int mode) {
		this.parentnode = parentnode;
		try {
			Shell parent = getParent();
			dialogShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.WRAP);
			FormLayout dialogShellLayout = new FormLayout();
			dialogShell.setLayout(dialogShellLayout);
			if (mode == DIALOG_NODE) dialogShell.setText("New node");
			else dialogShell.setText("New attribute");
					
			this.typeLabel = new Label(dialogShell, SWT.NONE);
			typeLabel.setText("Choose node type");
			FormData label1LData = new FormData();
			label1LData.width = 88;
			label1LData.height = 13;
			// With denominator 1000, numerator 0 ties an edge to the shell's top or left and 1000
			// to its right or bottom; the third argument is a pixel offset.
			label1LData.top =  new FormAttachment(0, 1000, 2);
			label1LData.left =  new FormAttachment(0, 1000, 2);
			label1LData.right =  new FormAttachment(1000, 1000, 2);
			typeLabel.setLayoutData(label1LData);
			typeLabel.setAlignment(SWT.CENTER);
			
			FormData nameLData = new FormData();
			nameLData.width = 68;
			nameLData.height = 300;
			nameLData.left =  new FormAttachment(0, 1000, 0);
			nameLData.bottom =  new FormAttachment(1000, 1000, 0);
			nameLData.right =  new FormAttachment(1000, 1000, -2);
			// The list starts 2 pixels below the label and stretches to the shell's other edges.
			nameLData.top = new FormAttachment(typeLabel, 2);
			name = new List(dialogShell, SWT.SINGLE | SWT.V_SCROLL);
			name.setLayoutData(nameLData);
			AttributeData ad;
			if (mode == DIALOG_NODE) {
				ad = model.getPossibleNodeNames(parentnode);
				name.setItems(ad.getDescriptions());
			}
			else {
				ad = model.getPossibleAttributeNames(parentnode);
				name.setItems(ad.getDescriptions());
			}
			name.setData(ad);		
			// A click picks: GTK selects the first item by itself when the list takes the focus.
			name.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent evt) {
					// The selected row index indexes getValues(), so descriptions and values must
					// line up entry for entry.
					NewNodeDialog.this.newnodename = ((AttributeData)evt.widget.getData()).getValues()[((List)evt.widget).getSelectionIndex()];
					NewNodeDialog.this.dialogShell.dispose();
				}
			});

			// Resetting here makes a dialog closed without a click return "" rather than an
			// earlier result.
			newnodename = "";
			
			dialogShell.layout();
			dialogShell.pack();
			// Set after pack, this fixed size replaces the packed one.
			dialogShell.setSize(260, 317);
			dialogShell.setLocation(getParent().toDisplay(100, 100));
			dialogShell.open();
			Display display = dialogShell.getDisplay();
			while (!dialogShell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
				}  
			
			return newnodename;
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
