package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * Keeps two prefix-to-URI scopes: passive bindings, and active bindings that are added and unwound
 * by nesting level.
 */
public interface NamespaceResolver
{
	/**
	 * Add passive namespace to the current scope.
	 * @param nsPrefix
	 * @param nsURI
	 * @throws TLException
	 */
	void addPassiveNamespace(CharArrayReference nsPrefix, 
		CharArrayReference nsURI) throws TLException;
	
	CharArrayReference lookupPassiveNamespaceURI(CharArrayReference nsPrefix);
	CharArrayReference lookupPassiveNamespacePrefix(CharArrayReference nsURI);
		
	/**
	 * Add active namespace to the current scope.
	 * @param nsPrefix
	 * @param nsURI
	 */
	void addActiveNamespace(CharArrayReference nsPrefix, 
		CharArrayReference nsURI, int level);
	
	CharArrayReference lookupActiveNamespaceURI(CharArrayReference nsPrefix, int level);

	CharArrayReference lookupActiveNamespacePrefix(CharArrayReference nsURI);

	/**
	 * Unwind active namespaces for the given level.
	 * @param level
	 */
	void unwindActiveNamespaces(int level);	
}
