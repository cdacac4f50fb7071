package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.Collation;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.SaveAtomic;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.sequence.IndexOf;

/**
 * Implements the XPath F&O index-of function.
 */
public class FNIndexOf implements Simplifier, Transformer {
	/** The singleton instance. */
	private static final FNIndexOf INSTANCE = new FNIndexOf();

	/**
	 * Attempt to simplify a call to the function.
	 * <p>
	 * If possible, simplify this expression and return the equivalent simplified
	 * expression. Otherwise, return null.
	 * 
	 * @param arguments
	 *            the arguments to the function.
	 * @return the simplified Expression.
	 * @exception TLException
	 *                for any system problems.
	 */
	@Override
	public final Sequence simplify(final ArgumentList arguments) throws TLException {
		// only the default collation is accepted
		if (arguments.getCount() == 3) {
			final Sequence collationArg = arguments.argumentAt(2);

			// A collation that is only known at run time is not checked here.
			if (collationArg.isStatic()) {
				final StaticContext context = StaticContext.getInstance();
				final CharArrayReference requestedCollation = new URI(context,
						((LiteralExpression) collationArg).getValue()).getURI();

				// Any URI other than the default collation is reported as a static error;
				// simplification then carries on.
				if (!requestedCollation.equals(Collation.getDefaultDefaultCollation(context))) {
					context.error(StaticException.invalidCollationUri(requestedCollation.toString()));
				}
			}
		}

		final Sequence seqArg = arguments.argumentAt(0);
		final Sequence searchArg = arguments.argumentAt(1);

		/*
		 * The result is empty if either argument is the empty sequence, unless one of
		 * them has property 13.
		 */
		if ((seqArg.getCount() == 0 || searchArg.getCount() == 0) && !(seqArg.is(13)
				|| searchArg.is(13))) {
			return Expression.EMPTY;
		}

		return null;
	}

	/**
	 * Translate arguments with any context needed (e.g. as owner, base, or type).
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
		final Sequence seqArg = arguments.argumentAt(0);
		final Sequence searchArg = arguments.argumentAt(1);

		// The search argument is translated before the sequence argument, so its provider is added
		// to the plan first.
		final Provider searchProvider = searchArg.translate(plan, base);

		// common item type of both arguments
		final ItemType searchItemType = seqArg.getSequenceType().lowestCommonAncestor().lowestCommonAncestor(
				searchArg.getSequenceType().lowestCommonAncestor());
		final Argument container = new Argument(arguments.getOwner().getLexicalValue(), searchArg.getLexicalValue(),
				searchProvider, new SequenceType(searchItemType, -3),
				searchArg.inputMode(false));
		plan.add(container);

		// Order matters: translate expects the search container at index 0 and the input sequence
		// at index 1.
		return new Provider[] { container, arguments.argumentAt(0).translate(plan, base) };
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
	 *            the physical providers or assembly identities of the arguments. If
	 *            <tt>args</tt> is an providers, then an Operator is returned. If
	 *            it's assembly identities, then a list of assembly identities is
	 *            returned.
	 * @param resultType
	 *            the expected result type for the returned physical Provider(s)
	 * @param base
	 *            the base physical Argument that is the owner for this plan
	 * @return the translation of the simplified function into a physical provider.
	 */
	@Override
	public final Provider translate(final ExecutionPlan plan, final ArgumentList arguments, final Provider[] args,
			final SequenceType resultType, final Provider base) {
		/*
		 * We feed the search sequence via SaveAtomic, then feed the input data, which
		 * is checked against the stored search data.
		 */

		final SaveAtomic saver = new SaveAtomic(args[0]);
		// The saver must follow the search provider in the plan so the search value is stored
		// before IndexOf reads the input sequence.
		plan.insertAfter(saver, args[0]);

		return (Provider) plan.add(new IndexOf(arguments.getOwner().getLexicalValue(), args[1], saver));

	}

	/**
	 * Return the singleton instance of FNIndexOf.
	 * 
	 * @return the singleton instance of the class.
	 */
	public static Transformer getInstance() {
		return INSTANCE;
	}
}
