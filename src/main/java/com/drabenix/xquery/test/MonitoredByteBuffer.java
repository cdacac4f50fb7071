/*
 * A reference-counted byte buffer that watches its own lifetime for debugging. When the count goes
 * from zero to one, the buffer registers with the BufferManager monitor. When it returns to zero,
 * the buffer goes back to its allocator, if it has one, and unregisters. Sub-sequences are
 * ReferenceBufferSpan views over the same array that share the outer count. Each span stores a
 * Throwable, keyed by a private token, that records where it was created, so dumpSequenceStacks
 * can show spans that were never released. copyBuffer and a shallow span copy return the same
 * object with one more reference, so each needs its own release.
 */
package com.drabenix.xquery.test;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.ByteBufferReference;
import com.drabenix.util.UnsyncByteBuffer;
import com.drabenix.util.UnsyncByteBufferSpan;
import com.drabenix.util.buffer.Allocator;
import com.drabenix.util.buffer.ByteBufferAllocator;
import com.drabenix.util.buffer.ReferenceCountedBuffer;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.common.BufferManager;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MonitoredByteBuffer extends UnsyncByteBuffer implements ReferenceCountedBuffer, MonitoredBuffer
{
	protected Log m_log;
	private Allocator m_allocator;
	private int m_referenceCount;
	/**
	 * Holds one entry per live span; each value carries the creating thread's name and stack.
	 */
	protected Map<ReferenceBufferSpan.SpanToken, Throwable> m_subSequences;
	/**
	 * Set when the count reaches zero and cleared again if an allocator takes the buffer back; an
	 * increment while it is set prints a stack trace.
	 */
	protected boolean m_isReleased;
	/**
	 * The allocator sets this to a Throwable holding the acquiring caller's stack.
	 */
	protected Throwable m_debug;

	public MonitoredByteBuffer(Log log, int size, int initialReferences) {
		this(log, null, size, initialReferences);
	}

	public MonitoredByteBuffer(Log log, ByteBufferAllocator allocator, int size, int initialReferences) {
		super(size);
		assert log != null : "MonitoredByteBuffer(): log is null.";
		m_log = log;
		m_allocator = allocator;
		m_buffer = new byte[size];
		m_referenceCount = initialReferences;
		m_subSequences = new HashMap<ReferenceBufferSpan.SpanToken, Throwable>();
	}

	/**
	 * Drops all references at once without calling the allocator; the buffer leaves the monitor
	 * only when no spans are outstanding.
	 */
	public final synchronized void resetReferenceCount() {
		m_referenceCount = 0;
		if (m_subSequences.size() == 0) {
			BufferManager.getInstance().removeBufferFromMonitor(this);
		}
	}

	public void assignOwner(Allocator owner) {
		m_allocator = owner;
	}

	public synchronized void incrementReferenceCount() {
		if (m_isReleased) {
			new Throwable().printStackTrace();
		}
		// Only the first reference after zero adds the buffer to the monitor.
		if (++m_referenceCount == 1) {
			BufferManager.getInstance().addBufferToMonitor(this);
		}
	}

	public synchronized void decrementReferenceCount() {
		assert m_referenceCount != 0 : "MonitoredByteBuffer::decrementReferenceCount(): m_referenceCount invalid.";
		// At zero, m_isReleased stays true only for a buffer with no allocator, so later
		// increments on it print a stack.
		if (--m_referenceCount == 0) {
			m_isReleased = true;
			if (m_allocator != null) {
				m_allocator.release(this);
				m_isReleased = false;
			}
			BufferManager.getInstance().removeBufferFromMonitor(this);
		}
	}

	/**
	 * Nothing is copied: the caller gets this same buffer and must release it once more.
	 */
	public final ByteBufferReference copyBuffer() {
		m_log.debug("Copying entire buffer [" + super.hashCode() + "]");
		incrementReferenceCount();
		return this;
	}

	public final synchronized boolean isInUse() {
		assert m_referenceCount >= 0 : "MonitoredByteBuffer::isInUse(): m_referenceCount is negative.";
		return m_referenceCount > 0;
	}

	public final int getNumberOfUsers() {
		return m_referenceCount;
	}

	//Releases the core buffer (as opposed to a sub-sequence).
	public void release()
	{
		m_log.debug("Releasing buffer [" + hashCode() + "]");
		decrementReferenceCount();
	}

	/**
	 * The second argument is converted to a length, so getSubSequence(4, 10) yields a span at
	 * offset 4 of length 6.
	 */
	public ByteArrayReference getSubSequence(int start, int end) {
		//the span constructor increments the reference count
		return new ReferenceBufferSpan(start, end - start);
	}

	public void setDebugThrowable(Throwable to) {
		m_debug = to;
	}
	
	public Throwable getDebugThrowable() {
		return m_debug;
	}

    public String[] sequences() {
        Set<ReferenceBufferSpan.SpanToken> set = m_subSequences.keySet();
        String v[] = new String[set.size()];
        // The index starts at -1 because it is pre-incremented before each store.
        int i = -1;
        for (ReferenceBufferSpan.SpanToken tk : set) {
            v[++i] = tk.toString();
        }
        return v;
    }

    public void dumpSequenceStacks() {
        Collection<Throwable> coll = m_subSequences.values();
        for (Throwable t : coll) {
            t.printStackTrace();
        }        
    }
    
    /**
     * Returns true only if at least one outstanding span stack was printed.
     */
    public synchronized boolean dumpSequenceStacks(PrintWriter out) {
        if (!m_subSequences.isEmpty()) {
            Collection<Throwable> coll = m_subSequences.values();
            for (Throwable t : coll) {
                t.printStackTrace(out);
            }
            return true;
        }
        else {
            return false;
        }
    }

    private class ReferenceBufferSpan extends UnsyncByteBufferSpan
	{
		private boolean m_isReleased;
		private final SpanToken m_spanToken;
        
		/**
		 * base is the offset into the outer array and start is the length, as both getSubSequence
		 * callers pass them.
		 */
		private ReferenceBufferSpan(int base, int start) {
			super(MonitoredByteBuffer.this.m_buffer, base, start);
			incrementReferenceCount();
	        m_spanToken = new SpanToken();
			m_log.debug("Created span (" + this + ") [" + hashCode() + "]");
	        // The Throwable is named after the current thread; the assertion checks that each new
	        // token is a fresh key.
	        Object o = m_subSequences.put(m_spanToken, new Throwable(Thread.currentThread().toString()));
	        assert o == null : "MonitoredByteBuffer(): pre-existing!";
	    }

		public final ByteBufferReference copyBuffer() {
			m_log.debug("Copying span (" + this + ") [" + hashCode() + "]");
			incrementReferenceCount();
			return this;
		}

		public final boolean isInUse() {
			return m_referenceCount != 0;
		}

		public final int getNumberOfUsers() {
			return m_referenceCount;
		}

        public final ByteArraySequence subSequence(int start, int end) {
            return getSubSequence(start, end);
	    }

        public final String toString() {
            return new String(MonitoredByteBuffer.this.m_buffer, getOffset(), getLength());
        }
        
        public final ByteArrayReference copy(boolean deepCopy) {
            if (deepCopy) {
                return super.copy(true);
            }
            else { //no copying
                incrementReferenceCount();
                return this;
            }
        }

	    /**
	     * Each release drops one outer reference. A second release of the same span prints a stack
	     * trace, and the token is removed so the span no longer shows up in dumps.
	     */
	    public final void release() {
	        m_log.debug("Releasing span (" + this + ") [" + hashCode() + "]");
	        decrementReferenceCount();
	        if (!m_isReleased) {
	            m_isReleased = true;
	        }
	        else {
	            new Throwable().printStackTrace();
	        }
	        m_subSequences.remove(m_spanToken);
	    }
	    
	    public final ByteArraySequence getSubSequence(int start, int end) {
			assert start >= 0 && end - start <= getLength(): "ReferenceBufferSpan::getSubSequence(): start and end out of range.";
		    // Offsets are relative to this span: a span at offset 4 asked for (1, 3) gives offset
		    // 5 and length 2.
		    return new ReferenceBufferSpan(getOffset() + start, end - start);
		}

		/**
		 * An identity-only key, distinct for each span.
		 */
		private final class SpanToken {}
	}

}
