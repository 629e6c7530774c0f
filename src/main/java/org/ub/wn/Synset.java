/*
 * Holds one synset's offset, part-of-speech letter and gloss, plus a growable word list that the
 * constructor or addWord fills and getWords reads back.
 */
package org.ub.wn;

import java.util.ArrayList;
import java.util.Arrays;

public class Synset {

	public String offset;
	public char pos;
	public String gloss;
	private ArrayList<String> words;

	public Synset(String offset, char pos, String gloss, String[] words) {
		this.offset = offset;
		this.pos = pos;
		this.gloss = gloss;
		// The list is copied so that later addWord calls do not touch the caller's array.
		this.words = new ArrayList<String>(Arrays.asList(words));
	}

	public Synset(String offset, char pos, String gloss) {
		this.offset = offset;
		this.pos = pos;
		this.gloss = gloss;
		this.words = new ArrayList<String>();
	}

	public void addWord(String w) {
		words.add(w);
	}

	/**
	 * Builds a new array on each call.
	 */
	public String[] getWords() {
		return words.toArray(new String[0]);
	}
}
