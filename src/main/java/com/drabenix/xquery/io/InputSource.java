package com.drabenix.xquery.io;

import com.drabenix.xquery.streaming.StreamDescriptor;

import java.io.InputStream;

/**
 * Interface to a source document as either a stream, or a stream
 * descriptor, or an InputSequence
 * 
 */
public interface InputSource
{
   /**
    * Callers check these flags before calling the matching as-method, since implementations throw
    * for the forms they do not hold.
    */
   boolean isInputStream();
   boolean isStreamDescriptor();
   InputStream   asInputStream();
   StreamDescriptor   asStreamDescriptor();
   InputSequence  asInputSequence();
}
