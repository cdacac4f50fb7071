package com.drabenix.xquery.dynamic.orderby.comparator;

import com.drabenix.xml.types.TypedValue;

class EmptyGreatestDescendingComparator extends BaseTupleComparator
{
  EmptyGreatestDescendingComparator(TupleComparator tupleComparator)
  {
    super(tupleComparator);
  }
  public int compare(TypedValue typedValue1, TypedValue typedValue2)
  {
    // Descending order: empties sort before non-empty keys, and the inner result is negated for
    // the rest.
    if (typedValue1.isEmpty()) // This is empty
    {
      return typedValue2.isEmpty() ? 0 : -1; // The other is empty or not - 0 or -1
    }
    else
    {
      if (typedValue2.isEmpty()) // This is not empty but the other is
      {
        return 1;
      }
      else // Both are not empty
      {
        return -super.compare(typedValue1,typedValue2);
      }
    }
  }
}
