/*
 * Shows one WordNet synset in its own shell: an examples table stacked above a relations table,
 * both filled by setSynset from the WordNet class. The constructor builds every widget through
 * initGui, so setSynset can be called before open. open then shows the shell and blocks in an
 * event loop until the shell is disposed. Mouse-wheel listeners on the two tables pass keyboard
 * focus between them, so scrolling can flow from one list into the other.
 */
package org.ub.tbfeditor.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.java.manu.StringUtils;
import org.ub.wn.WordNet;

/*
 * Dialog showing the examples and relations of a WordNet synset
 */

public class WnSynsetDialog extends Dialog {

	private Shell dialogShell;

	private Group examplesgroup;
	private Table relationstable;
	private TableColumn synsetdescriptionid;
	private TableColumn relcolumn;
	private TableColumn synsetid;
	private TableColumn examplecolumn;
	private Table examplestable;
	private Group relsgroup;

	/**
	 * Connects to WordNet before filling the dialog, because setSynset queries it for examples,
	 * relations and words.
	 */
	public static void main(String[] args) {
		try {
			WordNet.connect();
			Display display = Display.getDefault();
			Shell shell = new Shell(display);
			WnSynsetDialog inst = new WnSynsetDialog(shell, SWT.NULL);
			inst.setSynset("10060259", 'n');
			inst.open();
			while (!inst.dialogShell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public WnSynsetDialog(Shell parent, int style) {
		super(parent, style);
		initGui();
	}

	/**
	 * Any exception during construction is only printed, which can leave later fields such as
	 * relationstable null.
	 */
	public void initGui() {
		try {
			Shell parent = getParent();
			dialogShell = new Shell(parent, SWT.NONE);
			GridLayout dialogShellLayout = new GridLayout();
			dialogShellLayout.makeColumnsEqualWidth = true;
			// GridLayout defaults to one column, so the examples group sits above the relations
			// group.
			dialogShell.setLayout(dialogShellLayout);
			dialogShell.layout();
			dialogShell.pack();
			dialogShell.setSize(763, 342);
			{
				examplesgroup = new Group(dialogShell, SWT.NONE);
				GridLayout examplesgroupLayout = new GridLayout();
				examplesgroupLayout.makeColumnsEqualWidth = true;
				examplesgroupLayout.horizontalSpacing = 0;
				examplesgroupLayout.marginHeight = 0;
				examplesgroupLayout.verticalSpacing = 0;
				examplesgroupLayout.marginWidth = 0;
				examplesgroup.setLayout(examplesgroupLayout);
				GridData examplesgroupLData = new GridData();
				examplesgroupLData.verticalAlignment = GridData.FILL;
				examplesgroupLData.horizontalAlignment = GridData.FILL;
				examplesgroupLData.grabExcessHorizontalSpace = true;
				examplesgroup.setLayoutData(examplesgroupLData);
				examplesgroup.setText("Examples");
				{
					GridData examplestableLData = new GridData();
					examplestableLData.verticalAlignment = GridData.FILL;
					examplestableLData.horizontalAlignment = GridData.FILL;
					examplestableLData.grabExcessHorizontalSpace = true;
					examplestableLData.grabExcessVerticalSpace = true;
					examplestable = new Table(examplesgroup, SWT.NONE);
					examplestable.setLayoutData(examplestableLData);
					examplestable.setDragDetect(false);
					{
						examplecolumn = new TableColumn(examplestable, SWT.NONE);
						examplecolumn.setText("Example");
						examplecolumn.setWidth(85);
					}
					examplestable
							.addMouseWheelListener(new MouseWheelListener() {
								public void mouseScrolled(MouseEvent evt) {
									ScrollBar sb = examplestable
											.getVerticalBar();
									// A negative count is a downward scroll; the bar is at the
									// bottom when selection plus thumb reaches maximum, e.g.
									// maximum 100, thumb 20, selection 80 gives 100 >= 100, so
									// focus moves to the relations table below.
									if (evt.count < 0
											&& sb.getSelection() + sb.getThumb() >= sb
													.getMaximum()) {
										relationstable.setFocus();
										System.err
												.println("Change focus to relations");
									}
								}
							});
				}
			}
			{
				relsgroup = new Group(dialogShell, SWT.NONE);
				GridLayout relsgroupLayout = new GridLayout();
				relsgroupLayout.makeColumnsEqualWidth = true;
				relsgroupLayout.horizontalSpacing = 0;
				relsgroupLayout.marginWidth = 0;
				relsgroupLayout.verticalSpacing = 0;
				relsgroupLayout.marginHeight = 0;
				relsgroup.setLayout(relsgroupLayout);
				GridData relsgroupLData = new GridData();
				relsgroupLData.verticalAlignment = GridData.FILL;
				relsgroupLData.horizontalAlignment = GridData.FILL;
				// Only the relations group grabs vertical space, so extra shell height goes to the
				// relations table rather than the examples.
				relsgroupLData.grabExcessHorizontalSpace = true;
				relsgroupLData.grabExcessVerticalSpace = true;
				relsgroup.setLayoutData(relsgroupLData);
				relsgroup.setText("Relations");
				{
					GridData relationstableLData = new GridData();
					relationstableLData.verticalAlignment = GridData.FILL;
					relationstableLData.horizontalAlignment = GridData.FILL;
					relationstableLData.grabExcessHorizontalSpace = true;
					relationstableLData.grabExcessVerticalSpace = true;
					relationstable = new Table(relsgroup, SWT.NONE);
					relationstable.setLayoutData(relationstableLData);
					{
						relcolumn = new TableColumn(relationstable, SWT.NONE);
						relcolumn.setText("Relation");
						relcolumn.setWidth(120);
					}
					{
						synsetid = new TableColumn(relationstable, SWT.NONE);
						synsetid.setText("Synset");
						synsetid.setWidth(80);
					}
					{
						synsetdescriptionid = new TableColumn(relationstable,
								SWT.NONE);
						synsetdescriptionid.setText("Description");
						synsetdescriptionid.setWidth(60);
					}
					relationstable
							.addMouseWheelListener(new MouseWheelListener() {
								public void mouseScrolled(MouseEvent evt) {
									// The reverse hand-off: scrolling up while the first row is
									// already at the top sends focus back to the examples table.
									if (((Table) evt.widget).getTopIndex() == 0) {
										if (evt.count > 0) {
											examplestable.setFocus();
											System.err
													.println("Change focus to examples");
										}
									}
								}
							});
				}
			}
			setLocation(100, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocks the caller, dispatching events until the shell is disposed; focus starts on the
	 * relations table.
	 */
	public void open() {
		Display display = dialogShell.getDisplay();
		dialogShell.open();
		relationstable.setFocus();
		while (!dialogShell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	public void setLocation(int x, int y) {
		// Treats x and y as relative to the parent shell and converts them to screen coordinates
		// before placing the dialog.
		dialogShell.setLocation(getParent().toDisplay(x, y));
	}

	public void close() {
		// Hides without disposing, so the tables survive for another setSynset call and isDisposed
		// stays false.
		dialogShell.setVisible(false);
	}

	/**
	 * Clears and refills both tables for the synset given by offset and part of speech; a
	 * placeholder row is shown when WordNet returns nothing.
	 */
	public void setSynset(String offset, char pos) {
		examplestable.removeAll();
		String[] examples = WordNet.getExamples(offset, pos);
        // The placeholder stays in the examples table so an empty result is visible rather than a
        // blank table.
        if ( examples.length == 0 ) {
        	examples = new String[]{"No examples found"};
        }
		for (String e : examples) {
			TableItem ti = new TableItem(examplestable, SWT.NONE);
			ti.setText(0, e);
		}
		examplecolumn.setWidth(200);
		WordNet.Relation[] rels = WordNet.getRelations(offset, pos);
		relationstable.removeAll();
        if ( rels.length == 0 ) {
        	TableItem ti = new TableItem(relationstable, SWT.NONE);
    		ti.setText(0, "Not found");
        }
		for (WordNet.Relation r : rels) {
			TableItem ti = new TableItem(relationstable, SWT.NONE);
			ti.setText(0, r.relation);
			// The target offset and its part-of-speech character are joined as one text, for
			// example an offset followed by n.
			ti.setText(1, r.targetoffset + "" + r.targetpos);
			// The description column lists the member words of the target synset, separated by
			// commas.
			ti.setText(2, StringUtils.join(", ", WordNet.getWords(
					r.targetoffset, r.targetpos)));
		}
		// Resizes the description column to fit the longest text just inserted.
		synsetdescriptionid.pack();
	}

	public boolean isDisposed() {
		return dialogShell.isDisposed();
	}

	public boolean getVisible() {
		return dialogShell.getVisible();
	}

}
