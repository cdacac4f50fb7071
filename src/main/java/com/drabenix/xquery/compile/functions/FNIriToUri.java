package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implements the XPath F&O iri-to-uri function.
 */
public class FNIriToUri implements Simplifier {
	/** The iri-to-uri function name. */
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("iri-to-uri"));

	/** The singleton instance. */
	private static final FNIriToUri INSTANCE = new FNIriToUri();

	/**
	 * Return an instance of FNIriToUri. As the class has no member variables, the
	 * singleton is acceptable.
	 * 
	 * @return an instance of the class or instance of a subclass thereof.
	 */
	public static FNIriToUri getInstance() {
		return INSTANCE;
	}

	/**
	 * The constructor is private. Used {@link #getInstance()}.
	 */
	private FNIriToUri() {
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
	 *                for any model problems.
	 */
	@Override
	public Sequence simplify(final ArgumentList arguments) throws TLException {
		assert arguments.getCount() == 1 : "FNIriToUri::simplify: arguments count != 1.";
		final Sequence arg = arguments.argumentAt(0);

		if (arg.getCount() == 0) {
			return LiteralExpression.ZERO_LENGTH_STRING;
		}

		if (arg.isStatic()) {
			// we can perform the computation now.
			final XSString data = (XSString) ((LiteralExpression) arg).getValue();

			return new LiteralExpression(Strings.iriToURI(new XSString(), data));
		}

		return null;
	}
}
