package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.optimized.ArgumentCheckExpression;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * An expression to represent a let bound to an inlined UDF argument. Values
 * have to be passed to the expression representing the argument. Thus the
 * inline operation will not work if the body of the function does not have the
 * required occurence indicator.
 */
public final class InlinedUDFExpression extends LetExpression {
	
	public InlinedUDFExpression(UDFToken caller, int index, Sequence body, ArgumentVariable originator, boolean mustWrap) {
		
		// The actual argument is always wrapped in a check against the declared parameter type, so
		// blockSingleLetReferenceOptimization sees an ArgumentCheckExpression until simplification
		// replaces it.
		super(originator.getName(), wrapInArgumentCheck(caller, originator, caller.argumentAt(index)));
		
		m_token = caller;
		m_index = index;
		m_return = body;

		m_referenceCount = originator.getReferenceCount();
		// The bound variable keeps the reference count of the parameter it replaces, so inlining
		// decisions count references to the parameter.
		m_boundVar = new InternalVariable(originator.getName(), m_bound, false, m_referenceCount);
		m_originator = originator;
		
		// The flag is reused to decide whether the binding is made visible while the body is
		// inlined.
		m_isCopy = mustWrap;
		
		m_metaReferenceSet = body.getMetaInfo();
		
		setLexicalValue(body.getLexicalValue());
	}
	
	protected InlinedUDFExpression(InlinedUDFExpression original) throws TLException {
		
		super(original);
		
		m_originator = original.m_originator;
		m_isCopy = original.m_isCopy;
		m_token = original.m_token;
		m_index = original.m_index;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see Sequence.getSequenceType()
	 */
	public SequenceType getSequenceType() {
		
		return m_return.getSequenceType();
	}

	/*
	 * Returns the basic type of the function body.
	 */
	public int getBasicType() {
		
		return m_return.getBasicType();
	}

	/**
	 * Inlining proceeds as follows:
	 * <ol>
	 * <li/> Do inlining in the bound expression. This is the actual argument,
	 * therefore it must precede the inlining in the body.
	 * <li/> Decide whether the bound variable can be inlined.
	 * <li/> Use the meta-reference set of the body to inline its occurences
	 * <li/> Return the body if the variable was inlined, otherwise this.
	 * </ol>
	 */
	public Sequence inline(MetaReferenceSet metaRefs) throws TLException {

		// Step 1
		m_bound = m_bound.inline(metaRefs);
		// The argument must not fold into this wrapper, or the body would bind to itself.
		assert m_bound != this;
		
		// Make the reference visible
		if (m_isCopy) {
			StaticContext context = StaticContext.getInstance();
			bind(context);
		}

		/*
		 * Step 2: inline only if the heuristic allows it or the variable is
		 * referenced less than twice, and the argument can be re-provided
		 */
		boolean canInline = (checkHeuristicInlining() || m_referenceCount < 2);
		// Property 8 on the argument blocks inlining, whatever the reference count.
		canInline = canInline && !m_bound.is(8);

		// If the coercion of the argument or of the result must be checked,
		// then do not inline.
		canInline = canInline && !m_token.hasPossibleMismatch(m_index, false);
		// An occurrence check on the result also needs this let to stay in place.
		canInline = canInline && !AnalysisTools.occurrenceRequiresCheck(m_return.getSequenceType(), m_token.getFunction().getReturnType());

		if (canInline) {

			// Only marks the variable; the body's references are replaced when the body is inlined
			// below.
			m_boundVar.inline();
		}
		// Step 3
		m_return = m_return.inline(metaRefs);

		// Remove the context
		if (m_isCopy) {
			StaticContext context = StaticContext.getInstance();
			unbind(context);
		}

		// If inlined, this let disappears and the body takes its place.
		return canInline ? m_return : this;
	}

	public Sequence simplify() throws TLException {
		m_bound = m_bound.simplify();

		// Runs after the argument is simplified, so the check sees its final type; the return
		// check also runs before the superclass simplifies.
		checkArgumentType();

		checkReturnType();

		return super.simplify();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see LetExpression.translateImpl(ExecutionPlan,
	 *      com.drabenix.xquery.plan.physical.Provider, boolean)
	 */
	protected Provider translateImpl(ExecutionPlan plan, Provider rent, boolean forceOrderOn) throws TLException {

        translateBinding(plan, rent);

		// Order-by and/or composition of body
		return doSortAndOrCompose(plan, forceOrderOn, rent);
	}

	/**
	 * @see LetExpression.copy()
	 */
	public Sequence copy() throws TLException {
		
		return new InlinedUDFExpression(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see Sequence.setBase(MetaReferenceSet, boolean, SchemaDefinition,
	 *      com.drabenix.util.Stack)
	 */
	public void setBase(MetaReferenceSet metaRefs, boolean marker, SchemaDefinition dtdElements, Stack stack) throws TLException {

		StaticContext context = StaticContext.getInstance();

		if (m_sequenceType != null) {
			m_sequenceType.resolve();
		}
		int previousSize = stack.getSize();
		m_bound.setBase(metaRefs, false, dtdElements, stack);
		bind(context);
		m_return.setBase(metaRefs, false, dtdElements, stack);
		if (marker) {
			// Only the outermost marker prunes the meta-references pushed since previousSize,
			// after the body has used them.
			MetaReferenceSet.prune(previousSize, stack);
		}
		// Unbound after the body has been processed, so the binding covers the body only.
		unbind(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see LetExpression.blockSingleLetReferenceOptimization()
	 */
	protected boolean blockSingleLetReferenceOptimization() {
		
		// A still-wrapped argument must be evaluated through its check, so the single-reference
		// shortcut is blocked.
		return m_bound.getClass() == ArgumentCheckExpression.class;
	}

	/**
	 * Getter.
	 * 
	 * @return The original variable that was replaced with this one.
	 */
	public final ArgumentVariable getOriginator() {
		
		return m_originator;
	}

	/**
	 * Replaces references to the originating argument variable with the bound
	 * variable of this expression.
	 */
	public final void beginOverride() {
		
		m_originator.override(m_boundVar);
	}

	/**
	 * Invalidates the previous substitution.
	 */
	public final void endOverride() {
		
		m_originator.endOverride();
	}

	/**
	 * Verifies the argument at this index against the function call.
	 */
	private void checkArgumentType() throws TLException {

		m_token.verifyArgument(StaticContext.getInstance(), m_index);
	}

	/**
	 * Wraps the body in a cast or an argument check if its type does not
	 * match the declared return type.
	 */
	private void checkReturnType() {
		
		SequenceType returned = m_return.getSequenceType();
		SequenceType target = m_token.getFunction().getReturnType();

		boolean isNov2003 = StaticContext.isNov2003();

		// The value fits the declared type only after casting, so a cast is added. Otherwise only
		// the cardinality is checked.
		if (!returned.matches(target) && returned.argumentMatches(target, isNov2003)) {
			// This is the case when upcasting <e/> into a "element()+" occurs
			m_return = new CastExpression(m_return.getLexicalValue(), true, target, m_return);
		}
		else if (AnalysisTools.occurrenceRequiresCheck(returned, target)) {
			// The return check is marked true; the argument check in wrapInArgumentCheck is marked
			// false.
			m_return = new ArgumentCheckExpression(target, m_return, m_token.getInvocationLexical(), getLexicalValue(), true);
		}
	}

	/** Logs an error for a function call with invalid argument. */
	protected void explicitTypeMismatch() throws TLException {
		
		logStaticError(TypeException.invalidFunctionArguments(m_token.getFunction().getName().toString(), m_originator.getSequenceType().toString(), m_bound.getSequenceType().toString()));
	}

	/** Wraps the actual argument in a check against the declared argument type. */
	private static Sequence wrapInArgumentCheck(UDFToken caller, ArgumentVariable originator, Sequence argument) {
		
		return new ArgumentCheckExpression(originator.getSequenceType(), argument, caller.getInvocationLexical(), argument.getLexicalValue(), false);
	}

	/** The UDF call that originated this replacement */
	private final UDFToken m_token;

	/*
	 * Set at a given call. Used as an argument offset to the body of the
	 * function and to the function call.
	 */
	private final int m_index;

	/**
	 * The {@link ArgumentVariable} that provides the type of this argument.
	 */
	private final ArgumentVariable m_originator;

	/**
	 * This is true if this argument is a duplicate of another and copies must be
	 * preserved (constructors...).
	 */
	private final boolean m_isCopy;
}
