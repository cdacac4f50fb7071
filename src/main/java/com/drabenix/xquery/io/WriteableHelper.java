package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.TargetOptions;
import com.drabenix.xquery.Writeable;

/**
 * Writes input sequences to targets of a Writeable and releases the output sequence on end.
 */
public class WriteableHelper {

    private final QueryRuntime m_queryRuntime;
    private Writeable m_writeable;
    private OutputSequence m_outputSequence;
    private final XSString m_xsString;
    
    public WriteableHelper(final QueryRuntime queryRuntime) {
        this(queryRuntime, null);
    }
    
    /**
     * WriteableHelper
     * @param queryRuntime QueryRuntime
     * @param writeable Writeable
     */
    public WriteableHelper(final QueryRuntime queryRuntime, final Writeable writeable) {
        assert queryRuntime != null : "WriteableHelper(): queryRuntime is null";
        m_queryRuntime = queryRuntime;
        m_writeable = writeable;
        m_outputSequence = null;
        m_xsString = new XSString();
    }
    
    /**
     * Start the WriteableHelper
     */
    public final void start() {
        // Uses the Writeable given to the constructor; it must not be null.
        assert m_writeable != null;
    }
    
    /**
     * Start the WriteableHelper
     * @param writeable Writeable
     */
    public final void start(final Writeable writeable) {
        assert writeable != null;
        m_writeable = writeable;
    }
    
    /** Ends this WriteableHelper. */
    public final void end() {
        assert m_writeable != null;
        // Nothing is released if no write happened since the last end.
        if (m_outputSequence != null) {
            try {
                m_writeable.release(m_queryRuntime, m_outputSequence);
                m_writeable.end(m_queryRuntime);
            }
            finally {
                // Runs even when release or end throws, so the helper can be reused after a
                // failure.
                m_xsString.release();
                m_outputSequence = null;
            }
        }
    }
    
    /**
     * Write the whole sequence to the specified path
     * @param sourceSequence InputSequence 
     * @param targetOptions TargetOptions 
     * @param basename CharArrayReference 
     * @throws TLException if a low level exception is raised
     */
    public final void write(final InputSequence sourceSequence,
        final TargetOptions targetOptions, final CharArrayReference basename)
    throws TLException {
        assert sourceSequence != null : "WriteableHelper::write(): sourceSequence is null";
        assert basename != null : "WriteableHelper::write(): basename is null";
        assert m_writeable != null;
        
        // Records the name so getLastDocumentAffected reports it after the write.
        m_xsString.attach(basename);
        // The previous output sequence is passed in, so consecutive writes before end can reuse
        // it.
        m_outputSequence = m_writeable.targetDocument(m_queryRuntime,
            m_outputSequence, basename, targetOptions, m_xsString);
        try {
            sourceSequence.storeAll(m_outputSequence, 0);
        }
        catch (final TLException tle) {
            // The error is reported to the output sequence and then rethrown to the caller.
            m_outputSequence.notify(ErrorPriority.ERROR, tle);
            throw tle;
        }
        finally {
            // The output is marked complete whether or not the store succeeded.
            m_outputSequence.setComplete();
        }
    }

    /**
     * Replace the object denoted by the path with the whole sequence
     * @param sourceSequence InputSequence 
     * @param basename CharArrayReference 
     * @throws TLException if a low level exception is raised
     */
    public final void replace(final InputSequence sourceSequence,
        final CharArrayReference basename)
    throws TLException {
        write(sourceSequence, TargetOptions.REPLACE, basename);
    }

    /**
     * Insert the whole sequence at the end of the object denoted by the path
     * @param sourceSequence InputSequence 
     * @param basename CharArrayReference 
     * @throws TLException if a low level exception is raised
     */
    public final void insert(final InputSequence sourceSequence, final CharArrayReference basename)
    throws TLException {
        write(sourceSequence, TargetOptions.INSERT, basename);
    }

    /**
     * Insert the whole sequence into, or replace, the object denoted by the path
     * @param sourceSequence InputSequence 
     * @param basename CharArrayReference 
     * @throws TLException if a low level exception is raised
     */
    public final void insertOrReplace(final InputSequence sourceSequence,
        final CharArrayReference basename)
    throws TLException {
        write(sourceSequence, TargetOptions.INSERT_OR_REPLACE, basename);
    }

    /**
     * Deletes document
     * @param basename CharArrayReference
     * @return boolean True if something is successfully deleted
     * @throws TLException if a low level exception is raised
     */
    public final boolean delete(final CharArrayReference basename) throws TLException {
        assert basename != null : "WriteableHelper::delete(): basename is null";
        assert m_writeable != null;
        
        // Recorded before the delete, so it is set even if the delete fails or returns false.
        m_xsString.attach(basename);
        return m_writeable.delete(m_queryRuntime, basename);
    }
    
    public final Writeable getWriteable() {
        return m_writeable;
    }
    
    public final OutputSequence getOutputSequence() {
        return m_outputSequence;
    }
    
    /**
     * Returns the same reused string object, which later writes or deletes overwrite.
     */
    public final CharArrayReference getLastDocumentAffected() {
        return m_xsString;
    }
}
