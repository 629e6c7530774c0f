/*
 * Shows a splash window with a 418 by 440 background picture and a status line below it. open
 * builds and shows the shell, then returns without running an event loop, so the caller keeps
 * working. The caller updates the text with setStatus and closes the window with dispose. Both use
 * widgets created by open, so open must run first.
 */
package org.ub.tbfeditor.ui;

import com.cloudgarden.resource.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SplashDialog extends Dialog {

	private Shell dialogShell;
	private Label status;
	private Canvas canvas;

	/** 
	* Displays this dialog inside a new Shell.
	*/
	
	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();
			Shell shell = new Shell(display);
			SplashDialog inst = new SplashDialog(shell, SWT.NULL);
			inst.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public SplashDialog(Shell parent, int style) {
		super(parent, style);
	}
	
	public void dispose() {
		dialogShell.dispose();
	}

	public void open() {
		open(SWT.NONE);
	}
	
	/**
	 * mode is passed straight through as the Shell style, so the caller picks the trim; open()
	 * passes SWT.NONE.
	 */
	public void open(int mode) {
		try {
			Shell parent = getParent();
			dialogShell = new Shell(parent, mode);
			SWTResourceManager.registerResourceUser(dialogShell);
			dialogShell.setImage(SWTResourceManager.getImage("org/ub/tbfeditor/ui/img/anchor.jpg"));
			dialogShell.setText("");
			GridLayout dialogShellLayout = new GridLayout();
			dialogShellLayout.makeColumnsEqualWidth = true;
			dialogShellLayout.horizontalSpacing = 0;
			dialogShellLayout.marginHeight = 0;
			dialogShellLayout.marginWidth = 0;
			dialogShellLayout.verticalSpacing = 0;
			dialogShell.setLayout(dialogShellLayout);
			this.canvas = new Canvas(dialogShell, SWT.NONE);
			GridData canvasLData = new GridData();
			canvasLData.horizontalAlignment = GridData.CENTER;
			canvasLData.widthHint = 418;
			canvasLData.heightHint = 440;
			canvas.setLayoutData(canvasLData);
			canvas.setBackgroundImage(SWTResourceManager.getImage("org/ub/tbfeditor/ui/img/arbre428x440.jpg"));
			canvas.setSize(418, 440);
			this.status = new Label(dialogShell, SWT.NONE);
			GridData statusLData = new GridData();
			statusLData.verticalAlignment = GridData.END;
			statusLData.horizontalAlignment = GridData.CENTER;
			statusLData.grabExcessHorizontalSpace = true;
			statusLData.widthHint = 399;
			statusLData.heightHint = 13;
			status.setLayoutData(statusLData);
			status.setText("Carregant...");
			dialogShell.layout();
			dialogShell.pack();
			// The final 418 by 488 size leaves room below the 440-pixel picture for the status
			// line.
			dialogShell.setSize(418, 488);
			dialogShell.setLocation(getParent().toDisplay(100, 100));
			dialogShell.open();
			
		} catch (Exception e) {
			// A failure is only printed, and open returns normally either way.
			e.printStackTrace();
		}
	}

	public void setStatus(String s) {
		status.setText(s);	
	}
		
}
