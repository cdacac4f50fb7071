package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.Annotation;
import com.drabenix.xquery.framework.Versioned;

/**
 * A Queriable a query environment depends on: its id (position in the environment), the URI it
 * is known by, the version it had when it was added, and whether it was imported dynamically.
 */
public final class QueriableReference implements Versioned, Annotation
{
    private final QueryEnvironment m_environment;
    private final int m_id;
    private final CharArrayReference m_uri;
    private final int m_version;
    private final Queriable m_queriable;
    private final boolean m_dynamic;

    public QueriableReference(QueryEnvironment environment, int id, CharArrayReference uri, int version,
                              Queriable queriable, boolean dynamic)
    {
        // Required, because verifyVersion() dereferences it with no null check.
        assert queriable != null : "QueriableReference(): queriable is null.";
        m_environment = environment;
        m_id = id;
        // Copied, since callers pass parser buffers that are reused.
        m_uri = uri != null ? uri.copy(true) : null;
        m_version = version;
        m_queriable = queriable;
        m_dynamic = dynamic;
    }

    public QueryEnvironment getEnvironment()
    {
        return m_environment;
    }

    /**
     * Returns the position of the Queriable in its environment.
     */
    public int getIndex()
    {
        return m_id;
    }

    public CharArrayReference getURI()
    {
        return m_uri;
    }

    public int getVersion()
    {
        return m_version;
    }

    public Queriable getQueriable()
    {
        return m_queriable;
    }

    /**
     * Returns whether the Queriable still has the version it had when it was referenced.
     */
    public boolean verifyVersion()
    {
        // Compares against the version held at construction. Any change to the Queriable since
        // then makes programs compiled against it stale.
        return m_queriable.getVersion() == m_version;
    }

    public boolean isDynamic()
    {
        return m_dynamic;
    }

    /**
     * A program compiled against the Queriable stays valid while its version is unchanged.
     */
    public boolean verify(QueryEnvironment queryEnvironment)
    {
        // The environment argument is ignored; validity depends only on the Queriable's version.
        return verifyVersion();
    }

    /**
     * The reference holds no runtime state, so every runtime can share it.
     */
    public Annotation copy(QueryRuntime targetRuntime)
    {
        // Returning this works because every field is final and nothing here changes per runtime.
        return this;
    }
}
