package com.drabenix.xquery.join.hash;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.cursor.RandomAccessCursor;
import com.drabenix.xquery.io.cursor.UniqueIdSet;

/**
 * Implements a hash cursor over a random-access that provides forward-reverse movement
 * over an input sequence.
 */
class ShallowHashJoinCursor
	implements HashCursor
{
	public final void reset()
		throws TLException
	{
		// The match set is cleared after the cursor is reset, so an old match cannot be targeted
		// after a reset.
		m_randomAccessCursor.resetCursor();
		
		m_uniqueIdSet.clear();
	}

	/**
	 * Returns a reference to the RandomAccessCursor over which the hash cursor provides forward-reverse movement.
	 * @return Returns a reference to the RandomAccessCursor to which the hash cursor is mapped.
	 */
	RandomAccessCursor getRandomAccessCursor()
	{
		return m_randomAccessCursor;
	}

	UniqueIdSet getMatchSet()
	{
		return m_uniqueIdSet;
	}

	ShallowHashJoinCursor open()
		throws TLException
	{
		m_randomAccessCursor.openCursor();
		return this;
	}

	void mark() throws TLException {
		// The cursor is positioned on the ids collected by the most recent match; marking before
		// any match targets an empty set.
		m_randomAccessCursor.target(m_uniqueIdSet);
	}

	/**
	 * Construct an instance of HashCursor, implemented using a random-access cursor.
	 */
	ShallowHashJoinCursor(RandomAccessCursor randomAccessCursor) {
		m_randomAccessCursor = randomAccessCursor;
		m_uniqueIdSet = new UniqueIdSet();
	}

	/**
	 * The random-access cursor over which the hash cursor provides forward-reverse movement.
	 */
	private final RandomAccessCursor m_randomAccessCursor;

	/**
	 * Target for the most recent match.
	 */
	private final UniqueIdSet	m_uniqueIdSet ;
}
