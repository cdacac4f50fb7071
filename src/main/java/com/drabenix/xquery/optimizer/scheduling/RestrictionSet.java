package com.drabenix.xquery.optimizer.scheduling;

import com.drabenix.xquery.plan.logical.Restrict;

import java.util.Arrays;
import java.util.Iterator;

/**
 * RestrictionSet tracks restrictions after merge in or groups maintaining
 * the logical relationships between the predicate expressions the restrictions
 * represent.
 *
 */
public class RestrictionSet {

	private static final int DEFAULT_INITIAL_SIZE = 4;

	/**
	 * Singly linked list node; each or group keeps its restrictions newest first.
	 */
	private static final class Entry {

		private Restrict m_restriction;
		private Entry m_next;

	}

	/**
	 * Walks every restriction of every or group in order; or groups with no restriction left are
	 * skipped.
	 */
	private final class AllIterator implements Iterator {

		private int m_index;
		private Entry m_entry;

		public final boolean hasNext() {
			if(m_entry == null)
				return nextGroup(m_index) < m_orGroupCount;
			// At the last slot of a list, another element remains only if a higher or group
			// holding a restriction exists.
			return (m_entry.m_next != null) || (nextGroup(m_index+1) < m_orGroupCount);
		}

		public final Object next() {
			if(m_entry != null) {
				m_entry = m_entry.m_next;
				if(m_entry == null)
					m_entry = m_entries[m_index = nextGroup(m_index+1)];
			} else {
				m_entry = m_entries[m_index = nextGroup(m_index)];
			}
			return m_entry.m_restriction;
		}

		public final void remove() {
			// do nothing
		}

	}

	/**
	 * Yields just the head restriction of each or group.
	 */
	private final class SingleIterator implements Iterator {

		private int m_index;

		public final boolean hasNext() {
			return nextGroup(m_index) < m_orGroupCount;
		}

		public final Object next() {
			m_index = nextGroup(m_index);
			return m_entries[m_index++].m_restriction;
		}

		public final void remove() {
			// Drops the head just returned by advancing the slot to its successor.
			m_entries[m_index-1] = m_entries[m_index-1].m_next;
		}

	}

	protected Entry[] m_entries = new RestrictionSet.Entry[DEFAULT_INITIAL_SIZE];
	protected int m_orGroupCount;
	protected boolean m_isMixed;
	protected boolean m_isPathPredicateSet;
	protected Restrict m_firstPathPredicate;
	protected int m_count;

	public final int countOrGroups() {
		return m_orGroupCount;
	}

	/**
	 * The first or group from index on that holds a restriction, or the group count; remove leaves
	 * the slot of a group it empties null.
	 */
	private int nextGroup(int index) {
		while((index < m_orGroupCount) && (m_entries[index] == null))
			index++;
		return index;
	}

	public final void add(final Restrict restriction) {
		assert(restriction != null) : "RestrictionSet::add(): restriction is null.";
		final int orGroup = restriction.getOrGroup();
		if(orGroup >= m_entries.length) {
			// FIXME : simplistic approach for now just enough to work for or groups
			final Entry[] grownEntries = new Entry[m_entries.length+DEFAULT_INITIAL_SIZE];
			System.arraycopy(m_entries, 0, grownEntries, 0, m_entries.length);
			m_entries = grownEntries;
		}
		final Entry newEntry = new Entry();
		newEntry.m_restriction = restriction;
		newEntry.m_next = m_entries[orGroup];
		m_entries[orGroup] = newEntry;
		// FIXME : we need detect when there is an or group profile without span join and treat accordingly
		m_isMixed = m_isMixed || ((m_orGroupCount > 0) && (m_isPathPredicateSet != restriction.isPathPredicate()));
		// The group count is the highest or group seen plus one, so unused lower groups still
		// count.
		m_orGroupCount = Math.max(m_orGroupCount, orGroup+1);
		m_isPathPredicateSet = restriction.isPathPredicate();
		if(m_isPathPredicateSet && (m_firstPathPredicate == null)) {
			// FIXME: just set to the first path predicate in the OR group and ignore the rest!
			m_firstPathPredicate = restriction;
		}
		m_count++;
	}

	public final void remove(final Restrict restrict) {
		assert(restrict != null) : "RestrictionSet::remove(): restriction is null.";
		final int orGroup = restrict.getOrGroup();
		assert((orGroup >= 0) && (orGroup < m_entries.length)) :
			   "RestrictionSet::remove(): orGroup out of range.";
		assert(m_entries[orGroup] != null) :
			   "RestrictionSet::remove(): no canidate restrictions.";
		Entry entry = m_entries[orGroup];
		if(entry.m_restriction != restrict) {
			Entry nextEntry = entry.m_next;
			while(nextEntry != null) {
				if(nextEntry.m_restriction == restrict) {
					entry.m_next = nextEntry.m_next;
					break;
				}
				entry = nextEntry;
				nextEntry = entry.m_next;
			}
		} else {
			m_entries[orGroup] = entry.m_next;
		}
		// The count drops even when the restriction was not found in the list.
		m_count--;
	}

	// FIXME : all functionality below does not handle restrictions in or group mix
	public final void allIgnoreStack() {
		final Iterator i = iterator(true);
		while(i.hasNext())
			((Restrict)i.next()).ignoreStack(true);
	}

	public final void allIgnoreStack(final boolean pathPredicate) {
		final Iterator i = iterator(true);
		Restrict restrict; 
		while(i.hasNext()) {
			restrict = (Restrict)i.next();
			if(pathPredicate == restrict.isPathPredicate())
				restrict.ignoreStack(true);
		}
	}

	public final boolean isMixed() {
		return m_isMixed;
	}

	public final boolean isPathPredicateSet() {
		return m_isPathPredicateSet;
	}

	public final Restrict getFirstPathPredicate() {
		return m_firstPathPredicate;
	}

	public final Iterator iterator(final boolean single) {
		return single ? new SingleIterator() : new AllIterator();
	}

	public final boolean isEmpty() {
		return m_count == 0;
	}

	public final void clear() {
		m_count = 0;
		// The or group count and path predicate flags are reset as well.
		m_orGroupCount = 0;
		m_isMixed = false;
		m_isPathPredicateSet = false;
		m_firstPathPredicate = null;
		Arrays.fill(m_entries, null);
	}

}
