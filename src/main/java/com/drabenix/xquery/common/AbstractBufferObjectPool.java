package com.drabenix.xquery.common;

import com.drabenix.error.PoolException;
import com.drabenix.util.buffer.ReferenceCountedBuffer;
import com.drabenix.util.log.Log;
import com.drabenix.util.npool.BaseObjectPool;
import com.drabenix.xquery.ExecutionContext;

/**
 * This class provides the generic definitions for a pool of ReferenceCountedBuffers.
 * All pools share the BufferManager global lock.
 */
public abstract class AbstractBufferObjectPool extends BaseObjectPool
{
    /**
     * The buffer manager.
     */
    protected final BufferManager m_manager = BufferManager.getInstance();

    
    /**
     * The execution context from the initialize() method.
     */
    protected ExecutionContext m_executionContext;
    
    
    /**
     * True if the object is initialized, false otherwise.
     */
    protected boolean m_isInitialized;

    
    /**
     * The default buffer size.
     */
    protected static final int DEFAULT_BUFFER_SIZE = 4096;
    

    /**
     * This method does not validate the object; every object is accepted.
     * 
     * @param object The object to validate.
     * @return Always true.
     */
    protected final boolean validateContent( Object object )
    {
        // Any pooled object may be handed out again; no staleness check is made.
        return true;
    }
    
    
    /**
     * This method resets the reference count of the object.
     * 
     * @param object The content to reset.
     */
    protected final void resetContent( Object object )
    {
        // A buffer returned to the pool must come back with its reference count reset, or the next
        // borrower would inherit the old count.
        assert object instanceof ReferenceCountedBuffer : "AbstractBufferObjectPool::resetContent(): content is not a ReferenceCountedBuffer.";
        ((ReferenceCountedBuffer)object).resetReferenceCount();
    }
    
    
    /**
     * This method asserts that the expired object is a reference counted buffer.
     * 
     * @param object The object in question.
     */
    protected final void expireContent( Object object )
    {
        // Only a type check runs when an object expires; nothing is freed here.
        assert object instanceof ReferenceCountedBuffer : "AbstractBufferObjectPool::resetContent(): content is not a ReferenceCountedBuffer.";
    }
    
    
    /**
     * This method returns the buffer manager's global lock.
     * 
     * @return A lock object.
     */
    protected final Object createLockObject()
    {
        // Every pool synchronizes on the single BufferManager lock, so operations on different
        // pools are serialized against one another.
        return BufferManager.getInstance().getGlobalLock();
    }
    
    
    /**
     * This method initializes the pool.
     * 
     * @param executionContext The execution context.
     */
    public void initialize( ExecutionContext executionContext )
    {
        // A pool may be initialized only once; the context set here is the one used later for
        // debug logging.
        assert !m_isInitialized;
        m_executionContext = executionContext;
        m_isInitialized = true;
    }
    
    
    /**
     * This method releases the object pool.
     */
    public void release()
    {
        // Buffers still checked out at release time are reported only when assertions are enabled;
        // the close happens either way.
        assert getCheckedOutCount() == 0 : "AbstractBufferObjectPool::release(): " + getCheckedOutCount() + " buffers are still checked out!";
        close();
    }
    

    /**
     * Shut down the pool by releasing it.
     */
    public final void shutDown()
    {
        release();
    }

    
    /**
     * Log errors at debug level.
     * 
     * @param e The error.
     */
    protected final void debug( PoolException e )
    {
        // Requires initialize() to have run first, otherwise the context is null.
        debug( m_executionContext, e );
    }

    
    /**
     * Log errors at debug level statically.
     * 
     * @param context The execution context.
     * @param e The error.
     */
    protected static void debug( ExecutionContext context, PoolException e )
    {
        // The message is built only when debug logging is enabled, so disabled logging costs just
        // this check.
        Log log = context.getLog();
        if( log.isLoggingEnabledForDebug() )
            log.debug( "AbstractBufferObjectPool(): ", e );
    }
}
