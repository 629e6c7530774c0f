package org.ub.tbfeditor.plugin;

import org.eclipse.swt.widgets.Shell;
import org.ub.tbfeditor.common.ITBFui;
import org.ub.tbfeditor.common.TBFModel;

/**
 * Simple interface for plugins
 * 
 *
 */
public interface IPlugin {
	/**
	 * Get the name of this plugin
	 * @return a string with the name of this plugin
	 */
	public String getName();
	/**
	 * Execute plugin
	 * @param parent the parent graphic component for any swt dialog created
	 * @param model the model which the plugin must use
	 * @param container the container which acts as overall "controller" 
	 * @return true if plugin execution finished with success or false if execution had errors
	 */
	public boolean execute(Shell parent,TBFModel model,ITBFui container);
}
