package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

/**
 * A simplifier allows a function to be simplified at compile time,
 * which means whenever the parameters are constant values, it means
 * the function can be evaluated at compile time, and we can return
 * the resulting sequence.
 * The interface for a simplifier can also be used to return an
 * expression which is simpler but equivalent to the expression passed
 * in as parameter.
 */

public interface Simplifier {
	/**
	 * Simplifies this particular function call.
	 * @param arguments the arguments to the function call
	 * @return a sequence resulting from the simplification
	 */
	Sequence simplify(ArgumentList arguments) throws TLException;
}
