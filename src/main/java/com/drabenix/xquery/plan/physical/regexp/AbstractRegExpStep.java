package com.drabenix.xquery.plan.physical.regexp;

import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.Utility;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.RegExp;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * This class wraps all the common compile time regular expression processing needed when there is a target sequence
 * followed by an non-empty argument list (either lexical or variable reference). This construct is used for
 * <code>fn:matches()</code> and <code>tokenize()</code>.
 */
public abstract class AbstractRegExpStep extends AbstractProvider {
	
	/** 
	 * The index in the static context's regular expression vector of the regular expression for this step, or <code>-1</code>
	 * if the regular expression is dynamic.
	 */
	private final int m_regExpIndex;

	/**
	 * The argument list of the step.
	 */
	private final Provider[] m_arguments;

	/** 
	 * The local register holding the compiled regular expression if <code>m_regExpIndex&gt;=0</code>, or 
	 * uninitialized otherwise.
	 */
	private VarReference m_localVar;

	/**
	 * The constructor for a step with a dynamic regular expression.
	 * 
	 * @param expression the expression for the step.
	 * @param arguments the argument list of the step.
	 */
	protected AbstractRegExpStep(final XQueryExpression expression, final Provider[] arguments) {
		// A regExpIndex of -1 marks the expression as dynamic; every other method tests
		// m_regExpIndex >= 0 to choose the static path.
		this(expression, -1, arguments);
	}

	/**
	 * The low level constructor for inner classes.
	 * 
	 * @param expression the expression for the step.
	 * @param regExpIndex The index into the static context's vector of compiled regular expressions
	 * @param arguments the argument list of the step.
	 */
	protected AbstractRegExpStep(final XQueryExpression expression, final int regExpIndex, Provider[] arguments) {
		super(expression);
		// The array is kept as given and reset element by element, so it must be non-null; an
		// empty array simply resets nothing.
		assert arguments != null : "AbstractRegExpStep(): arguments is null.";
		m_regExpIndex = regExpIndex;
		m_arguments = arguments;
		// Subclasses call setEntryPoint() while rendering, so this provider is flagged as setting
		// its own entry point.
		m_setsEntryPoint = true;
	}

	/**
	 * The first pass to allocate local register, etc. This maintains the local variable index for the regular expression.
	 * 
	 * @param cache
	 *            The compiler cache.
	 */
	public void setup(final CompilerCache cache) {
		super.setup(cache);
		// Set up the local variable for the compiled regular expression.
		if (m_regExpIndex >= 0) {
			// Only a static expression needs a register; a dynamic one is compiled inline each
			// time and leaves m_localVar null.
			m_localVar = VarReference.create(Utility.REGULAR_EXPRESSION, cache);
		}
	}

	/**
	 * This adds the instructions to get the compiled regular expression from the static context into a local register.
	 * 
	 * @param compilerCache the compiler cache.
	 * @param byteCodeOutputStream the output stream.
	 * @return the byte-code output stream.
	 */
	public ByteCodeOutputStream preamble(final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream) {
		assert compilerCache != null : "AbstractRegExpStep::preamble(): compilerCache is null.";
		assert byteCodeOutputStream != null : "AbstractRegExpStep::preamble(): byteCodeOutputStream is null.";
		if (m_regExpIndex >= 0) { // This is a static expression.
			assert m_localVar != null : "AbstractRegExpStep::preamble(): local variable slot not initialized.";
			// Get the compiled expression from the static context.
			byteCodeOutputStream.push(m_regExpIndex);
			// The index is pushed first and the dynamic context second; the swap below puts the
			// context beneath the index so RETRIEVE sees them in receiver-then-argument order.
			byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
			byteCodeOutputStream.write(ByteCode.SWAP);
			byteCodeOutputStream.invoke(BaseContext.RETRIEVE);
			// The empty-match check runs once here on the retrieved expression, so the stored
			// register already holds a checked value.
			if (checkMatchEmpty()) {
				checkMatchEmpty(compilerCache, byteCodeOutputStream);
			}
			// Save the result in the specified local register
			byteCodeOutputStream.store(m_localVar);
		}
		return byteCodeOutputStream;
	}
	
	/**
	 * This resets the provider to its initial state by resetting each of the argument providers.
	 * 
	 * @param compilerCache the compiler cache.
	 * @param out the output stream
	 */
	public void resetProvider(final CompilerCache compilerCache, final ByteCodeOutputStream out) {
		for(int i=0; i<m_arguments.length; i++) {
			m_arguments[i].reset(compilerCache, out);
		}
	}

	/**
	 * Write the byte code instructions to get the regular expression, either from the local register when it is static
	 * or by compiling it otherwise.
	 * 
	 * @param compilerCache the compiler cache.
	 * @param byteCodeOutputStream the output stream.
	 */
	protected final void pushRegExp(final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream) {
		assert compilerCache != null : "AbstractRegExpStep::pushRegExp(): compilerCache is null.";
		assert byteCodeOutputStream != null : "AbstractRegExpStep::pushRegExp(): byteCodeOutputStream is null.";
		// The static path must agree with setup(), which allocated m_localVar only under this same
		// test.
		if (m_regExpIndex >= 0) { // the expression is static.
			// Make sure the preamble loads the compiled expression into the local register.
			compilerCache.addInitializer(this);
			// Get the compiled expression from the local register.
			byteCodeOutputStream.load(m_localVar);
		} else {// Compile the expression.
			// With no static index the expression is compiled at every evaluation from the value
			// already on the stack.
			compileRegExp(compilerCache, byteCodeOutputStream);
		}
	}

	
	/**
	 * Write the byte code instructions to compile the regular expression. This method is used by this class and is
	 * available to subclasses if the regular expression is not static.
	 * 
	 * @param compilerCache the compiler cache
	 * @param byteCodeOutputStream the output stream.
	 */
	protected final void compileRegExp(final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream) {
		// Compile the expression.
		byteCodeOutputStream.push(getLexicalForm());
		// Move the value just pushed beneath the two items below it.
		byteCodeOutputStream.write(ByteCode.DUP_X2);
		// dup_x2 then pop moves the lexical form beneath the two stack items under it; for example
		// [a, b, re] becomes [lex, a, b, re].
		byteCodeOutputStream.write(ByteCode.POP);
		// Pass the dynamic context as well.
		byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
		byteCodeOutputStream.write(ByteCode.DUP_X2);
		// The same rotation slides the dynamic context beneath the two items above it, so COMPILE
		// receives context, lexical form and expression in that stack order.
		byteCodeOutputStream.write(ByteCode.POP);
		byteCodeOutputStream.invoke(RegExp.COMPILE);
		// if the regular expression can match empty, we check the result for empty sequences.
		if (checkMatchEmpty()) {
			// The check is skipped unless a subclass overrides checkMatchEmpty(); in this code
			// only Tokenize does.
			checkMatchEmpty(compilerCache, byteCodeOutputStream);
		}
	}

	/**
	 * Get the regular expression based on the static context, or return <code>null</code> if the expression is dynamic.
	 * 
	 * @return the compiled regular regular expression if it is index-able, or <code>null</code> otherwise.
	 */
	protected final RegularExpression getRegularExpression() {
		// This reads the shared StaticContext instance, so it is only meaningful while that
		// context still holds the index given at construction.
		return m_regExpIndex >= 0 ? StaticContext.getInstance().retrieve(m_regExpIndex) : null;
	}

	/**
	 * Return <code>true</code> iff the given regular expression is statically know.
	 * @return <code>true</code> iff the regular expression is statically known.
	 */
	protected final boolean isRegularExpressionStatic() {
		return m_regExpIndex >= 0;
	}

	/**
	 * Return <code>true</code> iff subtypes check for empty sequence matches.
	 * @return <code>true</code> iff subtypes check for empty sequence matches.
	 */
	protected boolean checkMatchEmpty() {
		// The default behavior is to not check for empty matches.
		return false;
	}

	/**
	 * Write the code to check the result of the compilation for failure when the regular expression can match the empty
	 * sequence.
	 * 
	 * @param compilerCache the compiler cache
	 * @param byteCodeOutputStream the output stream
	 */
	protected final void checkMatchEmpty(final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream) {
		// The compiled expression is on the stack, so keep a copy of it
		// and pass it along with its lexical form and the dynamic context.
		byteCodeOutputStream.write(ByteCode.DUP);
		// After dup the compiled copy is on top; pushing the lexical form and swapping gives [re,
		// lex, re].
		byteCodeOutputStream.push(getLexicalForm());
		byteCodeOutputStream.write(ByteCode.SWAP);
		byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
		// Loading the context and swapping gives [re, lex, ctx, re], so CHECK_MATCH_EMPTY consumes
		// three values and leaves the original copy for the caller.
		byteCodeOutputStream.write(ByteCode.SWAP);
		byteCodeOutputStream.invoke(RegExp.CHECK_MATCH_EMPTY);
	}

	/**
	 * Reset each of the arguments before the next iteration of the target.
	 * @param compilerCache the compiler cache.
	 * @param out the byte code stream.
	 */
	protected void resetArguments(final CompilerCache compilerCache, final ByteCodeOutputStream out) {
		// This repeats resetProvider()'s loop so render can reset the arguments without also
		// running a subclass's resetProvider() additions.
		for(int i=0; i<m_arguments.length; i++) {
			m_arguments[i].reset(compilerCache, out);
		}
	}
} // end of class AbstractRegExpStep
