/*
 * Manages the life of one input sequence read from a Queriable. start loads the whole collection
 * and prepares it for reading. read then targets single documents by basename, reusing the current
 * sequence when targetDocument returns it unchanged. end closes the sequence and gives it back to
 * the queriable. m_inputSequence is the state shared by all four steps and is null before start
 * and after end; read can also be called before start, in which case targetDocument gets a null
 * current sequence.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.EmptyQueriable;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.QueryTargetOptions;
import com.drabenix.xquery.dynamic.DynamicUtility;

public class QueriableHelper
{
    private final QueryRuntime m_queryRuntime;
    private Queriable m_queriable;
    private InputSequence m_inputSequence;
    private final LoadOptions m_loadOptions;

    public QueriableHelper(
        QueryRuntime queryRuntime, Queriable queriable, LoadOptions loadOptions)
    {
        assert(queryRuntime != null) :
            "QueriableHelper(): queryRuntime is null";
        assert(queriable != null) :
            "QueriableHelper(): queriable is null";
        assert(loadOptions != null) :
            "QueriableHelper(): loadOptions is null";
        m_queryRuntime = queryRuntime;
        m_queriable = queriable;
        m_loadOptions = loadOptions;
    }

    public QueriableHelper(QueryRuntime queryRuntime, Queriable queriable)
    {
        this(queryRuntime, queriable, LoadOptions.DEFAULT);
    }

    /**
     * EmptyQueriable stands in until start(Queriable) supplies a real source.
     */
    public QueriableHelper(QueryRuntime queryRuntime)
    {
        this(queryRuntime, EmptyQueriable.getInstance(), LoadOptions.DEFAULT);
    }

    public final InputSequence start()   throws TLException
    {
        assert(m_queriable != null) :
            "QueriableHelper::start(): m_queriable is null";
        m_inputSequence =
            m_queriable.loadCollection(m_queryRuntime, m_loadOptions);
        InputUtility.setupForRead(m_inputSequence);
        return m_inputSequence;
    }

    /**
     * Swaps the source; later read and end calls use this queriable.
     */
    public final InputSequence start(Queriable queriable) throws TLException
    {
        assert(queriable != null) :
            "QueriableHelper::start(): m_queriable is null";
        m_queriable = queriable;
        m_inputSequence =
            m_queriable.loadCollection(m_queryRuntime, m_loadOptions);
        InputUtility.setupForRead(m_inputSequence);
        return m_inputSequence;
    }

    public final InputSequence read(CharArrayReference basename)
        throws TLException
    {
        assert(basename != null) :
            "QueriableHelper::read(): basename is null";
        // The old sequence is kept so it can be ended only if targetDocument returns a different
        // one; a reused sequence is neither ended nor set up again.
        InputSequence oldInputSequence = m_inputSequence;
        m_inputSequence =
            m_queriable.targetDocument(m_queryRuntime, m_inputSequence, basename,
                new QueryTargetOptions(m_loadOptions.getContentType(), false));
        if (oldInputSequence != m_inputSequence)
        {
            if (oldInputSequence != null)
                oldInputSequence.end();
            InputUtility.setupForRead(m_inputSequence);
        }
        // With assertions on, a target with no next item fails here; otherwise the sequence is
        // returned as it is.
        boolean hasNext = m_inputSequence.next();
        assert(hasNext) :
            "QueriableHelper::read(): hasNext is false";
        return m_inputSequence;
    }

    public final void end()
    {
        if (m_inputSequence != null)
        {
            // The sequence is ended before release, and the finally clears the field even if
            // release throws, so a second end call does nothing.
            DynamicUtility.safeEnd(m_inputSequence);
            try
            {
                m_queriable.release(m_inputSequence);
            }
            finally
            {
                m_inputSequence = null;
            }
        }
    }

    public final Queriable getQueriable()
    {
        return m_queriable;
    }

    public final InputSequence getInputSequence()
    {
        return m_inputSequence;
    }
}
