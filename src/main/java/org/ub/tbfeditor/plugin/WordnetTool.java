package org.ub.tbfeditor.plugin;

import org.eclipse.swt.widgets.Shell;
import org.ub.tbfeditor.common.ITBFui;
import org.ub.tbfeditor.common.TBFModel;
import org.ub.tbfeditor.ui.WordnetAnnotator;

/**
 * Plugin which asks for a lemma and displays occurrencies
 * on document tree to annotate them as senses
 * 
 *
 */
public class WordnetTool  extends Plugin implements IPlugin {

	public WordnetTool() {
		this.name = "Sense annotator by lema";
	}

	/**
	 * Opens the sense dialog and always returns true, whatever happens inside it.
	 */
	@Override
	public boolean execute(Shell parent, TBFModel model, ITBFui container) {
		WordnetAnnotator dlg = new WordnetAnnotator(parent, model, container);
        dlg.open();
        return true;
	}
	
}
