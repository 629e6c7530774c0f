/*
 * Shows a modal dialog with a message and a scrollable list of choices, each a push button with
 * its description beside it, and returns the index of the button pressed. Each button carries its
 * own index as widget data. Pressing it stores that index in option and disposes the shell, which
 * ends the event loop in open. Closing the window without pressing, or any exception while
 * building, returns -1.
 */
package org.ub.tbfeditor.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class OptionDialog extends org.eclipse.swt.widgets.Dialog {

	private Shell dialogShell;
	private Button button;
	private Label label;
	private Composite inside;
	private ScrolledComposite scrolled;
	private Button button1;
	private Label msglabel;
	private Composite composite;
	/**
	 * Starts at -1, the value returned when no button was pressed.
	 */
	private int option = -1;

	// option holds the result when the dialog closes.

	/** 
	* Displays this dialog inside a new Shell.
    */
   
	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();
			Shell shell = new Shell(display);
			OptionDialog inst = new OptionDialog(shell, SWT.NULL);
			inst.open("Prova d'opcions", new String[] {"Opció 1","Opció 1"}, new String[]{"Descripció opció 1","Descripció opció 2"} );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public OptionDialog(Shell parent, int style) {
		super(parent, style);
	}

	public int open(String description, String[] values, String[] descriptions) {
		try {
			Shell parent = getParent();
			dialogShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.WRAP);
			FillLayout dialogShellLayout = new FillLayout(SWT.HORIZONTAL);
			dialogShell.setLayout(dialogShellLayout);

			this.composite = new Composite(dialogShell, SWT.NONE);
			GridLayout compositeLayout = new GridLayout();
			compositeLayout.numColumns = 2;
			compositeLayout.horizontalSpacing = 2;
			compositeLayout.marginHeight = 2;
			compositeLayout.marginWidth = 0;
			compositeLayout.marginLeft = 2;
			composite.setLayout(compositeLayout);

			this.msglabel = new Label(composite, SWT.NONE);
			GridData msglabelLData = new GridData();
			// Spans both columns so the message sits above the grid of choices.
			msglabelLData.horizontalSpan = 2;
			msglabelLData.horizontalAlignment = GridData.FILL;
			msglabelLData.grabExcessHorizontalSpace = true;
			msglabel.setLayoutData(msglabelLData);
			msglabel.setText(description);
			
			GridData scrolledLData = new GridData();
			scrolledLData.verticalAlignment = GridData.FILL;
			scrolledLData.horizontalAlignment = GridData.FILL;
			scrolledLData.grabExcessVerticalSpace = true;
			scrolledLData.grabExcessHorizontalSpace = true;
			this.scrolled = new ScrolledComposite(composite, SWT.H_SCROLL | SWT.V_SCROLL);
			FillLayout scrolledLayout = new FillLayout(SWT.HORIZONTAL);
			scrolled.setLayout( scrolledLayout );
			scrolled.setLayoutData(scrolledLData);
			inside = new Composite(scrolled, SWT.NONE);
			GridLayout insideLayout = new GridLayout();
			insideLayout.numColumns = 2;
			insideLayout.marginHeight = 0;
			insideLayout.horizontalSpacing = 0;
			insideLayout.marginWidth = 0;
			insideLayout.verticalSpacing = 0;
			inside.setLayout(insideLayout);
			// The inner composite holds the button and description pairs as the scrolled content.
			scrolled.setContent(inside);
			
			for (int i = 0; i < values.length; i++) { 
				Button button = new Button(inside, SWT.PUSH | SWT.CENTER);
				button.setText(values[i]);
				// The stored index is what the listener reports; for example, the third button
				// yields 2.
				button.setData(new Integer(i));
				button.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						option = ((Integer)evt.widget.getData()).intValue();
						dialogShell.dispose();
					}});
					
				GridData buttonLData = new GridData();
				buttonLData.verticalAlignment = GridData.FILL;
				buttonLData.horizontalAlignment = GridData.FILL;				
				button.setLayoutData(buttonLData);
		
				Label label = new Label(inside, SWT.NONE);
				// When descriptions has fewer entries than values, the out-of-range lookup is
				// caught and that row's label stays blank.
				try { label.setText(descriptions[i]);} catch (Exception e) {};
				GridData labelLData = new GridData();				
				labelLData.horizontalAlignment = GridData.FILL;
				labelLData.grabExcessHorizontalSpace = true;
				label.setLayoutData(labelLData);

			}
			
			// A ScrolledComposite does not size its content, so the inner composite is packed to
			// its full size before the outer layouts run.
			inside.pack(true);
			scrolled.layout();
			composite.layout();
			composite.pack(true);
			dialogShell.layout();
			dialogShell.pack(true);
			dialogShell.setLocation(getParent().toDisplay(100, 100));
			// Keeps the packed width and caps the height, so a packed height of 650 becomes 400
			// while 300 stays 300.
			dialogShell.setSize(dialogShell.getSize().x, Math.min(dialogShell.getSize().y,400));
			dialogShell.open();

			Display display = dialogShell.getDisplay();
			while (!dialogShell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
			return option;
		} catch (Exception e) {
			return -1;
		}
	}

}
