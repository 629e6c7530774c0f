package org.ub.tbfeditor.plugin;

import org.ub.tbfeditor.common.IModelListener;

/**
 * Interface for annotator tools which process a document via browse
 * process
 * 
 *
 */
public interface Annotator extends IModelListener {
	/**
	 * Tag current node 
	 */
	public void annotate ();
	/**
	 * Pass to next node to be processed
	 */
	public void setNext ();
	/**
	 * Pass to previous node to be processed
	 */
	public void setPrevious ();
}
