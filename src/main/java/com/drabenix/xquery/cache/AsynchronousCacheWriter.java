/*
 * Writes byte or char chunks to CacheWriteable targets on worker threads taken from the engine's
 * event processor, using one pooled WriteWorker per target. enqueue finds or creates the target's
 * worker, appends a sub-sequence of the caller's buffer to that worker's queue, and schedules the
 * worker if it is idle. Each execute() call writes the chunk at the head of the queue and
 * reschedules itself while chunks remain, so a target's chunks are written in the order they were
 * enqueued. end() marks the worker complete and queues an empty sentinel. When the worker then
 * finds its queue drained, it closes the target with any recorded IOException and returns itself
 * to the free stack. The queue's monitor guards the queue together with the active and complete
 * flags shared by the caller and the worker thread.
 */
package com.drabenix.xquery.cache;

import com.drabenix.util.ArrayReference;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.ByteBufferReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.ntask.Worker;
import com.drabenix.xquery.XQueryEngine;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class AsynchronousCacheWriter {

    /**
     * Every worker is submitted to this processor, and shutdown() closes it.
     */
    private final Processor m_processor;

    /**
     * Holds a target only between its first enqueue and its end(). A later enqueue for the same
     * target therefore starts a fresh session and calls begin() again.
     */
    private final Map<CacheWriteable, WriteWorker> m_active;
    /**
     * Pool of finished workers. WriteWorker.end() pushes onto it from the worker thread and
     * newWriteWorker pops from it, so every access locks on the stack itself.
     */
    private final Stack<WriteWorker> m_free;

    /**
     * Zero-length marker queued by end(). execute() skips the write because its length is 0, but
     * taking it from the queue still gives the worker one last pass in which it can see the
     * complete flag.
     */
    private static final ByteArrayReference EMPTY = new ByteArraySequence(new byte[0]);

    //------------------------------------------------------------------------

    public AsynchronousCacheWriter(XQueryEngine engine) {
        m_processor = engine.getExecutionContext().getEventProcessor();
        m_active = new HashMap<CacheWriteable, WriteWorker>();
        m_free = new Stack<WriteWorker>();
    }

    //------------------------------------------------------------------------

    public void enqueue(CacheWriteable cacheWriteable, ArrayReference buffer, int length) {
        // newWriteWorker also calls begin() on the target, so a target's begin() happens before
        // any of its chunks are queued.
        WriteWorker writeWorker = m_active.get(cacheWriteable);
        if (writeWorker == null) {
            m_active.put(cacheWriteable, writeWorker = newWriteWorker(cacheWriteable));
        }

        // The append, the m_isActive check and the m_isActive set happen under the same lock that
        // execute() holds when it finds the queue empty and clears m_isActive. Without this lock,
        // a chunk added right after the worker went idle could sit in the queue unwritten.
        synchronized (writeWorker.m_toWrite) {
            // The element type decides the cast, and only the first length elements of the buffer
            // are queued.
            if (buffer.getElementClass() == Byte.TYPE) {
                writeWorker.m_toWrite.addLast(
                    ((ByteBufferReference) buffer).getSubSequence(0, length)
                );
            } else {
                writeWorker.m_toWrite.addLast(
                    ((CharArrayReference) buffer).getSubSequence(0, length)
                );
            }

            // A running worker reschedules itself while its queue is non-empty, so it is scheduled
            // here only when idle.
            if (!writeWorker.m_isActive) {
                m_processor.execute(writeWorker);
                writeWorker.m_isActive = true;
            }
        }
    }

    //------------------------------------------------------------------------

    public boolean end(CacheWriteable cacheWriteable) {
        WriteWorker writeWorker = m_active.get(cacheWriteable);
        if (writeWorker != null) {
            synchronized (writeWorker.m_toWrite) {
                writeWorker.m_isComplete = true;
                // The sentinel makes sure the queue is non-empty, so the worker runs at least once
                // more and reaches the isDone check.
                writeWorker.m_toWrite.addLast(EMPTY);

                // An idle worker is started so it can consume the sentinel and close the target.
                // An active worker reaches the sentinel through its own rescheduling.
                if (!writeWorker.m_isActive) {
                    m_processor.execute(writeWorker);
                }

                // The mapping is removed right away, so a new enqueue for this target builds a new
                // session even while the old worker is still draining.
                m_active.remove(cacheWriteable);
            }

            // Only an error already recorded at this moment is reported. Chunks still queued are
            // written after this returns, and their failures are not reflected here.
            return writeWorker.m_ioException == null;
        }
        
        // Also returned for a target that was never enqueued or has already been ended.
        return false;
    }

    //------------------------------------------------------------------------

    public final void shutdown() {
        m_processor.close();
    }

    //------------------------------------------------------------------------

    private WriteWorker newWriteWorker(CacheWriteable cacheWriteable) {
        WriteWorker writeWorker = null;

        synchronized (m_free) {
            if (!m_free.isEmpty()) {
                writeWorker = m_free.pop();
            }
        }

        if (writeWorker == null) {
            writeWorker = new WriteWorker();
        }

        // Resets the state left by a worker's previous session. m_isComplete is not touched here
        // because WriteWorker.end() already cleared it.
        writeWorker.m_toWrite.clear();
        writeWorker.m_cacheWriteable = cacheWriteable;
        writeWorker.m_isActive = false;
        writeWorker.m_ioException = null;

        try {
            // A begin() failure is recorded rather than thrown. From then on, execute() takes no
            // chunks, and the target is closed with this exception once end() is called.
            cacheWriteable.begin();
        } catch (IOException ioe) {
            writeWorker.m_ioException = ioe;
        }

        return writeWorker;
    }

    //------------------------------------------------------------------------

    private class WriteWorker implements Worker {

        private CacheWriteable m_cacheWriteable;
        private final LinkedList<ArrayReference> m_toWrite;
        /**
         * The first write or begin failure. Once it is set, execute() stops writing and only
         * updates the flags.
         */
        private IOException m_ioException;

        /**
         * True while the worker is scheduled or running. It is read and written under the queue's
         * monitor, except for the set in execute() at the start of a pass.
         */
        private boolean m_isActive;
        /**
         * Set by AsynchronousCacheWriter.end(). The worker closes the target only when this flag
         * is set and the queue is empty.
         */
        private boolean m_isComplete;

        public WriteWorker() {
            m_toWrite = new LinkedList<ArrayReference>();
        }

        public void execute() {
            ArrayReference array = null;

            // After an error, no chunk is removed, so the remaining chunks stay queued until end()
            // clears them.
            if (m_ioException == null) {
                m_isActive = true;
                synchronized (m_toWrite) {
                    if (!m_toWrite.isEmpty()) {
                        array = m_toWrite.removeFirst();
                    }
                }
            }

            if (array != null) {
                // Zero-length chunks, such as the end() sentinel, are skipped but still released.
                int length = array.getLength();
                if (length > 0) {
                    try {
                        if (array.getElementClass() == Byte.TYPE) {
                            m_cacheWriteable.write(((ByteArrayReference) array), length);
                        } else {
                            m_cacheWriteable.write(((CharArrayReference) array), length);
                        }
                    } catch (IOException ioe) {
                        // After a write error the remaining chunks are dropped and the target is
                        // closed once end() has been called for it.
                        m_toWrite.clear();
                        m_ioException = ioe;
                    }
                }

                array.release();
            }

            boolean isDone = false;

            // Schedules another pass for the next chunk instead of looping, so each pass writes
            // exactly one chunk.
            if (m_ioException == null) {
                synchronized (m_toWrite) {
                    if (!m_toWrite.isEmpty()) {
                        m_processor.execute(this);
                    } else {
                        // The worker is done only if end() has been called and every chunk up to
                        // the sentinel has been taken.
                        isDone = m_isComplete;
                        m_isActive = false;
                    }
                }
            } else {
                // On the error path, the worker goes idle. If end() arrives later, it schedules
                // the worker again, and that pass reaches this branch with the complete flag set.
                synchronized (m_toWrite) {
                    isDone = m_isComplete;
                    m_isActive = false;
                }
            }

            if (isDone) {
                // end() runs outside the queue lock because it closes the target and locks the
                // free stack.
                end();
            }
        }

        public String getId() {
            // Identifier built from the target's string form.
            return "HTTP Cache Writer - " + m_cacheWriteable;
        }

        final void end() {
            // Passes null when every write succeeded. After closing, the worker is reset and
            // pooled for reuse by newWriteWorker.
            m_cacheWriteable.close(m_ioException);
            m_toWrite.clear();
            m_isComplete = false;
            m_ioException = null;

            synchronized (m_free) {
                m_free.push(this);
            }
        }

    }

}
