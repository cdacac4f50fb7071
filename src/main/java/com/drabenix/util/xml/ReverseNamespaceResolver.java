package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;

/**
 * Maps a namespace URI back to a prefix bound to it.
 */
public interface ReverseNamespaceResolver {
	/**
	 * Returns a prefix bound to the URI, the zero-length prefix for the default namespace when
	 * allowDefault, or null when none is bound.
	 */
	CharArrayReference resolveReverse(CharArrayReference uri, boolean allowDefault);
}
