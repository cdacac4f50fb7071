package com.drabenix.xquery.streaming.parser.sqlite;

import com.drabenix.util.CharArrayReference;

/**
 * A column of a table, as its CREATE TABLE statement declares it.
 */
final class Column {

	private final CharArrayReference m_name;
	/**
	 * Null when the declared type is none of the {@link SchemaType} names.
	 */
	private final SchemaType m_type;

	/**
	 * A null type is stored as given. Both values are fixed for the column's life.
	 */
	Column(final CharArrayReference name, final SchemaType type) {
		m_name = name;
		m_type = type;
	}
}
