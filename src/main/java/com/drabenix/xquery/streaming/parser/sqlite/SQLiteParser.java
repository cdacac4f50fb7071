package com.drabenix.xquery.streaming.parser.sqlite;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the tables {@link SchemaListener} finds in a database schema, with their root pages.
 */
public class SQLiteParser {

	private final List<Schema> m_schemas = new ArrayList<Schema>();
	/**
	 * Parallel to m_schemas. The page at index i belongs to the schema at index i, as long as each
	 * add() is followed by its mapPage().
	 */
	private final List<Long> m_pages = new ArrayList<Long>();

	/**
	 * Called by {@link SchemaListener} for each table found in the schema.
	 */
	void add(final Schema schema) {
		m_schemas.add(schema);
	}

	/**
	 * Called by {@link SchemaListener} with the root page of the table last added.
	 */
	void mapPage(final long page) {
		m_pages.add(page);
	}
}
