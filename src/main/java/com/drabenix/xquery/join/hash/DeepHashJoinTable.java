package com.drabenix.xquery.join.hash;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.Item;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.cache.Cache;
import com.drabenix.xquery.cache.CacheDescriptor;
import com.drabenix.xquery.cache.CacheEntry;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.test.XQueryTestOptions;

/**
 * Hash join index that maps join keys to cache entries. The bucket array keeps a fixed length of
 * DEFAULT_INITIAL_SIZE and never resizes.
 */
public class DeepHashJoinTable extends Cache implements HashJoin {
    /** The identifier name associated with this hash join table. */
    protected String m_identity;

    /** The bucket header array for hash joins. */
    protected HashJoinBucketHeader[] m_headers;

    /** Bit mask used to get indices into m_headers[]. */
    protected int m_modulo;

    /** The cache entry of the hashJoin data item being mapped into. */
    private CacheEntry m_cacheEntry;

    /** Flag indicating if this hash join table is shared among threads. */
    private boolean m_isShared;

    /** Flag indicating whether the cache entry has been mapped into. */
    private boolean m_isEntryMapped;

    /** The class information for use in code generation. */
    public static final ClassInfo CLASS = new ClassInfo(DeepHashJoinTable.class);

    /** Constructor information for use in code generation. */
    public static final MethodInfo CONSTRUCTOR = new ConstructorInfo(CLASS,
        new Class[] {
            QueryRuntime.class
        }
    );

    /** The default initial bucket array size. Must be a power of 2. */
    private final static int DEFAULT_INITIAL_SIZE = 2048;

// +-------------------+-------------------------------------------------+---

    //
    // Constructor
    //

// +-------------------+-------------------------------------------------+---

    /**
     * Constructor.
     */
    public DeepHashJoinTable(QueryRuntime externalRuntime) {
        super(externalRuntime);
        // The assertion runs after super() because a constructor must call super first.
        assert (externalRuntime != null) : "HashJoinTable(): queryRuntime is null.";

        // create the header array
        m_headers = new HashJoinBucketHeader[DEFAULT_INITIAL_SIZE];

        // set the modulo (column number must be a power of 2)
        m_modulo = DEFAULT_INITIAL_SIZE - 1;
    }


    /**
     * Estimates the size, in bytes, of this cache.
     * @return always 0.
     */
    public final long estimateSizeInMemory() {
        // No size is reported, so size-based accounting sees this cache as empty.
        return 0;
    }

// +-------------------+-------------------------------------------------+---

    //
    // Cache methods
    //

// +-------------------+-------------------------------------------------+---

    /**
     * Creates a new active cache entry, releasing the previous cache entry
     * if nothing was mapped into it.
     * @param version       The version number of the new cache entry.
     * @return the newly constructed cache entry.
     * @throws TLException  Indicates a failure in building a new cache entry.
     */
    @Override
    public CacheEntry createCacheEntry(Item context, int version) throws TLException {
        // reference the current cache entry
        if ((m_cacheEntry != null) && !m_isEntryMapped) {
            // reference this entry
            m_cacheEntry.reference();
            // release this entry
            m_cacheEntry.release();
        }

        // reset the flag
        m_isEntryMapped = false;

        // create a new cache entry
        return super.createCacheEntry(context, version);
    }


    /**
     * Ends the specified cache entry and makes it the entry that keys
     * are mapped into.
     * @param newEntry      The new cache entry which has just been created.
     * @param isShared      Flag indicating whether the cache entry should
     *                      be added to the descriptor; must be true.
     */
    @Override
    public void endCacheEntry(CacheEntry newEntry, boolean isShared) {
        assert m_cacheRenderer != null : "HashJoinTable::endCacheEntry(): m_cacheRenderer is null.";
        assert newEntry != null : "HashJoinTable::endCacheEntry(): cacheEntry is null.";
        // Callers must pass true; no unshared path is handled.
        assert isShared : "HashJoinTable::endCacheEntry(): addToDescriptor is false.";

        // end the new cache entry
        m_cacheRenderer.end(newEntry);

        // set the m_cacheEntry to the new entry
        m_cacheEntry = newEntry;
    }



// +-------------------+-------------------------------------------------+---

    //
    // HashJoin methods: initialization
    //

// +-------------------+-------------------------------------------------+---

    /**
     * Initializes this hashJoinTable.
     * @param isShared      Flag indicating whether this hashJoinTable will
     *                      be shared among threads.
     * @param identity      The identifier name associated with this
     *                      hash join table.
     * @param upperBound    Unused.
     * @param path          Unused.
     */
    public final void initialize(boolean isShared, String identity,
        String upperBound, String path, QueryRuntime queryRuntime) {

        // upperBound and path are not stored, so the table ignores them.
        m_isShared = isShared;
        m_identity = identity;
    }

// +-------------------+-------------------------------------------------+---

    //
    // HashJoin methods: main operations
    //

// +-------------------+-------------------------------------------------+---

    /**
     * Opens a new cursor on this hash join index.
     * @return a new cursor.
     */
    public final HashCursor openCursor(boolean isShared, String upperBound, InputSequence context) {
        // create and return a cursor with a cache descriptor
        return new DeepHashJoinCursor();
    }

    /**
     * Maps the current cache entry into this hash join index, keyed on
     * typedValue. Empty keys are ignored.
     * @param context       The context node of the hash join.
     * @param typedValue    The typedValue join key into the hash join index.
     * @throws TLException  If mapping fails.
     */
    public void map(InputSequence context, TypedValue typedValue)
        throws TLException {

        // A null key is a caller error. An empty key is allowed but is simply skipped.
        assert (typedValue != null) : "HashJoinTable::map(): key is null.";
        // ignore entries with empty keys
        if (typedValue.isEmpty()) {
            // Returning early leaves m_isEntryMapped unchanged, so an entry that only ever saw
            // empty keys is released later.
            return;
        }

        // indicate that an entry has been mapped for the current cache entry
        m_isEntryMapped = true;

        // compute a hash code for this key
        int result = typedValue.hashCode();

        // Apply bitwise boolean and to truncate the hash code into the
        // bucket header array. This generates a hash code that is less than
        // the bucket array length
        int headerIndex = result & m_modulo;

        // get the associated bucket header
        HashJoinBucketHeader headers = m_headers[headerIndex];
        // create a new bucket header if the header is null
        if (headers == null) {
            // Buckets are created lazily, so untouched slots stay null. close() and match() both
            // rely on that null check.
            headers = new HashJoinBucketHeader();
            // set the new header in the header array
            m_headers[headerIndex] = headers;
        }

        // map the specified key onto this bucket header
        headers.map(result, typedValue, m_cacheEntry);
    }


    /**
     * Matches entry(s) that have the same join key into this hash join index
     * and binds the cursor's cache descriptor to them.
     * @param cursor        The hash join index cursor.
     * @param typedValue    The typedValue join key into the hash join index.
     * @return the match count.
     * @throws TLException  If the keys cannot be compared.
     */
    public int match(HashCursor cursor, TypedValue typedValue) throws TLException {
        // Uses the same hash and mask as map(), so equal keys land in the same bucket.
        assert (typedValue != null) : "HashJoinTable::match(): typedValue is null.";

        // the match count
        int matchCount = 0;

        // get the local hash code
        int result = typedValue.hashCode();

        // get the hash index identifier
        int headerIndex = result & m_modulo;

        // get the header (if an item was already mapped into this
        // hash index)
        HashJoinBucketHeader headers = m_headers[headerIndex];

        // if the hash index contains data
        if (headers != null) {
            // cast the cursor as a DeepHashJoinCursor
            DeepHashJoinCursor deepHashCursor = (DeepHashJoinCursor) cursor;
            // The matches are bound into the cursor's own descriptor, and the returned count is
            // the number of cache entries bound.
            CacheDescriptor descriptor = deepHashCursor.getCacheDescriptor();
            // attempt to match on the local hash code
            matchCount = headers.match(result, typedValue, descriptor);
        }

        // 0 means either that the bucket is empty or that no key in it is equal to this one.
        return matchCount;
    }


    /**
     * Marks a position in the match sequence of this hash join index.
     * Does nothing in this implementation.
     * @param cursor        The hash join index cursor.
     */
    public final void mark(HashCursor cursor) {}


    /**
     * Closes this hash join index and flushes all data held by it.
     */
    @Override
    public void close() {
        // The base cache is closed before the buckets are flushed.
        super.close();

        // flush all data from this table
        int i = m_headers.length;
        // Buckets are walked from last to first. Empty slots are skipped.
        while (--i >= 0) {
            // get the bucket header
            HashJoinBucketHeader header = m_headers[i];
            // flush the header if it exists
            if (header != null) {
                header.flush();
            }
        }
    }

// +-------------------+-------------------------------------------------+---

    //
    // HashJoin methods: auxiliary
    //

// +-------------------+-------------------------------------------------+---

    /**
     * Returns a profiling wrapper around this hash join index.
     * @param queryRuntime  The currently executing queryRuntime.
     * @return a profiled hash join wrapping this table, with tracing
     *         enabled according to the query runtime.
     */
    public final HashJoin profile(QueryRuntime queryRuntime) {
        // Tracing is switched on or off from the query runtime's test options.
        return new ProfiledHashJoin(this, XQueryTestOptions.isHashTracingEnabled(queryRuntime));
    }


    /**
     * A phase operator dependent method signaling the beginning of the
     * mapping stage of the hash join.
     */
    public final void beginMapping() {
    }


    /**
     * A phase operator dependent method signaling the end of the
     * mapping stage of the hash join.
     */
    public final void endMapping() {
        // release the current cache entry if nothing was mapped into it
        if (m_cacheEntry != null && !m_isEntryMapped) {
            // reference this entry
            m_cacheEntry.reference();
            // release this entry
            m_cacheEntry.release();
        }
    }


    /**
     * Matches entry(s) that have the same join key into this hash join index
     * and binds the cursor's cache descriptor to them. The properties are
     * not used.
     *
     * @param properties    The hash properties.
     * @param cursor        The hash join index cursor.
     * @param typedValue    The typedValue join key into the hash join index.
     * @return the match count.
     * @throws TLException  If the keys cannot be compared.
     */
    public final int match(HashProperties properties, HashCursor cursor, TypedValue typedValue)
        throws TLException {
        // The properties argument is ignored, so this behaves exactly like match(cursor,
        // typedValue).
        assert (typedValue != null) : "HashJoinTable::match(): typedValue is null.";

        // the match count
        int matchCount = 0;

        // get the local hash code
        int result = typedValue.hashCode();

        // get the hash index identifier
        int headerIndex = result & m_modulo;

        // get the header (if an item was already mapped into this
        // hash index)
        HashJoinBucketHeader headers = m_headers[headerIndex];

        // if the hash index contains data
        if (headers != null) {
            // attempt to match on the local hash code
            matchCount = headers.match(result, typedValue,
                ((DeepHashJoinCursor) cursor).getCacheDescriptor());
        }

        return matchCount;
    }


    /**
     * Returns the identifier name associated with this hash join index.
     * @return the identifier name associated with this hash join index.
     */
    public final String getIdentity() {
        return m_identity;
    }


    /**
     * Returns the actual hash join index, which is this object.
     * @return the actual hash join index.
     */
    public final HashJoin getActual() {
        // This table is already the actual index. A profiling wrapper would return the table it
        // wraps instead.
        return this;
    }


    /**
     * Returns whether or not this hash join index is shared by multiple
     * threads.
     * @return whether this hash join index is shared by multiple threads.
     */
    public final boolean isShared() {
        // This reflects only the flag given to initialize(); the table adds no locking of its own.
        return m_isShared;
    }
}
