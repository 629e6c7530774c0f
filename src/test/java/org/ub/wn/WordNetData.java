/*
 * Empties every table the tests touch, then runs each ROWS statement with its parameters bound as
 * strings, and finally selects Catalan. Deleting first lets load run again for each test class or
 * test without duplicating rows. WordNet.connect must succeed before anything else, since every
 * statement goes through WordNet.c.
 */
package org.ub.wn;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;

/**
 * Connects WordNet with the settings given to the tests (wordnet.server, wordnet.user,
 * wordnet.password) and loads a few synsets of Catalan and Spanish, their text stored as the code
 * reads it: UTF-8 bytes as Latin-1 characters.
 */
public class WordNetData {

	/**
	 * Element 0 is the SQL; elements 1 onward fill its placeholders in order. Relation 1 names
	 * hypernym with inverse hyponym, and "gat" is a variant of two Catalan synsets, 00001 and
	 * 00002.
	 */
	static final String[][] ROWS = {
			{ "insert into wei_relations (id, name, inverse) values (?, ?, ?)", "1", "hypernym", "hyponym" },
			{ "insert into wei_en16_synset values (?, ?, ?)", "00001", "n", "domestic feline" },
			{ "insert into wei_cawn_synset values (?, ?, ?)", "00001", "n", "felí domèstic" },
			{ "insert into wei_cawn_synset values (?, ?, ?)", "00002", "n", "home astut" },
			{ "insert into wei_cawn_synset values (?, ?, ?)", "00003", "n", "animal" },
			{ "insert into wei_cawn_variant values (?, ?, ?)", "gat", "00001", "n" },
			{ "insert into wei_cawn_variant values (?, ?, ?)", "moix", "00001", "n" },
			{ "insert into wei_cawn_variant values (?, ?, ?)", "gat", "00002", "n" },
			{ "insert into wei_cawn_variant values (?, ?, ?)", "animal", "00003", "n" },
			{ "insert into wei_cawn_examples values (?, ?, ?)", "00001", "n", "el gat dorm" },
			{ "insert into wei_cawn_relation values (?, ?, ?, ?, ?)", "1", "00001", "n", "00003", "n" },
			{ "insert into wei_spwn_synset values (?, ?, ?)", "00001", "n", "felino doméstico" },
			{ "insert into wei_spwn_variant values (?, ?, ?)", "gato", "00001", "n" } };

	public static void load() throws Exception {
		WordNet.connect();
		// Must list every table ROWS inserts into, or a second load adds another copy of that
		// table's rows.
		for (String t : new String[] { "wei_relations", "wei_en16_synset", "wei_cawn_synset", "wei_cawn_variant",
				"wei_cawn_examples", "wei_cawn_relation", "wei_spwn_synset", "wei_spwn_variant" })
			WordNet.c.prepareStatement("delete from " + t).executeUpdate();
		for (String[] row : ROWS) {
			PreparedStatement s = WordNet.c.prepareStatement(row[0]);
			for (int i = 1; i < row.length; i++)
				s.setString(i, new String(row[i].getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
			s.executeUpdate();
		}
		// Catalan is set last so every test starts in Catalan, whatever language an earlier test
		// left.
		WordNet.setLanguage("ca");
	}
}
