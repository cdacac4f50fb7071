package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.AbstractWriteable;

/**
 * NullWriteable
 * 
 * Implements the {@link Writeable} interface by returning a NullOutputSequence object on all
 * calls to getOutputSequence().
 * 
 */
public class NullWriteable extends AbstractWriteable {

    /**
     * Stateless, so one shared instance is enough.
     */
    private static final NullWriteable INSTANCE = new NullWriteable();

    private NullWriteable() {
    }

    /** {@inheritDoc} */
    public OutputSequence getOutputSequence(QueryRuntime queryRuntime, int option, XSString uri)
            throws TLException {
        // Every output goes to the shared null output sequence, whatever the option or URI.
        return NullOutputSequence.getInstance();
    }

    /** {@inheritDoc} */
    public boolean delete(QueryRuntime queryRuntime, CharArrayReference name) throws TLException {
        // Reports success without doing anything.
        return true;
    }

    /** {@inheritDoc} */
    public boolean clear(QueryRuntime queryRuntime) throws TLException {
        // Reports success without doing anything.
        return true;
    }

    /**
     * Retrieves the instance of this writeable
     * 
     * @return the <code>NullWriteable</code> object
     */
    public static NullWriteable getInstance() {
        return INSTANCE;
    }
}
