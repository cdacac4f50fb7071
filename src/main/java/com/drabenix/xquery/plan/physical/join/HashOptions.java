/*
 * Holds one hash join's fixed options: an identifier, a shallow flag and a global flag. A join
 * counts as global only when it is also shallow.
 */
package com.drabenix.xquery.plan.physical.join;

import com.drabenix.util.CharArrayReference;

public class HashOptions
{
	/**
	 * When null, ForHashAlgorithm uses the basis plan as given. Otherwise it casts the basis plan
	 * to CacheReference and uses its cached provider.
	 */
	private final CharArrayReference m_identifier;
	private final boolean m_isShallow;
	private final boolean m_isGlobal;
	
	public HashOptions(
		CharArrayReference 			identifier,
		boolean						isShallow,
		boolean						isGlobal)
	{
		m_identifier = identifier;
		m_isShallow = isShallow;
		m_isGlobal = isGlobal;
	}
	
	public final CharArrayReference getIdentifier()
	{
		return m_identifier;
	}
	
	public final boolean isShallow()
	{
		return m_isShallow;
	}
	
	public final boolean isGlobal()
	{
		/*
		 * Global hashing only applies to shallow hash joins.
		 */
		return m_isGlobal && m_isShallow;
	}
}
