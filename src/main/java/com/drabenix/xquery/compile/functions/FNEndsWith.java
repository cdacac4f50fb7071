/*
 * Folds fn:ends-with calls at compile time into a constant true or false when the literal
 * arguments decide the answer, and otherwise returns null so the call is kept. A static argument
 * is cast to LiteralExpression. An empty second argument, either () or a zero-length literal,
 * makes the result true whatever the first argument is. Strings are compared through
 * Collated.endsWith only when both arguments are literals, the first is non-empty and a collation
 * was found.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.collation.Collated;
import com.drabenix.xquery.collation.Collation;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.TypeUtility;
import com.drabenix.xquery.functions.Simplifier;

public class FNEndsWith implements Simplifier {

	public static final QName NAME
		= new QName(Namespaces.FN_URI, new CharString("ends-with"));

	// ======================================================
	// Singleton
	// ------------------------------------------------------
	private static final FNEndsWith INSTANCE = new FNEndsWith();
	public static FNEndsWith getInstance() { return INSTANCE; }
	private FNEndsWith() { }

	// === Method implementations ===========================
	// fn:ends-with
	public Sequence simplify(ArgumentList argList) throws TLException {

		assert (argList != null);

		StaticContext context = StaticContext.getInstance();

		// The collation is the optional third argument; with two arguments null is passed to
		// Collation.getInstance.
		Sequence collationSequence
			= argList.getCount() == 3 ? argList.argumentAt(2) : null;
		Collation collation
			= Collation.getInstance(StaticContext.getInstance(), collationSequence);

		Sequence sequence1 = argList.argumentAt(0);
		Sequence sequence2 = argList.argumentAt(1);
		if (sequence1.isStatic()) {
			boolean defaultCase = sequence2.getCount() == 0
				|| (sequence2.isStatic()
					&& ((LiteralExpression)sequence2).getValue().length() == 0);
			// Example: ends-with((), "x") gives false and ends-with((), ()) gives true, while an
			// empty first argument with a non-literal, non-empty second argument falls through to
			// null.
			if (sequence1.getCount() == 0 && (defaultCase || sequence2.isStatic())) {
				//   fn:ends-with((), string2)
				// ==
				//   fn:ends-with( "", string2)
				return defaultCase ? FNTrue.TRUE : FNFalse.FALSE;
			} else if (sequence2.isStatic()) {
				if (defaultCase) {
					return FNTrue.TRUE;
				} else if (collation != null) {
					return (Collated.endsWith(
						TypeUtility.promoteToString(
								context, ((LiteralExpression)sequence1).getValue()),
						TypeUtility.promoteToString(
								context, ((LiteralExpression)sequence2).getValue()),
						collation) ? FNTrue.TRUE : FNFalse.FALSE);
				}
			}
		} else if (sequence2.isStatic()) {
			if (((LiteralExpression)sequence2).getValue().getLength() == 0) {
				return FNTrue.TRUE;
			}
		}
		return null;
	}
}
