package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.language.XQueryExpression;

/**
 * Records one user-defined function call and checks its arguments against the definition
 * signature.
 */
class UDFToken {
	// The invoked function definition
	private final FunctionDefinition.FDInstance m_function;

	// The arguments used
	private final ArgumentList m_arguments;

	// Whether the argument list matches the function definition
	private boolean m_isSignatureMismatched;

	// As originally authored
	private final XQueryExpression m_invocationLexical;

	// Constructor
	UDFToken(FunctionDefinition.FDInstance function, ArgumentList arguments, XQueryExpression invocationLexical) {
		m_function = function;
		m_arguments = arguments;
		m_invocationLexical = invocationLexical;
	}

	// Member access
	FunctionDefinition.FDInstance getFunction() {
		return m_function;
	}

	XQueryExpression getInvocationLexical() {
		return m_invocationLexical;
	}

	// Definition Analysis

	Sequence argumentAt(int index) {
		return m_arguments.argumentAt(index);
	}

	// Tests whether a potential mismatch may happen between the "current" argument type 
	// and its referenced definition
	boolean hasPossibleMismatch(int index, boolean requiresImprovement) {
		// A statically unknown argument is treated as item()*, the widest type, so the check
		// assumes the worst case.
		SequenceType position = m_function.getArguments()[index];
		SequenceType current;
		if (requiresImprovement) {
			Sequence is = m_arguments.argumentAt(index);
			current = is.getSequenceType();
		}
		else
			current = ImmutableSequenceType.ITEM_STAR;

		// Mismatch is possible when occurrence needs a runtime check or when the types do not
		// statically match.
		boolean isQuestionable = AnalysisTools.occurrenceRequiresCheck(current, position);
		if (!isQuestionable && !current.matches(position, true, false)) {
			isQuestionable = true;
		}

		return isQuestionable;
	}

	// INPUT - m_function is set, m_arguments have all been initialized.
	//       - StaticContext error() implementation.
	// Procedure
	// 1) Determine if we have any possible argument matching problem based on
	//    types defined in the static context and definition signature.
	// 2) If match fails, then issue an error.
	void verifyArgument(StaticContext context, int index) throws TLException {
		// After the first mismatch is reported, further arguments are not checked, so one call
		// yields at most one error.
		if (!m_isSignatureMismatched) {
			SequenceType[] definition = m_function.getArguments();
			SequenceType formal = definition[index];
			SequenceType callSite = m_arguments.argumentAt(index).getSequenceType();

			// Check for a signature mismatch.
			boolean assertPositional = StaticContext.isNov2003();
			// Untyped call-site arguments are never flagged here, since their type is only known
			// at run time.
			if (!callSite.isUntyped() && !callSite.argumentMatches(formal, assertPositional)) {
				context.error(TypeException.invalidFunctionArguments(m_function.getName().toString(), SequenceType.buildSignature(definition).toString(), m_arguments.getSignature().toString()));
				m_isSignatureMismatched = true;
			}
		}
	}
}
