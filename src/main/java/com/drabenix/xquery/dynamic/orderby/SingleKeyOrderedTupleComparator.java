/*
 * Comparator over SingleKeyOrderedTuple objects: it reads each tuple's key and passes both keys,
 * with the order spec normalized once by initOrderSpec in the constructor, to the inherited
 * three-argument compare.
 */
package com.drabenix.xquery.dynamic.orderby;

import com.drabenix.error.TLException;

public class SingleKeyOrderedTupleComparator extends OrderedTupleComparator
{
  private short m_orderSpec = 0;
  
  /**
   * @param orderSpec
   */
  public SingleKeyOrderedTupleComparator(short orderSpec)
  {
    m_orderSpec = initOrderSpec(orderSpec);
  }

  /* (non-Javadoc)
   * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
   */
  public int compare(Object o1, Object o2)
  {
    int result = 0;
    
    try
    {
      result = compare(
                       ((SingleKeyOrderedTuple) o1).getTypedValue(),
                       ((SingleKeyOrderedTuple) o2).getTypedValue(),
                       m_orderSpec);
    }
    catch (TLException e)
    {
      // A failed comparison is printed and the pair counts as equal (0).
      e.printStackTrace();
    }
      
    return result;
  }
}
