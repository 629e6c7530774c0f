package org.ub.wn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The WordNet queries against the MariaDB database of the tests. */
public class WordNetTest {

	@BeforeAll
	static void load() throws Exception {
		WordNetData.load();
	}

	@Test
	void fullSynsetsGroupTheVariantsOfEachSynset() {
		assertTrue(WordNet.isConnected());
		HashMap<String, Synset> byOffset = new HashMap<String, Synset>();
		for (Synset s : WordNet.getFullSynsets("gat"))
			byOffset.put(s.offset + s.pos, s);
		assertEquals(2, byOffset.size());
		Synset cat = byOffset.get("00001n");
		assertEquals("felí domèstic", cat.gloss);
		String[] words = cat.getWords();
		Arrays.sort(words);
		assertEquals(Arrays.asList("gat", "moix"), Arrays.asList(words));
		assertEquals(2, WordNet.getFullSynsets("gat", 'n').length);
		assertEquals(0, WordNet.getFullSynsets("gat", 'v').length);
		assertEquals(0, WordNet.getFullSynsets("gossa").length);
	}

	@Test
	void relationsInBothDirections() {
		WordNet.Relation[] up = WordNet.getRelations("00001", 'n');
		assertEquals(1, up.length);
		assertEquals("hypernym", up[0].relation);
		assertEquals("00001", up[0].sourceoffset);
		assertEquals("00003", up[0].targetoffset);
		WordNet.Relation[] down = WordNet.getRelations("00003", 'n');
		assertEquals(1, down.length);
		assertEquals("hyponym", down[0].relation);
		assertEquals("00003", down[0].sourceoffset);
		assertEquals("00001", down[0].targetoffset);
		assertEquals('n', down[0].targetpos);
	}

	@Test
	void setLanguageSwitchesTheTables() {
		try {
			WordNet.setLanguage("es");
			assertEquals("sp", WordNet.getLanguage());
			assertEquals("felino doméstico", WordNet.getFullSynsets("gato")[0].gloss);
			assertEquals(0, WordNet.getFullSynsets("gat").length);
			WordNet.setLanguage("");
			assertEquals("ca", WordNet.getLanguage());
			assertEquals(1, WordNet.getFullSynsets("moix").length);
		} finally {
			WordNet.setLanguage("ca");
		}
	}
}
