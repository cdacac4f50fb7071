package com.drabenix.xquery.internal;

import com.drabenix.error.TLException;
import com.drabenix.util.memory.GlobalAllocator;
import com.drabenix.util.memory.Reference;
import com.drabenix.xquery.QueryRuntime;

/**
 * XQueryAllocator interface definition.
 */
public interface XQueryAllocator<E extends Reference>
    extends GlobalAllocator<E>
{
    /**
     * Initializes allocator, specifies XQuery instance.
     * 
     * @param xquery
     *         QueryRuntime instance.
     */
    public void initialize(QueryRuntime xquery)
        throws TLException;

    /**
     * Sets minimum capacity for allocator.
     * 
     * @param minimumCapacity
     *         minimum capacity in bytes.
     */
    public void setMinimumCapacity(int minimumCapacity);

    /**
     * Sets maximum capacity for allocator.
     * 
     * @param maximumCapacity
     *         maximum capacity in bytes.
     */
    public void setMaximumCapacity(int maximumCapacity);
}
