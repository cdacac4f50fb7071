package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Collation;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.functions.Simplifier;

/**
 * <h3>Optimizations</h3>
 * <ol>
 * <li><strong>simplify:</strong> Replace by a string literal holding the
 * default collation.</li>
 * </ol>
 */
/*
 * TODO Desserves better design.
 */
public class FNDefaultCollation implements Simplifier {

	/**
	 * Always folds to a literal, so no translate step exists; the argument list is ignored.
	 */
	public final Sequence simplify(ArgumentList argumentList) {
		// Obtain the static context to read the default collation.
		StaticContext staticContext = StaticContext.getInstance();

		// Read the default collation.
		CharArrayReference uri = Collation.getDefaultDefaultCollation(staticContext);

		// Return the XSString, which represents the value of the default collation.
		return new LiteralExpression(new XSString(uri));
	}

	/**
	 * A single shared instance, because the simplifier keeps no per-call state.
	 */
	private static final FNDefaultCollation INSTANCE = new FNDefaultCollation();

	/**
	 * Get an instance of the FNDefaultCollation evaluator.
	 * 
	 * @return the shared FNDefaultCollation instance
	 */
	public static FNDefaultCollation getInstance() {
		return INSTANCE;
	}
}
