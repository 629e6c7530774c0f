/*
 * Shows a modal SWT dialog that pre-fills a node's "wd" and "lem" attribute values and lets the
 * user mark split points with '_'. open builds the shell, then runs the event loop until the shell
 * is disposed. The OK listener copies both texts into fields before disposing the shell; open then
 * splits them on '_'. open returns null on cancel, title-bar close or any exception.
 */
package org.ub.tbfeditor.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.ub.tbfeditor.common.TBFNode;
import org.w3c.dom.Node;

public class SplitWordDialog extends Dialog {
	private Shell dialogShell;
	private Label lblLemma;
	private Button btnOk;
	private Button btnCancel;
	private Composite composite1;
	private Text txtLemma;
	private Text txtword;
	private Label lblword;
	private Label explanation;
	
	/**
	 * Shared between the button listeners and open, because the widgets are gone by the time the
	 * event loop ends.
	 */
	private boolean cancelled;
	private String wd= "";
	private String lem ="";
	
	/**
	 * Holds the pieces of word and lemma as parallel arrays; nothing in open makes the two arrays
	 * the same length.
	 */
	public class SplitData{
		public String words [];
		public String lemas [];
		
		/**
		 * Gives empty arrays rather than nulls, so callers can loop without a null check.
		 */
		public SplitData(){
			words = new String[0];
			lemas = new String[0];
		}
		
		public SplitData(String []w, String[] l){
			words = w;
			lemas = l;
		}
	}
	
	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();
			Shell shell = new Shell(display);
			new SplitWordDialog(shell, SWT.NULL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public SplitWordDialog(Shell parent, int style) {
		super(parent, style);
	}

	public SplitData open(Node n) {

		// Set on every call and cleared only by OK, so closing from the title bar is a cancel too.
		cancelled = true;
		try {
			Shell parent = getParent();
			dialogShell = new Shell(parent, SWT.DIALOG_TRIM
					| SWT.APPLICATION_MODAL);
			GridLayout dialogShellLayout = new GridLayout();
			dialogShellLayout.horizontalSpacing = 2;
			dialogShellLayout.marginHeight = 2;
			dialogShellLayout.marginWidth = 2;
			dialogShellLayout.verticalSpacing = 2;
			dialogShellLayout.numColumns = 2;
			dialogShellLayout.marginLeft = 5;
			dialogShellLayout.marginRight = 5;
			dialogShellLayout.marginTop = 5;
			dialogShellLayout.marginBottom = 3;
			dialogShell.setLayout(dialogShellLayout);

			explanation = new Label(dialogShell, SWT.NONE);
			GridData explanationLData = new GridData();
			explanationLData.horizontalSpan = 2;
			explanationLData.grabExcessHorizontalSpace = true;
			explanationLData.horizontalAlignment = GridData.CENTER;
			explanationLData.verticalAlignment = GridData.FILL;
			explanationLData.minimumWidth = 300;
			explanation.setLayoutData(explanationLData);
			explanation
					.setText("Place '_' where you yant the word an lemma to be splitted");
			explanation.setAlignment(SWT.CENTER);
			
			lblword = new Label(dialogShell, SWT.NONE);
			GridData lblwordLData = new GridData();
			lblwordLData.horizontalAlignment = GridData.END;
			lblword.setLayoutData(lblwordLData);
			lblword.setText("Word : ");
			GridData txtwordLData = new GridData();
			txtwordLData.grabExcessHorizontalSpace = true;
			txtwordLData.verticalAlignment = GridData.FILL;
			txtwordLData.horizontalAlignment = GridData.FILL;
			txtword = new Text(dialogShell, SWT.NONE);
			txtword.setLayoutData(txtwordLData);
			
			// The user edits this existing value in place, typing '_' wherever a break should go.
			txtword.setText(TBFNode.getAttribute(n,"wd"));

			lblLemma = new Label(dialogShell, SWT.NONE);
			GridData lblLemmaLData = new GridData();
			lblLemmaLData.horizontalAlignment = GridData.END;
			lblLemma.setLayoutData(lblLemmaLData);
			lblLemma.setText("Lemma : ");
			GridData txtLemmaLData = new GridData();
			txtLemmaLData.verticalAlignment = GridData.FILL;
			txtLemmaLData.horizontalAlignment = GridData.FILL;
			txtLemma = new Text(dialogShell, SWT.NONE);
			txtLemma.setLayoutData(txtLemmaLData);
			txtLemma.setToolTipText("insert '_' where the lema should be splitted");
			
			txtLemma.setText(TBFNode.getAttribute(n,"lem"));

			GridData composite1LData = new GridData();
			composite1LData.horizontalSpan = 2;
			composite1LData.verticalAlignment = GridData.FILL;
			composite1LData.horizontalAlignment = GridData.END;
			composite1LData.grabExcessVerticalSpace = true;
			composite1 = new Composite(dialogShell, SWT.NONE);
			RowLayout composite1Layout = new RowLayout(SWT.HORIZONTAL);
			composite1.setLayout(composite1Layout);
			composite1.setLayoutData(composite1LData);

			btnOk = new Button(composite1, SWT.PUSH | SWT.CENTER);
			RowData btnOkLData = new RowData();
			btnOkLData.width = 44;
			btnOkLData.height = 23;
			btnOk.setLayoutData(btnOkLData);
			btnOk.setText("OK");
			// Clears cancelled and copies both texts before dispose, since a disposed Text can no
			// longer be read.
			btnOk.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					cancelled = false;
					wd = txtword.getText();
					lem = txtLemma.getText();
					dialogShell.dispose();
				}
			});

			btnCancel = new Button(composite1, SWT.PUSH | SWT.CENTER);
			btnCancel.setText("Cancel");
			btnCancel.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					cancelled = true;
					dialogShell.dispose();
				}
			});
			dialogShell.layout();
			dialogShell.pack();
			// The point (100,100) is relative to the parent's client area and is converted to
			// screen coordinates for the dialog's location.
			dialogShell.setLocation(getParent().toDisplay(100, 100));
			dialogShell.open();
			// block until the dialog is closed
			Display display = dialogShell.getDisplay();
			// This loop makes open() modal and blocking. It returns only after the shell is
			// disposed.
			while (!dialogShell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
					
			// String.split takes a regex, but '_' has no special meaning there. "ab_cd" gives
			// ["ab","cd"], and text with no '_' gives a one-element array. Trailing empty pieces
			// are dropped, so "ab_" gives ["ab"], while "_ab" keeps a leading "".
			if (cancelled)
				return null;
			else
				return new SplitData(wd.split("_"),lem.split("_"));
		} catch (Exception e) {
			// A failure while building or running the dialog is only printed, and the caller sees
			// null exactly as for a cancel.
			e.printStackTrace();
		}
		return null;
	}

}
