/*
 * Collects table definitions from the records of an SQLite schema for the SQLiteParser that owns
 * this listener. The callbacks must arrive in field order after beginRecord, and a field position
 * counter decides what each value means: position 0 gives the row kind, 1 the name, 3 the root
 * page and 4 the CREATE text. At endRecord, rows whose kind is "table" become a Schema, whose
 * columns parseCreate reads from the CREATE text; the Schema is added to the parser, which also
 * maps the root page.
 */
package com.drabenix.xquery.streaming.parser.sqlite;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * A listener interested in schema information leveraged for table discovery.  This class filters out records not
 * containing table information and adds those records that do to the associated {@link SQLiteParser} for later use.
 */
class SchemaListener implements RecordListener {
	 
	 /**
	  * Receives each table's Schema through add and its root page through mapPage.
	  */
	 private final SQLiteParser m_sqliteParser;
	 /**
	  * Index of the next field in the current record; beginRecord resets it and every integer or
	  * text callback advances it.
	  */
	 private int m_position;
	 private boolean m_isTable;
	 private CharArrayReference m_name;
	 private CharArrayReference m_dml;
	 private long m_page;
	 
	 SchemaListener(final SQLiteParser sqliteParser) {
		 m_sqliteParser = sqliteParser;
	 }
	 
	 /* (non-Javadoc)
    * @see com.drabenix.xquery.streaming.parser.sqlite.RecordListener#beginRecord(long)
    */
   public void beginRecord(final long recordOffset) throws TLException {
   	m_position = 0;
   }
   
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.parser.sqlite.RecordListener#storeNULL()
	 */
	public void storeNULL() throws TLException {
		assert(false) : "Schemas should not contain nulls.";
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.parser.sqlite.RecordListener#storeInteger(long)
	 */
	public void storeInteger(final long value) throws TLException {
		assert(m_position == 3) : "The only integer component to a schema is the root page.";
		m_page = value;
		m_position++;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.parser.sqlite.RecordListener#storeFloat(double)
	 */
	public void storeFloat(final double value) throws TLException {
		assert(false) : "Schemas should not contain floats.";
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.parser.sqlite.RecordListener#storeBlob(com.drabenix.util.ByteArrayReference)
	 */
	public void storeBlob(final ByteArrayReference bytes) throws TLException {
		assert(false) : "Schemas should not contain blobs.";
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.parser.sqlite.RecordListener#storeText(com.drabenix.util.CharArrayReference)
	 */
	public void storeText(final CharArrayReference characters) throws TLException {
		switch (m_position) {
			case 0 : {
				// Only rows whose first field equals "table" are kept; other rows still run
				// through the callbacks, but endRecord ignores them.
				m_isTable = characters.equals("table");
				break;
			}
			case 1 : {
				m_name = characters.copy(true);
				break;
			}
			case 4 : {
				m_dml = characters.copy(true);
				break;
			}
		}
		// Any other text field, such as the one at position 2, only moves the position on.
		m_position++;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.parser.sqlite.RecordListener#endRecord()
	 */
	public void endRecord() throws TLException {
		// The Schema is built only after all five fields, so the name, CREATE text and root page
		// used come from the same row.
		assert(m_position == 5) : "Schemas should contain five fields.";
		if (m_isTable) {
			m_sqliteParser.add(new Schema(m_name, parseCreate(m_dml)));
			m_sqliteParser.mapPage(m_page);
		}
	}
	
	/**
	 * Reads column names and types from "CREATE TABLE name ( ... )", matching the keywords without
	 * regard to case. For "CREATE TABLE t (id INTEGER PRIMARY KEY, v TEXT)" the first column gives
	 * name id and type word INTEGER. The scan then skips PRIMARY KEY up to the ','. The second
	 * column gives v and TEXT, and the ')' at depth 0 ends the list, which yields two columns. Any
	 * text that does not fit this shape gives an empty or partial list, not an error.
	 */
	private List<Column> parseCreate(final CharArrayReference create) throws TLException {
		final List<Column> result = new ArrayList<Column>();
		final int length = create.length();
		int p = 0;
		p = skip(create, p);
		if ((p < length) && (Strings.equalsSubsequenceIgnoreCase(create, p, "CREATE"))) {
			p = skip(create, p + "CREATE".length());
			if ((p < length) && (Strings.equalsSubsequenceIgnoreCase(create, p, "TABLE"))) {
				p = skip(create, p + "TABLE".length());
				// The table name must follow TABLE exactly as stored in field 1; if it does not,
				// no column is read and the list stays empty.
				if (Strings.equalsSubsequence(create, p, m_name)) {
					p = skip(create, p + m_name.length());
					if (p < length && create.charAt(p) == '(') {
						for (p++; p < length; ) {
							p = skip(create, p);
							if (p < length) {
								int i = match(create, p);
								final CharArrayReference name = create.getSubSequence(p, i);
								// A column word of UNIQUE stops parsing and returns the columns
								// found so far.
								if (Strings.equalsIgnoreCase(name, "UNIQUE")) {
									return result;
								}
								CharArrayReference var = null;
								if (p < length) {
									p = skip(create, i);
									i = match(create, p);
									var = create.getSubSequence(p, i);
								}
								int depth = 0;
								// Counts '(' in the type word. match stops before ')', so for
								// VARCHAR(10) the word is VARCHAR(10 and depth becomes 1, which
								// lets the scan below take the closing ')' instead of ending the
								// list.
								for (; p < i; p++) {
									if (create.charAt(p) == '(') {
										depth++;
									}
								}
								p = i;
								// Skips any further words in the column definition. A ')' outside
								// the definition's own parentheses ends the whole list, so text
								// after it is ignored.
								for (; p < length; p++) {
									final char ch = create.charAt(p);
									if (ch == '(') {
										depth++;
									} else if (ch == ',' && depth == 0) {
										p++;
										break;
									} else if (ch == ')') {
										if (depth == 0) {
											p = length;
											break;
										}
										depth--;
									}
								}
								// getInstance gives null when the type word is not one of the enum
								// names, for example VARCHAR(10 or the empty word of a column with
								// no type.
								result.add(new Column(name, SchemaType.getInstance(var)));
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the first non-whitespace index at or after start, or the length if only whitespace
	 * remains.
	 */
	private static int skip(final CharSequence sequence, final int start) {
		final int length = sequence.length();
		int position = start;
		while ((position < length) && (CharacterClasses.isWhitespace(sequence.charAt(position)))) {
			position++;
		}
		return position;
	}
	
	/**
	 * Returns where the word at start ends: at the next whitespace, ',' or ')', or at the length.
	 * The word is empty when start already sits on one of these.
	 */
	private static int match(final CharSequence sequence, final int start) {
		final int length = sequence.length();
		int position = start;
		while ((position < length) && (!CharacterClasses.isWhitespace(sequence.charAt(position)))) {
			final char ch = sequence.charAt(position);
			if (ch == ',' || ch == ')') {
				break;
			}
			position++;
		}
		return position;
	}
}
