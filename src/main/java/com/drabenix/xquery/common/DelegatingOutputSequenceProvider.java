/*
 * Lets an InputSequence serve as an OutputSequenceProvider by forwarding to it, and ignores every
 * QueryRuntime argument. next advances the sequence, provide copies all of it into the target via
 * storeAll from position 0, and release ends it.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceProvider;

public class DelegatingOutputSequenceProvider
    implements OutputSequenceProvider
{

    private final InputSequence m_inputSequence;

    public DelegatingOutputSequenceProvider(InputSequence inputsequence)
    {
        m_inputSequence = inputsequence;
    }

    public final boolean isAggregated()
    {
        return false;
    }

    public final boolean next(QueryRuntime queryruntime)
        throws TLException
    {
        return m_inputSequence.next();
    }

    public void provide(QueryRuntime queryruntime, OutputSequence outputsequence)
        throws TLException
    {
        m_inputSequence.storeAll(outputsequence, 0);
    }

    public final CharArrayReference getDocumentURI()
        throws TLException
    {
        XSString xsstring = new XSString();
        m_inputSequence.getDocumentURI(xsstring);
        // A new XSString is filled on each call, and an empty URI is reported as null.
        return xsstring.isEmpty() ? null : xsstring;
    }

    public final void release()
        throws TLException
    {
        m_inputSequence.end();
    }
}
