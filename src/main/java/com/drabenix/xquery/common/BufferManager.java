/*
 * Fronts two pools, one of character buffers and one of byte buffers, behind a single allocator.
 * Each acquire or release forwards to the matching pool, and the counts add up over both. The
 * shared instance from getInstance has no pools until initialize builds them from
 * execution-context options, so initialize must run before any acquire, release or count.
 * initialize also gives both pools the same capacity bounds and idle limit, and creates the
 * monitor set when memory monitoring is on. safeMode returns a separate instance wired to the
 * pools' safe-mode allocators.
 */
package com.drabenix.xquery.common;

import com.drabenix.util.ByteBufferReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.internal.XQueryBufferAllocator;
import com.drabenix.xquery.internal.XQueryByteBufferAllocator;
import com.drabenix.xquery.internal.XQueryCharBufferAllocator;
import com.drabenix.xquery.test.MonitoredBuffer;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A pool of local buffers which can be used to temporarily
 * store string data to be passed to the QueryRuntime.
 * 
 * XQuery-wide instance
 */
public class BufferManager implements XQueryBufferAllocator
{
	//-----------------------------------------------------------------------------------------------
	public static final long  MAX_RUNTIME_MEMORY = Runtime.getRuntime().maxMemory();
	public static final int   MIN_MEMORY_POOL = 0;
	/**
	 * This is fifty times the JVM's maximum heap in mebibytes, worked out as a long and then cast
	 * to int. For example, a 1073741824-byte maximum gives 1073741824 >> 20 = 1024, and 1024 * 50
	 * = 51200.
	 */
	public static final int   MAX_MEMORY_POOL = (int) ((MAX_RUNTIME_MEMORY >> 20) * 50L);
	/**
	 * Both pools receive this in initialize as their maximum content idle time.
	 */
	public static final long  MAX_IDLE = 60 * 1000; // one minute
	//-----------------------------------------------------------------------------------------------
	private   XQueryCharBufferAllocator	 m_charBufferManager; 
	/**
	 * Null on the singleton until initialize assigns it. Subclasses can reach it directly because
	 * it is protected.
	 */
	protected XQueryByteBufferAllocator  m_byteBufferManager;
	//-----------------------------------------------------------------------------------------------
	protected boolean 		m_monitorMemory = false;
	/**
	 * These defaults hold until initialize replaces them from options. getMinimumCapacity and
	 * getMaximumCapacity return these stored values rather than asking the pools.
	 */
	protected int			m_minimumCapacity = MIN_MEMORY_POOL;
	protected int			m_maximumCapacity = MAX_MEMORY_POOL;
	//-----------------------------------------------------------------------------------------------	
	private   final Object  m_lockObject = new Object();
	/**
	 * Stays null unless initialize saw MONITOR_MEMORY. Each monitor method checks for null first
	 * and locks on the set itself.
	 */
	private   Set<MonitoredBuffer> m_bufferMonitor = null;
	//-----------------------------------------------------------------------------------------------	
	private static final BufferManager  INSTANCE = new BufferManager();
	//-----------------------------------------------------------------------------------------------
	private BufferManager()
	{
	}
	
	/**
	 * Only MockBufferManager calls this, to inject preset allocators without running initialize.
	 */
	private BufferManager(XQueryCharBufferAllocator charBufferManager,
						  XQueryByteBufferAllocator byteBufferManager)
	{
		this();
		m_charBufferManager = charBufferManager;
		m_byteBufferManager = byteBufferManager;
	}
	
	/**
	 * 	@see XQueryBufferAllocator#acquire(int) 
	 */
	public com.drabenix.util.buffer.Buffer acquire(int size)
	{
		// Try to grab a user buffer, if not found, create one
		return m_charBufferManager.acquire(size);
	}
		
	/**
	 * Goes to the byte pool. That pool is null on the singleton until initialize has run.
	 */
	public ByteBufferReference acquireBytes(int size)
	{
		// Try to grab a user buffer, if not found, create one
		return m_byteBufferManager.acquire(size);
	}
	
	/**
	 * Appends poolSize character buffers to listOfBuffers, each of at least bufferSize.
	 */
	public void acquire(int bufferSize, int poolSize, Collection<com.drabenix.util.buffer.Buffer> listOfBuffers)
	{
		m_charBufferManager.acquire(bufferSize, poolSize, listOfBuffers);
	}
	
	public void release(com.drabenix.util.buffer.Buffer buffer)
	{
		m_charBufferManager.release(buffer);
	}
	
	public void release(ByteBufferReference buffer)
	{
		m_byteBufferManager.release(buffer);
	}	
	
	public final void release(Collection<com.drabenix.util.buffer.Buffer> bufferStack)
	{
		m_charBufferManager.release(bufferStack);
	}
	
	/**
	 * Closes the char pool first and then the byte pool. shutDown does exactly this.
	 */
	public void release()
	{
		m_charBufferManager.release();
		m_byteBufferManager.release();
	}	
	
	/**
	 * 	@see XQueryBufferAllocator#initialize(ExecutionContext)
	 */
	public void initialize(ExecutionContext executionContext)
	{
		// Only the presence of MONITOR_MEMORY matters, because its value is never read.
		CharArrayReference monitorMemory = executionContext.getOption(XQueryOptions.MONITOR_MEMORY);
		CharArrayReference minSize       = executionContext.getOption(XQueryOptions.MIN_MEMORY_POOL_SIZE);
		CharArrayReference maxSize       = executionContext.getOption(XQueryOptions.MAX_MEMORY_POOL_SIZE);
		
		m_monitorMemory= monitorMemory != null;
		if (m_monitorMemory) m_bufferMonitor = new HashSet<MonitoredBuffer>();
		// The pool sizes are parsed from options as integers. When the options are absent they
		// fall back to 0 and MAX_MEMORY_POOL.
		m_minimumCapacity = minSize != null ? SimpleIntParser.parseInt(minSize) : MIN_MEMORY_POOL;
		m_maximumCapacity = maxSize != null ? SimpleIntParser.parseInt(maxSize) : MAX_MEMORY_POOL;
		
		// Each pool is created and initialized with the same context before any capacity or idle
		// setting is applied, since those setters act on the new instances.
		this.m_charBufferManager = CharBufferManager.newInstance(executionContext, m_monitorMemory);
		this.m_charBufferManager.initialize(executionContext);
		this.m_byteBufferManager = ByteBufferManager.newInstance(executionContext, m_monitorMemory);
		this.m_byteBufferManager.initialize(executionContext);
		//-----------------------------------------------------------
		this.m_charBufferManager.setMaximumCapacity(m_maximumCapacity);
		this.m_byteBufferManager.setMaximumCapacity(m_maximumCapacity);
		this.m_charBufferManager.setMinimumCapacity(m_minimumCapacity);
		this.m_byteBufferManager.setMinimumCapacity(m_minimumCapacity);		
		
		this.m_charBufferManager.setMaximumContentIdleTime(MAX_IDLE);
		this.m_byteBufferManager.setMaximumContentIdleTime(MAX_IDLE);
		
	}
	
	/**
	 * 	@see XQueryBufferAllocator#getMinimumCapacity()
	 */	
	public int getMinimumCapacity()
	{
		return this.m_minimumCapacity;
	}
	
	/**
	 * 	@see XQueryBufferAllocator#getMaximumCapacity()
	 */	
	public int getMaximumCapacity()
	{
		return this.m_maximumCapacity;
	}
	
	/**
	 * 	@see XQueryBufferAllocator#getSize()
	 */	
	public int getSize()
	{
		// This counts buffers, not bytes, adding idle and lent-out buffers from both pools. For
		// example, 3 idle and 2 lent char buffers plus 1 idle byte buffer give 6.
		return   this.m_charBufferManager.getCheckedInCount() +
			     this.m_charBufferManager.getCheckedOutCount() +
				 this.m_byteBufferManager.getCheckedInCount() +
 				 this.m_byteBufferManager.getCheckedOutCount();
	}
	
	/**
	 * 	@see XQueryBufferAllocator#shutDown()
	 */		
	public void shutDown()
	{
		this.release();
	}
	
	public XQueryCharBufferAllocator getCharBufferAllocator()
	{
		return this.m_charBufferManager;
	}
	
	public XQueryByteBufferAllocator getByteBufferAllocator()
	{
		return this.m_byteBufferManager;
	}
	
	public int getCheckedOutCount()
	{
		return this.m_charBufferManager.getCheckedOutCount() +
			   this.m_byteBufferManager.getCheckedOutCount();
	}
	
	public int getCheckedInCount()
	{
		return this.m_charBufferManager.getCheckedInCount() +
			   this.m_byteBufferManager.getCheckedInCount();
	}
	
	public void bufferDump(PrintWriter stream)
	{
		// The report prints a separator after each monitored buffer whose dumpSequenceStacks
		// returns true. Otherwise it prints a notice when monitoring is off or nothing matched.
		// The stream is flushed on every path.
		if (m_bufferMonitor != null)
		{
			synchronized (m_bufferMonitor)
			{
				if (m_bufferMonitor.size() > 0)
				{
					boolean found = false;
					for (MonitoredBuffer buffer : m_bufferMonitor)
						if (buffer.dumpSequenceStacks(stream)) 
						{
							stream.println("\r\n===============================================");
							found = true;
						}
					if (!found)
						stream.println("*** Found no buffer referenced.");
				}
				else stream.println("*** Found no buffer referenced.");
			}
		}
		else stream.println("*** Buffer Monitor is  currently disabled. Unable to run the diagnostic.");
		
		stream.flush();
	}
	
	/**
	 * Does nothing when monitoring is disabled, and removeBufferFromMonitor follows the same rule.
	 */
	public void addBufferToMonitor(MonitoredBuffer buffer)
	{
		if (m_bufferMonitor != null)
			synchronized (m_bufferMonitor)
			{
				m_bufferMonitor.add(buffer);
			}	
	}
		
	public void removeBufferFromMonitor(MonitoredBuffer buffer)
	{
		if (m_bufferMonitor != null) 	
			synchronized (m_bufferMonitor)
			{
				m_bufferMonitor.remove(buffer);	
			}
	}

	/**
	 * @return a no brain instance of this interface object
	 */
	public static  XQueryBufferAllocator		   safeMode()
	{
		// Each call builds a new instance rather than returning the singleton.
		return new MockBufferManager();
	}
	//-----------------------------------------------------------------------------------------------	
	public static BufferManager getInstance()
	{
		return INSTANCE;
	}
	
	/**
	 * Returns this instance's lock object for subclasses to synchronize on.
	 */
	protected final Object getGlobalLock()
	{
		return m_lockObject;
	}
	
	/**
	 * The pools call this from getPoolableObjectWrapper for each buffer they wrap, when they hold
	 * a manager. The body is empty.
	 */
	protected final void   onBufferAllocated(com.drabenix.util.buffer.Buffer buffer)
	{
		// TODO use 'm_bufferMonitor' instead.
	}
	
	protected final void   onBufferAllocated(ByteBufferReference buffer)
	{
		// TODO use 'm_bufferMonitor' instead.
	}
	
	//-----------------------------------------------------------------------------------------------
	private static final class MockBufferManager extends BufferManager 
	{
		private MockBufferManager()
		{
			// Wires in both pools' safe-mode allocators so that acquire and release work without
			// any pool setup.
			super(CharBufferManager.safeMode(), ByteBufferManager.safeMode());
		}
		@Override 
		public final void initialize(ExecutionContext executionContext) {}
		@Override 
		public final void shutDown() {}
		/**
		 * Both counts report -1 instead of asking the safe-mode allocators.
		 */
		@Override 
		public final int getCheckedOutCount()	{ return -1; }
		@Override 
		public final int getCheckedInCount()    { return -1; }
	}
}
