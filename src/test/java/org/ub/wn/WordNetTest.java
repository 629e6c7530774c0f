/*
 * Checks the WordNet queries against the rows WordNetData loads once before all tests: synsets of
 * a lemma grouped with their variants, relations read from either end, statements closed after
 * each query, and switching languages. WordNet keeps its connection and language in static state
 * shared by all tests.
 */
package org.ub.wn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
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
		// Synsets are keyed by offset plus part of speech, e.g. "00001" and 'n' give "00001n".
		for (Synset s : WordNet.getFullSynsets("gat"))
			byOffset.put(s.offset + s.pos, s);
		// "gat" belongs to the two Catalan synsets 00001 and 00002.
		assertEquals(2, byOffset.size());
		Synset cat = byOffset.get("00001n");
		assertEquals("felí domèstic", cat.gloss);
		String[] words = cat.getWords();
		Arrays.sort(words);
		assertEquals(Arrays.asList("gat", "moix"), Arrays.asList(words));
		assertEquals(2, WordNet.getFullSynsets("gat", 'n').length);
		assertEquals(0, WordNet.getFullSynsets("gat", 'v').length);
		// An unknown lemma gives an empty array, not null.
		assertEquals(0, WordNet.getFullSynsets("gossa").length);
	}

	@Test
	void relationsInBothDirections() {
		WordNet.Relation[] up = WordNet.getRelations("00001", 'n');
		assertEquals(1, up.length);
		assertEquals("hypernym", up[0].relation);
		assertEquals("00001", up[0].sourceoffset);
		assertEquals("00003", up[0].targetoffset);
		// The same stored row read from its target end yields the inverse name, with source and
		// target swapped.
		WordNet.Relation[] down = WordNet.getRelations("00003", 'n');
		assertEquals(1, down.length);
		assertEquals("hyponym", down[0].relation);
		assertEquals("00003", down[0].sourceoffset);
		assertEquals("00001", down[0].targetoffset);
		assertEquals('n', down[0].targetpos);
	}

	@Test
	void queriesCloseTheirStatements() throws Exception {
		Connection real = WordNet.c;
		ArrayList<Statement> made = new ArrayList<Statement>();
		// The proxy forwards each Connection call to the real connection and records every
		// Statement it returns.
		WordNet.c = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					Object result = method.invoke(real, args);
					if (result instanceof Statement)
						made.add((Statement) result);
					return result;
				});
		try {
			WordNet.getFullSynsets("gat");
			WordNet.getRelations("00001", 'n');
		} finally {
			// Restored in finally so later tests never run through the proxy.
			WordNet.c = real;
		}
		// The two queries together create three statements.
		assertEquals(3, made.size());
		// This driver refuses any call on a closed statement.
		for (Statement s : made)
			assertThrows(SQLException.class, s::getMaxRows);
	}

	@Test
	void setLanguageSwitchesTheTables() {
		try {
			// "es" selects the tables prefixed "sp".
			WordNet.setLanguage("es");
			assertEquals("sp", WordNet.getLanguage());
			assertEquals("felino doméstico", WordNet.getFullSynsets("gato")[0].gloss);
			assertEquals(0, WordNet.getFullSynsets("gat").length);
			// An empty language falls back to Catalan.
			WordNet.setLanguage("");
			assertEquals("ca", WordNet.getLanguage());
			assertEquals(1, WordNet.getFullSynsets("moix").length);
		} finally {
			// Resets Catalan because other tests in this class rely on it.
			WordNet.setLanguage("ca");
		}
	}
}
