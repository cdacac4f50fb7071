package com.drabenix.xquery.io.cursor;

import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.codegen.CodeGenerator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * UniqueIdSet is the class holding a sequence of Unique Ids.
 */
public class UniqueIdSet
{
	public static final CharArrayReference CP_NAME =
		CodeGenerator.internalizeClassName(UniqueIdSet.class);

	/**
	 * Entry holding all nodeIds of a given document
	 */
	public static final class Entry
	{
		/** documentURI of the this entry */
		protected CharArrayReference  m_documentURI;

		/** array of all nodeIds for this entry, documentURI */
		protected NodeId[] m_nodeIds;

		/** number of nodeIds in this entry */
		protected int m_count;

		/** is this copy of a previous NodeId entry? */
		private boolean m_isCopy;

		/** allocation size for a block of nodIds */
		protected static final int ALLOCATION_BLOCK_SIZE = 4;

		/**
		 * @param documentURI the uri
		 */
		protected Entry(CharArrayReference documentURI)
		{
			assert documentURI != null : "UniqueIdSet(): documentURI is null.";

			m_documentURI = documentURI;
			m_nodeIds     = new NodeId[ALLOCATION_BLOCK_SIZE];
		}

		/**
		 * @param entry the entry
		 * @param nodeIds array of node ids
		 * @param count size
		 */
		protected Entry(Entry entry, NodeId[] nodeIds, int count)
		{
			m_documentURI = entry.m_documentURI;
			m_nodeIds     = nodeIds;
			m_count       = count;
			
			m_isCopy = true;
		}

		/**
		 * Get Document URI
		 */		
		public final CharArrayReference getDocumentURI() { return m_documentURI; }
		
		/**
		 * Get NodeIds
		 */
		public final NodeId[] getNodeIdentifiers() { return m_nodeIds; }

		/**
		 * Set Node Indentifiers
		 * @param nodeIds the new node identifiers
		 * @param count the new size
		 */		
		final void setNodeIdentifiers(NodeId[] nodeIds, int count)
		{
			m_nodeIds = nodeIds;
			m_count   = count;
		}

		/**
		 * Get the size
		 */		
		public final int getSize() { return m_count; }

		/**
		 * Add a nodId
		 */
		public final void add(NodeId currentNodeId)
		{
			if (m_count == m_nodeIds.length)
			{
				// Grows by a fixed block of four, not by doubling, so an entry with n ids is
				// copied about n/4 times; a set of 9 ids grows 4 -> 8 -> 12.
				final NodeId[] bigger = new NodeId[m_count+ALLOCATION_BLOCK_SIZE];
				System.arraycopy(m_nodeIds, 0, bigger, 0, m_count);
				m_nodeIds = bigger;
			}

			// Stores its own copy of the id, so later changes to the caller's NodeId do not reach
			// the set.
			m_nodeIds[m_count] = currentNodeId.copy();
			++m_count;
		}

		/**
		 * Check if the entry has the same Document URI
		 * @param documentURI the uri
		 */
		protected boolean checkDocumentURI(CharArrayReference documentURI)
		{
			// True when both URIs are null, or both are non-null and equal; a null on only one
			// side never matches.
			return (m_documentURI == null ^ documentURI == null) == false &&
				(documentURI == null || m_documentURI.equals(documentURI));
		}
	}

	private Entry[] m_entries = new Entry[UniqueIdSet.ENTRY_ALLOCATION_SIZE];
	private int m_count;
	private Entry m_current;

	protected static final int ENTRY_ALLOCATION_SIZE = 16;

	/**
	 * get an iterator for entries
	 */
	public final Iterator<Entry> iterator() { return new ArrayIterator(m_entries, m_count); }

	/**
	 * check if the node of the document is contained in the current set
	 * @param documentURI the uri
	 * @param nodeId the node id
	 */
	public final boolean contains(CharArrayReference documentURI,
								  NodeId nodeId)
	{
		boolean found = false;

		for (int i=0; !found && i< m_count; ++i)
		{
			final Entry current = m_entries[i];

			if (documentURI == null && current.m_documentURI == null ||
				(documentURI != null && current.m_documentURI != null && documentURI.equals(current.m_documentURI)))
			{
				for (int j=0; j<current.m_count; ++j)
				{
					if (current.m_nodeIds[j].equals(nodeId))
					{
						found = true;
						break;
					}
				}
			}
		}

		return found;
	}

	/**
	 * check whether the current entry belongs to the document of the given id
	 * @param uniqueId uniqueId
	 */
	public final boolean exists(UniqueId uniqueId)
	{
		return m_current != null && m_current.checkDocumentURI(uniqueId.getDocumentId());
	}

	/**
	 * Add a unique id to the current index
	 * @param uniqueId the id
	 */
	public final void add(UniqueId uniqueId)
	{
		// The URI is copied before it is kept in a new Entry, so the entry does not share it with
		// the caller's UniqueId.
		final CharArrayReference documentURI = uniqueId.getDocumentId().copy(true);
		final NodeId nodeId = uniqueId.getUniqueId().copy();

		// Only the current (most recently added) entry is checked, so ids for a document seen
		// earlier but not last start a new Entry; the set can then hold several entries for one
		// URI.
		if (m_current != null && m_current.checkDocumentURI(documentURI))
		{
			m_current.add(nodeId);
		}
		else
		{
			m_current = new Entry(documentURI);
			m_current.add(nodeId);
			addEntry(m_current);
		}
	}

	/**
	 * clear this index
	 */
	public void clear()
	{
		// The entries array is kept and not cleared; slots past m_count still hold old entries
		// until they are overwritten.
		m_count = 0;
		m_current = null;
	}

	/**
	 * Merge an index into the current
	 * @param index the index to merge
	 */
	public void merge(UniqueIdSet index)
	{
		final Iterator it = index.iterator();

		// Unmatched entries are collected and appended only after the loop, so the matching scan
		// never sees entries brought in by this merge.
		final List<Entry> toBeAdded = new ArrayList<Entry>(index.m_count);

		for (;it.hasNext(); )
		{
			final Entry toMerge = (Entry)it.next();

			final CharArrayReference documentURI = toMerge.getDocumentURI();
			int matchIndex = -1;

			Entry matchingEntry = null;
			// The scan does not stop at the first match: when several entries share a URI, the
			// last one is the one merged into.
			for (int i=0; i<m_count; ++i)
			{
				Entry current = m_entries[i];

				if (documentURI == null && current.m_documentURI == null ||
					(documentURI != null && current.m_documentURI != null && documentURI.equals(current.m_documentURI)))
				{
					matchIndex = i;
					matchingEntry = current;
				}
			}

			if (matchingEntry == null)
			{
				toBeAdded.add(toMerge);
			}
			else
			{
				final NodeId[] destIds = matchingEntry.getNodeIdentifiers();
				final int destSize     = matchingEntry.getSize();

				final NodeId[] srcNodeIds = toMerge.getNodeIdentifiers();
				final int srcSize         = toMerge.getSize();

				final NodeId[] merged = new NodeId[destSize+srcSize];

				int m = 0;
				int i = 0;
				int j = 0;

				// Assumes both id arrays are in document order; it merges them like merge sort and
				// keeps one copy of ids that are neither before nor after each other.
				for (; i< destSize && j<srcSize; ++m)
				{
					final NodeId destNodeId  = destIds[i];
					final NodeId srcNodeId = srcNodeIds[j];

					if (destNodeId.isBefore(srcNodeId))
					{
						merged[m] = destNodeId;
						++i;
					}
					else if (destNodeId.isAfter(srcNodeId))
					{
						merged[m] = srcNodeId;
						++j;
					}
					else
					{
						// Equal ids keep the destination's instance and step past both sides, so
						// merged ends up shorter than destSize+srcSize and m gives its real
						// length.
						merged[m] = destIds[i];
						++i;
						++j;
					}
				}

				// At most one side has ids left; they are copied unchanged because they all follow
				// everything already merged.
				if (i < destSize)
				{
					for (;i < destSize; ++i, ++m)
					{
						merged[m] = destIds[i];
					}
				}
				else
				{
					for (; j<srcSize; ++j, ++m)
					{
						merged[m] = srcNodeIds[j];
					}
				}

				merge(matchingEntry,matchIndex,merged,m);
			}
		}

		for (Entry entry: toBeAdded)
		{
			addEntry(entry);
		}
	}

	/**
	 * Estimate the size in memory of this UniqueIdSet
	 * 
	 * @return the size in memory, in bytes
	 */
	public final long estimateSizeInMemory()
	{
		// A fixed 8 bytes plus 48 bytes for each entry, whatever the number of ids inside; 3
		// entries estimate to 152 bytes.
		return 8L+(m_count*48L);
	}

	/**
	 * NodeIdSet count
	 */
	public final int size() { return m_count; }

	/**
	 * Add an entry
	 * @param entry the entry
	 */
	protected void addEntry(Entry entry)
	{
		if (m_count == m_entries.length)
		{
			// Entries grow by 16 slots at a time: 16 -> 32 -> 48.
			Entry[] bigger = new Entry[m_count+UniqueIdSet.ENTRY_ALLOCATION_SIZE];
			System.arraycopy(m_entries, 0, bigger, 0, m_count);
			m_entries = bigger;
		}

		m_entries[m_count] = entry;
		++m_count;
	}

	/**
	 * Store merged node ids in an entry
	 * @param entry the entry
	 * @param index the entry index
	 * @param nodeIds the nodeids
	 * @param count the size
	 */
	private void merge(Entry entry,
					   int index,
					   NodeId[] nodeIds,
					   int count)
	{
		// An entry that is not yet a copy may be shared with the set it came from, so it is
		// replaced by a new copy; that other set still sees its old ids. Copies made here belong
		// to this set and are updated in place.
		if (entry.m_isCopy == false)
		{
			m_entries[index] = new Entry(entry, nodeIds, count);

			if (m_current == entry)
			{
				m_current = m_entries[index];
			}
		}
		else
		{
			entry.setNodeIdentifiers(nodeIds, count);
		}
	}
}
