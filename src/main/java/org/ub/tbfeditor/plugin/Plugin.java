/*
 * Holds the plugin name that subclasses set and getName returns.
 */
package org.ub.tbfeditor.plugin;

public abstract class Plugin implements IPlugin {

	protected String name;
	public String getName() {
		return this.name;
	}
   
        
	
}
