package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.xquery.XQueryEngine;

/**
 * <p>XQuery engine component participant in the startup sequence.</p>
 */

public interface StartupHook {
    /**
     * Called on each registered component before the engine starts.
     */
    public void beforeStartup(XQueryEngine engine) throws TLException;

    /**
     * Called on each registered component once the engine has started.
     */
    public void afterStartup(XQueryEngine engine) throws TLException;
}
