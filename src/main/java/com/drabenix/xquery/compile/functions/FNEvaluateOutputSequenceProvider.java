/*
 * Runs a query string at run time and writes its results to an output sequence. Generated code
 * calls init, then bindValue or bindSequence for each value argument starting from the last, then
 * bindQuery, then provide. provide compiles the text as a transient query, prepares it against a
 * wrapping context, binds the stored values to the query's external variables in order, executes
 * it and closes it. State persists between calls until init runs.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.Item;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryMetaData;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.DelegatingQueryContext;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.framework.ExternalVariableFactory;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class FNEvaluateOutputSequenceProvider implements OutputSequenceProvider {

	/**
	 * Query text to run; it is NULL_REFERENCE after init until bindQuery replaces it.
	 */
	private CharArrayReference				   m_query;
	/**
	 * Pending bindings in argument order; provide pairs the first entry with the first external
	 * variable.
	 */
	private LinkedList<BindReference>		   m_externalVariableValueList = new LinkedList<BindReference>();
	/**
	 * External variables bound by provide, which the wrapped context serves through getBindings.
	 */
	private List<ExternalVariable>			   m_bindedExternalVariableList = new ArrayList<ExternalVariable>();
	private boolean							   m_isFirst;
	private int								   m_nextBindIndex = 0;
	private ExternalVariable				   m_externalVariables[];

	private static final CharArrayReference	   EMPTY_QUERY = new CharString( "()" );
	
//==================== Code Generation Support ============================
	public static final ClassInfo		CLASS = new ClassInfo(
		FNEvaluateOutputSequenceProvider.class); 	
	/**
	 * Descriptors the code generator uses to emit calls into this class; each name and parameter
	 * list must match the Java method exactly.
	 */
	public static final MethodInfo		NEW_INSTANCE = new MethodInfo(
		CLASS, "newInstance", FNEvaluateOutputSequenceProvider.class);	
	public static final MethodInfo		INIT = new MethodInfo(
		CLASS, "init", void.class);	
	public static final MethodInfo		BIND_SEQUENCE = new MethodInfo(
			CLASS,
			"bindSequence",
			new Class[] { InputSequence.class, boolean.class, boolean.class },
			void.class);
	public static final MethodInfo      BIND_VALUE = new MethodInfo(
			CLASS,
			"bindValue",
			new Class[] { TypedValue.class, boolean.class },
			void.class);
	public static final MethodInfo      BIND_QUERY = new MethodInfo(
			CLASS,
			"bindQuery",
			TypedValue.class,
			void.class);
    
	public static final MethodInfo		PROVIDE = new MethodInfo(
					CLASS,
					"provide",
					new Class[] {
						QueryRuntime.class,
						OutputSequence.class
					},
					void.class);


	public FNEvaluateOutputSequenceProvider()
	{
	    // A new instance is ready for binding without a separate init call, though generated code
	    // calls init again before binding.
	    init();
	}

//======================================================================
	public static FNEvaluateOutputSequenceProvider newInstance() {
		return new FNEvaluateOutputSequenceProvider();
	}
	
	public void init() {
		m_isFirst = true;
		m_query = CharArrayReference.NULL_REFERENCE;
		m_nextBindIndex = 0;
		m_externalVariables = null;
		m_externalVariableValueList.clear();
		m_bindedExternalVariableList.clear();
	}
	
	public void bindQuery(TypedValue query) {
		assert (null != query) : "FNEvaluate.OutputSequenceProviderImpl::setQuery(CharArrayReference): query is null.";
		assert (0 == m_nextBindIndex) : "FNEvaluate.OutputSequenceProviderImpl::setQuery(CharArrayReference): invalid nextBindIndex.";
		m_query = safeQuery(query);
	}

	/** Set a sequence to be bound to an external variable. The external
	 * variables will be bound in the reverse order of the bindValue or
	 * bindSequence calls.
	 */
	public void bindSequence(InputSequence inputSequence, boolean isExactlyOne,
			 boolean isResetRequired) {
		assert (null != inputSequence) : "FNEvaluate.OutputSequenceProviderImpl::bindSequence(InputSequence): inputSequence is null.";
		// Generated code binds from the last argument backwards, so adding at the front restores
		// argument order: arguments a, b bound as b then a give the list [a, b].
		m_externalVariableValueList.addFirst(new BindReference(inputSequence, true, isExactlyOne, isResetRequired));
	}
	
	/** Set a value to be bound to an external variable. The external
	 * variables will be bound in the reverse order of the bindValue or
	 * bindSequence calls.
	 */
	public void bindValue(TypedValue typedValue, boolean isExactlyOne) {
		assert (null != typedValue) : "FNEvaluate.OutputSequenceProviderImpl::bindValue(TypedValue): typedValue is null.";
		m_externalVariableValueList.addFirst(new BindReference(typedValue, false, isExactlyOne, false));
	}

	private void setMetaData(XQueryMetaData metaData) {
		m_externalVariables = metaData.getExternalVariables();
	}


	public void provide(QueryRuntime runtime, OutputSequence output) throws TLException {
		DynamicContext dynamicContext = DynamicContext.getInstance();
		XQueryStatement query = dynamicContext.getQueryEnvironment().getXQueryEngine().createTransientQuery(m_query);
		QueryContext queryContext = wrap(dynamicContext);
		try {
			// External variables come from the prepared query's metadata and bind needs them, so
			// prepare must come first; the finally block closes the query if prepare, bind or
			// execute throws.
			query.prepare(queryContext);
			setMetaData(query.getMetaData());
			bind();
			query.execute(queryContext, output);
		}finally {
			query.close();
		}
	}

	// ==== Implement OutputSequenceProvider =====
	public boolean isAggregated() { return true; }
	
	public boolean next(QueryRuntime context) {
		// Reports true once after init and false afterwards, because returnFirst clears m_isFirst
		// on the first call.
		return m_isFirst && returnFirst();
	}
	
	public CharArrayReference getDocumentURI() { return null; }

	public void release() {
	}

	private void bind() {
		BindReference bindReference;
		ExternalVariable externalVariable;

		for (Iterator<BindReference> iterator = m_externalVariableValueList.iterator(); iterator.hasNext();) {
			bindReference = iterator.next();
			// Each binding takes the next declared external variable. More bindings than variables
			// raise ArrayIndexOutOfBoundsException, and fewer leave the remaining variables
			// unbound.
			externalVariable = nextExternalVariableImpl();
			ExternalVariableFactory.bind(
				externalVariable, 
				bindReference.m_item,
				bindReference.m_isSequence, 
				bindReference.m_isExactlyOne,
				bindReference.m_isResetRequired);
			m_bindedExternalVariableList.add(externalVariable);
		}
	}

	/**
	* @return true
	*/
	private boolean returnFirst() {
		m_isFirst = false;
		return true;
	}

	private ExternalVariable nextExternalVariableImpl() {
		return m_externalVariables[m_nextBindIndex++];
    }

	private static CharArrayReference safeQuery(CharArrayReference query) {
		// Null or zero-length text becomes the empty-sequence query "()"; any other text is
		// replaced by query.copy(true).
		return (query == null || query.length() <= 0)
			? EMPTY_QUERY
			: query.copy(true);
	}

	private QueryContext wrap( final DynamicContext dynamicContext ) {
		// Anything not overridden here is delegated to the dynamic context's query context; the
		// base URI comes from the dynamic context itself.
		return new DelegatingQueryContext( dynamicContext.getQueryContext() ) {
			private Map<QName, CharArrayReference> m_options = new HashMap<QName, CharArrayReference>();

			@Override
			public CharArrayReference getBaseURI() throws TLException {
				return dynamicContext.getBaseURI();
			}

			@Override
			public Iterator<ExternalVariable> getBindings() {
				return m_bindedExternalVariableList.iterator();
			}

			@Override
			public CharArrayReference getOption(QName name) {
				// Options set by the evaluated query stay in this local map and shadow the outer
				// ones, and a missing name falls back to the dynamic context's option.
				CharArrayReference value = m_options.get( name );
				return null == value 
					? dynamicContext.getOption( name ) 
					: value;
			}
			
			@Override
			public void setOption(QName name, CharArrayReference value) {
				m_options.put(name, value);
			}
		};
	}

	/**
	 * One pending binding: the item, plus flags for whether it came from bindSequence, whether
	 * exactly one item is expected, and whether a reset is needed, which is false for values.
	 */
	private static class BindReference {

		private Item	m_item;
		private boolean m_isSequence;
		private boolean	m_isExactlyOne;
		private boolean	m_isResetRequired;

		private BindReference( Item item, boolean isSequence,boolean isExactlyOne, boolean isResetRequired ) {
			m_item = item;
			m_isSequence = isSequence;
			m_isExactlyOne = isExactlyOne;
			m_isResetRequired = isResetRequired;
		}

	}

}
