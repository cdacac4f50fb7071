/*
 * Extends Treat to check at run time that an argument or a function's return value matches its
 * declared sequence type, reporting failures against the function's lexical form. Generated code
 * calls one of the static match methods: the TypedValue overload for single values and the
 * InputSequence overload for sequences. When an untyped provider feeds a typed target, the
 * sequence is also wrapped in a TypeCheckSequence. That wrapper's variable is allocated in setup,
 * created in preamble, used in verifyTypeSequence and ended in cleanUp, so those steps must keep
 * that order. The m_isReturnValue flag selects the error codes that the too-few and too-many
 * checks raise.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.verify.TypeCheckSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Treat;

/**
 * Performs sequence type checking on the result of an argument/RHS binding.
 */
public class ArgumentCheck
		extends Treat {
	/**
	 * Lexical form for error reporting.
	 */
	private final CharArrayReference m_functionLexical;

	/**
	 * true if type checking the return value of a function.
	 */
	private final boolean m_isReturnValue;

	/**
	 * Type check used to verify arguments.
	 */
	private VarReference m_typeCheckVar;

	/**
	 * These descriptors must match the parameter lists of the two static match overloads exactly,
	 * or the generated calls will not link.
	 */
	public static final ClassInfo CLASS = new ClassInfo(ArgumentCheck.class);

	public static final MethodInfo MATCH_SEQUENCE = new MethodInfo(CLASS, "match",
			new Class[] { DynamicContext.class,
						  InputSequence.class,
						  String.class,
						  String.class,
						  ItemType.class,
						  boolean.class,
						  boolean.class },
			void.class);
	
	public static final MethodInfo MATCH_VALUE = new MethodInfo(CLASS, "match",
			new Class[] { DynamicContext.class,
						  TypedValue.class,
						  String.class,
						  String.class,
						  ItemType.class,
						  boolean.class },
			void.class);
	
	public ArgumentCheck(XQueryExpression functionLexical, XQueryExpression analysisContext, Provider provider,
						 SequenceType sequenceType, boolean isFNDataApplied, boolean isReturnValue) {
		// The fn:data flag goes to Treat, which keeps it as m_isFNDataApplied for
		// verifyTypeSequence.
		super(analysisContext, provider, sequenceType, isFNDataApplied);
		assert functionLexical != null : "ArgumentCheck(): functionLexical is null.";
		m_functionLexical = functionLexical;
		m_isReturnValue = isReturnValue;
	}

	public void render(QNameTable nameTable, OutputSequence outputSequence, int depth)
			throws TLException {
		int pos = 0;
		// Writes one element whose id attribute is the provider's hash code, which only tells
		// providers apart within a single run.
		outputSequence.storeElement(++pos, Physical.NAMESPACE_PREFIX,
									nameTable.get("http://www.rainingdata.com/xquery/physical-plan", "argument-check"),
									depth++, null, false);
		outputSequence.storeAttribute(++pos, null,
									  nameTable.get(null, "id"),
									  new XSInteger(m_provider.hashCode()),
									  depth, null, null, true);
	}
	
	public boolean isResetRequiredOnIteration() {
		// Reset behaviour is taken entirely from the wrapped provider.
		return m_provider.isResetRequiredOnIteration();
	}
	
	public void setup(CompilerCache cache) {
		// The wrapper variable is allocated only when the provider's type is not 1, is untyped,
		// and the declared type is not untyped; the null check keeps repeated setup calls from
		// allocating a second variable.
		super.setup(cache);
		// Check if the argument is untyped and we need to verify its validity.
		if (m_provider.getType() != 1 &&
			AnalysisTools.isUntyped(m_provider.getType()) &&
			!m_sequenceType.isUntyped() &&
			m_typeCheckVar == null)
			m_typeCheckVar = VarReference.create(TypeCheckSequence.CLASS, cache);
	}
	
	public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream) {
		super.preamble(cache, byteCodeOutputStream);
		// Initialize typecheck sequence if needed.
		if (m_typeCheckVar != null) {
			// CREATE receives the dynamic context, the type index and both lexical forms, and its
			// result is stored in the wrapper variable.
			byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
			byteCodeOutputStream.load(m_typeIndex);
			byteCodeOutputStream.push(getLexicalForm());
			byteCodeOutputStream.push(m_functionLexical);
			byteCodeOutputStream.invoke(TypeCheckSequence.CREATE);
			byteCodeOutputStream.store(m_typeCheckVar);
		}
		return byteCodeOutputStream;
	}
	
	public void cleanUp(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream) {
		super.cleanUp(cache, byteCodeOutputStream);
		// If we are type checking, check if we need to terminate the sequence.
		if (m_typeCheckVar != null) {
			byteCodeOutputStream.load(m_typeCheckVar);
			// The IFNULL jump to the land point skips END when the variable is still null at run
			// time.
			byteCodeOutputStream.write(ByteCode.IFNULL);
			byteCodeOutputStream.leap();
			
			byteCodeOutputStream.load(m_typeCheckVar);
			byteCodeOutputStream.invoke(InputSequence.END);
			byteCodeOutputStream.land();
		}
	}

	public boolean isDependent() {
		// Always reported as dependent, whatever the provider.
		return true;
	}

	public boolean isResetRequired() {
		return m_provider.isResetRequired();
	}

	/**
	 * This is called by code compiled from within XQuery.
	 * Verifies that the actual argument sequence <code>inputSequence</code> matches item type <code>type</code>.
	 * If the type matches, no action is performed.
	 *
	 * @param dynamicContext Dynamic context.
	 * @param inputSequence The sequence being verified.
	 * @param argumentLexical Description of the argument being verified. Used for error-reporting.
	 * @param applyFnData apply fn:data() to sequence if true.
	 * @throws TLException thrown if there is an argument type mismatch.
	 */
	public static void match(DynamicContext dynamicContext,
							 InputSequence inputSequence, String argumentLexical, String functionLexical,
							 ItemType type, boolean applyFnData, boolean useExpectedType)
			throws TLException {
		// Takes the sequence's item type, or the fn:data item type when applyFnData is set. A null
		// expected type accepts only an empty sequence, a node type uses matches, and an untyped
		// atomic input always passes; any other input must be promotable. Example: untyped input
		// against xs:integer gives ok = true.
		assert inputSequence != null : "ArgumentCheck::match(): inputSequence is null.";
		ItemType inputType = inputSequence.getItemType();
		if (applyFnData) {
			inputType = inputType.fnDataItemType(dynamicContext, functionLexical);
		}
		boolean ok;
		if (type == null)  {
			ok = inputSequence.isEmpty();
		} else {
			if (type.isNode())
				ok = inputType.matches(type, false);
			else {
				int inputTypeId = inputType.getBasicType();
				// Type is atomic.
				if (AnalysisTools.isUntyped(inputTypeId))
					ok = true;
				else
					ok = inputType.isPromotableTo(type, useExpectedType);
			}
		}
		// The message reports the input type after any fn:data step, and "empty-sequence()" when
		// no type was expected.
		if (!ok)
			dynamicContext.fatal(DynamicException.argumentError(functionLexical, argumentLexical, inputType.toString(),
				type != null? type.toString(): "empty-sequence()"));
	}
	
	public static void match(DynamicContext dynamicContext,
					 TypedValue typedValue, String argumentLexical, String functionLexical,
					 ItemType type, boolean useExpectedType)
	throws TLException {
		assert typedValue != null : "ArgumentCheck::match(): typedValue is null.";
		// Resolves the input type from the value's type id; unlike the sequence overload there is
		// no fn:data step.
		ItemType inputType = ItemTypeFactory.getFromUniqueId(dynamicContext, typedValue.getTypeId());
		boolean ok;
		if (type == null)  {
			ok = typedValue.isEmpty();
		} else {
			if (type.isNode())
				ok = inputType.matches(type, false);
			else {
				int inputTypeId = inputType.getBasicType();
				// Type is atomic.
				if (AnalysisTools.isUntyped(inputTypeId))
					ok = true;
				else
					ok = inputType.isPromotableTo(type, useExpectedType);
			}
		}
		if (!ok)
			dynamicContext.fatal(DynamicException.argumentError(functionLexical, argumentLexical, inputType.toString(),
				type != null? type.toString(): "empty-sequence()"));
	}
	
	/**
	 * @see com.drabenix.xquery.plan.physical.Treat#errorTooFew(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	protected void errorTooFew(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream) {
		// Return-value checks use the return-value code and pass the function's lexical form
		// twice; argument checks use the argument code with the argument's own lexical form first.
		exception(m_isReturnValue ? "xq-dynamic-00046" : "xq-dynamic-00012", cache, byteCodeOutputStream,
				  m_isReturnValue ? m_functionLexical : getLexicalForm(), m_functionLexical);	
	}

	/**
	 * @see com.drabenix.xquery.plan.physical.Treat#errorTooMany(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	protected void errorTooMany(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream) {
		exception(m_isReturnValue ? "xq-dynamic-00047" : "xq-dynamic-00013", cache, byteCodeOutputStream,
				  m_isReturnValue ? m_functionLexical : getLexicalForm(), m_functionLexical);	
	}
	
	protected void verifyTypeSingle(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream) {
		// <arg>
		byteCodeOutputStream.dup();
		byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
		byteCodeOutputStream.swap();
		byteCodeOutputStream.push(m_functionLexical);
		byteCodeOutputStream.push(getLexicalForm());
		byteCodeOutputStream.load(m_typeIndex);
		byteCodeOutputStream.push(StaticContext.isNov2003());
		byteCodeOutputStream.invoke(MATCH_VALUE);
	}

	protected void verifyTypeSequence(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream) {
		// <arg>
		byteCodeOutputStream.dup();
		byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
		byteCodeOutputStream.swap();
		byteCodeOutputStream.push(m_functionLexical);
		byteCodeOutputStream.push(getLexicalForm());
		byteCodeOutputStream.load(m_typeIndex);
		byteCodeOutputStream.push(m_isFNDataApplied);
		byteCodeOutputStream.push(StaticContext.isNov2003());
		byteCodeOutputStream.invoke(MATCH_SEQUENCE);
		if (m_typeCheckVar != null) {
			// Registration happens only on the wrapping path, so nodes that never wrap are not
			// added to the cache.
			cache.addInitializer(this);
			byteCodeOutputStream.load(m_typeCheckVar);
			// The swap places the wrapper variable below the sequence, giving WRAP its two
			// operands in that order.
			byteCodeOutputStream.swap();
			byteCodeOutputStream.invoke(TypeCheckSequence.WRAP);
		}
	}

	public boolean isChildReference() {
		return false;
	}


}
