/*
 * Simplifies fn:string at compile time. An empty argument becomes the shared zero-length string
 * literal, and a static literal is converted to a new XSString literal. Any other argument has
 * callFnData invoked on it, and the call is kept by returning null.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Simplifier;

public class FNString implements Simplifier {

	public static final QName NAME = new QName(Namespaces.FN_URI,
			new CharString("string"));

	private static final FNString INSTANCE = new FNString();

	public static FNString getInstance() {
		return INSTANCE;
	}

	private FNString() {
	}

	public Sequence simplify(ArgumentList arguments) throws TLException {
		assert arguments.getCount() == 1 : "FNString::simplify: arguments count != 1.";
		Sequence arg = arguments.argumentAt(0);
		if (arg.getCount() == 0)
			return LiteralExpression.ZERO_LENGTH_STRING;
		assert arg.getCount() == 1 : "FNString::simplify: argument count != 1.";
		SequenceType type = arg.getSequenceType();
		if (arg.isStatic()) {
			ItemType itemType = type.getItemType();
			// A static value that already matches xs:string is returned as it is, with no new
			// literal.
			if (itemType.matches(BaseAtomicType.XS_STRING, true))
				return arg;
			TypedValue value = new XSString();
			// xs:anyURI values are attached to the new XSString directly; every other static type
			// goes through castFrom with the static context.
			if (itemType == BaseAtomicType.XS_ANY_URI)
				value.attach(((LiteralExpression) arg).getValue());
			else
				value.castFrom(StaticContext.getInstance(), ((LiteralExpression)
						arg).getValue());
			return new LiteralExpression(value);
		} else {
			arg.callFnData();
			return null;
		}
	}
}
