/*
 * Implements QueryRuntime by forwarding each call unchanged to a wrapped QueryRuntime, returning
 * its results and letting its exceptions pass through. Its constructors are protected, so
 * instances come from subclasses or this package, and a subclass can override single methods while
 * the rest keep forwarding. The delegate can be set late with target, and every call reads it when
 * it runs.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.XQueryArtifact;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.streaming.ParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class DelegatingQueryRuntime
    implements QueryRuntime
{

    /**
     * Not final, so target can supply or replace it; while it is null, every forwarding call
     * throws NullPointerException.
     */
    private QueryRuntime m_queryRuntime;

    /**
     * Leaves the delegate null; target must be called before any forwarding method is used.
     */
    protected DelegatingQueryRuntime()
    {
        this(null);
    }

    /**
     * The delegate can still be replaced later through target.
     */
    protected DelegatingQueryRuntime(QueryRuntime queryruntime)
    {
        m_queryRuntime = queryruntime;
    }

    public boolean addMessage(int level, TLMessageEnabled tlmessageenabled)
    {
        return m_queryRuntime.addMessage(level, tlmessageenabled);
    }

    /**
     * The caller's object is passed to the delegate, and whatever the delegate returns is handed
     * back unchanged; the same holds for the other current-time methods.
     */
    public XSDate getCurrentDate(XSDate xsdate)
    {
        return m_queryRuntime.getCurrentDate(xsdate);
    }

    public XSTime getCurrentTime(XSTime xstime)
    {
        return m_queryRuntime.getCurrentTime(xstime);
    }

    public XSDateTime getCurrentDateTime(XSDateTime xsdatetime)
    {
        return m_queryRuntime.getCurrentDateTime(xsdatetime);
    }

    public XSDayTimeDuration getCurrentTimezone(XSDayTimeDuration xsdaytimeduration)
    {
        return m_queryRuntime.getCurrentTimezone(xsdaytimeduration);
    }

    public CharArrayReference resolve(CharArrayReference chararrayreference)
        throws TLException
    {
        return m_queryRuntime.resolve(chararrayreference);
    }

    public int getSignificantDigits()
        throws TLException
    {
        return m_queryRuntime.getSignificantDigits();
    }

    public QNameTable getNameTable()
    {
        return m_queryRuntime.getNameTable();
    }

    public PrefixMapping getPrefixMapping()
    {
        return m_queryRuntime.getPrefixMapping();
    }

    public BufferAllocator getBufferAllocator()
    {
        return m_queryRuntime.getBufferAllocator();
    }

    public CharArrayReference getOption(QName qname)
    {
        return m_queryRuntime.getOption(qname);
    }

    /**
     * Both read overloads that fill an OutputSequence pass the caller's sequence through, so the
     * delegate writes straight into it.
     */
    public void read(CharArrayReference chararrayreference, OutputSequence outputsequence)
        throws IOException, TLException
    {
        m_queryRuntime.read(chararrayreference, outputsequence);
    }

    public void read(CharArrayReference chararrayreference, Iterator<CharArrayReference> iterator, OutputSequence outputsequence)
        throws IOException, TLException
    {
        m_queryRuntime.read(chararrayreference, iterator, outputsequence);
    }

    public InputStream read(CharArrayReference chararrayreference)
        throws IOException, TLException
    {
        return m_queryRuntime.read(chararrayreference);
    }

    public InputStream read(CharArrayReference chararrayreference, Iterator<CharArrayReference> iterator)
        throws IOException, TLException
    {
        return m_queryRuntime.read(chararrayreference, iterator);
    }

    public XQueryEngine getXQueryEngine()
    {
        return m_queryRuntime.getXQueryEngine();
    }

    public XQueryVersion getXQueryVersion()
    {
        return m_queryRuntime.getXQueryVersion();
    }

    public void log(int level, TLMessageEnabled tlmessageenabled)
        throws TLException
    {
        m_queryRuntime.log(level, tlmessageenabled);
    }

    public CharArrayReference getBaseURI()
        throws TLException
    {
        return m_queryRuntime.getBaseURI();
    }

    public int getUserStreamCount()
        throws TLException
    {
        return m_queryRuntime.getUserStreamCount();
    }

    public InputStream getUserStream(int index)
        throws IOException
    {
        return m_queryRuntime.getUserStream(index);
    }

    public ValidationDocument getInScopeSchemas()
    {
        return m_queryRuntime.getInScopeSchemas();
    }

    public Queriable getQueriable(CharArrayReference chararrayreference)
        throws TLException
    {
        return m_queryRuntime.getQueriable(chararrayreference);
    }

    public Writeable getWriteable(CharArrayReference chararrayreference)
        throws TLException
    {
        return m_queryRuntime.getWriteable(chararrayreference);
    }

    public void trace(CharArrayReference chararrayreference)
        throws TLException
    {
        m_queryRuntime.trace(chararrayreference);
    }

    public ParserFactory getParserFactory(CharArrayReference chararrayreference)
    {
        return m_queryRuntime.getParserFactory(chararrayreference);
    }

    /**
     * The reporting methods from fatal to debug add no handling of their own; whether a report
     * throws depends only on the delegate.
     */
    public void fatal(TLException tlexception)
        throws TLException
    {
        m_queryRuntime.fatal(tlexception);
    }

    public void error(TLException tlexception)
        throws TLException
    {
        m_queryRuntime.error(tlexception);
    }

    public void warning(TLException tlexception)
        throws TLException
    {
        m_queryRuntime.warning(tlexception);
    }

    public void info(TLException tlexception)
        throws TLException
    {
        m_queryRuntime.info(tlexception);
    }

    public void debug(TLException tlexception)
        throws TLException
    {
        m_queryRuntime.debug(tlexception);
    }

    public Log getSystemLog()
    {
        return m_queryRuntime.getSystemLog();
    }

    public Queriable getVirtualQueriable()
    {
        return m_queryRuntime.getVirtualQueriable();
    }

    public XQueryArtifact getCaller()
    {
        return m_queryRuntime.getCaller();
    }

    public ExecutionStack getExecutionStack()
    {
        return m_queryRuntime.getExecutionStack();
    }

    public Object getExternalObject(String name)
        throws TLException
    {
        return m_queryRuntime.getExternalObject(name);
    }

    /**
     * Returns the current delegate, which is null until a delegate is supplied.
     */
    public final QueryRuntime getQueryRuntime()
    {
        return m_queryRuntime;
    }

    /**
     * Replaces the delegate for all later calls; nothing is done to the old one.
     */
    public void target(QueryRuntime queryruntime)
    {
        m_queryRuntime = queryruntime;
    }
}
