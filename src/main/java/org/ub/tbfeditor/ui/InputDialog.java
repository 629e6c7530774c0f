/*
 * Shows a modal single-line text prompt and returns what the user typed. open builds a new dialog
 * shell with a message, a text field and OK and Cancel buttons, then runs its own event loop until
 * a handler disposes the shell. It returns the field's text for OK or Enter, and null for Cancel,
 * Escape, closing the window or any exception. The widget fields are recreated on every call, and
 * result is shared between open and the listeners that set it.
 */
package org.ub.tbfeditor.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class InputDialog extends Dialog{
	private Shell dialogShell;
	private Label message;
	private Button btCancel;
	private Button btOk;
	private Text input;
	private String result;
	
	/**
	 * Creates a dialog on a new top-level shell without opening it or keeping a reference to it.
	 */
	public void createDialog() {
		try {
			Display display = Display.getDefault();
			Shell shell = new Shell(display);
			new InputDialog(shell, SWT.NULL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public InputDialog(Shell parent, int style) {
		super(parent, style);
	}
		
	/**
	 * Same as the three-argument form, with the typed text shown in clear.
	 */
	public String open(String msg,String defaultvalue) {
		return open(msg,defaultvalue,false);
	}

	public String open(String msg,String defaultvalue,boolean password) {
		// Cleared first so a value from an earlier call is never returned.
		result = null;
		try {
			Shell parent = getParent();
			dialogShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
			{
				FormLayout dialogShellLayout = new FormLayout();
				dialogShell.setLayout(dialogShellLayout);
				dialogShellLayout.spacing = 2;
				dialogShellLayout.marginBottom = 2;
				dialogShellLayout.marginLeft = 2;
				dialogShellLayout.marginRight = 2;
				dialogShellLayout.marginTop = 2;
				dialogShellLayout.marginHeight = 2;
			}

			{
				message = new Label(dialogShell, SWT.NONE);
				FormData messageLData = new FormData();
				messageLData.width = 92;
				messageLData.height = 14;
				// FormAttachment(0,1000,0) and (1000,1000,0) pin the left and right edges at 0 and
				// 1000 thousandths of the shell width, so the label spans the whole shell; the
				// input below does the same.
				messageLData.left = new FormAttachment(0, 1000, 0);
				messageLData.right = new FormAttachment(1000, 1000, 0);
				messageLData.top = new FormAttachment(0, 1000, 0);
				message.setLayoutData(messageLData);
				message.setText(msg);
			}
			
			{
				input = new Text(dialogShell, SWT.NONE);
				FormData inputLData = new FormData();
				inputLData.width = 211;
				inputLData.height = 17;
				inputLData.top = new FormAttachment(message, 0);
				inputLData.left = new FormAttachment(0, 1000, 0);
				inputLData.right = new FormAttachment(1000, 1000, 0);
				input.setLayoutData(inputLData);
				input.setText(defaultvalue);
				
				// Password mode changes only how characters are echoed; getText still returns the
				// typed text.
				if(password)
					input.setEchoChar('*');
				
				input.addTraverseListener(new TraverseListener() {
					public void keyTraversed(TraverseEvent evt) {
						// Escape and Return act as Cancel and OK, while other traversal keys are
						// left untouched.
						if(evt.detail==SWT.TRAVERSE_ESCAPE) {
							result=null;
							dialogShell.dispose();
						}
						else if(evt.detail==SWT.TRAVERSE_RETURN) {
							result=input.getText();
							dialogShell.dispose();
						}
					}
				});
			}
			
			{
				btCancel = new Button(dialogShell, SWT.PUSH | SWT.CENTER);
				{
					FormData btCancelLData = new FormData();
					btCancelLData.width = 51;
					btCancelLData.height = 19;
					btCancelLData.top = new FormAttachment(input, 0);
					// Cancel sits under the input, 2 pixels in from the right edge.
					btCancelLData.right = new FormAttachment(1000, 1000, -2);
					btCancel.setLayoutData(btCancelLData);
					btCancel.setText("CANCEL");
				}
				btCancel.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						result=null;
						dialogShell.dispose();
					}
				});
			}
			
			{
				btOk = new Button(dialogShell, SWT.PUSH | SWT.CENTER);
				{
					FormData btOkLData = new FormData();
					btOkLData.width = 51;
					btOkLData.height = 19;
					btOkLData.top = new FormAttachment(input, 0);
					// Attaching OK's right edge to Cancel places it directly to Cancel's left.
					btOkLData.right = new FormAttachment(btCancel, 0);
					btOk.setLayoutData(btOkLData);
					btOk.setText("OK");
				}
				btOk.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						result=input.getText();
						dialogShell.dispose();
					}
				});
				
			}

			dialogShell.layout();
			dialogShell.pack();
			// The fixed size replaces the one pack computed, and the dialog is placed at 100,100
			// inside the parent, converted to screen coordinates.
			dialogShell.setSize(225, 135);
			dialogShell.setLocation(getParent().toDisplay(100,100));
			dialogShell.open();
			Display display = dialogShell.getDisplay();
			// Runs the event loop until a handler disposes the shell. Closing from the title bar
			// sets nothing, so result stays null.
			while (!dialogShell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
			
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			// Disposing here keeps a half-built dialog from staying open after the error.
			if (dialogShell != null)
				dialogShell.dispose();
		}
		
		return null;
	}

}
