/*
 * Immutable options for a query target: an optional base content type, an optional first-level
 * node filter, and a flag that requires thread safety. The two shared constants carry only the
 * flag and leave the other two values null. asThreadSafe derives a flagged variant that keeps the
 * filter and the content type.
 */
package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.streaming.LocationModel;

public class QueryTargetOptions
{
    public static final QueryTargetOptions THREAD_SAFE = new QueryTargetOptions(true);
    public static final QueryTargetOptions SINGLE_THREADED = new QueryTargetOptions(false);

    private final CharArrayReference m_contentType;
    private final boolean m_mustBeThreadSafe;
    private final LocationModel m_nodeLevelFilter;

    private QueryTargetOptions(boolean mustBeThreadSafe)
    {
        this(null, null, mustBeThreadSafe);
    }

    public QueryTargetOptions(CharArrayReference baseContentType, boolean mustBeThreadSafe)
    {
        this(null, baseContentType, mustBeThreadSafe);
    }

    public QueryTargetOptions(LocationModel firstLevelNodeFilter, CharArrayReference baseContentType, boolean mustBeThreadSafe)
    {
        m_contentType = baseContentType;
        m_mustBeThreadSafe = mustBeThreadSafe;
        m_nodeLevelFilter = firstLevelNodeFilter;
    }

    public final boolean mustBeThreadSafe()
    {
        return m_mustBeThreadSafe;
    }

    public final CharArrayReference getContentType()
    {
        return m_contentType;
    }

    public final LocationModel getNodeLevelFilter()
    {
        return m_nodeLevelFilter;
    }

    /**
     * Returns this instance when the flag is already set, so THREAD_SAFE maps to itself; otherwise
     * it builds a new instance and leaves the receiver unchanged.
     */
    public final QueryTargetOptions asThreadSafe()
    {
        return m_mustBeThreadSafe ? this : new QueryTargetOptions(m_nodeLevelFilter, m_contentType, true);
    }

}
