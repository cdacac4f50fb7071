package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Interns names: one {@link QName} per namespace URI and local name, each with an id unique in
 * this table, given in order from 1. The table keeps its own copies of the characters, so callers
 * may pass spans of buffers they reuse. Safe for use by several threads.
 */
public class QNameTable {
	/**
	 * The interned names by themselves (equality by URI and local name).
	 */
	private final HashMap<QName, QName> m_names = new HashMap<QName, QName>();
	/**
	 * The interned names by id; index 0 is unused.
	 */
	private final ArrayList<QName> m_ids = new ArrayList<QName>();

	/**
	 * Creates an empty table.
	 */
	public QNameTable() {
		// Index 0 is filled so that each name sits at the index equal to its id. Ids start at 1,
		// and 0 never names anything.
		m_ids.add(null);
	}

	/**
	 * Returns the interned name for the URI (null for none) and local name, adding it when new.
	 */
	public synchronized QName get(final CharSequence namespaceURI, final CharSequence localName) {
		// The lookup key wraps the caller's characters only for this call. intern stores copies
		// made from their strings.
		final QName key = new QName(namespaceURI, localName);
		final QName name = m_names.get(key);
		return name != null ? name : intern(key.getNamespaceURI(), key.getLocalName());
	}

	/**
	 * Same as {@link #get(CharSequence, CharSequence)}; the form generated code calls.
	 */
	public QName get(final CharArrayReference namespaceURI, final CharArrayReference localName) {
		return get((CharSequence) namespaceURI, (CharSequence) localName);
	}

	/**
	 * Returns the interned name for the local name in no namespace, adding it when new.
	 */
	public QName get(final CharArrayReference localName) {
		return get(null, (CharSequence) localName);
	}

	/**
	 * Same as {@link #get(CharSequence, CharSequence)}.
	 */
	public QName getName(final CharSequence namespaceURI, final CharSequence localName) {
		return get(namespaceURI, localName);
	}

	/**
	 * Returns the name with the id, or null when no name has it.
	 */
	public synchronized QName get(final int uniqueId) {
		// Ids of 0 or less, and ids past the last one given, return null instead of throwing.
		return uniqueId > 0 && uniqueId < m_ids.size() ? m_ids.get(uniqueId) : null;
	}

	/**
	 * Returns the interned name equal to the name, adding it when new.
	 */
	public QName add(final QName name) {
		return get(name.getNamespaceURI(), name.getLocalName());
	}

	/**
	 * Returns the interned name equal to the name, or null when the table lacks it.
	 */
	public synchronized QName find(final QName name) {
		return m_names.get(name);
	}

	/**
	 * Returns the interned name for the URI and local name, or null when the table lacks it.
	 */
	public QName find(final CharSequence namespaceURI, final CharSequence localName) {
		return find(new QName(namespaceURI, localName));
	}

	/**
	 * Returns true when the table holds a name equal to the name.
	 */
	public boolean contains(final QName name) {
		return find(name) != null;
	}

	/**
	 * Returns the number of names; their ids run from 1 to this.
	 */
	public synchronized int getSize() {
		return m_ids.size() - 1;
	}

	/**
	 * Returns the names in id order, over a snapshot of the table.
	 */
	public synchronized Iterator<QName> iterator() {
		// The copy is taken under the lock, so names added later do not show up in this iterator.
		// Slot 0 is left out.
		return Collections.unmodifiableList(new ArrayList<QName>(m_ids.subList(1, m_ids.size()))).iterator();
	}

	/**
	 * Adds a name with copies of the parts and the next id.
	 */
	private QName intern(final CharArrayReference namespaceURI, final CharArrayReference localName) {
		// The id is the list size before the add, so the name lands at the index of its own id.
		// For example, with 3 names the size is 4 and the new name gets id 4.
		final QName name = new QName(namespaceURI == null ? null : new CharString(namespaceURI.toString()),
				new CharString(localName.toString()), m_ids.size());
		// Only the synchronized get calls this, so both structures change together under the lock.
		m_ids.add(name);
		m_names.put(name, name);
		return name;
	}
}
