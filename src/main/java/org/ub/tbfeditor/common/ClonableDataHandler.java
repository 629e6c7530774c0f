package org.ub.tbfeditor.common;

import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

public class ClonableDataHandler implements UserDataHandler {

	@Override
	public void handle(short operation, String key, Object data, Node src, Node dst) {
		if (operation == UserDataHandler.NODE_CLONED
				||operation == UserDataHandler.NODE_IMPORTED
				||operation == UserDataHandler.NODE_RENAMED && dst != null) {
			// The data is attached to the new node with this handler, so copies made from that
			// copy carry it too. A node renamed in place (dst null) keeps its own data.
			dst.setUserData(key, data, this);
		}
	}
}
