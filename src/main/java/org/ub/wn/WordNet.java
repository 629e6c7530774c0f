/*
 * Looks up synsets, words, examples and relations in a MySQL WordNet database through one shared
 * static connection. connect must succeed before the lookups. Without it, getFullSynsets returns
 * an empty result and the other lookups fail inside query2array. Every lookup goes through
 * query2array, which binds parameters and turns each result row into a map keyed by column label.
 * setLanguage rewrites the shared table names, so it changes what every later query reads. The pos
 * value 'x' means that any part of speech matches.
 */
package org.ub.wn;

import com.mysql.jdbc.jdbc2.optional.MysqlConnectionPoolDataSource;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class WordNet {

	/**
	 * The shared connection. It is set only by connect, and lookups read it without locking.
	 */
	static Connection c;

	/**
	 * The initial table names match what setLanguage("ca") would produce.
	 */
	static String language = "ca";

	static String vartable = "wei_cawn_variant";
	static String syntable = "wei_cawn_synset";
	static String exampletable = "wei_cawn_examples";
	static String toilitable = "wei_cawn_to_ili";
	static String reltable = "wei_cawn_relation";

	public static class Relation {
		public String relation;
		public String sourceoffset;
		public char sourcepos;
		public String targetoffset;
		public char targetpos;

		public Relation(String relation, String sourceoffset, char sourcepos, String targetoffset, char targetpos) {
			this.relation = relation;
			this.sourceoffset = sourceoffset;
			this.sourcepos = sourcepos;
			this.targetoffset = targetoffset;
			this.targetpos = targetpos;
		}

		/**
		 * Reads the column aliases soffset, spos, toffset, tpos and relation from a getRelations
		 * row. Each pos column must be a non-empty string.
		 */
		public Relation(HashMap<String, Object> row) {
			this.sourceoffset = (String) row.get("soffset");
			this.sourcepos = ((String) row.get("spos")).charAt(0);
			this.targetoffset = (String) row.get("toffset");
			this.targetpos = ((String) row.get("tpos")).charAt(0);
			this.relation = (String) row.get("relation");
		}
	}

	/**
	 * Exceptions are handled unevenly. An SQL failure is rethrown carrying only its SQL state. A
	 * runtime failure is only printed, which leaves c unchanged, so it stays null after a first
	 * call that fails.
	 */
	public static void connect() throws Exception {
		try {
			MysqlConnectionPoolDataSource ds = new MysqlConnectionPoolDataSource();
			ds.setDatabaseName("ewndb");
			// The system properties wordnet.server, wordnet.user and wordnet.password point it at
			// another server.
			ds.setServerName(System.getProperty("wordnet.server", "wordnet-db.example"));
			c = ds.getPooledConnection(System.getProperty("wordnet.user", "DB_USER"),
					System.getProperty("wordnet.password", "DB_PASSWORD")).getConnection();
		} catch (SQLException e) {
			throw new Exception(e.getSQLState());
		} catch (RuntimeException e) {
			System.err.println("An error ocurred loading WordNet. Check connector and connection.");
		}
	}

	public static ArrayList<HashMap<String, Object>> query2array(String query) throws Exception {
		return query2array(query, new String[0]);
	}

	// Runs the query with the given values bound to its '?' placeholders
	private static ArrayList<HashMap<String, Object>> query2array(String query, String... params) throws Exception {
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		// Closing the statement closes its result set too.
		try (PreparedStatement s = c.prepareStatement(query)) {
			for (int p = 0; p < params.length; p++) {
				// JDBC parameter indexes start at 1, so params[0] fills the first '?'.
				s.setString(p + 1, params[p]);
			}
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				HashMap<String, Object> row = new HashMap<String, Object>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// Binary text columns are decoded as ISO-8859-1. Other columns are stored as
					// the driver's objects.
					if (rs.getMetaData().getColumnType(i) == Types.LONGVARBINARY) {
						row.put(rs.getMetaData().getColumnLabel(i), new String(rs.getBytes(i), "8859_1"));
					} else {
						row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
					}
				}
				result.add(row);
			}
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
			// The stack trace is printed here because the rethrown exception keeps only the SQL
			// state.
			throw new Exception(e.getSQLState());
		}
	}

	/**
	 * Returns an empty array on any failure, including a missing connection.
	 */
	public static String[] getWords(String offset, char pos) {
		try {
			ArrayList<String> words = new ArrayList<String>();
			String query;
			query = "select word from " + vartable + " where offset=? and pos=?";
			ArrayList<HashMap<String, Object>> rows = query2array(query, offset, String.valueOf(pos));
			for (HashMap<String, Object> row : rows) {
				// Takes the string's ISO-8859-1 bytes and decodes them again with the platform
				// default charset.
				words.add(new String(((String) row.get("word")).getBytes("8859_1")));
			}
			return words.toArray(new String[0]);
		} catch (Exception e) {
			e.printStackTrace();
			return new String[0];
		}
	}

	public static Synset getEnSynset(String offset, char pos) {
		String query;
		ArrayList<HashMap<String, Object>> synsets;
		try {
			// With 'x', the pos filter is dropped, so the first matching row of any part of speech
			// is used.
			if (pos == 'x') {
				query = "select gloss, offset, pos from wei_en16_synset where offset=?";
				synsets = query2array(query, offset);
			} else {
				query = "select gloss, offset, pos from wei_en16_synset where offset=? and pos=?";
				synsets = query2array(query, offset, String.valueOf(pos));
			}
		} catch (Exception e) {
			synsets = new ArrayList<HashMap<String, Object>>();
		}
		// Returns null both when no row matches and when the query fails.
		if (synsets.size() == 0) {
			return null;
		}
		HashMap<String, Object> row = synsets.get(0);
		String soffset = (String) row.get("offset");
		char spos = ((String) row.get("pos")).charAt(0);
		String sgloss;
		try {
			sgloss = new String(((String) row.get("gloss")).getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			sgloss = (String) row.get("gloss");
		}
		// The words are left empty. Only the gloss, offset and pos are filled.
		return new Synset(soffset, spos, sgloss, new String[] {});
	}

	public static Synset[] getFullSynsets(String word) {
		return getFullSynsets(word, 'x');
	}

	/**
	 * Returns one string per example row, or an empty array on failure.
	 */
	public static String[] getExamples(String offset, char pos) {
		ArrayList<String> result = new ArrayList<String>();
		String query = "select examples from " + exampletable + " where offset=? and pos=?";
		try {
			ArrayList<HashMap<String, Object>> examples = query2array(query, offset, String.valueOf(pos));
			for (HashMap<String, Object> row : examples) {
				result.add(new String(((String) row.get("examples")).getBytes("8859_1")));
			}
			return result.toArray(new String[0]);
		} catch (Exception e) {
			e.printStackTrace();
			return new String[0];
		}
	}

	public static Relation[] getRelations(String offset, char pos) {
		ArrayList<Relation> result = new ArrayList<Relation>();
		try {
			// The second query swaps the source and target aliases and takes the inverse relation
			// name. As a result, the given synset always appears as the source. For example, a row
			// saying B points to A is returned as A pointing to B under the inverse name.
			String[] queries = new String[] {
					"select r.sourceSynset as soffset, r.sourcePos as spos, r.targetSynset as toffset, r.targetPos as tpos, rr.name as relation from "
							+ reltable
							+ " r join wei_relations rr on rr.id=r.relation where r.sourceSynset=?"
							+ " and r.sourcePos=?",
					"select r.sourceSynset as toffset, r.sourcePos as tpos, r.targetSynset as soffset, r.targetPos as spos, rr.inverse as relation from "
							+ reltable
							+ " r join wei_relations rr on rr.id=r.relation where r.targetSynset=?"
							+ " and r.targetPos=?" };
			for (String query : queries) {
				ArrayList<HashMap<String, Object>> relations = query2array(query, offset, String.valueOf(pos));
				for (HashMap<String, Object> row : relations) {
					result.add(new Relation(row));
				}
			}
			return result.toArray(new Relation[0]);
		} catch (Exception e) {
			e.printStackTrace();
			return new Relation[0];
		}
	}

	public static Synset[] getFullSynsets(String word, char searchpos) {
		try {
			// This is the only lookup that checks the connection before querying.
			if ((c == null) || (c.isClosed())) {
				return new Synset[0];
			}
		} catch (SQLException e1) {
			return new Synset[0];
		}
		// Only the input word is lowercased. The stored words are matched as they are.
		word = word.toLowerCase();
		String query;
		if (searchpos == 'x') {
			// v1 finds the synsets that contain the word. v2 then yields one row per member word
			// of each of those synsets.
			query = "select s.gloss, s.offset, s.pos, v2.word from (" + vartable + " v1 join " + syntable
					+ " s on v1.offset=s.offset and v1.pos=s.pos) " + "join " + vartable
					+ " v2 on v2.offset=s.offset and v2.pos=s.pos where v1.word=?";
		} else {
			query = "select s.gloss, s.offset, s.pos, v2.word from (" + vartable + " v1 join " + syntable
					+ " s on v1.offset=s.offset and v1.pos=s.pos) " + "join " + vartable
					+ " v2 on v2.offset=s.offset and v2.pos=s.pos where v1.word=? and v1.pos=?";
		}
		Synset s1;
		HashMap<String, Synset> result = new HashMap<String, Synset>();
		ArrayList<HashMap<String, Object>> synsets;
		try {
			if (searchpos == 'x') {
				synsets = query2array(query, word);
			} else {
				synsets = query2array(query, word, String.valueOf(searchpos));
			}
		} catch (Exception e) {
			synsets = new ArrayList<HashMap<String, Object>>();
		}
		for (HashMap<String, Object> row : synsets) {
			String offset = (String) row.get("offset");
			char pos = ((String) row.get("pos")).charAt(0);
			// Rows are grouped by offset plus pos. For example, offset "12" with pos 'n' gives the
			// key "12n", so each synset is built once and collects all of its words.
			if (result.get(offset + pos) == null) {
				String gloss;
				try {
					gloss = new String(((String) row.get("gloss")).getBytes("8859_1"));
				} catch (UnsupportedEncodingException e) {
					gloss = (String) row.get("gloss");
				}
				s1 = new Synset(offset, pos, gloss, new String[] {});
				result.put(offset + pos, s1);
			} else {
				s1 = result.get(offset + pos);
			}
			String w;
			try {
				w = new String(((String) row.get("word")).getBytes("8859_1"));
			} catch (UnsupportedEncodingException e) {
				w = (String) row.get("word");
			}
			s1.addWord(w);
		}
		// The output order follows the HashMap, not the query.
		return result.values().toArray(new Synset[0]);
	}

	public static String getLanguage() {
		return language;
	}

	/**
	 * A null argument throws at equals. Otherwise "" becomes "ca" and "es" becomes "sp".
	 */
	public static void setLanguage(String language) {
		if (language.equals("")) {
			language = "ca";
		}
		if (language.equals("es")) {
			language = "sp";
		}
		WordNet.language = language;
		// For example, "en" gives wei_enwn_variant.
		vartable = "wei_" + language + "wn_variant";
		syntable = "wei_" + language + "wn_synset";
		exampletable = "wei_" + language + "wn_examples";
		toilitable = "wei_" + language + "wn_to_ili";
		reltable = "wei_" + language + "wn_relation";
	}

	/**
	 * An SQL error while checking the connection counts as not connected.
	 */
	public static boolean isConnected() {
		try {
			if ((c != null) && (!c.isClosed())) {
				return true;
			} else {
				return false;
			}
		} catch (SQLException e1) {
			return false;
		}
	}

}
