package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.error.XQueryUpdateException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;

/**
 * A base implementation of the {@link UpdateProcessor} interface.
 */
public abstract class AbstractUpdateProcessor
        implements UpdateProcessor {
    
    /**
     * Set only by initialize and null until then. lock dereferences it, so calling lock before
     * initialize throws a NullPointerException.
     */
    protected QueryRuntime m_queryRuntime;
    
    /**
     * This base implementation merely stores the <code>queryRuntime</code>.
     */
    public void initialize(QueryRuntime runtime, LockModel lockModel)
            throws TLException {
        // The lock model is not kept here. Subclasses that need it must store it themselves.
        m_queryRuntime = runtime;
    }
    
    public void bindTo(InputSequence source, InputSequence content)
            throws TLException {
        // Default implementation does nothing
    }
    
    public void start() throws TLException {
        // Default implementation does nothing
    }
    
    public void end() throws TLException {
        // Default implementation does nothing
    }
    
    public void beginUpdate() throws TLException {
        // Default implementation does nothing
    }
    
    public void endUpdate() throws TLException {
        // Default implementation does nothing
    }
    
    /**
     * This base implementation reports an error because explicit mode
     * locks are not supported.
     */
    public void lock(String mode, InputSequence target)
            throws TLException {
        // Always reports an error through the runtime. The target is rendered as text for the
        // message.
        m_queryRuntime.error(
            XQueryUpdateException.explicitLockNotSupported(mode,
                InputUtility.toString(m_queryRuntime, target)));
    }
    
    /**
     * Returns the query runtime that was passed to {@link #initialize} or
     * <code>null</code> if {@link #initialize} has not been called.
     * 
     * @return the query runtime that was passed to {@link #initialize} or
     *          <code>null</code>
     */
    public final QueryRuntime getQueryRuntime() {
        return m_queryRuntime;
    }
}
