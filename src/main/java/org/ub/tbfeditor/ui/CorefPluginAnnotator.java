/*
 * Drives a coreference annotation panel for the currently selected document node, reading and
 * writing the node's "entity", "mention", "coreftype", "corefsubtype", "entityref", "homophoricDD"
 * and "title" attributes through the UI operator. initTools builds the widgets once; after that,
 * setDocument and nodeChanged rebuild the entity and mention tables from the model's possible
 * values, and setNode re-syncs buttons, table selections and the content header. Every user
 * choice, whether a table row, a radio button or a check button, writes to the current node and
 * then refreshes the buttons, whose enabled state depends on the node already having an "entity".
 */
package org.ub.tbfeditor.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.cloudgarden.resource.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.ub.tbfeditor.common.AttributeData;
import org.ub.tbfeditor.common.ITBFui;
import org.ub.tbfeditor.common.Mention;
import org.ub.tbfeditor.common.TBFModel;
import org.ub.tbfeditor.common.TBFNode;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class CorefPluginAnnotator extends UiAnnotator {

	
	private Composite annotation_panel;
	private TableColumn anotatecontentcolumn;
	private TableColumn anotateentitycolumn;
	private Table annotateentitytable;
	private Group yesnopanel;
	private Group entityreftype;
	private Group subtypepanel;
	private Group typepanel;
	private Group annotationgroup;
	private TableColumn entitycolumn;
	private TableColumn mentioncolumn;
	private TableColumn contentcolumn;
	private SashForm thepanel;
	private StyledText nodecontent;
	private Group group1;
	private Table mentiontable;
	
	/**
	 * Maps each attribute name to the buttons fillPane created for it; a one-element list is read
	 * by resetAnnotationButtons as a yes/no check button, longer lists as radio groups keyed by
	 * their "value" data.
	 */
	private HashMap<String,ArrayList<Button>> attributebuttons;
	
	
	/**
	 * Mentions with their entity ids, read from the document's user data under "corefdatamentions"
	 * on each resetMentionsEntities; assignToSelected uses it to copy a mention's entity onto the
	 * node.
	 */
	private ArrayList<Mention> mentionswithid;
	
	public CorefPluginAnnotator(ITBFui ui, TBFModel model) {
		super(ui, model);
		attributebuttons = new HashMap<String,ArrayList<Button>>();
	}

	public void annotate() {
		

	}

	@Override
	public void resetAnnotation() {
		
		// The owner document is registered with the operator before the removals below.
		ui.getOperator().registerOperation(getCurrent().getOwnerDocument());
		TBFNode.removeAttribute(getCurrent(), "entity");
		TBFNode.removeAttribute(getCurrent(), "mention");
		TBFNode.removeAttribute(getCurrent(), "homophoricDD");
		TBFNode.removeAttribute(getCurrent(), "coreftype");
		TBFNode.removeAttribute(getCurrent(), "corefsubtype");
		TBFNode.removeAttribute(getCurrent(), "title");
		// Unlike the five attributes above, "entityref" is removed through the operator rather
		// than directly on the node.
		ui.getOperator().removeAttribute(getCurrent(),"entityref",false);
		
	}

	@Override
	public void initTools() throws Exception {
		
		GridLayout thisLayout = new GridLayout();
		thisLayout.makeColumnsEqualWidth = true;
		thisLayout.marginWidth = 1;
		thisLayout.marginHeight = 1;
		thisLayout.horizontalSpacing = 1;
		thisLayout.verticalSpacing = 1;
		tools.setLayout(thisLayout);
		
// EMPIEZA SETEO DE VENTANA Y ESTRUCTURA	
		{
			annotation_panel = new Composite(tools, SWT.NONE);
			GridLayout annotation_panelLayout = new GridLayout();
			annotation_panelLayout.makeColumnsEqualWidth = true;
			annotation_panelLayout.marginWidth = 1;
			annotation_panelLayout.marginHeight = 1;
			annotation_panelLayout.horizontalSpacing = 1;
			annotation_panelLayout.verticalSpacing = 1;
			annotation_panel.setLayout(annotation_panelLayout);
			annotation_panel.setSize(410, 239);
			{
				GridData sashForm1LData = new GridData();
				sashForm1LData.verticalAlignment = GridData.FILL;
				sashForm1LData.horizontalAlignment = GridData.FILL;
				sashForm1LData.grabExcessVerticalSpace = true;
				sashForm1LData.grabExcessHorizontalSpace = true;
				// A vertical sash stacks four children in order: the node content group, the
				// annotation group, the entity table and the mention table.
				thepanel = new SashForm(annotation_panel, SWT.NONE);
				GridLayout sashForm1Layout = new GridLayout();
				sashForm1Layout.makeColumnsEqualWidth = true;
				thepanel.setLayout(sashForm1Layout);
				thepanel.setLayoutData(sashForm1LData);
				thepanel.setOrientation(SWT.VERTICAL);
				{
					group1 = new Group(thepanel, SWT.NONE);
					FillLayout group1Layout = new FillLayout(org.eclipse.swt.SWT.HORIZONTAL);
					group1.setLayout(group1Layout);
					{
						GridData group1LData = new GridData();
						group1.setLayoutData(group1LData);
					}
					group1.setText("Selected node content");
					{
						nodecontent = new StyledText(group1, SWT.NONE);
						// The header text needs a current node, so it is only filled here when one
						// exists; later nodes fill it through setNode.
						if(getCurrent()!=null){
							setNodeContent();
						}
					}
				}
				{
					annotationgroup = new Group(thepanel, SWT.NONE);
					GridLayout annotationgroupLayout = new GridLayout();
					annotationgroupLayout.numColumns = 4;
					annotationgroupLayout.makeColumnsEqualWidth = true;
					annotationgroupLayout.marginWidth = 1;
					annotationgroupLayout.marginHeight = 1;
					annotationgroupLayout.horizontalSpacing = 1;
					annotationgroupLayout.verticalSpacing = 1;
					annotationgroup.setLayout(annotationgroupLayout);
					{
						GridData annotationgroupLData = new GridData();
						annotationgroup.setLayoutData(annotationgroupLData);
					}
					annotationgroup.setText("Annotate");
					{
						typepanel = new Group(annotationgroup, SWT.NONE);
						GridLayout typepanelLayout = new GridLayout();
						typepanelLayout.makeColumnsEqualWidth = true;
						typepanel.setLayout(typepanelLayout);
						{
							GridData typepanelLData = new GridData();
							typepanelLData.verticalAlignment = GridData.FILL;
							typepanelLData.horizontalAlignment = GridData.FILL;
							typepanelLData.grabExcessHorizontalSpace = true;
							typepanel.setLayoutData(typepanelLData);
						}
						typepanel.setText("coreftype");
					}
					{
						subtypepanel = new Group(annotationgroup, SWT.NONE);
						GridLayout subtypepanelLayout = new GridLayout();
						subtypepanelLayout.makeColumnsEqualWidth = true;
						subtypepanel.setLayout(subtypepanelLayout);
						{
							GridData subtypepanelLData = new GridData();
							subtypepanelLData.verticalAlignment = GridData.FILL;
							subtypepanelLData.horizontalAlignment = GridData.FILL;
							subtypepanelLData.grabExcessHorizontalSpace = true;
							subtypepanel.setLayoutData(subtypepanelLData);
						}
						subtypepanel.setText("corefsubtype");
					}
					{
						entityreftype = new Group(annotationgroup, SWT.NONE);
						GridLayout entityreftypeLayout = new GridLayout();
						entityreftypeLayout.makeColumnsEqualWidth = true;
						entityreftype.setLayout(entityreftypeLayout);
						{
							GridData entityreftypeLData = new GridData();
							entityreftypeLData.verticalAlignment = GridData.FILL;
							entityreftypeLData.horizontalAlignment = GridData.FILL;
							entityreftypeLData.grabExcessHorizontalSpace = true;
							entityreftypeLData.grabExcessVerticalSpace = true;
							entityreftype.setLayoutData(entityreftypeLData);
						}
						entityreftype.setText("entityref");
					}
					{
						yesnopanel = new Group(annotationgroup, SWT.NONE);
						GridLayout yesnopanelLayout = new GridLayout();
						yesnopanelLayout.makeColumnsEqualWidth = true;
						yesnopanel.setLayout(yesnopanelLayout);
						{
							GridData yesnopanelLData = new GridData();
							yesnopanelLData.verticalAlignment = GridData.FILL;
							yesnopanelLData.horizontalAlignment = GridData.FILL;
							yesnopanelLData.grabExcessHorizontalSpace = true;
							yesnopanelLData.grabExcessVerticalSpace = true;
							yesnopanel.setLayoutData(yesnopanelLData);
						}
						yesnopanel.setText("other attributes");
					}
					// Each call adds widgets to the given panel and registers them in
					// attributebuttons; the two yes/no attributes share one panel but get separate
					// entries.
					fillPane(typepanel, "coreftype");
					fillPane(subtypepanel, "corefsubtype");
					fillPane(entityreftype, "entityref");
					fillPane(yesnopanel, "homophoricDD");
					fillPane(yesnopanel, "title");
				}
				{
					annotateentitytable = new Table(thepanel, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
					annotateentitytable.setHeaderVisible(true);
					{
						GridData annotateentitytableLData = new GridData();
						annotateentitytableLData.horizontalAlignment = GridData.FILL;
						annotateentitytableLData.grabExcessHorizontalSpace = true;
						annotateentitytable.setLayoutData(annotateentitytableLData);
					}
					annotateentitytable.setLinesVisible(true);
					// Assigning first and then refreshing matters: resetAnnotationButtons enables
					// the buttons only once the node has an "entity", which this selection may
					// just have set.
					annotateentitytable.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent evt) {
							TableItem ti = (TableItem) evt.item;
							// Rows carry "value" and "attribute" data set in fillAttributeTable,
							// so the same widget-based assignToSelected serves both tables and the
							// radio buttons.
							assignToSelected(ti);
							resetMentionsEntities();
							resetAnnotationButtons();
						}
					});
					{
						anotateentitycolumn = new TableColumn(annotateentitytable, SWT.NONE);
						anotateentitycolumn.setText("entity");
						anotateentitycolumn.setWidth(60);
					}
					{
						anotatecontentcolumn = new TableColumn(annotateentitytable, SWT.NONE);
						anotatecontentcolumn.setText("content");
						anotatecontentcolumn.setWidth(60);
					}
				}
				{
					GridData mentiontableLData = new GridData();
					mentiontableLData.verticalAlignment = GridData.FILL;
					mentiontableLData.horizontalAlignment = GridData.FILL;
					mentiontableLData.grabExcessHorizontalSpace = true;
					mentiontableLData.grabExcessVerticalSpace = true;
					mentiontable = new Table(thepanel, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
					mentiontable.setLayoutData(mentiontableLData);
					mentiontable.setHeaderVisible(true);
					mentiontable.setLinesVisible(true);
					mentiontable.addListener (SWT.EraseItem, CorefAnnotator.BACKGROUND_FOR_SELECTION_LISTENER);
					{
						mentioncolumn = new TableColumn(mentiontable, SWT.NONE);
						mentioncolumn.setText("mention");
						mentioncolumn.setWidth(60);
					}
					{
						contentcolumn = new TableColumn(mentiontable, SWT.NONE);
						contentcolumn.setText("content");
						contentcolumn.setWidth(60);
					}
					mentiontable.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent evt) {
							TableItem ti = (TableItem) evt.item;
							assignToSelected(ti);
							resetMentionsEntities();
							resetAnnotationButtons();
						}
					});
				}
			}
		}
		// Tables are filled only after both exist, since resetMentionsEntities writes to each of
		// them.
		resetMentionsEntities();
		tools.layout();
	}
	
	/*
	 * Yes/no attributes get a single check button, all others one radio button per value.
	 */
	public void fillPane(Composite parent,String attribute){
		// On a lookup failure the attribute gets no buttons and no attributebuttons entry, so
		// resetAnnotationButtons simply skips it.
		AttributeData data;
		try {
			data = model.getPossibleAttributeValues(model.d.getDocumentElement(), attribute);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		
		ArrayList<Button> valuesbutton = new ArrayList<Button>();
		
		if(model.getAttributeValueType(attribute)!=TBFModel.ATTRIBUTE_YES_NO){
			// Starts empty and is never reassigned here, so the selection check below matches only
			// an empty value; the real selection state comes from resetAnnotationButtons.
			String currentvalue = "";
			String values[] = data.getValues();
			String descriptions[] = data.getDescriptions();
			
			for (int i = 0; i < values.length; i++) {
				Button button = new Button(parent, SWT.RADIO| SWT.CENTER);
				button.setText(values[i]);
				// The "value" and "attribute" data are what assignToSelected(Widget) reads back
				// when the radio is clicked.
				button.setData("value", values[i]);
				button.setData("attribute", attribute);
				// Descriptions are indexed in parallel with values, so both arrays are expected to
				// have the same length.
				button.setToolTipText(descriptions[i]);
				button.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						assignToSelected(evt.widget);
						resetAnnotationButtons();
					}
				});
				valuesbutton.add(button);
				if(currentvalue.equalsIgnoreCase(values[i])){
					button.setSelection(true);
				}
				{
					GridData buttonLData = new GridData();
					buttonLData.verticalAlignment = GridData.FILL;					
					buttonLData.grabExcessHorizontalSpace = true;
					button.setLayoutData(buttonLData);
				}
			}
		} else{
			final Button button = new Button(parent, SWT.CHECK| SWT.CENTER);
			button.setText(attribute);
			button.setData("attribute", attribute);
			button.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					// The check button has no "value" data, so instead of going through
					// assignToSelected it writes "yes" or "no" straight from its selection state.
					String attribute = (String)evt.widget.getData("attribute");
					if(((Button)evt.widget).getSelection())
						ui.getOperator().newAttribute(getCurrent(), attribute, "yes",true);
					else
						ui.getOperator().newAttribute(getCurrent(), attribute, "no",true);
					resetAnnotationButtons();
				}
			});
			valuesbutton.add(button);
			{
				GridData buttonLData = new GridData();
				buttonLData.verticalAlignment = GridData.FILL;					
				buttonLData.grabExcessHorizontalSpace = true;
				button.setLayoutData(buttonLData);
			}
		}
		
		
		// A second call for the same attribute replaces the earlier button list in the map.
		attributebuttons.put(attribute, valuesbutton);
	}
	
	/**
	 * Reads the attribute/value pair stored on a table row or radio button and delegates; nothing
	 * happens when no node is selected.
	 */
	public void assignToSelected(Widget item) {
		if(getCurrent()==null)
			return;
		String value = (String)item.getData("value");
		String attribute = (String)item.getData("attribute");	
		
		assignToSelected(attribute, value);
	}
	
	public void assignToSelected(String attribute, String value) {
		if(getCurrent()==null)
			return;
		// Choosing a mention first copies that mention's entity id onto the node; with duplicate
		// mention ids the last match in the list wins.
		if(attribute.equals("mention")){
			// give the node the entity of the chosen mention
			for(Mention m : mentionswithid){
				if(m.mentionid.equals(value)){
					ui.getOperator().newAttribute(getCurrent(),"entity",m.entityid);
				}
			}
			// If no mention matched and the node had no entity before, a warning is shown and the
			// mention is not written.
			if(!TBFNode.hasAttribute(getCurrent(),"entity")){
				ui.warn("Abans d'assignar una menció nova, hauríeu d'assignar una entitat");
				return;				
			}
				
		}
		ui.getOperator().newAttribute(getCurrent(), attribute, value);		
	}
	
	/**
	 * Rebuilds both tables from the model's current possible values and reloads the mention list;
	 * any exception leaves the tables and list as they were.
	 */
	private void resetMentionsEntities(){
		try {
			
			AttributeData entityvalues = model.getPossibleAttributeValues(model.d.getDocumentElement(), "entity");
			AttributeData mentionvalues = model.getPossibleAttributeValues(model.d.getDocumentElement(), "mention");
			
			fillAttributeTable(annotateentitytable, entityvalues,"entity");
			fillAttributeTable(mentiontable, mentionvalues,"mention");
			
			mentionswithid = (ArrayList<Mention>)model.d.getUserData("corefdatamentions");
			
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Replaces all rows of the table with one row per possible value: column 0 shows the value,
	 * column 1 the description with its attribute prefix stripped.
	 */
	private void fillAttributeTable(Table t,AttributeData data,String attribute){
		String values[] = data.getValues();
		String descs[] = data.getDescriptions();
		t.removeAll();
		for (int i = 0; i < values.length; i++) {
			TableItem ti = new TableItem(t,0);
			ti.setData("value",values[i]);
			ti.setData("attribute",attribute);
			// The regex removes the attribute name, optional digits and a dash with surrounding
			// spaces, so for attribute "entity" the description "entity12 - John" shows as "John".
			ti.setText(new String[]{
					values[i],
					descs[i].replaceFirst(attribute+"\\d*\\s*-\\s*", "")
			});
			
			// Descriptions of the form "> New ..." are highlighted in red across both columns; for
			// example "> New entity..." matches, while "New entity..." does not because it lacks
			// the leading ">".
			if(descs[i].matches("\\>\\s*New.*\\.\\.\\.")){
				ti.setBackground(0,SWTResourceManager.getColor(255,100,100));
				ti.setBackground(1,SWTResourceManager.getColor(255,100,100));
			}
		}
		// Columns are packed after all rows exist so their widths fit the longest text.
		for (TableColumn tc : t.getColumns()) {
			tc.pack();
		}
	}
	
	/**
	 * Makes every registered button reflect the current node's attribute values, and enables them
	 * only when the node has an "entity".
	 */
	private void resetAnnotationButtons(){
		boolean attributesenabled = TBFNode.hasAttribute(getCurrent(),"entity");
		for (String attribute : attributebuttons.keySet()) {
			String value = TBFNode.getAttribute(getCurrent(), attribute);
			List<Button> buttons = attributebuttons.get(attribute);
			// A single-button list is taken to be a yes/no check, selected only for the exact
			// value "yes"; a radio attribute with only one possible value would be handled the
			// same way.
			if(buttons.size()==1){
				buttons.get(0).setSelection(value.equals("yes"));
				buttons.get(0).setEnabled(attributesenabled);
			}
			else{
				for (final Button b : buttons) {
					
					// Exactly the radio whose "value" data equals the node's value is selected, so
					// a node value not among the buttons leaves all of them cleared.
					b.setSelection(value.equals((String)b.getData("value")));
					b.setEnabled(attributesenabled);
				}
			}
		}
	}
	
	public void fileStatusChanged() {}
	
	public void setFile(String file) {}
	
	public void setModified(boolean modified) {}
	
	
	@Override
	public void nodeChanged(Node node) {
		super.nodeChanged(node);
		// The attribute's possible values can change with the node, so both tables are rebuilt.
		this.resetMentionsEntities();
	}
	
	@Override
	public void setDocument(Document document) {
		super.setDocument(document);
		resetMentionsEntities();
	}
	
	@Override
	public void setNode(Node node) {
		super.setNode(node);
		// Before initTools has created the widgets, only the base class state is updated.
		if(tools!=null){
			resetAnnotationButtons();
			resetSelectedMetionEntity();
			setNodeContent();
		}		
	}

	public void setNodeContent(){
		// The node name is shown in parentheses ahead of its "wd" text, gathered recursively from
		// the node.
		String nodename = "("+getCurrent().getNodeName()+") ";
		StyleRange range=new StyleRange();
		range.fontStyle=SWT.BOLD;
		range.foreground = SWTResourceManager.getColor(255, 180, 0);
		range.start=0;
		// The length excludes the trailing space, so for node name "np" the prefix "(np) " has
		// length 5 and the bold orange range covers the four characters "(np)".
		range.length=nodename.length()-1;
		nodecontent.setText(nodename+TBFNode.getAttributeRecursive(getCurrent(),"wd"));
		nodecontent.setStyleRange(range);
	}
	
	/**
	 * Highlights the entity and mention table rows whose first column equals the node's current
	 * attribute values.
	 */
	private void resetSelectedMetionEntity(){
		String entity = TBFNode.getAttribute(getCurrent(), "entity");
		resetSelected(annotateentitytable, entity);
		
		String mention = TBFNode.getAttribute(getCurrent(), "mention");
		resetSelected(mentiontable, mention);
	}
	
	/**
	 * Each match replaces the table's selection, so when several rows share the value the last one
	 * ends up selected.
	 */
	private void resetSelected(Table t,String value){
		for (TableItem ti : t.getItems()) {
			if(ti.getText(0).equals(value)){
				t.setSelection(ti);
			}
		}
	}
}
