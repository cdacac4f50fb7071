package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Input;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Implements the XPath F&O input function.
 */
public class FNInput implements Decorator, Simplifier, Transformer {
	/** The input function name. */
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("input"));

	/** The singleton instance. */
	private static final FNInput INSTANCE = new FNInput();

	/**
	 * Construct me.
	 */
	private FNInput() {
		super();
	}

	/**
	 * Return the singleton instance of {@link FNInput}.
	 * 
	 * @return the singleton instance of {@link FNInput}.
	 */
	public static FNInput getInstance() {
		return INSTANCE;
	}

	/**
	 * Find the virtual sequence serving as the argument for the function. It is
	 * model-specific.
	 * 
	 * @param arguments
	 *            the function invocation.
	 * @return the argument.
	 * @exception TLException
	 *                for any system problems.
	 */
	@Override
	public MetaReferenceSet getBase(final ArgumentList arguments) throws TLException {
		assert arguments != null : "FNInput::getBase(): argumentList is null.";
		// Every call resolves to the same virtual base from the static context. Inlining is allowed
		// here, before the inline pass, so a let bound to input() is replaced and dropped, not read twice.
		arguments.getOwner().allowInlining();
		return StaticContext.getVirtualBase();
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
	 * @exception TLException
	 *                for any system problems.
	 */
	@Override
	public Sequence simplify(final ArgumentList arguments) throws TLException {
		// no simplification, but allow inlining
		arguments.getOwner().allowInlining();
		return null;
	}

	/**
	 * Translate explicitly supplied arguments with any context needed (e.g. as
	 * owner).
	 * <p>
	 * We don't supply explicit arguments.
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
	 */
	@Override
	public final Provider[] translateArgs(final ExecutionPlan plan, final ArgumentList arguments,
			final SequenceType[] owners, final SequenceType resultType, final Provider base) {
		// no explicitly supplied arguments
		return null;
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
		final int mode;
		// The mode depends on whether fn:data is applied to the owner: 8 when it is, 4 otherwise.
		if (arguments.getOwner().isFNDataApplied()) {
			mode = 8;
		} else {
			mode = 4;
		}

		// create the document provider
		final Input provider = new Input(arguments.getOwner().getLexicalValue(), mode, args.length > 1,
				(args.length > 0) ? args[0] : null, (args.length > 1) ? args[1] : null);

		// inside a scope or an inner loop the input is required
		if (plan.getInScope() != null || plan.isInInnerLoop()) {
			provider.require(2);
		}

		return (Provider) plan.add(provider);
	}
}
