/*
 * Folds a call to substring-before into a literal at compile time when its arguments allow,
 * otherwise returns null for run-time evaluation. The collation is resolved first from the static
 * context sc and the optional third argument. A statically empty string, then a statically empty
 * substring, each fold to the zero-length string. When both arguments are static and a collation
 * exists, both values are promoted to strings through sc and Collated.substringBefore computes the
 * result.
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
import com.drabenix.xquery.dynamic.TypeUtility;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implements the substring-before function.
 */
public class FNSubstringBefore implements Simplifier
{
	// ***************
	// Fields
	// ***************

	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("substring-before"));


	/** The singular instance. */
	private static final FNSubstringBefore INSTANCE = new FNSubstringBefore();


	// ****************
	// Static Methods
	// ****************

	/** @return Always the same instance. */
	public static FNSubstringBefore getInstance() { return INSTANCE; }


	// *************************
	// Construction/Decomission
	// *************************

	/** hidden. */
	private FNSubstringBefore() { super(); }


	// ********************
	// Basic Override(s)
	// ********************

	public Sequence simplify(ArgumentList list) throws TLException
	{
		assert(list != null);

		StaticContext	sc = StaticContext.getInstance();
		// c may be null; folding then only happens for the empty cases below.
		Collation		c = Collation.getInstance(
							sc,
							(list.getCount() == 3) ? list.argumentAt(2) : null);

		assert(list.getCount() == 2 || list.getCount() == 3): "This call assumes the arguments have already been validated.";

		Sequence	string = list.argumentAt(0),
					substring = list.argumentAt(1);
		// Cached because the string's static state is tested twice, once here and once before
		// collating.
		boolean		strStatic = string.isStatic();

		// ---
		// An empty string has nothing before any substring.
		// ---
		if (strStatic == true && (string.getCount() == 0 || ((LiteralExpression)string).getValue().length() == 0))
		{
			return LiteralExpression.ZERO_LENGTH_STRING;
		}

		if (substring.isStatic() == true)
		{
			// Both the empty sequence and a zero-length literal count as an empty substring.
			// Either one folds to the zero-length string whatever the string is.
			if (substring.getCount() == 0 || ((LiteralExpression)substring).getValue().length() == 0)
			{
				return LiteralExpression.ZERO_LENGTH_STRING;
			}

			// Only now do we want to collate.
			if (strStatic == true && c != null)
			{
				XSString str = new XSString();
				// Both literal values are promoted to xs:string through sc before the collated
				// search.
				Collated.substringBefore(
					str,
					TypeUtility.promoteToString(
						sc,
						((LiteralExpression)string).getValue()),
					TypeUtility.promoteToString(
						sc,
						((LiteralExpression)substring).getValue()),
					c,
					null);

				// An empty result maps to the shared zero-length literal; any other result is
				// wrapped in a new literal.
				return (str.length() == 0) ? LiteralExpression.ZERO_LENGTH_STRING : new LiteralExpression(str);
			}
		}

		// ---
		return null;
	}
}
