/*
 * Decides which documents a stream provider keeps, judged by document URI and the provider's
 * properties, and can merge with another filter.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.PropertyAccessor;

public interface StreamFilter
{
    boolean accepts(CharArrayReference documentURI, PropertyAccessor provider) throws TLException;

    StreamFilter merge(StreamFilter filter);
}
