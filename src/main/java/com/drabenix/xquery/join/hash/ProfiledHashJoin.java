package com.drabenix.xquery.join.hash;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

/**
 * A profiled hash index that collects information about the hash index.
 */
class ProfiledHashJoin
    implements HashJoin
{
    ///////////////////////////////////////////////////////////////////////
    //                                                                   //
    // Instance Data                                                     //
    //                                                                   //
    ///////////////////////////////////////////////////////////////////////

    /**
     * The actual index.
     */
    private final HashJoin m_hashJoin;

    /**
     * The time required to map all items into the hash table.
     */
    private long m_mappingTime;

    /**
     * The actual time required to map all items into the hash table.
     */
    private long m_actualMapTime;

    /**
     * The longest time spent in the map() method.
     */
    private long m_longestMapTime;

    /**
     * The number of times the map() method was called.
     */
    private int m_keyCount;

    /**
     * The number of times the map() method was called with an empty
     * sequence.
     */
    private int m_emptyKeyCount;

    /**
     * The total number of match() attempts.
     */
    private int m_matchAttempts;

    /**
     * The total match() time.
     */
    private long m_totalMatchTime;

    /**
     * The longest match attempt.
     */
    private long m_longestMatchTime;

    /**
     * The number of times the match() method was called with an empty
     * sequence.
     */
    private int m_emptyMatchAttempts;

    /**
     * The total number of failed match attempts.
     */
    private int m_failedMatchAttempts;

    /**
     * The hash properties object.
     */
    private HashProperties m_hashProperties;

    /**
     * Is tracing of the hash join operator enabled?
     */
    private final boolean m_isTracingEnabled;

    /**
     * The argument that identifies the type to be hashed.
     */
    private String m_toBeHashed;

    /**
     * The argument that identifies the type to be matched.
     */
    private String m_toBeMatched;


    ///////////////////////////////////////////////////////////////////////
    //                                                                   //
    // Constructor                                                       //
    //                                                                   //
    ///////////////////////////////////////////////////////////////////////

    /**
     * Constructs an instance of ProfiledHashJoin given a hash join
     * index to be profiled.
     *
     * @param hashJoin A hash join index to be profiled.
     * @param isTracingEnabled Whether tracing of the operator is enabled.
     */
    ProfiledHashJoin(
        HashJoin hashJoin,
        boolean isTracingEnabled)
    {
        // The check runs only when assertions are enabled; otherwise a null hashJoin fails later
        // on first use.
        assert hashJoin != null
            : "ProfiledHashJoin(): hashJoin is null.";

        m_hashJoin = hashJoin;
	m_hashProperties = new HashProperties();
	m_isTracingEnabled = isTracingEnabled;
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
	return m_hashJoin.estimateSizeInMemory();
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
        m_hashJoin.initialize(isShared, identity, toBeHashed, toBeMatched, rt);
	m_toBeHashed = toBeHashed;
	m_toBeMatched = toBeMatched;
    }

    public final HashCursor openCursor(
        boolean isShared,
        String identity,
        InputSequence inputSequence)
        throws TLException
    {
        return m_hashJoin.openCursor(isShared, identity, inputSequence);
    }

    public final void map(InputSequence inputSequence, TypedValue key)
        throws TLException
    {
        if (m_isTracingEnabled) {
            System.err.println(
                  "[" + getIdentity() + "]: MAP{"
		+ m_toBeHashed + "} "
                + key + " to " + inputSequence.getUniqueId());
        }
	
        m_keyCount++;

        // Empty keys are still counted and timed, because the wrapped table decides itself what to
        // do with them.
        if (key.isEmpty()) {
            m_emptyKeyCount++;
	}

        // The clock resolution is milliseconds, so short calls add 0 and the totals are only
        // approximate.
        long startTime = System.currentTimeMillis();
        m_hashJoin.map(inputSequence, key);
        long timeSpent = System.currentTimeMillis() - startTime;
        m_actualMapTime += timeSpent;
	m_longestMapTime = Math.max(m_longestMapTime, timeSpent);
    }

    public final int match(HashCursor hashCursor, TypedValue key)
        throws TLException
    {
        if (m_isTracingEnabled) {
            System.err.println("[" + getIdentity() + "]: MATCH{"
		+ m_toBeMatched + "} " + key + " to " + hashCursor);
        }

        // Reset the hash properties object.
        m_hashProperties.clear();

	// Match.
        long startTime = System.currentTimeMillis();
        // The properties object was cleared just before, so each call sees only the state left by
        // this match.
        int isMatched = m_hashJoin.match(m_hashProperties, hashCursor, key);
        long timeSpent = System.currentTimeMillis() - startTime;

	// Update statistics.
	if (key.isEmpty()) {
	    m_emptyMatchAttempts++;
	}

	// A result of 0 counts as a failed match; any other value counts as success.
	if (isMatched == 0) {
	    m_failedMatchAttempts++;
	}

        m_longestMatchTime = Math.max(timeSpent, m_longestMatchTime);
        m_totalMatchTime += timeSpent;
        m_matchAttempts++;

	// Report the result of the match.
	return isMatched;
    }

    public final void mark(HashCursor hashCursor)
        throws TLException
    {
	if (m_isTracingEnabled) {
	    System.err.println("[" + getIdentity() + "]: MARK " + hashCursor);
	}
        m_hashJoin.mark(hashCursor);
    }

    public final void close()
    {
	if (m_isTracingEnabled) {
	    System.err.println("[" + getIdentity() + "]: CLOSE");
	}
	// The report is printed before the wrapped table closes, while getIdentity and getActual still
	// answer from it.
	report();
        m_hashJoin.close();
    }

    public final String getIdentity()
    {
        return m_hashJoin.getIdentity();
    }

    public final HashJoin profile(QueryRuntime rt) {
	// The new wrapper has tracing off and wraps this profiler, so its timings include this layer's
	// own overhead.
	return new ProfiledHashJoin(this, false);
    }

    ///////////////////////////////////////////////////////////////////////
    //                                                                   //
    // Internal Methods                                                  //
    //                                                                   //
    ///////////////////////////////////////////////////////////////////////

    /* (non-Javadoc)
     * @see com.drabenix.xquery.join.hash.HashJoin#beginMapping()
     */
    public final void beginMapping()
    {
	// m_mappingTime first holds the start time and then, after endMapping, the elapsed time; a
	// second beginMapping would break this.
	assert m_mappingTime == 0 :
                "ProfiledHashJoin::beginMapping(): re-mapping!.";
	m_mappingTime = System.currentTimeMillis();
	m_hashJoin.beginMapping();
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.join.hash.HashJoin#endMapping()
     */
    public final void endMapping()
    {
	// If endMapping runs without beginMapping, the start value is 0 and the result is the raw
	// current clock value.
	m_mappingTime = System.currentTimeMillis() - m_mappingTime;
	m_hashJoin.endMapping();
    }

    public final int match(
        HashProperties hashProperties,
        HashCursor hashCursor,
        TypedValue key)
        throws TLException
    {
        // The caller's properties are ignored; the one-argument path clears and uses
        // m_hashProperties instead.
        return match(hashCursor, key);
    }

    public final boolean isShared() {
	return m_hashJoin.isShared();
    }

    public final HashJoin getActual() {
	return m_hashJoin.getActual();
    }

    private void report()
    {
        System.err.println("--------------------------------------------------------------------------------");
        System.err.println("Hash profile for:      " + getIdentity()
	    + (isShared() ? " [shared]" : ""));
	System.err.println("Actual identifier:     " + getActual());
	System.err.println("Object identifier:     " + this);
        System.err.println("--------------------------------------------------------------------------------");
	System.err.println("Time to map:           " + format(m_mappingTime));
        System.err.println("Actual time to map:    " + format(m_actualMapTime));
        System.err.println("Longest map time:      " + format(m_longestMapTime));
        System.err.println("Average map time:      "
	    + format(m_actualMapTime / Math.max(m_keyCount, 1)));
        System.err.println("Total keys:            " + m_keyCount);
        System.err.println("Empty keys:            " + m_emptyKeyCount);
        System.err.println("Match attempts:        " + m_matchAttempts);
        System.err.println("Empty match attempts:  " + m_emptyMatchAttempts);
        System.err.println("Failed match attempts: " + m_failedMatchAttempts);
	System.err.println("Total match time:      " + format(m_totalMatchTime));
        System.err.println("Longest match time:    " + format(m_longestMatchTime));
        System.err.println("Average match time:    "
	    + format(m_totalMatchTime / Math.max(m_matchAttempts, 1)));
        System.err.println("--------------------------------------------------------------------------------");
    }

    private String format(long time)
    {
	StringBuffer sb = new StringBuffer();
	sb.append(time / 1000);
	sb.append('.');
	// Pad the milliseconds to three digits.
	long millis = time % 1000;
	// The check for non-negative values keeps a negative remainder from getting zero padding; for
	// example, 1005 prints as "1.005sec (1005)".
	if (millis >= 0 && millis < 100) {
	    sb.append(millis < 10 ? "00" : "0");
	}
	sb.append(millis);
	sb.append("sec (");
	sb.append(time);
	sb.append(")");
	return sb.toString();
    }
}

/*
 * Local Variables:
 * mode: java
 * c-basic-offset: 4
 * tab-width: 8
 * End:
 */
