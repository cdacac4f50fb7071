/*
 * Sets up a LogManager for unit tests. After the base init it registers one listener for a context
 * named DEFAULT_LOG. Every listener it builds is an UnitttestLogListener, which discards events.
 */
package com.drabenix.server.log;

import com.drabenix.util.nlog.LogContext;
import com.drabenix.util.nlog.LogCreateException;
import com.drabenix.util.nlog.LogException;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;
import com.drabenix.util.nlog.LogManagerContext;

/**
 * Simple LogManager implementation for tls unit testing.
 * 
 */
public class UnittestLogManager extends LogManager
{
    /*
     * (non-Javadoc)
     * @throws Exception 
     * @see com.drabenix.util.nlog.LogManager#LogManager()
     */
    public UnittestLogManager() throws Exception
    {
    }
    
    /*
     * (non-Javadoc)
     * @see com.drabenix.util.nlog.LogManager#init(com.drabenix.util.nlog.LogManagerContext)
     */
    protected void init(LogManagerContext context) throws LogException
    {
        super.init(context);
        // This context reports itself disabled with priority FATAL, so isEnabled on its listener
        // is false whatever the manager setting.
        createLogListener( new UnittestLogListenerContext("DEFAULT_LOG"));
    }
    
    /*
     * (non-Javadoc)
     * @see com.drabenix.util.nlog.LogManager#constructLogListener(com.drabenix.util.nlog.LogContext)
     */
    protected LogListener constructLogListener(LogContext context)
        throws LogException, LogCreateException
    {
        // Pairs the inherited manager context with each log context. The listener drops every
        // event and returns a null input stream.
        return new UnitttestLogListener(m_context, context);
    }
}
