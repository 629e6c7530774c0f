/*
 * Menu plugin that opens the coreference annotation dialog on the current model.
 */
package org.ub.tbfeditor.plugin;

import org.eclipse.swt.widgets.Shell;
import org.ub.tbfeditor.common.ITBFui;
import org.ub.tbfeditor.common.TBFModel;
import org.ub.tbfeditor.ui.CorefAnnotator;

/**
 * Plugin for starting coreference tagging
 * 
 *
 */
public class CoreferenceTool  extends Plugin implements IPlugin {

	public CoreferenceTool() {
		name = "Coreference annotator";
	}

	@Override
	public boolean execute(Shell parent, TBFModel model,
			ITBFui container) {
		CorefAnnotator cra = new CorefAnnotator(parent,model,container);
		cra.open();
		// Reports false even when the dialog opened and returned normally.
		return false;
	}
}
