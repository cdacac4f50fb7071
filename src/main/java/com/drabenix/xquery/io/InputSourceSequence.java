package com.drabenix.xquery.io;

import com.drabenix.xquery.streaming.StreamDescriptor;

import java.io.InputStream;

/**
 * This is a simple implementation of <code>InputSource</code> 
 * that the other operators will see.
 */
public class InputSourceSequence implements InputSource
{   
    /**
     * Only the sequence form is held; the stream and descriptor accessors always throw.
     */
    private InputSequence m_sourceSequence;

    /**
     * Constructor for the InputSourceSequence object.
     */
    public InputSourceSequence(InputSequence sourceSequence)
    {
        // The sequence is kept as given, and null is not rejected here.
        m_sourceSequence = sourceSequence;
    }

   /**
    * @see InputSource#asInputStream()
    */
    public InputStream asInputStream()
    {
        // Both flags return false, so callers that check them first never reach this.
        throw new UnsupportedOperationException();
    }

   /**
    * @see InputSource#asInputSequence()
    */
    public InputSequence asInputSequence()
    {

       return m_sourceSequence;
    }

	/**
	 * @see InputSource#isInputStream()
	 */
	public boolean isInputStream() {
		return false;
	}

	/**
	 * @see InputSource#isStreamDescriptor()
	 */
	public boolean isStreamDescriptor() {
		return false;
	}

	/**
	 * @see InputSource#asStreamDescriptor()
	 */
	public StreamDescriptor asStreamDescriptor() {
		throw new UnsupportedOperationException();
	}

}
