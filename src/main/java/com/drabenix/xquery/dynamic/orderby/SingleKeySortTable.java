/*
 * Sort table for an order by with one key: the caller stores the current key with key(), and each
 * entry finished or sequence shadowed after that is wrapped with that key in a
 * SingleKeyOrderedTuple and appended to m_cacheDescriptor. The table is its own Comparator and
 * hands the two keys to a TupleComparator picked once in the constructor from the empty ordering
 * flag, the direction and the key type. end() releases the last stored key before the superclass
 * finishes.
 */
package com.drabenix.xquery.dynamic.orderby;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.cache.CacheEntry;
import com.drabenix.xquery.cache.CacheSequence;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.dynamic.orderby.comparator.TupleComparator;

import java.util.Comparator;

public class SingleKeySortTable
extends AbstractSortTable
implements Comparator<CacheEntry>
{
  private TypedValue m_key;
  private final TupleComparator m_tupleComparator;

  public static final ClassInfo CLASS = new ClassInfo(SingleKeySortTable.class);
  /**
   * The parameter types mirror the constructor's signature in order, so the two must change
   * together.
   */
  public static final ConstructorInfo CONSTRUCTOR =
    new ConstructorInfo(
                        CLASS,
                        new Class[] {
                          QueryRuntime.class,
                          Boolean.TYPE,
                          Boolean.TYPE,
                          Integer.TYPE,
                          Boolean.TYPE
                        });

  public SingleKeySortTable(
                            QueryRuntime queryRuntime,
                            boolean empty_greatest,
                            boolean descending,
                            int typeId,
                            boolean fPreserveOriginal)
  {
    super(queryRuntime, fPreserveOriginal);

    m_tupleComparator = TupleComparator.getComparator(
      empty_greatest,
      descending,
      BaseAtomicType.getBaseAtomicType(typeId));
  }
  
  /**
   * Entries are cast to SingleKeyOrderedTuple, the type add stores; any other entry type here
   * throws ClassCastException.
   */
  public final int compare(CacheEntry o1, CacheEntry o2)
  {
    return
      m_tupleComparator.compare(
           ((SingleKeyOrderedTuple) o1).getTypedValue(),
           ((SingleKeyOrderedTuple) o2).getTypedValue());
  }

  protected final Comparator<CacheEntry> getComparator()
  {
    return this;
  }

  public final void key(TypedValue typedValue)
  {
    assert typedValue != null : "SingleKeySortTable::key(): typedValue is null.";
    m_key = typedValue;
  }

  public void endCacheEntry(CacheEntry cacheEntry, boolean flag)
  {
    super.endCacheEntry(cacheEntry, false);

    // Only entries holding data become tuples, paired with whatever key was stored last.
    if ( m_cacheRenderer.hasData(cacheEntry) )
    {
      add(m_key,cacheEntry);
    }
    else
    {
      // Entry holds no data, release it.
      cacheEntry.reference();
      cacheEntry.release();
    }      
  }

  public void shadow(CacheSequence sequence)
  {
    assert sequence != null : "ShadowCache::shadow(): cacheSequence is null.";
    // The shadow of the sequence, not the sequence itself, is stored with the current key.
    add(m_key,sequence.shadow());
  }

  public void end()
  throws TLException
  {
    // Releases only the last stored key; nothing is released if key was never called.
    if (m_key != null)
    {
      m_key.release();
    }
    super.end();
  }
  
  public void add(TypedValue typedValue,CacheEntry cacheEntry)
  {
    SingleKeyOrderedTuple ordTuple = new SingleKeyOrderedTuple(typedValue,cacheEntry);
    m_cacheDescriptor.add(ordTuple);
  }

  protected void printTuples()
  {
    System.out.println("Starts of of tuples...");
    // Only the first getCount() slots of the entries array are printed.
    CacheEntry[] array = m_cacheDescriptor.getEntries();
    int count = m_cacheDescriptor.getCount();
    for (int i = 0; i < count; i++) {
      System.out.println("Value " + i + " = " + array[i].toString());
    }
    System.out.println("End of of tuples...");
  }
}
