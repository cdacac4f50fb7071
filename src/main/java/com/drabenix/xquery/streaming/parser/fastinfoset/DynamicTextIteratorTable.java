/*
 * Keeps TextIterator values in insertion order so that each can later be fetched by the integer
 * index returned when it was added. Slot 0 always holds SingleValueTextIterator.NULL_REFERENCE, so
 * the first real value gets index 1.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset;

import com.drabenix.xquery.streaming.parser.fastinfoset.textiterator.SingleValueTextIterator;
import com.drabenix.xquery.streaming.parser.fastinfoset.textiterator.TextIterator;

import java.util.ArrayList;

public class DynamicTextIteratorTable {
	/**
	 * The cap includes slot 0, so at most 1048575 real values fit.
	 */
	public static final int MAX_TABLE_SIZE = 1 << 20;

	private ArrayList m_backingList = new ArrayList();
	
	public DynamicTextIteratorTable() {
		m_backingList.add(SingleValueTextIterator.NULL_REFERENCE);
	}
	
	/**
	 * Add a new value to the table.
	 * @return The index of the value.  If the table is full, -1 will be returned.
	 */
	public int add(TextIterator value) {
		// Uses equals() and runs only when assertions are enabled.
		assert !m_backingList.contains(value) 
			: "Attempting to add same item more than once. The value [ " + value.toString() + " ] is already present.";
		int result = -1;
		// Once the list is full, nothing is stored and the -1 sentinel is returned.
		if (m_backingList.size() < MAX_TABLE_SIZE) {
			m_backingList.add(value);
			result = m_backingList.size() - 1;
		}
		return result;
	}
	
	public TextIterator get(int index) {
		TextIterator result;
		// An index of -1, the value a full add returns, yields null rather than an exception.
		if (index != -1) {
			result = (TextIterator)m_backingList.get(index);
		} else {
			result = null;
		}
			
		return result;
	}

	public int indexOf(TextIterator iter) {
		// Matches by equals() and returns -1 when the iterator is absent.
		return m_backingList.indexOf(iter);
	}
}
