/*
 * Shows the progress of an SFTP transfer by acting as a JSch SftpProgressMonitor. init creates and
 * opens the dialog with the operation, source, destination and bar maximum. Each count call moves
 * the bar forward, and end disposes the shell. The widgets exist only after createDialog, which
 * init calls, so open, count and getLabel depend on init having run. open runs no event loop and
 * returns at once; the transfer drives the updates.
 */
package org.ub.tbfeditor.ui;

import com.jcraft.jsch.SftpProgressMonitor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class ProgressDialog extends org.eclipse.swt.widgets.Dialog implements SftpProgressMonitor  {
	
	private Shell dialogShell;
	private Label lblop;
	private Label lblsrc;
	private Label lbldst;
	private ProgressBar progress;
	private Label lblprogress;

	/** 
	* Displays this dialog inside a new Shell.
	*/
	
	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();
			Shell shell = new Shell(display);
			ProgressDialog inst = new ProgressDialog(shell, SWT.NULL);
			inst.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public ProgressDialog(Shell parent, int style) {
		super(parent, style);
	}

	public void open() {
		try {
			dialogShell.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void createDialog() {
		Shell parent = getParent();
		dialogShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.WRAP);
		GridLayout dialogShellLayout = new GridLayout();
		dialogShellLayout.makeColumnsEqualWidth = true;
		dialogShell.setLayout(dialogShellLayout);
		GridData lblopLData = new GridData();
		lblopLData.horizontalAlignment = GridData.FILL;
		lblopLData.grabExcessHorizontalSpace = true;
		lblop = new Label(dialogShell, SWT.NONE);
		lblop.setLayoutData(lblopLData);
		lblop.setText("label1");
		GridData lblsrcLData = new GridData();
		lblsrcLData.horizontalAlignment = GridData.FILL;
		lblsrcLData.grabExcessHorizontalSpace = true;
		lblsrc = new Label(dialogShell, SWT.NONE);
		lblsrc.setLayoutData(lblsrcLData);
		lblsrc.setText("label1");
		GridData lbldstLData = new GridData();
		lbldstLData.horizontalAlignment = GridData.FILL;
		lbldstLData.grabExcessHorizontalSpace = true;
		lbldst = new Label(dialogShell, SWT.NONE);
		lbldst.setLayoutData(lbldstLData);
		lbldst.setText("label1");
		GridData progressLData = new GridData();
		progressLData.horizontalAlignment = GridData.FILL;
		progressLData.grabExcessHorizontalSpace = true;
		progress = new ProgressBar(dialogShell, SWT.NONE);
		progress.setLayoutData(progressLData);
		lblprogress = new Label(dialogShell, SWT.NONE);
		GridData lblprogressLData = new GridData();
		lblprogressLData.horizontalAlignment = GridData.FILL;
		lblprogressLData.grabExcessHorizontalSpace = true;
		lblprogress.setLayoutData(lblprogressLData);
		lblprogress.setText("label1");
		dialogShell.layout();
		dialogShell.pack();
		// Set after pack, this fixed size replaces the packed one; init packs again after filling
		// in the labels.
		dialogShell.setSize(268, 161);
		dialogShell.setLocation(getParent().toDisplay(100, 100));
	}
	
	/**
	 * v is the count moved since the previous call, added to the bar. It is narrowed to int, so
	 * values above Integer.MAX_VALUE wrap around. Returning true lets the transfer continue.
	 */
	public boolean count(long v) {
		// For example, calls with 1000 and then 500 leave the bar at 1500.
		progress.setSelection(progress.getSelection() + new Long(v).intValue());
		lblprogress.setText(progress.getSelection()+" of "+progress.getMaximum()+"transferred");
		return true;
	}

	public void end() {
		dialogShell.dispose();
	}

	/**
	 * For example, selection 512 and maximum 2048 give "Transferred 512 of 2048".
	 */
	public String getLabel() {
		String s = "Transferred";
		s += " " + progress.getSelection() + " of " + progress.getMaximum();
		return s;
	
	}

	public void init(int op, String src, String dst, long max) {
		this.createDialog();
		// Any operation other than GET is shown as an upload.
		lblop.setText((op == SftpProgressMonitor.GET) ? "Downloading" : "Uploading");
		lblsrc.setText(src);
		lbldst.setText(dst);
		lblsrc.pack();
		lbldst.pack();
		dialogShell.pack();
		// Adding 0 leaves the bar where it is but writes the progress text.
		count(0);
		// The maximum is narrowed to int like the counts, so a size above Integer.MAX_VALUE wraps
		// around as well.
		progress.setMaximum(new Long(max).intValue());
		this.open();
	}

}
