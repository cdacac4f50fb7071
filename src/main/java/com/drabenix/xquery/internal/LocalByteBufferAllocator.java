/*
 * Wraps a global byte buffer allocator so that each buffer handed out through it is recorded in a
 * local set until it is given back, and one cleanUp call can then reclaim whatever was left.
 * Acquire calls go to the global allocator first and then add the result to the set. Release calls
 * remove buffers from the set and pass them on. The set also serves as the lock, and the
 * m_inCleanup flag turns release calls into no-ops while cleanUp is draining the set.
 */
package com.drabenix.xquery.internal;

import com.drabenix.util.ArrayReference;
import com.drabenix.util.ByteBufferReference;
import com.drabenix.util.buffer.ByteBufferAllocator;
import com.drabenix.xquery.test.MonitoredReferenceBuffer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * An implementation of <code>ByteBufferAllocator</code> that it layers onto the
 * supplied global <code>XQueryByteBufferAllocator</code>. That way all
 * <code>ByteBufferReference</code>s that are issued or released from this
 * instance can be tracked and cleaned-up upon release of the instance.
 */
public class LocalByteBufferAllocator implements ByteBufferAllocator
{
    /**
     * The buffer allocator that is used to service buffer requests.
     */
    protected final XQueryByteBufferAllocator m_bufferAllocator;

    /**
     * The set of <code>ByteBufferReference</code>s that are currently
     * outstanding.
     */
    protected final Set<ByteBufferReference> m_outstanding;

    /**
     * Flag indicating that cleanup is in progress.
     */
    protected boolean m_inCleanup;

    /**
     * Constructs a <code>LocalByteBufferAllocator</code> instance.
     * 
     * @param bufferAllocator the global allocator that this instance will
     * delegate all requests. Note that <code>null</code> is not accepted.
     */
    public LocalByteBufferAllocator(XQueryByteBufferAllocator bufferAllocator)
    {
        assert bufferAllocator != null : "LocalByteBufferAllocator(): " +
            "bufferAllocator is null.";

        m_bufferAllocator = bufferAllocator;
        m_outstanding = new HashSet<>();
        // The flag is read and written only while holding the m_outstanding lock.
        m_inCleanup = false;
    }

    public void release(ArrayReference buffer)
    {
        release((ByteBufferReference)buffer);
    }

    public final ByteBufferReference acquire(int sizeHint)
    {
        // The global call runs outside the lock, so only the update to the set is serialized with
        // releases and cleanUp.
        final ByteBufferReference buffer = m_bufferAllocator.acquire(this, sizeHint);
        synchronized (m_outstanding) {
            // No other thread can reach this point while cleanUp holds the lock, so this assertion
            // can only trip on an acquire made from inside cleanUp on the same thread.
            assert !m_inCleanup : "LocalByteBufferAllocator::acquire(): acquiring while " +
                "in cleanup-mode.";
            m_outstanding.add(buffer);
        }
        return buffer;
    }

    public final void acquire(int sizeHint,
                              int numBuffers,
                              Collection<ByteBufferReference> buffers)
    {
        // The global allocator fills the caller's collection. Every element in it, including any
        // it held before the call, is then recorded as outstanding.
        m_bufferAllocator.acquire(this, sizeHint, numBuffers, buffers);
        synchronized (m_outstanding) {
            assert !m_inCleanup : "LocalByteBufferAllocator::acquire(): acquiring while " +
                "in cleanup-mode.";
            m_outstanding.addAll(buffers);
        }
    }

    public final void release(ByteBufferReference buffer)
    {
        synchronized (m_outstanding) {
            // A call that arrives during cleanUp can only come from the same thread, because the
            // lock is held. It is ignored so that the set being iterated is not changed, and
            // cleanUp returns the buffer itself.
            if (!m_inCleanup) {
                assert buffer.getNumberOfUsers() == 0 : "LocalByteBufferAllocator::release(): " +
                    "Attempt to release a referenced buffer.";
                // The buffer must have no users left. A buffer that is not in the set is still
                // passed to the global allocator, and the remove below then changes nothing.
                m_bufferAllocator.release(buffer);
                m_outstanding.remove(buffer);
            }
        }
    }

    public final void release(Collection<ByteBufferReference> buffers)
    {
        synchronized (m_outstanding) {
            if (!m_inCleanup) {
                for (ByteBufferReference buffer : buffers) {
                    assert buffer != null : "LocalByteBufferAllocator::release(): " +
                        "buffer is null.";
                    assert buffer.getNumberOfUsers() == 0 : "LocalByteBufferAllocator::release(): " +
                        "Attempt to release a referenced buffer.";
                    m_outstanding.remove(buffer);
                }
                // Tracking is dropped for each element first, and then the whole collection goes
                // to the global allocator in a single call.
                m_bufferAllocator.release(buffers);
            }
        }
    }

    public final void release()
    {
        // Leftover buffers are reported and returned before the global allocator's own no-argument
        // release is called.
        cleanUp(false);
        m_bufferAllocator.release();
    }

    public int getCheckedOutCount()
    {
        // This is the global allocator's figure, not a count of this instance's outstanding set.
        return m_bufferAllocator.getCheckedOutCount();
    }

    public int getCheckedInCount()
    {
        return m_bufferAllocator.getCheckedInCount();
    }

    public final void cleanUp(boolean silent)
    {
        synchronized (m_outstanding) {
            m_inCleanup = true;
            for (ByteBufferReference buffer : m_outstanding) {
                assert buffer.isInUse() : "LocalByteBufferAllocator::cleanUp(): buffer has no " +
                    "outstanding references.";

                // The buffer is released repeatedly until isInUse reports false, so a buffer with
                // several users is fully freed before it goes back to the global allocator.
                while (buffer.isInUse()) {
                    if (!silent) {
                        //
                        // Report the unreleased buffer; monitored buffers dump
                        // their sequence stacks first.
                        //
                        if (buffer instanceof MonitoredReferenceBuffer) {
                            ((MonitoredReferenceBuffer)buffer).dumpSequenceStacks();
                        }
                        // With assertions enabled, the first leaked buffer fails here in
                        // non-silent mode. With assertions off, the loop just releases it.
                        assert false : "LocalByteBufferAllocator::cleanUp - unreleased buffer.";
                    }
                    
                    buffer.release();
                }
                // The buffer goes straight to the global allocator, because this instance's own
                // release method would ignore it while m_inCleanup is set.
                m_bufferAllocator.release(buffer);
            }
            // The set is emptied only after the loop, so it is never changed during iteration.
            // Clearing the flag then lets later acquire and release calls work normally.
            m_outstanding.clear();
            m_inCleanup = false;
        }
    }
}
