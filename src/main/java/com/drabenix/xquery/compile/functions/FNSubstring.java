package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implements the substring function.
 */
public class FNSubstring implements Simplifier
{
	// ***************
	// Fields
	// ***************

	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("substring"));

	/** The singular instance. */
	private static final FNSubstring INSTANCE = new FNSubstring();

	// ****************
	// Static Methods
	// ****************

	/** Returns the singular instance.  @return Always the same instance. */
	public static FNSubstring getInstance() { return INSTANCE; }

	// *************************
	// Construction/Decomission
	// *************************

	/** hidden. */
	private FNSubstring() { super(); }


	// ********************
	// Basic Override(s)
	// ********************

	public Sequence simplify(ArgumentList args) throws TLException
	{
		assert(args != null): "FNSubstring::simplify(): expression is null.";

		int	argc = args.getCount();
		// The length argument is optional, so two or three arguments are valid.
		assert(argc == 2 || argc == 3): "FNSubstring::simplify(): arguments count != 2 and != 3.";
		
		// **********
		// Full Static
		// **********
		if (args.isStatic() == true)
		{
			Sequence	a1 = args.argumentAt(0),	// STRING
						a2 = args.argumentAt(1);	// START POSITION
			// The third argument is cast only when present; with two arguments a3 stays null and
			// is never read.
			Expression	a3 = (argc == 3) ? (Expression)args.argumentAt(2) : null;	// LENGTH

			// --- Empty String ---
			if (a1.getCount() == 0)
			{
				// An empty string argument gives the zero-length string, not the empty sequence.
				return LiteralExpression.ZERO_LENGTH_STRING;
			}
			
			if (argc == 2)
			{
				XSString s = new XSString();
				Strings.substring(s,
						(XSString)((LiteralExpression)a1).getValue(),
						(XSNumeric)((LiteralExpression)a2).getValue());
				return new LiteralExpression(s);
			}
			
			// The static list path still checks the length argument separately before reading it
			// as a literal.
			if (a3.isStatic() == true)
			{
				XSString s = new XSString();
				Strings.substring(s,
						(XSString)((LiteralExpression)a1).getValue(),
						(XSNumeric)((LiteralExpression)a2).getValue(),
						(XSNumeric)((LiteralExpression)a3).getValue());
				return new LiteralExpression(s);
			}
		}
		
		// ------------------
		// Two-Param Sub Cases
		// ------------------
		if (argc == 2)
		{
			Sequence a2 = args.argumentAt(1);
			if (a2.isStatic() == true)
			{
				// Rounds the start position with a type-dependent rule; its small negative codes
				// mark special values, and -4 or -3 here mean no characters can be selected.
				int n = Strings.substringRound((XSNumeric)((LiteralExpression)a2).getValue(),
											a2.getSequenceType().getItemType().getBasicType());
				// --- start <= 1 ---
				if (n <= 1)
				{
					// A rounded start of -1 through 1 keeps the whole string, but an empty string
					// argument must still give the zero-length string, so evaluation is left to run time.
					if (n >= -1)
					{
						// --- all of the string ---
						return null;
					}
					else if (n == -4 || n == -3)
					{
						// --- start selects nothing ---
						return LiteralExpression.ZERO_LENGTH_STRING;
					}
					else
					{
						// --- all of the string, left to run time like the first case ---
						return null;
					}
				}
			}
		}

		// -------------------
		// Three-Param Sub Cases
		// -------------------
		if (argc == 3)
		{
			Sequence a3 = args.argumentAt(2);
			if (a3.isStatic() == true)
			{
				// The length is rounded the same way; 0, -4 and -2 each select nothing, whatever
				// the start.
				int n = Strings.substringRound((XSNumeric)((LiteralExpression)a3).getValue(),
											a3.getSequenceType().getItemType().getBasicType());
				if (n < 1)
				{
					if (n == 0)
					{
						// --- length = 0 ==> zero-length string ---
						return LiteralExpression.ZERO_LENGTH_STRING;
					}
					else if (n == -4)
					{
						// --- length selects nothing ---
						return LiteralExpression.ZERO_LENGTH_STRING;
					}
					else if (n == -2)
					{
						// --- length selects nothing ---
						return LiteralExpression.ZERO_LENGTH_STRING;
					}
				}
			}
		}

		// ---
		return null;
	}
}
