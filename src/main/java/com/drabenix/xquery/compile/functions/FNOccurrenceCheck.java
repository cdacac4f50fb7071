/*
 * Abstract base for occurrence-check functions, combining the Decorator, Simplifier and
 * Transformer roles. Its only shared behaviour is getBase, which passes through the first
 * argument's meta information.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;

public abstract class FNOccurrenceCheck implements Decorator, Simplifier, Transformer
{
    public MetaReferenceSet getBase (ArgumentList arguments) throws TLException
    {
        // The result is the first argument's meta information, or MetaReferenceSet.EMPTY when
        // there are no arguments.
        return (arguments.getCount () > 0) ? arguments.argumentAt (0).getMetaInfo () : MetaReferenceSet.EMPTY;
    }
}
