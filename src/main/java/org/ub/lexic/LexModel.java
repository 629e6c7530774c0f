/*
 * Holds the current selection in a home directory of lexic folders, each holding word XML files.
 * Each setter stores its value and then calls every registered listener in list order. setWord
 * first parses the file into a LexWordEntry, so a parse error stops before any listener is told,
 * though the new word is already stored.
 */
package org.ub.lexic;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/*
 * the homedir contains several lexic folders
 * each lexic folder contains word xml files
 * a word has senses
 * */

public class LexModel {
	private File homedir;
	private File lexic;
	private File word;
	private LexWordEntry entry;
	private LexType type;

	private ArrayList<ILexModelListener> listeners = new ArrayList<>();

	public LexModel(File homedir) {
		this.homedir = homedir;
	}
	
	public File getHomedir() {
		return homedir;
	}

	public void setHomedir(File homedir) {
		this.homedir = homedir;
		for (ILexModelListener l : listeners) {
			l.homedirChanged(homedir);
		}
	}
	
	public File getLexic() {
		return lexic;
	}

	public File[] getLexics() {
		// Keeps only subdirectories. File.listFiles returns null when homedir is not a readable
		// directory.
		File[] lexics = homedir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				return new File(file, name).isDirectory();
			}
		});

		return lexics;
	}
	
	public void setLexic(File lexic) {
		this.lexic = lexic;
		for (ILexModelListener l : listeners) {
			l.lexicChanged(lexic);
		}
	}

	public File getWord() {
		return word;
	}

	public File[] getWords() {
		// With no lexic chosen there are no words, so this returns an empty array rather than
		// null.
		if (lexic == null)
			return new File[0];

		File[] words = lexic.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				// The test is case-sensitive and needs no dot, so "notesxml" also passes.
				return name.endsWith("xml");
			}
		});

		return words;
	}

	public void setWord(File word) throws Exception {
		this.word = word;
		readDocument();
		for (ILexModelListener l : listeners) {
			l.wordChanged(word);
		}
	}
	
	public LexType getType() {
		return type;
	}

	/**
	 * Unlike the other setters, this notifies no listener.
	 */
	public void setType(LexType type) {
		this.type = type;
	}

	private void readDocument() throws Exception {
		entry = new LexWordEntry(word);
	}

	private enum LexType {
		VERB,
		NOM,
	}

}
