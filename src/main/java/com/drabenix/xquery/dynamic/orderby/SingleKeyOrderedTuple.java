/*
 * Sort tuple that pairs a cache entry, held by the superclass, with the single TypedValue key it
 * is ordered by; the key can be swapped through the setter and is released by clear.
 */
package com.drabenix.xquery.dynamic.orderby;

import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.cache.CacheEntry;

public class SingleKeyOrderedTuple extends AbstractOrderedTuple
{
  private TypedValue m_typedValue;

  public SingleKeyOrderedTuple(TypedValue typedValue, CacheEntry cacheEntry)
  {
    super(cacheEntry);
    m_typedValue = typedValue;
  }

  public void setTypedValue(TypedValue typedValue)
  {
    m_typedValue = typedValue;
  }

  public TypedValue getTypedValue()
  {
    return m_typedValue;
  }

	/**
	 * Releases the cache entry and the key value of this tuple.
	 */
	@Override
	public void clear()
	{
    assert m_cacheEntry != null : "SingleKeyOrderedTuple::clear(): m_cacheEntry is null.";
    super.clear();
    // Nulling the field after release keeps a repeated clear from releasing the same key twice.
    if (m_typedValue != null)
    {
      m_typedValue.release();
      m_typedValue = null;
    }
  }
}
