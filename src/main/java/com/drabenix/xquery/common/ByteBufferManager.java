/*
 * Pools reference-counted byte buffers. createContent makes each new member with size argument
 * 4096 and count 0. acquire checks a member out and raises its count. A request above 4096, or a
 * checkout that throws PoolException, gets a fresh buffer outside the pool with count 1, so
 * acquire does not fail because of the pool. newInstance gets the pool from PoolFactory under a
 * fixed key and picks the monitored subclass when monitoring is requested. If creation fails it
 * falls back to a safe-mode allocator. release(buffer) checks a buffer back in, and release()
 * closes the whole pool.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.PoolException;
import com.drabenix.util.ArrayReference;
import com.drabenix.util.ByteBufferReference;
import com.drabenix.util.buffer.AbstractByteBufferAllocator;
import com.drabenix.util.buffer.ReferenceCountedBuffer;
import com.drabenix.util.npool.PoolFactory;
import com.drabenix.util.npool.Poolable;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.internal.LocalByteBufferAllocator;
import com.drabenix.xquery.internal.XQueryByteBufferAllocator;
import com.drabenix.xquery.test.MonitoredByteBufferAllocator;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The ByteBufferManager is a pool of reference counted byte buffers.
 * It is a singleton whose sole purpose is to manage the lifespan
 * of these byte buffers.
 */
public class ByteBufferManager extends AbstractBufferObjectPool implements XQueryByteBufferAllocator
{	
	//-----------------------------------------------------------------------------------------------
	private static final String UNIQUE_POOL_KEY = "xquery_bytebuffer_memory_pool";
	//-----------------------------------------------------------------------------------------------	
	protected Object createContent()
	{
		// Pool members start at count 0, and acquire raises the count to 1 on checkout, the same
		// count given to buffers created outside the pool.
		return new ReferenceByteBuffer(this, 4096, 0);	
	}
	
	//-----------------------------------------------------------------------------------------------	
	@Override
	protected final Poolable getPoolableObjectWrapper(Object object) throws PoolException	
	{
		// TODO very bad ...
		Poolable	poolable = super.getPoolableObjectWrapper(object);
		// m_manager is inherited. When it is set, the BufferManager is told about each buffer as
		// it is wrapped for the pool.
		if (m_manager   !=  null) 
			m_manager.onBufferAllocated((ByteBufferReference) object);
		return poolable;		
	}	
	
	/** Releases the given array back to the pool. */
	public final void 	release(ArrayReference reference) { this.release((ByteBufferReference) reference); }
	
	//-----------------------------------------------------------------------------------------------	
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.internal.BufferAllocator#acquire(int)
	 */

	public ByteBufferReference acquire(int minimumSize)
	{	
		// Both checks are assertions, so with assertions disabled an uninitialized pool is not
		// rejected here.
		assert (minimumSize >= 0) :   "ByteBufferManager::acquire(): size is negative.";
		assert (m_isInitialized)  :   "ByteBufferManager::acquire(): not initialized.";

		ReferenceByteBuffer 	refBuffer;
		// For example, a request for 5000 skips the pool and gets a new 5000-size buffer. A
		// request for 100 gets a pooled 4096 buffer.
		if (minimumSize > 4096) 
			refBuffer = new ReferenceByteBuffer(minimumSize, 1);
		else
		{	
			try 
			{
				// Raising the count marks the checked-out buffer as held by this caller.
				refBuffer = (ReferenceByteBuffer) this.checkout();
				refBuffer.incrementReferenceCount();
			} 
			catch (PoolException e) 
			{
				// A pool failure is only logged through debug. The caller still gets a buffer, but
				// it comes from outside the pool.
				debug(e);
				refBuffer = new ReferenceByteBuffer(minimumSize, 1);
			}	
		}	
		// Runs for pooled and new buffers alike. The char pool's acquire has no matching step.
		refBuffer.clear();
		return refBuffer;
	}
	
	//-----------------------------------------------------------------------------------------------	
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.internal.BufferAllocator#acquire(int)
	 */
	public void acquire(int bufferSize, int poolSize, Collection<ByteBufferReference> listOfBuffers)
	{	
		// Large sizes bypass the pool one buffer at a time through acquire(int).
		if (bufferSize > 4096)
		{	for (int index = 0; index < poolSize; index ++)
				listOfBuffers.add(this.acquire(bufferSize));
		}	
		else
		{	
			try 
			{
				// The loop raises the count only on the buffers checked out here, then adds them
				// to the caller's list.
				Collection<ByteBufferReference> checkedOut = new ArrayList<ByteBufferReference>(poolSize);
				this.checkout(poolSize, checkedOut);
				for (ByteBufferReference refBuffer : checkedOut)
				    ((ReferenceByteBuffer) refBuffer).incrementReferenceCount();	
				listOfBuffers.addAll(checkedOut);
			} 
			catch (PoolException e) 
			{
				// If the bulk checkout throws, the code falls back to poolSize single acquire
				// calls, and each of those may reach the pool or create a buffer.
				debug(e);
				for (int index = 0; index < poolSize; index ++)
					listOfBuffers.add(this.acquire(bufferSize));
			}	
		}
	}		
	//-----------------------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.internal.BufferAllocator#release(Buffer)
	 */
	public void release(ByteBufferReference buffer)
	{
		// A PoolException from checkin is logged and swallowed, so the caller cannot tell whether
		// the buffer went back into the pool.
		assert (buffer != null) 		:   "ByteBufferManager::release(): buffer is null.";
		assert (m_isInitialized)  		:   "ByteBufferManager::release(): not initialized.";
		
		// TODO 1- make sure the buffer  is actually released
		// 		2- do not call release if we are shutting down as this method is normally called before the end of a query
		// 		   And problems occurs with threads trying getExecutionContext during shutDown
		try 
		{
			this.checkin(buffer);
		} 
		catch (PoolException e) 
		{
			debug(e);
		}
	}
	//-----------------------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.internal.BufferAllocator#release(Buffer)
	 */
	public final void release(Collection<ByteBufferReference> buffers)
	{
		// Checks the whole collection in with a single checkin call, logging and swallowing any
		// PoolException.
		assert (buffers != null) 		:   "ByteBufferManager::release(): buffer is null.";
		assert (m_isInitialized)  		:   "ByteBufferManager::release(): not initialized.";

		try 
		{
			this.checkin(buffers);
		} 
		catch (PoolException e) 
		{
			debug(e);
		}
	}
	//-----------------------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.internal.BufferAllocator#release(com.drabenix.xquery.internal.LocalBufferAllocator)
	 * TODO release each notion of LocalBufferAllocator ^^ (require a GC scan)
	 */
	@Override
	public void release()
	{
		//  Better to close the ByteBufferManager if buffer still checked out
		assert (this.getCheckedOutCount() == 0) :   "ByteBufferManager::release(): " + this.getCheckedOutCount() + " buffers are still checked out!";
				
		// Closes the pool. The assertion above checks for outstanding buffers only when assertions
		// are enabled.
		this.close();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.internal.BufferAllocator#acquire(com.drabenix.xquery.internal.LocalBufferAllocator, int)
	 */
	public ByteBufferReference acquire(LocalByteBufferAllocator localBufferAllocator, int minimumSize)
	{
		assert (localBufferAllocator != null) :   "ByteBufferManager::acquire(): localBufferAllocator is null.";

		// Reuses acquire(int) for the size rule and the count increment, then records the local
		// allocator as owner.
		ReferenceCountedBuffer  buffer = (ReferenceCountedBuffer) this.acquire(minimumSize);
		buffer.assignOwner(localBufferAllocator);
		return (ByteBufferReference) buffer;
	}	
	
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.internal.BufferAllocator#acquire(com.drabenix.xquery.internal.LocalBufferAllocator, int)
	 */
	public void acquire(LocalByteBufferAllocator localBufferAllocator, int bufferSize, int poolSize, Collection<ByteBufferReference> buffers)
	{

		// Owners are assigned to every element of buffers after the fill, including any elements
		// the caller had already put there.
		this.acquire(bufferSize, poolSize, buffers);
		for (ByteBufferReference buffer : buffers)
		    ((ReferenceCountedBuffer) buffer).assignOwner(localBufferAllocator);
	}	
	//-----------------------------------------------------------------------------------------------
	/**
	 * @return a not so intelligent instance of this interface object
	 */
	public static  XQueryByteBufferAllocator		   safeMode()
	{
		// Each call returns a new mock. It creates a fresh buffer with count 1 for every acquire
		// and ignores releases and capacity settings.
		return new MockBufferManager();
	}	
	//-----------------------------------------------------------------------------------------------

	public static XQueryByteBufferAllocator newInstance(ExecutionContext executionContext, boolean memoryMonitor)
	{
		XQueryByteBufferAllocator instance = null;
		try 
		{
			// The result is cast to ByteBufferManager. The monitored class name is requested only
			// when memoryMonitor is true.
			instance = (ByteBufferManager) PoolFactory.getInstance().createPool(UNIQUE_POOL_KEY, !memoryMonitor ? 
					       ByteBufferManager.class.getName() : MonitoredByteBufferAllocator.class.getName());
		} 
		catch (PoolException e) 
		{
			debug(executionContext, e);
			// With this fallback, callers still get a working allocator when PoolFactory throws.
			instance = new MockBufferManager();
		}	
		return instance;
	}
	
	//-----------------------------------------------------------------------------------------------
	private static final class MockBufferManager extends AbstractByteBufferAllocator implements XQueryByteBufferAllocator
	{
		@Override
		public final void initialize(ExecutionContext executionContext) {}
		@Override
		public final void shutDown() {}
		/**
		 * The mock's release(ArrayReference) does nothing, so these buffers are never kept for
		 * reuse.
		 */
		@Override
		public final ByteBufferReference acquire(int size) { return new ReferenceByteBuffer(this, size, 1); }
		@Override
		public final ByteBufferReference acquire(LocalByteBufferAllocator localBufferAllocator, int size) { return acquire(size); }
		@Override
		public void acquire(LocalByteBufferAllocator localBufferAllocator, int size, int poolSize, Collection<ByteBufferReference> buffers) { this.acquire(size, poolSize, buffers); }
		public final void setExecutionContext(ExecutionContext executionContext){}
		@Override
		public final void setMinimumCapacity(int poolSize) {}
		@Override
		public final void setMaximumCapacity(int poolSize) {}
		@Override
		public void setMaximumContentIdleTime(long delay) {}
		@Override
		public final void release(ArrayReference buffer) {}
	}
	
}
