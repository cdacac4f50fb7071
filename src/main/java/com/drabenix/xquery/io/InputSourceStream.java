package com.drabenix.xquery.io;

import com.drabenix.xquery.streaming.StreamDescriptor;

import java.io.InputStream;

/**
 * A concrete <code>InputSource</code> that supports a 
 * source input stream provided in the constructor.
 *
 */
public class InputSourceStream implements InputSource
{
    private InputStream m_sourceStream;

   /**
    * @see InputSource#asInputSequence()
    */
    public InputSequence asInputSequence()
    {
        // Only the stream form is held, so this and asStreamDescriptor() always throw.
        throw new UnsupportedOperationException();
    }

    /**
    * Constructor for the InputSourceStream object.
    *
    */
    public InputSourceStream( 
        InputStream sourceStream
    )
    {
        // The stream is kept as given, and null is not rejected here.
        m_sourceStream = sourceStream;
    }

    /**
    * Gets isInputStream.
    *
    */
    public boolean isInputStream()
    {    
       // Always true, telling callers asInputStream() is the accessor to use.
       return true;    
    }

   /**
    * @see InputSource#asInputStream()
    */
    public InputStream asInputStream()
    {

        return m_sourceStream;
    }

	/**
	 * isStreamDescriptor
	 * @return false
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
