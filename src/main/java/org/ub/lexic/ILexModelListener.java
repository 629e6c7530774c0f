/*
 * Callbacks that LexModel calls after its home directory, lexic folder or word file changes.
 */
package org.ub.lexic;

import java.io.File;

public interface ILexModelListener {
	public void homedirChanged(File dir);
	public void lexicChanged(File lexic);
	public void wordChanged(File word);
}
