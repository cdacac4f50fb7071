/*
 * Adds to a prolog item a binding step, the declared sequence type and an external flag, which
 * GlobalVariable always reports as false.
 */
package com.drabenix.xquery.compile.prolog;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.Variable;
import com.drabenix.xquery.compile.types.SequenceType;

public interface PrologVariable extends Variable, PrologItem
{
    public void resolveAndBind() throws TLException;
    public SequenceType getExplicitType();
    public boolean isExternal();
}
