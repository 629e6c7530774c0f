/*
 * Callbacks through which TBFModel pushes file, sentence list, node, file status and modified flag
 * changes to registered views.
 */
package org.ub.tbfeditor.common;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

	public interface IModelListener {
		public void setFile(String filename);
		public void setSentenceList(NodeList sentlist);
		public void setNode(Node n);
		public void nodeChanged(Node n);
		public void fileStatusChanged();
		public void setModified(boolean isModified);
	}
