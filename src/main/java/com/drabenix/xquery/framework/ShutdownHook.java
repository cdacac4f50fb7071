package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.xquery.XQueryEngine;

/**
 * <p>XQuery engine component participant in the shutdown sequence.</p>
 */

public interface ShutdownHook {
    /**
     * Called on each registered component before the engine shuts down.
     */
    public void beforeShutdown(XQueryEngine engine) throws TLException;
}
