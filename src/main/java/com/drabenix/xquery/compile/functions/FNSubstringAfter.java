/*
 * Folds a call to substring-after into a literal at compile time when its arguments allow.
 * Otherwise it returns null so the call is evaluated at run time. simplify first resolves a
 * collation from the static context and the optional third argument. It then checks for an empty
 * substring, then for a static substring and string, and computes the folded value through
 * Collated.substringAfter. A last check returns the zero-length string when the string is
 * statically empty.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.collation.Collated;
import com.drabenix.xquery.collation.Collation;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implements the substring-after function.
 */
public class FNSubstringAfter implements Simplifier
{
	// ***************
	// Fields
	// ***************

	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("substring-after"));


	/** The singular instance. */
	private static final FNSubstringAfter INSTANCE = new FNSubstringAfter();


	// ****************
	// Static Methods
	// ****************

	/** @return Always the same instance. */
	public static FNSubstringAfter getInstance() { return INSTANCE; }


	// *************************
	// Construction/Decomission
	// *************************

	/** hidden. */
	private FNSubstringAfter() { super(); }

	// ********************
	// Basic Override(s)
	// ********************

	public Sequence simplify(ArgumentList list) throws TLException
	{
		assert(list != null);

		Collation	c = Collation.getInstance(
						StaticContext.getInstance(),
						(list.getCount() == 3) ? list.argumentAt(2) : null);

		assert(list.getCount() == 2 || list.getCount() == 3): "This call assumes arguments have already been validated.";

		Sequence	string = list.argumentAt(0),
					substring = list.argumentAt(1);

		// ---
		// An empty substring leaves the string unchanged.
		// ---
		if (substring.getCount() == 0)
		{
			// An empty-sequence substring gives back the string argument itself. If the string
			// argument is also the empty sequence, the zero-length string is returned instead.
			return (string.getCount() == 0) ? LiteralExpression.ZERO_LENGTH_STRING : string;
		}

		// Only a static substring can be read as a literal value here.
		if (substring.isStatic() == true)
		{
			XSString substr = (XSString)((LiteralExpression)substring).getValue();

			if (substr.getLength() == 0)
			{
				// A zero-length literal substring follows the same rule as the empty sequence
				// above.
				return (string.getCount() != 0) ? string :LiteralExpression.ZERO_LENGTH_STRING;
			}

			// Only now do we really want to collate.
			if (string.isStatic() == true)
			{
				// An empty-sequence string is searched as a zero-length string, so the collated
				// search still runs.
				XSString	str = new XSString(),
							arg1 = (string.getCount() == 0) ? new XSString() : (XSString)((LiteralExpression)string).getValue();

				// When no collation was resolved, folding is skipped and the final check below
				// decides.
				if (c != null)
				{
					Collated.substringAfter(str, arg1, substr, c, null);
					// An empty result maps to the shared zero-length literal rather than a new
					// literal.
					if (str.length() == 0)
					{
						return LiteralExpression.ZERO_LENGTH_STRING;
					}

					return new LiteralExpression(str);
				}
			}
		}

		// ---
		if (string.isStatic() == true && (string.getCount() == 0 || ((LiteralExpression)string).getValue().getLength() == 0))
		{
			// Reached when the substring is not static or folding did not happen; a statically
			// empty string still folds to the zero-length string.
			return LiteralExpression.ZERO_LENGTH_STRING;
		}

		// ---
		return null;
	}
}
