/*
 * Shows a modal dialog that asks for a corpus, host, username and remote directory, and returns
 * them as a ConnectionData. open builds the widgets, runs its own event loop until the shell is
 * disposed, and then returns the data field. The OK button replaces that field with the entered
 * values and cancelled set to false. Cancel, closing the window or an exception during
 * construction all yield a ConnectionData whose cancelled flag is true and whose strings are null.
 */
package org.ub.tbfeditor.ui;

import com.cloudgarden.resource.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CorpusConnectDialog extends Dialog {

	private Shell dialogShell;
	private Label label1;
	private CCombo cbCorpus;
	private Button btCancel;
	private Button btOk;
	private Text txtRemotedir;
	private Label label4;
	private Text txtUsername;
	private Label label3;
	private Text txtHost;
	private Label label2;
	
	/**
	 * Written by the OK and Cancel listeners and returned by open once the dialog shell is gone.
	 */
	private ConnectionData data;
	
	/**
	 * Holds the user's input; the no-argument constructor marks a cancelled result with null
	 * fields, and the four-argument one marks a confirmed result.
	 */
	class ConnectionData{
		public String corpus;
		public String host;
		public String username;
		public String remotedir;
		public boolean cancelled;
		public ConnectionData() {
			cancelled = true;
		}
		public ConnectionData(String corpus,String host,String username,String remotedir) {
			super();
			this.corpus = corpus;
			this.host = host;
			this.username = username;
			this.remotedir = remotedir;
			cancelled = false;
		}
		
		
	}
	
	/**
	* Auto-generated main method to display this 
	* org.eclipse.swt.widgets.Dialog inside a new Shell.
	*/
	public static void main(String[] args) {
		// Opens the dialog with an empty corpus list, so the combo has nothing to choose.
		try {
			Display display = Display.getDefault();
			Shell shell = new Shell(display);
			CorpusConnectDialog inst = new CorpusConnectDialog(shell, SWT.NULL);
			inst.open(new String[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public CorpusConnectDialog(Shell parent, int style) {
		super(parent, style);
	}
	
	public ConnectionData open(String[] corpora) {
		// Only OK replaces this, so closing from the title bar is a cancel too.
		data = new ConnectionData();
		try {
			Shell parent = getParent();
			dialogShell = new Shell(parent, SWT.DIALOG_TRIM
					| SWT.APPLICATION_MODAL);
			SWTResourceManager.registerResourceUser(dialogShell);
			GridLayout dialogShellLayout = new GridLayout();
			dialogShellLayout.numColumns = 2;
			dialogShell.setLayout(dialogShellLayout);
			{
				label1 = new Label(dialogShell, SWT.NONE);
				label1.setText("Corpus");
				{
					GridData label1LData = new GridData();
					label1LData.horizontalAlignment = GridData.FILL;
					label1.setLayoutData(label1LData);
				}
				label1.setAlignment(SWT.RIGHT);
			}
			{
				cbCorpus = new CCombo(dialogShell, SWT.NONE);
				{
					GridData cbCorpusLData = new GridData();
					cbCorpusLData.verticalAlignment = GridData.FILL;
					cbCorpusLData.horizontalAlignment = GridData.FILL;
					cbCorpusLData.grabExcessHorizontalSpace = true;
					cbCorpus.setLayoutData(cbCorpusLData);
				}
				// Because the combo is not editable, the corpus can only be one of the passed
				// names; select(0) preselects the first one.
				cbCorpus.setItems(corpora);
				cbCorpus.setEditable(false);
				cbCorpus.select(0);
			}
			{
				label2 = new Label(dialogShell, SWT.NONE);
				label2.setText("Host");
				{
					GridData label2LData = new GridData();
					label2LData.horizontalAlignment = GridData.FILL;
					label2.setLayoutData(label2LData);
				}
				label2.setAlignment(SWT.RIGHT);
			}
			{
				txtHost = new Text(dialogShell, SWT.NONE);
				{
					GridData text1LData = new GridData();
					text1LData.verticalAlignment = GridData.FILL;
					text1LData.horizontalAlignment = GridData.FILL;
					text1LData.grabExcessHorizontalSpace = true;
					txtHost.setLayoutData(text1LData);
				}
			}
			{
				label3 = new Label(dialogShell, SWT.NONE);
				label3.setText("Username");
				{
					GridData label3LData = new GridData();
					label3LData.horizontalAlignment = GridData.FILL;
					label3.setLayoutData(label3LData);
				}
				label3.setAlignment(SWT.RIGHT);
			}
			{
				txtUsername = new Text(dialogShell, SWT.NONE);
				{
					GridData txtUsernameLData = new GridData();
					txtUsernameLData.verticalAlignment = GridData.FILL;
					txtUsernameLData.horizontalAlignment = GridData.FILL;
					txtUsernameLData.grabExcessHorizontalSpace = true;
					txtUsername.setLayoutData(txtUsernameLData);
				}
			}
			{
				label4 = new Label(dialogShell, SWT.NONE);
				label4.setText("Remote dir");
				{
					GridData label4LData = new GridData();
					label4LData.horizontalAlignment = GridData.FILL;
					label4.setLayoutData(label4LData);
				}
				label4.setAlignment(SWT.RIGHT);
			}
			{
				txtRemotedir = new Text(dialogShell, SWT.NONE);
				{
					GridData txtRemotedirLData = new GridData();
					txtRemotedirLData.verticalAlignment = GridData.FILL;
					txtRemotedirLData.horizontalAlignment = GridData.FILL;
					txtRemotedirLData.grabExcessHorizontalSpace = true;
					txtRemotedir.setLayoutData(txtRemotedirLData);
				}
			}
			{
				btOk = new Button(dialogShell, SWT.PUSH | SWT.CENTER);
				{
					GridData btOkLData = new GridData();
					btOkLData.horizontalAlignment = GridData.FILL;
					btOkLData.verticalAlignment = GridData.FILL;
					btOk.setLayoutData(btOkLData);
				}
				btOk.setText("OK");
				btOk.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						// The widget texts are read before dispose, because SWT widgets can no
						// longer be queried once the shell is disposed.
						data = new ConnectionData(
							cbCorpus.getText(),
							txtHost.getText(),
							txtUsername.getText(),
							txtRemotedir.getText());
						
						dialogShell.dispose();
					}
				});
			}
			{
				btCancel = new Button(dialogShell, SWT.PUSH | SWT.CENTER);
				{
					GridData btCancelLData = new GridData();
					btCancelLData.verticalAlignment = GridData.FILL;
					btCancel.setLayoutData(btCancelLData);
				}
				btCancel.setText("CANCEL");
				btCancel.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						data = new ConnectionData();
						dialogShell.dispose();
					}
				});
			}
			dialogShell.layout();
			// pack sizes the shell to the preferred size of its grid contents after layout.
			dialogShell.pack();
			// Places the dialog 100 pixels right of and below the parent's origin, converted to
			// display coordinates.
			dialogShell.setLocation(getParent().toDisplay(100, 100));
			dialogShell.open();
			Display display = dialogShell.getDisplay();
			// Runs the event loop here so open returns only after the shell is disposed.
			while (!dialogShell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
			return data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when building or running the dialog threw, and returns a cancelled result.
		return new ConnectionData();
	}
}
