/*
 * Code-generated class instance built only from a signature and function plans, with
 * UDMQueryProgram as its class and an empty main method.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.dynamic.UDMQueryProgram;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.UDFExecutionPlan;

public class UDMClassInstance extends XQueryClassInstance
{
    public UDMClassInstance(CharArrayReference signature,
                            UDFExecutionPlan[][] functionPlans)
    {
        super(signature, null, null, UDMQueryProgram.CLASS, functionPlans);
    }

    @Override
    public void createMainMethod(short maximumStack, ExecutionPlan queryPlan) throws TLException
    {
        // Intentionally empty: no main method is generated here.
    }

    /**
     * Fixed at 1 regardless of the plans supplied.
     */
    public int getBaseMethodCount()
    {
        // One additional base method.
        return 1;
    }

    @Override
    public final ClassInfo getImplementingClass()
    {
        // The same class the constructor hands to the parent.
        return UDMQueryProgram.CLASS;
    }
}
