/*
 * Layers a local allocator over the global char buffer allocator and keeps each Buffer it issues
 * in a set until that buffer is released. Leftovers can then be reclaimed in one pass by cleanUp
 * or release(). The set is the lock for all bookkeeping. While cleanUp iterates, the m_inCleanup
 * flag makes release requests do nothing, so the set is not modified under the loop.
 */
package com.drabenix.xquery.internal;

import com.drabenix.util.ArrayReference;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.CharBufferAllocator;
import com.drabenix.xquery.test.MonitoredBuffer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * An implementation of <code>CharBufferAllocator</code> that it layers onto the
 * supplied global <code>XQueryCharBufferAllocator</code> instance. That way all
 * <code>Buffer</code>s that are issued or released from this instance can be
 * tracked and automatically cleaned-up upon invocation of <code>release</code>.
 */
public class LocalCharBufferAllocator implements CharBufferAllocator
{
    /**
     * The buffer allocator that is used to service allocation requests.
     */
    protected final XQueryCharBufferAllocator m_bufferAllocator;

    /**
     * The set of <code>Buffer</code>s that are currently outstanding.
     */
    protected final Set<Buffer> m_outstanding;

    /**
     * Flag indicating that cleanup is in progress.
     */
    protected boolean m_inCleanup;

    /**
     * Constructs a <code>LocalCharBufferAllocator</code> instance.
     * 
     * @param bufferAllocator the global allocator that this instance will
     * delegate all requests.
     */
    public LocalCharBufferAllocator(XQueryCharBufferAllocator bufferAllocator)
    {
        assert bufferAllocator != null : "LocalCharBufferAllocator(): " +
            "bufferAllocator is null.";

        m_bufferAllocator = bufferAllocator;
        m_outstanding = new HashSet<>();
        m_inCleanup = false;
    }

    public final Buffer acquire(int sizeHint)
    {
        // The global allocator is called without holding the lock, and only the recording step
        // below is synchronized.
        final Buffer buffer = m_bufferAllocator.acquire(this, sizeHint);
        synchronized (m_outstanding) {
            // While cleanUp runs, only the thread that holds the lock can get here, so this
            // assertion catches an acquire made from inside cleanUp.
            assert !m_inCleanup : "LocalCharBufferAllocator::acquire(): acquiring while " +
                "in cleanup-mode.";
            m_outstanding.add(buffer);
        }
        return buffer;
    }

    public final void acquire(int sizeHint,
                              int numBuffers,
                              Collection<Buffer> buffers)
    {
        // Every element of buffers ends up tracked, including any the caller put in before this
        // call.
        m_bufferAllocator.acquire(this, sizeHint, numBuffers, buffers);
        synchronized (m_outstanding) {
            assert !m_inCleanup : "LocalCharBufferAllocator::acquire(): acquiring while " +
                "in cleanup-mode.";
            m_outstanding.addAll(buffers);
        }
    }

    public final void release(ArrayReference buffer)
    {
        // Casts and forwards so that generic ArrayReference releases get the same tracking as
        // Buffer releases.
        release((Buffer)buffer);
    }

    public final void release(Buffer buffer)
    {
        synchronized (m_outstanding) {
            // This is skipped during cleanUp, because any such call comes from the thread that is
            // iterating the set, and cleanUp returns every tracked buffer itself.
            if (!m_inCleanup) {
                assert buffer.getNumberOfUsers() == 0 : "LocalCharBufferAllocator::release(): " +
                    "Attempt to release a referenced buffer.";
                // The buffer must have no remaining users. An untracked buffer is still handed
                // back, and the remove then has no effect.
                m_bufferAllocator.release(buffer);
                m_outstanding.remove(buffer);
            }
        }
    }

    public final void release(Collection<Buffer> buffers)
    {
        synchronized (m_outstanding) {
            if (!m_inCleanup) {
                for (Buffer buffer : buffers) {
                    assert buffer != null : "LocalCharBufferAllocator::release(): " +
                        "buffer is null.";
                    assert buffer.getNumberOfUsers() == 0 : "LocalCharBufferAllocator::release(): " +
                        "Attempt to release a referenced buffer.";
                    m_outstanding.remove(buffer);
                }
                // Each buffer leaves the set first, and then the collection is returned to the
                // global allocator in one call.
                m_bufferAllocator.release(buffers);
            }
        }
    }

    public final void release()
    {
        cleanUp(false);
        m_bufferAllocator.release();
    }

    public int getCheckedOutCount()
    {
        // This reports the global allocator's count, not the size of this instance's set.
        return m_bufferAllocator.getCheckedOutCount();
    }

    public int getCheckedInCount()
    {
        return m_bufferAllocator.getCheckedInCount();
    }

    /**
     * In non-silent mode each leftover buffer counts as a leak: monitored buffers dump their
     * sequence stacks and, with assertions enabled, the first leak fails. In silent mode, or with
     * assertions off, leftovers are released without a report.
     */
    public final void cleanUp(boolean silent)
    {
        synchronized (m_outstanding) {
            m_inCleanup = true;
            for (Buffer buffer : m_outstanding) {
                assert buffer.isInUse() : "LocalCharBufferAllocator::cleanUp(): buffer has no " +
                    "outstanding references.";

                // The loop releases until isInUse is false, so a buffer with several users is
                // fully freed before it is returned.
                while (buffer.isInUse()) {
                    if (!silent) {
                        //
                        // Report the unreleased buffer; monitored buffers dump
                        // their sequence stacks first.
                        //
                        if (buffer instanceof MonitoredBuffer) {
                            ((MonitoredBuffer)buffer).dumpSequenceStacks();
                        }
                        assert false : "LocalCharBufferAllocator::cleanUp - unreleased buffer.";
                    }
                    
                    buffer.release();
                }
                // This goes directly to the global allocator, because this instance's release
                // would be ignored while the flag is set.
                m_bufferAllocator.release(buffer);
            }
            // The set is cleared after iteration, and resetting the flag restores normal acquire
            // and release behavior.
            m_outstanding.clear();
            m_inCleanup = false;
        }
    }
}
