package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.KindTest;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implements the XPath F&O local-name function.
 */
public class FNLocalName implements Simplifier {
	/** The local-name function name. */
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("local-name"));

	/** The singleton instance. */
	private static final FNLocalName INSTANCE = new FNLocalName();

	/**
	 * Return an instance of the FNLocalName. As the class has no member variables,
	 * a singleton is acceptable.
	 * 
	 * @return a singleton instance of the class or instance of a subclass thereof.
	 */
	public static FNLocalName getInstance() {
		return INSTANCE;
	}

	/**
	 * The constructor is private. Used {@link #getInstance()}.
	 */
	private FNLocalName() {
		super();
	}

	/**
	 * Attempt to simplify a call to the function.
	 * <p>
	 * If possible, simplify this expression and return the equivalent simplified
	 * expression. Otherwise, return null.
	 * 
	 * @param arguments
	 *            the arguments to the function.
	 * @return the simplified Expression.
	 */
	@Override
	public final Sequence simplify(final ArgumentList arguments) {
		assert arguments != null : "FNLocalName::simplify(): arguments is null.";
		assert arguments.getCount() == 1 : "FNLocalName::simplify: arguments count != 1.";

		final Sequence arg = arguments.argumentAt(0);

		// An empty argument yields the zero-length string rather than the empty sequence.
		if (arg.getCount() == 0) {
			return LiteralExpression.ZERO_LENGTH_STRING;
		}

		if (arg.isStatic()) {
			// static part
			final KindTest item = (KindTest) arg.getSequenceType().getItemType();
			final QName Qname = item.getNodeName();

			// a node without a name yields the zero-length string
			if (Qname == null) {
				return LiteralExpression.ZERO_LENGTH_STRING;
			}

			// A wildcard local name cannot be folded, so it falls through to run-time evaluation.
			if (!Qname.isAnyLocalName()) {
				return new LiteralExpression(new XSString(Qname.getLocalName()));
			}
		}

		// dynamic part
		return null;
	}
}
