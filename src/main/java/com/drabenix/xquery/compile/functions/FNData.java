package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

/**
 * <h3>Translation</h3>
 *
 * fn:data() is always simplified. However, it offers compile time operations for certain static arguments,
 * and also to check input modes. Otherwise, it is run-time polymorhpic, and
 * depending on the type of the target, typed-values will appear when it matters
 * (e.g. while buffering).
 */


public class FNData implements Simplifier {
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("data"));

	public static FNData getInstance() {
		return INSTANCE;
	}

	private static final FNData INSTANCE = new FNData();

	private FNData() {
	}

	/**
	 * Simplify this expression (annotate the child if necessary). We do not remove
	 * this expression because it defines the semantics even in two important
	 * situations:
	 * <ol>
	 * <li>The type can allow nodes, e.g. <code>xs:anyAtomicType</code>.</li>
	 * <li>The type could be empty, e.g. <code>empty()</code>.</li>
	 * </ol>
	 * 
	 * @param argumentList
	 */
	public Sequence simplify(ArgumentList argumentList) throws TLException {

		// Only the first argument is read; the call is always replaced by that argument, so
		// fn:data() never reaches the physical plan.
		Sequence child = argumentList.argumentAt(0);

		/*
		 * Ask the child to trigger accessor call() of all nodes below (including
		 * itself).
		 */

		child.callFnData();

		return child;
	}
}
