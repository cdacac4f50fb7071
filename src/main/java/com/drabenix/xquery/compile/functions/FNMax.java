package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.SaveAtomic;
import com.drabenix.xquery.plan.physical.aggregate.Max;
import com.drabenix.xquery.plan.physical.functions.Argument;

/**
 * Implements the XPath F&O max function.
 */
public class FNMax implements Simplifier, Transformer {
	/** The max function name. */
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("max"));

	/** The singleton instance. */
	private static final FNMax INSTANCE = new FNMax();

	/**
	 * Return an instance of the FNMax. As the class has no member variables, a
	 * singleton is acceptable.
	 * 
	 * @return a singleton instance of the class or instance of a subclass thereof.
	 */
	public static FNMax getInstance() {
		return INSTANCE;
	}

	/**
	 * The constructor is private. Used {@link #getInstance()}.
	 */
	private FNMax() {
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
	 * @return the simplified Expression.
	 * @exception TLException
	 *                for any model problems.
	 */
	@Override
	public Sequence simplify(final ArgumentList arguments) throws TLException {
		if (arguments.getCount() > 0) {
			final Sequence arg = arguments.argumentAt(0);

			// An empty argument yields the empty sequence.
			if (arg.getCount() == 0) {
				return Expression.EMPTY;
			}

			// A single static value is its own maximum, so the literal argument is returned in
			// place of the call.
			if (arg.isStatic()) {
				// values of type id 4 are promoted to xs:double
				if (((LiteralExpression) arg).getValue().getTypeId() == 4) {
					((LiteralExpression) arg).promote(BaseAtomicType.XS_DOUBLE);
				}

				return arg;
			}
		}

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
	 *            the base physical Provider that is the owner for this plan
	 * @return the list of argument providers.
	 * @exception TLException
	 *                for any model problems.
	 */
	@Override
	public Provider[] translateArgs(final ExecutionPlan plan, final ArgumentList arguments,
			final SequenceType[] owners, final SequenceType resultType, final Provider base) throws TLException {
		// add collation argument processing here if the argument is specified.
		final Argument collationArg;
		// The collation argument is optional; when it is absent, slot 1 of the returned array is
		// null.
		if (arguments.getCount() > 1) {
			Sequence param = arguments.argumentAt(1);
			collationArg = new Argument(arguments.getOwner().getLexicalValue(), param.getLexicalValue(),
					param.translate(plan, base), BaseAtomicType.XS_STRING,
					-4, param.inputMode(false));
			plan.add(collationArg);
		} else {
			collationArg = null;
		}

		// translate relies on this order: the values at index 0 and the collation, possibly null,
		// at index 1.
		return new Provider[] { arguments.argumentAt(0).translate(plan, base), collationArg };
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
	 */
	@Override
	public final Provider translate(final ExecutionPlan plan, final ArgumentList arguments, final Provider[] args,
			final SequenceType resultType, final Provider base) {
		SaveAtomic saver = null;
		final Provider collationArg = args[1];
		// With no collation argument, Max receives a null saver.
		if (collationArg != null) {
			saver = new SaveAtomic(collationArg);
			// The saver is placed right after the collation provider, in that provider's scope, so
			// the collation is stored before Max runs.
			plan.insertAfter(saver, collationArg, collationArg.getScope());
		}

		return (Provider) plan.add(new Max(arguments.getOwner().getLexicalValue(), args[0], saver));
	}
}
