/*
 * Pools reference-counted character buffers. createContent makes each new member with size
 * argument 4096 and count 0, and acquire checks a member out and raises its count. A request above
 * 4096, or a checkout that throws PoolException, gets a fresh buffer outside the pool with count
 * 1, so acquire does not fail because of the pool. newInstance gets the pool from PoolFactory
 * under a fixed key and picks the monitored subclass when monitoring is on. If creation fails it
 * falls back to a safe-mode allocator. Buffers return through checkin, and release() closes the
 * whole pool.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.PoolException;
import com.drabenix.util.ArrayReference;
import com.drabenix.util.buffer.AbstractCharBufferAllocator;
import com.drabenix.util.buffer.ReferenceCountedBuffer;
import com.drabenix.util.npool.PoolFactory;
import com.drabenix.util.npool.Poolable;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.internal.LocalCharBufferAllocator;
import com.drabenix.xquery.internal.XQueryCharBufferAllocator;
import com.drabenix.xquery.test.MonitoredCharBufferAllocator;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The CharBufferManager is a pool of reference counted buffers
 * (uses a pool to avoid dynamic allocation and garbage collection
 * which could quickly become a performance bottleneck).
 * It is a singleton whose sole purpose is to manage the lifespan
 * of these buffers.
 */
public class CharBufferManager extends AbstractBufferObjectPool implements XQueryCharBufferAllocator
{	
	//-----------------------------------------------------------------------------------------------
	private static final String UNIQUE_POOL_KEY = "xquery_charbuffer_memory_pool";	
	//-----------------------------------------------------------------------------------------------	
	protected Object createContent()
	{
		// Pool members start at count 0, and acquire brings a checked-out member to 1, the same
		// count given to buffers created outside the pool.
		return new ReferenceCharBuffer(this, 4096, 0);	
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
			m_manager.onBufferAllocated((com.drabenix.util.buffer.Buffer) object);
		return poolable;		
	}	
	
	/** Releases the given array back to the pool. */
	public final void 	release(ArrayReference reference) { this.release((com.drabenix.util.buffer.Buffer) reference); }
	
	//-----------------------------------------------------------------------------------------------	
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.internal.BufferAllocator#acquire(int)
	 */
	
	public com.drabenix.util.buffer.Buffer acquire(int minimumSize)
	{	
		// These are assertions, so with assertions disabled neither a negative size nor an
		// uninitialized pool is rejected here.
		assert (minimumSize >= 0) :   "CharBufferManager::acquire(): size is negative.";
		assert (m_isInitialized)  :   "CharBufferManager::acquire(): not initialized.";
		
		// For example, 5000 gets a new 5000-size buffer outside the pool, while 100 gets a pooled
		// 4096 buffer. Unlike the byte pool, the buffer is returned without being cleared.
		if (minimumSize > 4096) 
			return new ReferenceCharBuffer(minimumSize, 1);
		else
		{	
			try 
			{
				// Raising the count marks the checked-out buffer as held by this caller.
				ReferenceCharBuffer	refBuffer = (ReferenceCharBuffer) this.checkout();
				refBuffer.incrementReferenceCount();
				return refBuffer;
			} 
			catch (PoolException e) 
			{
				// A pool failure is only logged. The caller still gets a buffer of the requested
				// size that is not from the pool.
				debug(e);
				return new ReferenceCharBuffer(minimumSize, 1);
			}	
		}	
	}
	
	//-----------------------------------------------------------------------------------------------	
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.internal.BufferAllocator#acquire(int)
	 */
	public void acquire(int bufferSize, int poolSize, Collection<com.drabenix.util.buffer.Buffer> listOfBuffers)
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
				// The count loop covers only the buffers just checked out.
				Collection<com.drabenix.util.buffer.Buffer> checkedOut = new ArrayList<com.drabenix.util.buffer.Buffer>(poolSize);
				// All poolSize buffers are checked out in one call into a local list. The existing
				// comment covers why the count loop walks only that list.
				this.checkout(poolSize, checkedOut);
				for (com.drabenix.util.buffer.Buffer refBuffer : checkedOut)
				    ((ReferenceCharBuffer) refBuffer).incrementReferenceCount();	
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
	public void release(com.drabenix.util.buffer.Buffer buffer)
	{
		// A PoolException from checkin is logged and swallowed, so the caller cannot tell whether
		// the buffer went back into the pool.
		assert (buffer != null) 		:   "CharBufferManager::release(): buffer is null.";
		assert (m_isInitialized)  		:   "CharBufferManager::release(): not initialized.";
		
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
	public final void release(Collection<com.drabenix.util.buffer.Buffer> buffers)
	{
		// Checks the whole collection in with a single checkin call, logging and swallowing any
		// PoolException.
		assert (buffers != null) 		:   "CharBufferManager::release(): buffer is null.";
		assert (m_isInitialized)  		:   "CharBufferManager::release(): not initialized.";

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
		//  Better to close the CharBufferManager if buffer still checked out
		assert (this.getCheckedOutCount() == 0) :   "CharBufferManager::release(): " + this.getCheckedOutCount() + " buffers are still checked out!";
				
		// Closes the pool. The assertion above checks for outstanding buffers only when assertions
		// are enabled.
		this.close();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.internal.BufferAllocator#acquire(com.drabenix.xquery.internal.LocalBufferAllocator, int)
	 */
	public com.drabenix.util.buffer.Buffer acquire(LocalCharBufferAllocator localBufferAllocator, int minimumSize)
	{
		assert (localBufferAllocator != null) :   "CharBufferManager::acquire(): localBufferAllocator is null.";

		// Reuses acquire(int) for the size rule and the count increment, then records the local
		// allocator as owner.
		ReferenceCountedBuffer  buffer = (ReferenceCountedBuffer) this.acquire(minimumSize);
		buffer.assignOwner(localBufferAllocator);
		return (com.drabenix.util.buffer.Buffer) buffer;
	}	
	
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.internal.BufferAllocator#acquire(com.drabenix.xquery.internal.LocalBufferAllocator, int)
	 */
	public void acquire(LocalCharBufferAllocator localBufferAllocator, int bufferSize, int poolSize, Collection<com.drabenix.util.buffer.Buffer> buffers)
	{

		// Owners are assigned to every element of buffers after the fill, including elements
		// already present, and each element is cast to ReferenceCharBuffer.
		this.acquire(bufferSize, poolSize, buffers);
		for (com.drabenix.util.buffer.Buffer buffer : buffers)
		    ((ReferenceCharBuffer) buffer).assignOwner(localBufferAllocator);
	}	
	//-----------------------------------------------------------------------------------------------
	/**
	 * @return a not so intelligent instance of this interface object
	 */
	public static  XQueryCharBufferAllocator		   safeMode()
	{
		// Each call returns a new mock. It creates a fresh buffer with count 1 for every acquire
		// and ignores releases and capacity settings.
		return new MockBufferManager();
	}	
	//-----------------------------------------------------------------------------------------------

	public static XQueryCharBufferAllocator newInstance(ExecutionContext executionContext, boolean memoryMonitor)
	{
		XQueryCharBufferAllocator instance = null;
		try 
		{
			// The result is cast to CharBufferManager. The monitored class name is requested only
			// when memoryMonitor is true.
			instance = (CharBufferManager) PoolFactory.getInstance().createPool(UNIQUE_POOL_KEY, !memoryMonitor ? 
					       CharBufferManager.class.getName() : MonitoredCharBufferAllocator.class.getName());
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
	private static final class MockBufferManager extends AbstractCharBufferAllocator implements XQueryCharBufferAllocator
	{
		@Override
		public final void initialize(ExecutionContext executionContext) {}
		@Override
		public final void setMinimumCapacity(int poolSize) {}
		@Override
		public final void setMaximumCapacity(int poolSize) {}
		@Override
		public void setMaximumContentIdleTime(long delay) {}
		@Override
		public final void shutDown() {}
		/**
		 * The mock's release(ArrayReference) does nothing, so these buffers are never kept for
		 * reuse.
		 */
		@Override
		public final com.drabenix.util.buffer.Buffer acquire(int size) { return new ReferenceCharBuffer(this, size, 1); }
		@Override
		public final com.drabenix.util.buffer.Buffer acquire(LocalCharBufferAllocator localBufferAllocator, int size) { return this.acquire(size); }
		@Override
		public void acquire(LocalCharBufferAllocator localBufferAllocator, int size, int poolSize, Collection<com.drabenix.util.buffer.Buffer> buffers) { this.acquire(size, poolSize, buffers); }
		public final void setExecutionContext(ExecutionContext executionContext){}
		@Override
		public final void release(ArrayReference buffer) {}	
	}
}
