package com.drabenix.xquery.streaming.parser.sqlite;

import com.drabenix.util.CharArrayReference;

import java.util.List;

/**
 * A table of the database: its name and its columns in declaration order.
 */
final class Schema {

	private final CharArrayReference m_name;
	private final List<Column> m_columns;

	/**
	 * The list is stored as given, and its order is the column order.
	 */
	Schema(final CharArrayReference name, final List<Column> columns) {
		m_name = name;
		m_columns = columns;
	}
}
