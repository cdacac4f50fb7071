/*
 * Decorator base that keeps an inner TupleComparator and forwards comparisons to it; the empty-key
 * wrappers call super.compare once both keys are non-empty.
 */
package com.drabenix.xquery.dynamic.orderby.comparator;

import com.drabenix.xml.types.TypedValue;

abstract class BaseTupleComparator extends TupleComparator
{
  private final TupleComparator m_tupleComparator;

  protected BaseTupleComparator(TupleComparator tupleComparator)
  {
    m_tupleComparator = tupleComparator;
  }

  public int compare(TypedValue typedValue1, TypedValue typedValue2)
  {
    return m_tupleComparator.compare(typedValue1,typedValue2);
  }
}
