package com.drabenix.xquery.streaming.parser.sqlite;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.ItemType;

import java.util.HashMap;
import java.util.Map;

/**
 * SchemaType enumerates the implicit types used internally by SQLite.
 */
public enum SchemaType {
	
	INTEGER(BaseAtomicType.XS_INTEGER),
	FLOAT(BaseAtomicType.XS_DOUBLE),
	BLOB(Binary.BINARY),
	TEXT(BaseAtomicType.XS_STRING);
	
	private final ItemType m_itemType;
	
	/**
	 * Keyed by the exact constant names, so a lookup only succeeds when the case matches, such as
	 * "TEXT".
	 */
	private static final Map<CharArrayReference, SchemaType> MAPPED = new HashMap<CharArrayReference, SchemaType>();
	static {
		final SchemaType[] types = values();
		for (int t = 0; t < types.length; t++) {
			// Keys are CharString copies of the names, so a lookup works through the equality of
			// CharArrayReference.
			MAPPED.put(new CharString(types[t].toString()), types[t]);
		}
	}
	
	private SchemaType(final ItemType itemType) {
		m_itemType = itemType;
	}
	
	/**
	 * Accesses the enumeration constant's associated XQuery type.
	 * @return the XQuery type.
	 */
	public final ItemType getItemType() {
		return m_itemType;
	}
	
	/**
	 * Accesses the instance of this class associated with a name.
	 * @param name a character sequence storing the name of an implicit SQLite type.
	 * @return the instance of {@link SchemaType} associated with the name, or null if there is none.
	 */
	public static SchemaType getInstance(final CharArrayReference name) {
		// Returns null for a null name or one that isn't listed; callers must allow for this.
		return MAPPED.get(name);
	}
}
