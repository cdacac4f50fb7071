/*
 * Base for argument wrappers that copy a source argument and inherit its provider requirements.
 */
package com.drabenix.xquery.plan.physical.functions;

abstract class OptimizedArgument
    extends Argument
{
    protected OptimizedArgument(Argument source)
    {
        super(source);
        inheritRequirements(m_provider, source);
    }
}
