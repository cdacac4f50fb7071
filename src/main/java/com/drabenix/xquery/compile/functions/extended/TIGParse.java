/*
 * Handles a parse function at compile time. getBase takes the static context's virtual base for
 * any arguments. simplify collapses the call to the empty sequence when its first argument is
 * empty. translateArgs and translate both return null.
 */
package com.drabenix.xquery.compile.functions.extended;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

public class TIGParse implements Decorator, Simplifier, Transformer
{
    /**
     * Ignores its arguments and always answers the virtual base of the static context.
     */
    public final MetaReferenceSet getBase(ArgumentList args) throws TLException {
        return (StaticContext.getVirtualBase()) ;
    }

    public final Sequence simplify(ArgumentList args) 
      throws TLException
    {
        // The caller must pass a non-null list with at least one argument.
        assert args != null : "TIGParse::simplify(): arguments is null.";
        assert args.getCount() > 0 : "TIGParse::simplify(): no arguments.";
        //
        // If the first argument is empty, then the result is empty.
        //
        if (args.argumentAt(0).getCount() == 0)
            return (Expression.EMPTY);
        // A non-empty first argument leaves the call unsimplified, signalled by null.
        return (null);
    }
    
    public final Provider[] translateArgs(ExecutionPlan plan, ArgumentList args, 
        SequenceType[] argTypes, SequenceType resultType, Provider source) 
      throws TLException
    {
        return null;
    }
            
    public final Provider translate(ExecutionPlan plan, ArgumentList args, 
        Provider[] argProviders, SequenceType resultType, Provider source) 
      throws TLException
    {
        return null;
    }
}
