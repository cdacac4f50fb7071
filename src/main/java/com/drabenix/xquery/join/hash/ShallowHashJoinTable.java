package com.drabenix.xquery.join.hash;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.cursor.RandomAccessCursor;
import com.drabenix.xquery.test.XQueryTestOptions;

/**
 * A hash join operator that stores the key values directly in its buckets.
 */
public class ShallowHashJoinTable
    implements HashJoin
{
    ///////////////////////////////////////////////////////////////////////
    //                                                                   //
    // Constants                                                         //
    //                                                                   //
    ///////////////////////////////////////////////////////////////////////

    public static final ClassInfo CLASS = new ClassInfo(ShallowHashJoinTable.class);
    public static final MethodInfo CONSTRUCTOR =
	new ConstructorInfo(CLASS);

	/**
	 * The initial capacity of the hash table.
	 */
	private static final int DEFAULT_INITIAL_SIZE = 2048;


    ///////////////////////////////////////////////////////////////////////
    //                                                                   //
    // Instance Data                                                     //
    //                                                                   //
    ///////////////////////////////////////////////////////////////////////

    /**
     * The hash table is an array of HashJoinBucketHeader objects, each
     * of which maintains all of the hash entries for a particular
     * hash code.
     */
    protected ShallowHashJoinBucketHeader[] m_headers =
        new ShallowHashJoinBucketHeader[DEFAULT_INITIAL_SIZE];

    /**
     * <code>Bit mask for the hash value that computes the modulo
     * of the hash table, and also limits the hash value to a value
     * that is in the inclusive range of 0 to Modulo (it is important
     * to note that even negative hash codes will have the bits not
     * in the bit mask masked off, which constrains the value to a
     * positive range such that the value is a valid index value).</code>
     */
    protected int m_modulo = DEFAULT_INITIAL_SIZE - 1;

    /**
     * The identity of this index.
     */
    protected String m_identity;

    /**
     * Is this hash table shared among all fragments?
     */
    private boolean m_isShared;

    /**
     * The total size in memory of this index.
     */
    private long m_estimatedSizeInMemory;


    ///////////////////////////////////////////////////////////////////////
    //                                                                   //
    // Constructor                                                       //
    //                                                                   //
    ///////////////////////////////////////////////////////////////////////

    /**
     * Constructs an instance of ShallowHashJoinTable.
     */
    public ShallowHashJoinTable()
    {
	;
    }


    ///////////////////////////////////////////////////////////////////////
    //                                                                   //
    // Methods in Index                                                  //
    //                                                                   //
    ///////////////////////////////////////////////////////////////////////

    /* (non-Javadoc)
     * @see com.drabenix.xquery.framework.shared.IndexStructure#estimateSizeInMemory()
     */
    public final long estimateSizeInMemory() {

	// Compute the size if it hasn't been computed before.
	if (m_estimatedSizeInMemory == 0) {

	    // Each header slot is counted as 4 bytes, so 2048 slots contribute 8192 bytes.
	    m_estimatedSizeInMemory = m_headers.length << 2;

	    for (int i = 0; i < m_headers.length; i++) {

		ShallowHashJoinBucketHeader shjbh = m_headers[i];

		if (shjbh != null) {

		    m_estimatedSizeInMemory += shjbh.estimateSizeInMemory();
		}
	    }
	}

	return m_estimatedSizeInMemory;
    }


    ///////////////////////////////////////////////////////////////////////
    //                                                                   //
    // Methods in HashJoin                                               //
    //                                                                   //
    ///////////////////////////////////////////////////////////////////////

    public final void initialize(
	boolean isShared,
        String identity,
        String toBeHashed,
	String toBeMatched,
	QueryRuntime rt)
    {
	// Once the table is marked shared, a later call with false does not clear the flag.
	m_isShared = m_isShared || isShared;
	m_identity = identity;
    }

    /**
     * Returns a cursor over the RandomAccessCursor.
     *
     * @param isShared Indicates whether the hash table is shared.
     * @param identity The identity of this hash join.
     * @param inputSequence The inputSequence to which the hash join is mapped.
     *
     * @return Returns a HashJoinCursor over the RandomAccessCursor.
     *
     * @throws TLException Thrown if it is unable to create the cursor.
     */
    public final HashCursor openCursor(
	boolean isShared,
	String identity,
	InputSequence inputSequence)
	throws TLException
    {
	// The cast requires every input given to this table to be a RandomAccessCursor; any other type
	// throws ClassCastException.
	RandomAccessCursor cursor = (RandomAccessCursor)inputSequence;
	return new ShallowHashJoinCursor(cursor).open();
    }

    /**
     * Maps the unique identifier associated with the RandomAccessCursor that is passed as a parameter
     * into the passed key.
     * 
     * @param inputSequence The sequence whose unique identifier is to be associated with the key.
     * @param key The key that identifies the bucket entry.
     *
     * @throws TLException Thrown if the map fails.
     */
    public final void map(InputSequence inputSequence, TypedValue key)
	throws TLException
    {
	// Validate inputs.
	assert key != null : "HashJoinTable::map(): key is null.";

	// If the key is empty, then we don't add it into the hash table.
	if (!key.isEmpty()) {

	    // Compute the bucket and the hash value.
	    int h = key.hashCode();
	    // Masking with the table size minus 1 works only because the size is a power of two; for
	    // example, a hash of -1 goes to bucket 2047.
	    int bucketNumber = h & m_modulo;

	    // Get the hash bucket object.
	    ShallowHashJoinBucketHeader hjbh = m_headers[bucketNumber];

	    // Create a hash bucket if it doesn't already exist.  Then map this key into it.
	    if (hjbh == null) {

		hjbh = new ShallowHashJoinBucketHeader();
		m_headers[bucketNumber] = hjbh;
	    }

	    hjbh.map(h, key, inputSequence);
	}
    }

    /**
     * Matches the passed key value with the UniqueId values mapped to it.
     *
     * @param hashCursor The cursor over the underlying RandomAccessCursor.
     * @param key The TypedValue key value that is to be matched.
     *
     * @return HASH_MATCHED if the hash matched. Otherwise, it
     *    returns HASH_NOT_MATCHED.
     *
     * @throws TLException Thrown if the match fails.
     */
    public final int match(HashCursor hashCursor, TypedValue key)
	throws TLException
    {
	// Validate inputs.
	assert key != null : "HashJoinTable::match(): typedValue is null.";

	// A missing bucket leaves the result at 0, the same as a bucket with no equal key.
	int result = 0;

	// Compute the bucket and the hash value.
	int h = key.hashCode();
	int bucketNumber = h & m_modulo;
	ShallowHashJoinCursor shjc = (ShallowHashJoinCursor) hashCursor;

	// Get the hash bucket object.
	ShallowHashJoinBucketHeader hjbh = m_headers[bucketNumber];

	// If the bucket is not empty, then match the key value with the hash map contained within the bucket.
	if (hjbh != null) {

	    // The bucket's match does not use its InputSequence argument, which is why null is passed
	    // here.
	    result = hjbh.match(null, h, key, shjc.getMatchSet());
	}

	return result;
    }

    /**
     * Positions the hash cursor.
     */
    public final void mark(HashCursor hashCursor)
        throws TLException
    {
        ((ShallowHashJoinCursor)hashCursor).mark();
    }

    /**
     * This hash join index has no resources to release.
     */
    public final void close()
    {
        ;
    }

    public final HashJoin profile(QueryRuntime rt) {
	return new ProfiledHashJoin(this, XQueryTestOptions.isHashTracingEnabled(rt));
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.join.hash.HashJoin#beginMapping()
     */
    public final void beginMapping()
    {
	;
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.join.hash.HashJoin#endMapping()
     */
    public final void endMapping()
    {
	;
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.join.hash.HashJoin#match(com.drabenix.xquery.join.hash.HashProperties, com.drabenix.xquery.join.hash.HashCursor, com.drabenix.xml.types.TypedValue)
     */
    public final int match(
        HashProperties hashProperties,
        HashCursor hashCursor,
        TypedValue key)
        throws TLException
    {
        return match(hashCursor, key);
    }

    /**
     * @see com.drabenix.xquery.join.hash.HashJoin#getIdentity()
     */
    public final String getIdentity()
    {
	return m_identity;
    }

    public final boolean isShared() {
	return m_isShared;
    }

    public final HashJoin getActual() {
	return this;
    }
}

/*
 * Local Variables:
 * mode: java
 * c-basic-offset: 4
 * tab-width: 8
 * End:
 */
