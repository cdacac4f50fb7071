package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Last;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Implements the XPath F&O last function.
 */
public class FNLast implements Simplifier, Transformer {
	/** The last function name. */
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("last"));

	/** The singleton instance. */
	private static final FNLast INSTANCE = new FNLast();

	/**
	 * Return an instance of the FNLast. As the class has no member variables, a
	 * singleton is acceptable.
	 * 
	 * @return a singleton instance of the class or instance of a subclass thereof.
	 */
	public static FNLast getInstance() {
		return INSTANCE;
	}

	/**
	 * The constructor is private. Used {@link #getInstance()}.
	 */
	private FNLast() {
		super();
	}

	/**
	 * Attempt to simplify a call to the function.
	 * <p>
	 * If possible, simplify this expression and return the equivalent simplified
	 * expression. Otherwise, return this (<tt>null</tt>).
	 * 
	 * @param arguments
	 *            the arguments to the function.
	 * @return the simplified expression.
	 * @exception TLException
	 *                for any system problems.
	 */
	@Override
	public final Sequence simplify(final ArgumentList arguments) throws TLException {
		// last() is never folded at compile time; its value depends on the run-time context.
		return null;
	}

	/**
	 * Translate explicitly supplied arguments with any context needed (e.g. as
	 * owner).
	 * 
	 * @param plan
	 *            the plan to which the implementation is to be added.
	 * @param arguments
	 *            the arguments to the function.
	 * @param owners
	 *            the origins for the argument evaluations. Supplied for diagnostic
	 *            error messages.
	 * @param resultType
	 *            the expected result type for the returned physical Provider(s)
	 * @param base
	 *            the base physical Argument that is the owner for this plan
	 * @return the list of argument providers.
	 * @exception TLException
	 *                for any system problems.
	 */
	@Override
	public final Provider[] translateArgs(final ExecutionPlan plan, final ArgumentList arguments,
			final SequenceType[] owners, final SequenceType resultType, final Provider base) throws TLException {
		assert arguments != null : "FNLast::translateArgs(): arguments is null.";
		assert arguments.getCount() == 0 : "FNLast::translateArgs(): arguments length invalid.";

		// Without a context base, last() has no sequence to count, so an undefined-context-item
		// error is reported.
		if (base == null) {
			StaticContext.getInstance()
					.error(StaticException.undefinedContextItem(arguments.getOwner().getLexicalValue().toString()));
			// An empty provider stands in after the error so that translate still receives exactly
			// one argument.
			return new Provider[] { Expression.EMPTY.translate(plan, null) };
		}

		// The context base itself becomes the single argument whose length Last reports.
		return new Provider[] { base };
	}

	/**
	 * Translate the simplified function into primitive operators.
	 * <p>
	 * This is an extended, but very stylized, 'Builder' pattern. The Transformer
	 * adds physical plan operations to the 'plan' argument.
	 * 
	 * @param plan
	 *            the plan to which the implementation is to be added.
	 * @param arguments
	 *            the arguments to the function.
	 * @param args
	 *            the physical providers providing this member.
	 * @param resultType
	 *            the expected result type for the returned physical Provider(s)
	 * @param base
	 *            the providers for evaluating the base relative to which the current
	 *            expression being evaluated.
	 * @return the translation of the simplified function into a physical provider.
	 * @exception TLException
	 *                for any system problems.
	 */
	@Override
	public final Provider translate(final ExecutionPlan plan, final ArgumentList arguments, final Provider[] args,
			final SequenceType resultType, final Provider base) throws TLException {
		assert args != null : "FNLast::translate(): arguments is null.";
		assert args.length == 1 : "FNLast::translate(): arguments length invalid.";

		// args[0] is either the context base or, after an error, the empty provider from
		// translateArgs.
		return (Last) plan.add(new Last(arguments.getOwner().getLexicalValue(), args[0]));
	}
}
