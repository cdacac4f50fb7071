package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * This interface implemented by runtime API that can be effected from within an XQuery scope, as well as to implementations 
 * allowing XQuery to interact with external applications as a caller.
 *
 */
public interface XQueryArtifact {

	/**
	 * Gets an instance of CharArrayReference corresponding to the unique id
	 * @return The instance of CharArrayReference corresponding to the unique id
	 */
	public CharArrayReference getUniqueId();

	/**
	 * Gets an instance implementing XQueryMetaData
	 *
	 * @return The instance implementing XQueryMetaData
	 * @throws TLException
	 */
	public XQueryMetaData getMetaData() throws TLException;

    /**
     * Util method for identification of artifact.
     * 
     * @param type Type of artifact to identify.
     * @param value Identifying value, e.g. the name
     * 
     * @return whether this artifact matches what was passed in
     */
    public boolean is(
        final CharArrayReference type,
        final CharArrayReference value);
}
