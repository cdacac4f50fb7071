package com.drabenix.xquery.join.hash;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.cursor.UniqueIdSet;

/**
 * Performs some of the work of HashJoinTable by storing the values directly.
 */
public class ShallowHashJoinBucketHeader {

	///////////////////////////////////////////////////////////////////////
	//                                                                   //
	// Inner classes                                                     //
	//                                                                   //
	///////////////////////////////////////////////////////////////////////

	/**
	 * The set of unique Ids associated with a particular value that has been mapped into the hash table.
	 */
	private class UniqueIdSetEntry {

		/**
		 * The set of unique identifiers.
		 */
		private UniqueIdSet m_uniqueIdSet;

		/**
		 * The key value.
		 */
		private TypedValue m_value;

		/**
		 * The key's hash code.
		 */
		private int m_hashCode ;

		/**
		 * Creates a UniqueIdSetEntry.
		 */
		public UniqueIdSetEntry(int hashCode, UniqueId uniqueId, TypedValue value) {

			m_uniqueIdSet = new UniqueIdSet();
			m_uniqueIdSet.add(uniqueId);
			// A copy of the key is stored, so later changes to the caller's value do not affect
			// the stored key.
			m_value = value.copyValue(true);
			m_hashCode = hashCode ;
		}

		/**
		 * Computes and returns the approximate memory usage of this object.
		 * 
		 * @return Returns the size of this object, in bytes.
		 */
		public final long estimateSizeInMemory() {

			// The shift multiplies the value length by 4; for example, a length of 10 adds 40
			// bytes, plus 4 for the hash code.
			return m_uniqueIdSet.estimateSizeInMemory() + (m_value.length() << 2) + 4;
		}

		/**
		 * Adds the specified UniqueId into the set.
		 * 
		 * @param uniqueId The unique id to be added.
		 */
		public final void addUniqueId(UniqueId uniqueId) {

			m_uniqueIdSet.add(uniqueId);
		}

		/**
		 * Returns the unique identifier set.
		 * 
		 * @return Returns the unique identifier set.
		 */
		public final UniqueIdSet getUniqueIdSet() {

			return m_uniqueIdSet;
		}

		/**
		 * Gets the TypedValue value that is being matched.
		 * 
		 * @return The TypedValue value that is being matched.
		 */
		public final TypedValue getValue() {

			return m_value;
		}

		/**
		 * Merges the unique identifiers of this entry into the passed set.
		 *
		 * @param uniqueIdSet The set that receives the unique identifiers.
		 * @return Returns the number of items that were bound.
		 */
		public final int bind(UniqueIdSet uniqueIdSet) {

			uniqueIdSet.merge(m_uniqueIdSet);
			// This always reports one binding per entry, however many ids were merged into the
			// set.
			return 1;
		}

		/**
		 * Flushes resources associated with this map entry.
		 */
		public final void flush() {

			m_value.release();
			m_value = null;
		}
	}


	///////////////////////////////////////////////////////////////////////
	//                                                                   //
	// Instance Data                                                     //
	//                                                                   //
	///////////////////////////////////////////////////////////////////////

	/**
	 * An entry-level array of entry objects.
	 */
	private UniqueIdSetEntry[] m_entries;

	/**
	 * The number of items in the bucket.
	 */
	private int m_count;

	/**
	 * The initial size of the entry array.
	 */
	private static final int ENTRY_ARRAY_SIZE = 32;


	///////////////////////////////////////////////////////////////////////
	//                                                                   //
	// Constructor                                                       //
	//                                                                   //
	///////////////////////////////////////////////////////////////////////

	/**
	 * Constructs an instance of ShallowHashJoinBucketHeader.
	 */
	public ShallowHashJoinBucketHeader() {

		m_entries = new UniqueIdSetEntry[ENTRY_ARRAY_SIZE];
		m_count = 0;
	}


	///////////////////////////////////////////////////////////////////////
	//                                                                   //
	// Public Methods                                                    //
	//                                                                   //
	///////////////////////////////////////////////////////////////////////

	/**
	 * Computes and returns the approximate memory usage of this object.
	 * 
	 * @return Returns the size of this object, in bytes.
	 */
	public final long estimateSizeInMemory() {

		long estimatedSize = 4;

		for (int i = 0; i < m_count; i++) {
			estimatedSize += 4 + m_entries[i].estimateSizeInMemory();
		}

		return estimatedSize;
	}

	/**
	 * Adds an entry for the specified key value in this bucket.
	 * @param h The hash code of the key.
	 * @param key The key value.
	 * @param inputSequence The sequence whose unique id is mapped to this key value.
	 *
	 * @throws TLException Thrown if the map fails.
	 */
	public void map(int h, TypedValue key, InputSequence inputSequence) throws TLException {

		// Validate inputs.
		assert key != null : "HashJoinBucketHeader::map(): key is null.";

		// Search for the key in the bucket.  If it is found, append this unique id to the set
		// that is already there.  If it is not found, a new entry is created.
		boolean found = false ;
		UniqueIdSetEntry uise = null ;
		for (int inx = 0; inx < m_count && !found; inx++) {

			uise = m_entries[inx];
			
			// The cheap hash comparison comes first, so compareTo runs only on entries with the
			// same hash.
			if (uise.m_hashCode == h && key.compareTo(uise.m_value) == 0) {

				found = true;
			}
		}

		if (!found) {

			// Increase the size of the entry array, if necessary.
			if (m_count + 1 == m_entries.length) {

				// Create a new array, about twice the size of the original.
				UniqueIdSetEntry[] entriesBig = new UniqueIdSetEntry[m_count << 1];

				// Copy all of the items from the original array into the new one.
				System.arraycopy(m_entries, 0, entriesBig, 0, m_count);

				// Put the new array in place of the original.
				m_entries = entriesBig;
			}

			// Create a new item and put it in the map.
			uise = new UniqueIdSetEntry(h, inputSequence.getUniqueId(), key);
			m_entries[m_count] = uise;
			m_count++;
		} else {

			// Add the unique Id to the set already present.
			uise.addUniqueId(inputSequence.getUniqueId());
		}
	}

	/**
	 * Matches a value within the hash table.
	 *
	 * @param value The value to match.
	 * @param uis Stores the list of UniqueId's for the value to which it matched, if any.
	 *
	 * @return Returns the number of elements that were bound.
	 *
	 * @throws TLException Thrown if the matching process fails.
	 */
	public int match(InputSequence inputSequence, int h, TypedValue value, UniqueIdSet uis)
		throws TLException
	{
		// Validate inputs.
		assert value != null : "HashJoinTable::match(): typedValue is null.";

		int result = 0;

		for (int inx = 0; inx < m_count; inx++) {

			// Have the UniqueIdSetEntry do the matching for it.
			UniqueIdSetEntry uise = m_entries[inx];
			
			// This uses compare, while map uses compareTo, so matching and mapping may apply
			// different equality rules.
			if (uise.m_hashCode == h && value.compare(uise.m_value) == 0) {

				result = uise.bind(uis);
				// Only the first equal entry is bound; map never stores two equal keys in the same
				// bucket.
				break;
			}
		}

		return result;
	}

	/**
	 * Flushes resources associated with this bucket.
	 */
	public void flush() {

		// The whole array is scanned, and null checks skip the slots that were never filled.
		for (int i = m_entries.length; --i >= 0;) {

			UniqueIdSetEntry unit = m_entries[i];
			
			if (unit != null) {

				unit.flush();
			}
		}
	}

	public int getCount() {
		
		return m_count ;
	}
}

/*
 * Local Variables: mode: java c-basic-offset: 4 tab-width: 8 End:
 */
