/*
 * Pools MonitoredByteBuffers of 4096 bytes, created with zero references and this allocator as
 * owner, and hands them out with one reference and the caller's stack recorded. A request larger
 * than 4096 gets a new unpooled buffer that already holds one reference and has no allocator. A
 * pool failure is logged through debug and yields null.
 */
package com.drabenix.xquery.test;

import com.drabenix.error.PoolException;
import com.drabenix.util.ByteBufferReference;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.common.ByteBufferManager;

public class MonitoredByteBufferAllocator extends ByteBufferManager
{
	protected Log m_log;
	
    protected final Object createContent() {
		return new MonitoredByteBuffer(m_log, this, 4096, 0);
	}
	
	public final void initialize(ExecutionContext context) {
		super.initialize(context);
		m_log = context.getLog();
	}
	
	public final ByteBufferReference acquire(int size) {
		assert size >= 0 : "MonitoredByteBufferAllocator::acquire(): size is negative.";
		if (size <= 4096) {
			try {
				MonitoredByteBuffer buf = (MonitoredByteBuffer) checkout();
				buf.setDebugThrowable(new Throwable()); //store call stack info
				buf.incrementReferenceCount();
				buf.m_isReleased = false;
				return buf;
			}
			catch (PoolException e) {
				debug(e);
				return null;
			}
		}
		else {
			return new MonitoredByteBuffer(m_log, size, 1);
		}
	}

}
