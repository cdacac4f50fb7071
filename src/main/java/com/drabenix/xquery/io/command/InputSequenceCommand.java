/*
 * Base for one deferred operation on an input sequence, whose execute returns a result object or
 * null.
 */
package com.drabenix.xquery.io.command;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputSequence;

public abstract class InputSequenceCommand
{

	public abstract Object execute(InputSequence source) throws TLException;

}
