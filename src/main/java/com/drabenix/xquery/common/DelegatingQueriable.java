/*
 * Implements Queriable by forwarding each call unchanged to a wrapped Queriable, returning its
 * result and letting its exceptions pass through. Because every call reads the delegate field when
 * it runs, target swaps the delegate for all later calls. Subclasses can override single methods
 * and still forward the rest, except the final getQueriable.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;

public class DelegatingQueriable
    implements Queriable
{

    /**
     * Not final, so target can replace it; a null delegate, from the constructor or from target,
     * makes every forwarding call throw NullPointerException.
     */
    private Queriable m_queriable;

    public DelegatingQueriable(Queriable queriable)
    {
        m_queriable = queriable;
    }

    public int getVersion()
    {
        return m_queriable.getVersion();
    }

    public CharArrayReference getURI()
    {
        return m_queriable.getURI();
    }

    public SchemaDefinition getSchemaDefinition()
    {
        return m_queriable.getSchemaDefinition();
    }

    public DocumentStatus documentExists(QueryRuntime queryruntime, CharArrayReference chararrayreference)
        throws TLException
    {
        return m_queriable.documentExists(queryruntime, chararrayreference);
    }

    public InputSequence loadCollection(QueryRuntime queryruntime, LoadOptions loadoptions)
        throws TLException
    {
        return m_queriable.loadCollection(queryruntime, loadoptions);
    }

    public InputSequence loadDocument(QueryRuntime queryruntime, LoadOptions loadoptions)
        throws TLException
    {
        return m_queriable.loadDocument(queryruntime, loadoptions);
    }

    public XQueryFeatureSupport isFeatureSupported(QName qname, QName secondQName, Object argument)
    {
        return m_queriable.isFeatureSupported(qname, secondQName, argument);
    }

    public void saveState(OutputSequence outputsequence, int mode)
        throws TLException
    {
        m_queriable.saveState(outputsequence, mode);
    }

    public OutputSequence loadState(QueryEnvironment queryenvironment)
        throws TLException
    {
        return m_queriable.loadState(queryenvironment);
    }

    public Object discover(QName qname)
        throws TLException
    {
        return m_queriable.discover(qname);
    }

    public boolean isDocument(QueryRuntime queryruntime)
    {
        return m_queriable.isDocument(queryruntime);
    }

    public boolean isCollection(QueryRuntime queryruntime)
    {
        return m_queriable.isCollection(queryruntime);
    }

    public Queriable refresh(QueryRuntime queryruntime, ExecutionContext executioncontext)
        throws TLException
    {
        return m_queriable.refresh(queryruntime, executioncontext);
    }

    public InputSequence targetDocument(QueryRuntime queryruntime, InputSequence inputsequence, CharArrayReference chararrayreference, QueryTargetOptions querytargetoptions)
        throws TLException
    {
        return m_queriable.targetDocument(queryruntime, inputsequence, chararrayreference, querytargetoptions);
    }

    public void getProperty(QueryRuntime queryruntime, TypedValue typedvalue, QName qname)
        throws TLException
    {
        m_queriable.getProperty(queryruntime, typedvalue, qname);
    }

    public Object getProperty(QName qname)
        throws TLException
    {
        return m_queriable.getProperty(qname);
    }

    /**
     * Hands the sequence to the current delegate, which need not be the one that loaded it if
     * target was called in between.
     */
    public void release(InputSequence inputsequence)
    {
        m_queriable.release(inputsequence);
    }

    /**
     * Returns the current delegate, reflecting any earlier target call.
     */
    public final Queriable getQueriable()
    {
        return m_queriable;
    }

    /**
     * Replaces the delegate; nothing is released on the old one here.
     */
    public void target(Queriable queriable)
    {
        m_queriable = queriable;
    }
}
