/*
 * Declares statistics queries over a collection, each taking the QueryRuntime: document, node and
 * match counts and the last update time. MethodInfo constants describe two of these methods by
 * name, parameter classes and return type.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.operator.Operator;

public interface CollectionStatistics {

	ClassInfo CLASS = new ClassInfo(CollectionStatistics.class);

	/**
	 * The parameter array and return type must match the declaration below exactly; primitives are
	 * given as Boolean.TYPE, Integer.TYPE and Long.TYPE.
	 */
	MethodInfo GET_DOCUMENT_COUNT = new MethodInfo(CLASS,
		"getDocumentCount",
		new Class[] {
			QueryRuntime.class,
			Boolean.TYPE },
		Long.TYPE);

	long getDocumentCount(QueryRuntime runtime, boolean fullPathDepth) throws TLException;

	MethodInfo GET_NODE_COUNT = new MethodInfo(CLASS,
		"getNodeCount",
		new Class[] {
			QueryRuntime.class,
			Integer.TYPE },
		Long.TYPE);

	long getNodeCount(QueryRuntime runtime, int depth) throws TLException;

	long getMatchCount(QueryRuntime runtime, int depth, Operator operator,
		TypedValue[] typedValues) throws TLException;

	long getLastUpdateTime(QueryRuntime runtime) throws TLException;

}
