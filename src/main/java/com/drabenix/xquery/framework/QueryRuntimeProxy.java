package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ExecutionStack;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.DelegatingQueryRuntime;
import com.drabenix.xquery.generic.GenericQueriable;

/**
 * <p>Decorator for {@link QueryRuntime}.</p>
 */

public class QueryRuntimeProxy extends DelegatingQueryRuntime {
    /**
     * Owned by this proxy, so prefix declarations made here do not reach the wrapped runtime.
     */
    private final PrefixMapping m_prefixMapping;
    private final ExecutionStack m_executionStack;
    private Queriable m_virtualQueriable;

    public QueryRuntimeProxy(QueryRuntime queryRuntime) {
        this(queryRuntime, true);
    }

    /**
     * With copyPrefixMapping false the proxy starts with an empty mapping instead of inheriting
     * the caller's prefixes.
     */
    public QueryRuntimeProxy(final QueryRuntime queryRuntime, final boolean copyPrefixMapping) {
        super(queryRuntime);
        m_prefixMapping = copyPrefixMapping ?
            queryRuntime.getPrefixMapping().copy() : new PrefixMapping();
        m_executionStack = new ExecutionStack();
        m_virtualQueriable = queryRuntime.getVirtualQueriable();

        // The stack is copied into a fresh instance so frames pushed or popped through the proxy
        // leave the wrapped runtime's stack untouched.
        m_executionStack.copy(queryRuntime.getExecutionStack());
    }



    public Queriable getVirtualQueriable() {
        return m_virtualQueriable;
    }

    public final PrefixMapping getPrefixMapping() {
        return m_prefixMapping;
    }

    public ExecutionStack getExecutionStack() {
          return m_executionStack;
    }

    public boolean addMessage(final int messageFamily,
                              final TLMessageEnabled message) {
          // Families 2 and 1 are cast to TLException, so messages in those families must be
          // TLException instances. Errors and fatals are refused (the caller throws them, e.g. a
          // parser on a proxy thread, whose error the consumer then gets); the rest are absorbed.
          if (messageFamily == 2 || // errors and fatals get the isolated stack trace
              messageFamily == 1)
              ((TLException)message).setStackTrace(
                  m_executionStack);             // always isolate the stack trace
          return messageFamily != 2 && messageFamily != 1;
    }

    public void log(final int messageFamily,
                    final TLMessageEnabled message)
                    throws TLException {
        // override with a no-op
    }

    /**
     * Errors and fatals are only tagged with the proxy's stack and are not passed on or thrown.
     */
    public void fatal(final TLException fatal) throws TLException {
        fatal.setStackTrace(m_executionStack);
    }

    public void error(final TLException error) throws TLException {
        error.setStackTrace(m_executionStack);
    }

    public void warning(final TLException warning) throws TLException {
        // override with a no-op
    }

    public void info(final TLException info) throws TLException {
        // override with a no-op
    }

    public void debug(final TLException debug) throws TLException {
        // override with a no-op
    }

    public void trace(final CharArrayReference message) throws TLException {
        // override with a no-op
    }


    /**
     * Replaces the inherited virtual queriable with an empty one named by the null reference;
     * returns this so it can be chained after construction.
     */
    public QueryRuntimeProxy isolateVirtualQueriable() {
        m_virtualQueriable = new GenericQueriable(CharArrayReference.NULL_REFERENCE);
        return this;
    }
}
