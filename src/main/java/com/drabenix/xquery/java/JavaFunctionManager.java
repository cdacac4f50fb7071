/*
 * Contract for listing, storing and dropping Java function descriptors through a query runtime,
 * and for checking permission of a qualified name against a list of groups.
 */
package com.drabenix.xquery.java;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

import java.util.List;

public interface JavaFunctionManager {

	public InputSequence getDescriptors(QueryRuntime runtime) throws TLException;
	
	public OutputSequence storeDescriptor(QueryRuntime runtime, CharArrayReference descriptor) throws TLException;

	public boolean dropDescriptor(QueryRuntime runtime, CharArrayReference descriptor) throws TLException;

	public void checkPermission(QName name, List<String> groups) throws TLException;
	
}
