/*
 * Folds fn:starts-with at compile time where the answer is known without runtime data. It returns
 * the FNTrue or FNFalse constants, or null when it cannot decide. The collation comes from the
 * optional third argument through Collation.getInstance. It is used only when both operands are
 * static: the literals are promoted to strings and compared with Collated.startsWith.
 * Empty-sequence and zero-length operands are settled without a collation.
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

public class FNStartsWith implements Simplifier {

	public static final QName NAME = new QName(Namespaces.FN_URI,
			new CharString("starts-with"));

	private static final FNStartsWith INSTANCE = new FNStartsWith();

	public static FNStartsWith getInstance() {
		return INSTANCE;
	}

	private FNStartsWith() {
	}

	public final Sequence simplify(ArgumentList arguments) throws TLException {
		assert (arguments != null);
		StaticContext staticContext = StaticContext.getInstance();
		// The collation is looked up before the count assertion; without a third argument, null is
		// passed to Collation.getInstance.
		Sequence collationArgument = arguments.getCount() == 3 ? arguments
				.argumentAt(2) : null;
		Collation collation = Collation.getInstance(StaticContext.getInstance(),
				collationArgument);

		assert (arguments.getCount() == 2 || arguments.getCount() == 3) : "This call should not be made unless arguments have already been validated.";

		{
			Sequence operand1 = arguments.argumentAt(0);
			Sequence operand2 = arguments.argumentAt(1);

			// An empty second operand is checked first, so it gives true even when the first
			// operand is empty or dynamic.
			if (operand2.getCount() == 0)
				return FNTrue.TRUE;

			// With an empty first operand, only a static second operand is decided here; a dynamic
			// one falls through to the last check and ends with null.
			if (operand1.getCount() == 0) {
				if (operand2.isStatic()) {
					// operand 1 is empty and operand 2 is static. We can simplify
					if (((LiteralExpression) operand2).getValue().length() == 0) {
						// if operand2 is empty, then we should return true
						return FNTrue.TRUE;
					} else {
						// if operand2 is not empty, then we should return false
						return FNFalse.FALSE;
					}
				}
			} else if (collation != null && operand1.isStatic()
					&& operand2.isStatic()) {
				// Reached only with a non-null collation, a non-empty first operand and two static
				// literals; if the collation is null, only the zero-length check below can still
				// decide.
				if (Collated.startsWith(
						TypeUtility.promoteToString(staticContext,
								((LiteralExpression) operand1).getValue()),
						TypeUtility.promoteToString(staticContext,
								((LiteralExpression) operand2).getValue()),
						collation))
					return FNTrue.TRUE;
				else
					return FNFalse.FALSE;
			}

			// Every string starts with the zero-length string.
			if (operand2.isStatic()
					&& ((LiteralExpression) operand2).getValue().getLength() == 0)
				return FNTrue.TRUE;

			return null;
		}

	}
}
