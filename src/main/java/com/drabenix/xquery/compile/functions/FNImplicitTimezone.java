package com.drabenix.xquery.compile.functions;

import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.dynamic.Dates;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implements the XPath F&O implicit-timezone function.
 */
public class FNImplicitTimezone implements Simplifier {
	/** The singleton instance. */
	private static final FNImplicitTimezone INSTANCE = new FNImplicitTimezone();

	/**
	 * Return the singleton instance of {@link FNImplicitTimezone}.
	 * 
	 * @return the singleton instance of {@link FNImplicitTimezone}.
	 */
	public static FNImplicitTimezone getInstance() {
		return INSTANCE;
	}

	/**
	 * Construct me.
	 */
	private FNImplicitTimezone() {
		super();
	}

	/**
	 * Attempt to simplify a call to the function.
	 * <p>
	 * If possible, simplify this expression and return the equivalent simplified
	 * Expression. Otherwise, return this (<tt>null</tt>).
	 * 
	 * @param arguments
	 *            the arguments to the function.
	 * @return the simplified Expression.
	 */
	@Override
	public final Sequence simplify(final ArgumentList arguments) {
		// Always folds: the implicit timezone is taken from Dates.IMPLICIT_TIMEZONE at compile
		// time and typed as a dayTimeDuration, whatever the arguments.
		return new LiteralExpression(arguments.getOwner().getLexicalValue(), Dates.IMPLICIT_TIMEZONE,
				BaseAtomicType.XDT_DAY_TIME_DURATION);
	}
}
