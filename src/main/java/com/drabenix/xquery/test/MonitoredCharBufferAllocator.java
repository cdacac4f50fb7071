package com.drabenix.xquery.test;

import com.drabenix.error.PoolException;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.common.CharBufferManager;

/**
 * Pool allocator handing out MonitoredCharBuffer instances so leaked references and spans can be
 * traced.
 */
public class MonitoredCharBufferAllocator extends CharBufferManager {

    protected Log m_log;

    /** Create new object, use defaults */
    @Override
    protected final Object createContent() {
        // Pooled buffers start with no references; acquire adds the first.
        return new MonitoredCharBuffer( m_log, this, 4096, 0 );
    }

    /**
     * This method is called after construction, to do any initialization of
     * the object before using.
     */
    @Override
    public final void initialize(ExecutionContext context) {
        super.initialize( context );
        // Must run before any buffer is created, or buffers would get a null log and fail the
        // constructor assertion.
        m_log = context.getLog();
    }

    /**
     * Acquire and return a buffer; larger buffers are created outside the pool.
     * @param bufferLength The length of buffer to acquire.
     */
    @Override
    public final Buffer acquire(final int bufferLength) {
        assert bufferLength >= 0 : "MonitoredCharBufferAllocator::acquire(): size is negative.";
        MonitoredCharBuffer buffer;

        // Requests above the pool buffer size get a new unpooled buffer with one reference
        // already, and no allocator to return it to.
        if (bufferLength > 4096) {
            buffer = new MonitoredCharBuffer( m_log, bufferLength, 1 );
        } else {
            try {
                buffer = (MonitoredCharBuffer) checkout();

                // Records the stack of this checkout so a buffer never released can be traced to
                // where it was acquired.
                buffer.setDebugThrowable( new Throwable() );
                buffer.incrementReferenceCount();
                // Cleared after the increment, so a reused pooled buffer does not leave a stale
                // released flag.
                buffer.m_isReleased = false;

            } catch (PoolException poolException) {
                // A pool failure is logged and null is returned, so callers must handle null.
                buffer = null;
                debug( poolException );
            }
        }

        return buffer;
    } // end acquire
}

//
// END OF FILE
//
