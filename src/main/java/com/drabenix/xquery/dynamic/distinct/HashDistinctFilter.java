package com.drabenix.xquery.dynamic.distinct;

import com.drabenix.error.TLException;
import com.drabenix.validation.TypeProperties;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.collation.Collation;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.AnalysisToolsNov2003;

/**
 * <code>HashDistinctFilter</code> uses hashing to store
 * and test for value.
 */

public class HashDistinctFilter
{
  /** Bucket array. */
  private final DistinctBucketEntry [] m_buckets;

  /** Bucket array size == number of buckets. */
  private final int m_size;

  /** Bitwise mask for fast modulo. */
  private final int m_modulo;

  /** Current reference for iterating within a bucket. */
  private DistinctBucketEntry m_current;
  
  /** Flag indicating whether optimization for untyped data. */
  private final boolean m_isUntyped;
  
  protected static final int DEFAULT_INITIAL_SIZE = 2048; // buckets

  /**
   * Short hand for DistinctFilter.
   */
  public static final ClassInfo CLASS 
  	= new ClassInfo(HashDistinctFilter.class);

  /**
   * DistinctFilter constructor.
   */
  public static final MethodInfo CONSTRUCTOR
  	= new ConstructorInfo(CLASS, Boolean.TYPE);

  /**
   * Method to add value to iterator.
   */
  public static final MethodInfo ADD
  	= new MethodInfo(CLASS, "add",
  			 new Class [] { Integer.TYPE, TypedValue.class },
  			 Void.TYPE);

  /**
   * Method to position the iteration at the bucket of a hash code.
   */
  public static final MethodInfo BEGIN
  	= new MethodInfo(CLASS, "begin", Integer.TYPE, Boolean.TYPE);

  /**
   * Method to release filter.
   */

  public static final MethodInfo FLUSH
  	= new MethodInfo(CLASS, "flush", Void.TYPE);

  /**
   * Method to find the next matching value in the current bucket.
   */

  public static final MethodInfo NEXT
  	= new MethodInfo(CLASS, "next",
  			 new Class [] { Integer.TYPE, TypedValue.class },
  			 TypedValue.class);
  

  /**
   * Method to get instance of <code>HashDistinctFilter</code>.
   */
  public static final MethodInfo NEW_INSTANCE
  	= new MethodInfo(CLASS, "newInstance",
  			 Boolean.TYPE, HashDistinctFilter.class);

  public static final MethodInfo HASH_CODE
  	= new MethodInfo(CLASS, "hashCode",
  			 new Class [] { TypedValue.class, Collation.class },
  			 Integer.TYPE);

  /**
   * Constructs DistinctFilter.
   */ 
  
  public HashDistinctFilter(boolean isUntyped) 
  {
	  m_isUntyped = isUntyped;
	  m_size = DEFAULT_INITIAL_SIZE;
	// This mask gives hashCode modulo m_size only while m_size stays a power of two, as 2048 is.
	// It also maps negative hash codes into 0..2047.
	m_modulo = m_size - 1;
	m_buckets = new DistinctBucketEntry[m_size];
	m_current = null;
  }
  
  public static HashDistinctFilter newInstance(boolean isUntyped)
  {
    return new HashDistinctFilter(isUntyped);
  }
  
  /**
   * Add typedValue into the distinct filter.
   */

  public void add(int hashCode, TypedValue typedValue)
  {
	  // Only the copy is stored, so the caller may reuse or release its own value after this
	  // returns.
	  assert(typedValue != null) : "DistinctFilter::add(): typedValue is null.";

	  // Do not add empty sequences as they do not match each other.

	  if (!typedValue.isEmpty()) 
	  {
		  // Equal values must already have equal hash codes, or they land in different buckets and
		  // are never compared.
		  int bucket = hashCode & m_modulo;
		  DistinctBucketEntry entry = new DistinctBucketEntry(hashCode, typedValue.copyValue(true)),
		  link = m_buckets[bucket];
		  if (link == null) {
			  m_buckets[bucket] = entry;
		  }
		  else {
			  // New entries go to the head of the chain, so next() meets the most recently added
			  // values first.
			  entry.m_next = link;
			  m_buckets[bucket] = entry;
		  }
	  }
  }

  /**
   * Position the iteration at the bucket of the given hash code.
   *
   * @return <code>true</code> if the bucket is not empty.
   */

  public boolean begin(int hashIndex)
  {
	  // This must use the same mask as add(), or the lookup scans a different bucket from the one
	  // the value was stored in.
	  int bucket = hashIndex & m_modulo;
	  m_current = m_buckets[bucket];
	  return (m_current != null);
  }

  /**
   * Test if typedValue exists in the distinct filter.
   *
   * @param typedValue value to test.
   */

  public TypedValue next(int hashIndex, TypedValue typedValue)
  {
	  // Callers must call begin() with the same hash first. This method continues from m_current
	  // and advances it, so repeated calls resume the scan after the last match.
	  assert((typedValue != null) && !typedValue.isEmpty()) : "UntypedDistinctFilter::next(): typedValue is null or empty.";
	  int externalTypeId = typedValue.getTypeId();
	  // Type 48 is also in the collation-hashed set in hashCode(), so a value remapped here is
	  // compared under the same rules that hashed it.
	  if (m_isUntyped && AnalysisTools.isUntyped(externalTypeId))
	  {
	    // untyped values are compared under type id 48
	    externalTypeId = 48;
	  }
	  TypedValue matchTypedValue = null;
	  while (m_current != null) {
		  TypedValue internalTypedValue = m_current.m_typedValue;
		  int internalHashIndex = m_current.m_hashCode;
		  int internalTypeId = internalTypedValue.getTypeId();
		  // The cursor is advanced before the test, so a later call does not return the same entry
		  // again.
		  m_current = m_current.m_next;
		  if ((internalHashIndex == hashIndex)) {
		    // In typed mode an equal hash code alone counts as a match. In untyped mode the type
		    // ids must also be comparable or both numeric.
		    if (!m_isUntyped ||
		    		TypeProperties.areComparable(externalTypeId, internalTypeId) ||
                       (AnalysisToolsNov2003.isNumeric(externalTypeId) && AnalysisToolsNov2003.isNumeric(internalTypeId)))
                    {
                      matchTypedValue = internalTypedValue;
                      break;
                    }
		  }
	  }
	  return matchTypedValue;
  }

  /**
   * Clear distinct filter.
   */
  public void flush()
  {
    for (int i = 0; i < m_size; i++) {
      DistinctBucketEntry link = m_buckets[i];
      while (link != null) {
	// Each stored copy is released here, so the filter can only be reused after flush() has run.
	link.m_typedValue.release();
	link.m_typedValue = null;
	link = link.m_next;
      }
      m_buckets[i] = null;
    }
  }

  /**
   * Calculate hashcode for object (can be <code>TypedValue</code>).
   * @param typedValue
   * @param collation
   */
  public static int hashCode(TypedValue typedValue, Collation collation)
  throws TLException
  {
    // Type ids in this list hash through the collation, so values the collation treats as equal
    // share a bucket. Every other type uses the value's own hashCode().
    switch(typedValue.getTypeId())
    {
    case 10:
    case 21:
    case 29:
    case 30:
    case 34:
    case 36:
    case 37:
    case 39:
    case 43:
    case 48:
    case 50:
      // Pay Attention !!! collation is explicitly specified
      return collation.hashCode(typedValue);

    default:
      // Pay Attention !!! default implementation is used
      return typedValue.hashCode();
    }
  }
}
