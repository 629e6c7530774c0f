/*
 * Services the model and editing code ask of the user interface: file and directory choosers,
 * prompts, warnings, an SFTP progress monitor, the current tree operator and column decorator, and
 * tree selection and navigation.
 */
package org.ub.tbfeditor.common;

import com.jcraft.jsch.SftpProgressMonitor;

import org.ub.tbfeditor.plugin.TreeColumnDecorator;
import org.w3c.dom.Node;

public interface ITBFui {
	String askForFile(String title, String[] extensions, String startDir);
	String askForDirectory(String title, String startDir);
	String prompt(String title);
	String prompt(String title, String value);
	String prompt(String title, String initialValue, boolean fileExists);
	boolean warn(String msg);
	SftpProgressMonitor getProgressDialog();
	/**
	 * TBFModel calls this when its document is modified, before loading another file or uploading.
	 */
	boolean saveChangesIfDesired();
	String getOption(String question, String[] options, String[] details);
	void resetOperator();
	ITreeOperation getOperator();
	public TreeColumnDecorator getDecorator();
	void closeCurrentAnnotator();
	Node[] getSelectedTreeNodes();
	void setNextNode(boolean includesubtrees); 
	void setPrevNode(boolean includesubtrees);
}
