/*
 * Builds a lexicon home in the working directory holding one folder, a stray text file and two
 * word files, then drives LexModel through choosing a lexicon and a word. No words are listed
 * before a lexicon is chosen, and the stray file does not count as a lexicon.
 */
package org.ub.lexic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 30: lexicon folders, word files and a word's senses. */
public class LexModelTest {

	@Test
	void listsLexiconsWordsAndSenses() throws Exception {
		File home = new File("lexicons").getAbsoluteFile();
		File verbs = new File(home, "verbs");
		verbs.mkdirs();
		new File(home, "notes.txt").createNewFile();
		File word = new File(verbs, "menjar.xml");
		Files.write(word.toPath(), "<entry><sense id=\"1\"/><frame><sense id=\"2\"/></frame></entry>".getBytes(StandardCharsets.UTF_8));
		// An unclosed root, so this file is still listed as a word but cannot be selected.
		Files.write(new File(verbs, "broken.xml").toPath(), "<entry>".getBytes(StandardCharsets.UTF_8));
		LexModel m = new LexModel(home);
		assertEquals(0, m.getWords().length);
		assertEquals(1, m.getLexics().length);
		m.setLexic(m.getLexics()[0]);
		assertEquals(2, m.getWords().length);
		m.setWord(word);
		assertSame(word, m.getWord());
		// Two senses: one directly under entry and one nested inside frame, so nested senses count
		// too.
		assertEquals(2, new LexWordEntry(word).getSenses().length);
		assertThrows(Exception.class, () -> m.setWord(new File(verbs, "broken.xml")));
	}
}
