/*
 * Compiles the local-timezone function, which takes no arguments, into a single Environment
 * provider that calls getCurrentTimezone.
 */
package com.drabenix.xquery.compile.functions.dates;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Environment;
import com.drabenix.xquery.plan.physical.Provider;

/************************************************************************
 * Returns the current local timezone from the environment.
 ***********************************************************************/
public class FNLocalTimezone implements Transformer {
    private static final FNLocalTimezone INSTANCE = new FNLocalTimezone() ;
    
    private FNLocalTimezone() {}

    /**
     * Returns the shared EMPTY_ARGS, so translate receives no argument providers.
     */
    public Provider[] translateArgs(ExecutionPlan plan, ArgumentList args,
        SequenceType[] argTypes, SequenceType resultType, Provider source) throws TLException {
        // No arguments for this one.
        return (EMPTY_ARGS) ;
    }
    
    public final Provider translate(ExecutionPlan plan, ArgumentList args, Provider[] argProviders,
            SequenceType resultType, Provider source) {
        // The provider is tagged with the calling expression's lexical value and names the
        // environment method to invoke. It is added to the plan and returned.
        return ((Provider)plan.add(new Environment(args.getOwner().getLexicalValue(),
            16,
            "getCurrentTimezone"))) ;
    }

    public static FNLocalTimezone getInstance() {
        return (INSTANCE) ;
    }
}
