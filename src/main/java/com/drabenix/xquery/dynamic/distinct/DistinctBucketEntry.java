/*
 * Node of a singly linked bucket chain, pairing a value with its stored hash so lookups compare
 * hashes before types.
 */
package com.drabenix.xquery.dynamic.distinct;

import com.drabenix.xml.types.TypedValue;

class DistinctBucketEntry
{
  final int m_hashCode;

  TypedValue m_typedValue;

  /**
   * HashDistinctFilter.add prepends entries, so each chain runs from newest to oldest.
   */
  DistinctBucketEntry m_next; // for separate chaining

  DistinctBucketEntry(int hashCode, TypedValue typedValue)
  {
    assert(typedValue != null) : "DistinctBucketEntry(): typedValue is null.";
    m_hashCode = hashCode;
    m_typedValue = typedValue;
  }
}
