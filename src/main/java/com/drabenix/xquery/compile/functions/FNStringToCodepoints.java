package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.SequenceExpression;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implements the string-to-codepoints function.
 * <code>declare function  fn:string-to-codepoints ( $string as xs:string? )
 *  as xs:integer*;</code>
 *
 */
public class FNStringToCodepoints implements Simplifier 
{
	/** The function qualified name. */
	public static final QName NAME =
		new QName(Namespaces.FN_URI, new CharString("string-to-codepoints"));

	/** The function singular instance. */
	private static final FNStringToCodepoints INSTANCE = new FNStringToCodepoints();


	/** Constants used in surrogate range checking */
	private static final char SURROGATE_LOWER_BOUND = '\uD800';

	private static final char SURROGATE_UPPER_BOUND = '\uDFFF';

	/** Returns the singular instance of this function.
	 *  @return Always returns the same instance.
	 */
	public static FNStringToCodepoints getInstance()
	{
		return INSTANCE;
	}

	/** Initializes this instance. */
	private FNStringToCodepoints()
	{
	}

	/**
	 * Attempt to simplify a call to this function, if possible.
	 * 
	 * @param args An expression representing the arguments passed to this
	 * 			function. Will not be null.
	 * @return The rewritten sequence, or null if no definite value can be
	 * 			computed.
	 * @throws TLException Some non optimization problem occurred.
	 */
	public com.drabenix.xquery.compile.Sequence simplify(ArgumentList args) throws TLException
	{
		// Exactly one argument is expected; arity is checked before simplification is called.
		assert (args.getCount() == 1): "FNStringToCodepoints::simplify: arguments count != 1.";

		// An empty argument sequence yields the empty sequence, matching the optional xs:string?
		// parameter.
		if(args.argumentAt(0).getCount() == 0)
			return Expression.EMPTY;
		
		if (args.isStatic())
		{
			// A static argument list is taken to hold a single literal string, so both casts rely
			// on isStatic.
			XSString source = (XSString)
					((LiteralExpression)args.argumentAt(0)).getValue();
			
			// A zero-length string also yields the empty sequence, which keeps stringToCodepoints
			// from being called on an empty string.
			if(source.getLength() == 0)
				return Expression.EMPTY;
			
			return stringToCodepoints(source);
		}

		// Null means the call stays in place and is evaluated at run time.
		return null;
	}

	 /**
     * Takes a string and returns a sequence of integers
     * representing the Unicode codepoint values of the characters
     * in the string.
	 * @param string The non-empty source string.
	 * @return The simplified sequence of codepoint literals.
	 */
	private static Sequence stringToCodepoints(XSString string)
			throws TLException {
		char[] value = string.getArray();
		int offset = string.getOffset();
		int count = string.getLength();
		SequenceExpression seq = new SequenceExpression();
		assert (count > 0): "FNStringToCodepoints::stringToCodepoints - empty check should have been used to return EMPTY.";
		// Only the slice from offset to offset plus count belongs to this string; the shared
		// backing array may hold other characters beyond it.
		int last = offset + count;
		int codepoint;
		for (int i = offset; i < last; ++i) 
		{
			XSInteger xsInt = new XSInteger();
			char current = value[i];
			if (current >= SURROGATE_LOWER_BOUND && current <= SURROGATE_UPPER_BOUND) 
			{ // Surrogate found
				// A surrogate takes two chars, so the index steps past the second half here and
				// the loop increment moves on from there.
				++i;
				assert (i < last && value[i] >= SURROGATE_LOWER_BOUND && value[i] <= SURROGATE_UPPER_BOUND) : "FNStringToCodepoints::stringToCodepoints: Unmatched surrogate.";
				// Example: 0xD83D and 0xDE00 give (0x3D * 0x400) + 0x200 + 0x10000 = 0x1F600.
				codepoint = (current - 0xD800) * 0x400 + (value[i] - 0xDC00)	+ 0x10000;
			} 
			else 
				codepoint = (int)current;
			try 
			{
				xsInt.attachInteger(codepoint);
			} 
			catch (TLException tle) 
			{
				// Shouldn't ever get here
				assert false : "FNStringToCodepoints::stringToCodepoints: Impossible exception.";
			}
			// One integer literal per codepoint, in source order.
			seq.addExpression(new LiteralExpression(xsInt));
		}
		// The literal sequence is simplified before it is returned, so the caller gets its reduced
		// form.
		return seq.simplify();
	}



}
// END FNStringToCodepoints
