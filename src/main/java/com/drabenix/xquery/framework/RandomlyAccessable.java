/*
 * Declares seeking to a location given as a CharArrayReference; what a location means is up to the
 * implementer.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * <p>Supports random navigation.</p>
 */

public interface RandomlyAccessable {
    public void seek(final CharArrayReference location) throws TLException;
}
