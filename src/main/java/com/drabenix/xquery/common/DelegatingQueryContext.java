/*
 * Implements QueryContext by forwarding each call unchanged to a wrapped QueryContext, returning
 * its results and letting its exceptions pass through. The delegate is read at every call, so
 * target redirects all later calls, and subclasses can override single methods while the rest keep
 * forwarding.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.io.InputSource;

import java.io.IOException;
import java.util.Iterator;

public class DelegatingQueryContext
    implements QueryContext
{

    /**
     * Not final, so target can replace it; if it is null, every forwarding call throws
     * NullPointerException.
     */
    private QueryContext m_queryContext;

    public DelegatingQueryContext(QueryContext querycontext)
    {
        m_queryContext = querycontext;
    }

    public CharArrayReference getBaseURI()
        throws TLException
    {
        return m_queryContext.getBaseURI();
    }

    public boolean log(int level, String message)
    {
        return m_queryContext.log(level, message);
    }

    public boolean log(int level, CharArrayReference chararrayreference)
    {
        return m_queryContext.log(level, chararrayreference);
    }

    public boolean log(int level, TLMessageEnabled tlmessageenabled)
    {
        return m_queryContext.log(level, tlmessageenabled);
    }

    public Iterator<ExternalVariable> getBindings()
    {
        return m_queryContext.getBindings();
    }

    public InputSource getStream(int index)
        throws IOException
    {
        return m_queryContext.getStream(index);
    }

    public int getStreamCount()
        throws IOException
    {
        return m_queryContext.getStreamCount();
    }

    public Queriable getImplicitContext(QueryRuntime queryruntime)
    {
        return m_queryContext.getImplicitContext(queryruntime);
    }

    public CharArrayReference getOption(QName qname)
    {
        return m_queryContext.getOption(qname);
    }

    /**
     * Options are written into the delegate itself, so after target they are read from the new
     * delegate, not the old one.
     */
    public void setOption(QName qname, CharArrayReference chararrayreference)
    {
        m_queryContext.setOption(qname, chararrayreference);
    }

    public ExecutionStack getExecutionStack()
    {
        return m_queryContext.getExecutionStack();
    }

    public Iterator<XQueryModule> getImplicitModuleImports()
    {
        return m_queryContext.getImplicitModuleImports();
    }

    public FunctionDescriptor getExternalFunction(QName qname)
    {
        return m_queryContext.getExternalFunction(qname);
    }

    public Object getExternalObject(String name)
        throws TLException
    {
        return m_queryContext.getExternalObject(name);
    }

    /**
     * Returns the delegate current at the time of the call.
     */
    public final QueryContext getQueryContext()
    {
        return m_queryContext;
    }

    /**
     * Replaces the delegate for all later calls; nothing is done to the old one.
     */
    public void target(QueryContext querycontext)
    {
        m_queryContext = querycontext;
    }
}
