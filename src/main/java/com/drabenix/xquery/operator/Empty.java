/*
 * Singleton operator for an emptiness restriction that has a feature but no runtime comparison
 * method.
 */
package com.drabenix.xquery.operator;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * The operator class for the Empty XQuery operator.
 */
public class Empty extends Operator
{
    public final QName getPhysicalFeature(int typeCode)
    {
        return XQueryFeatures.EMPTY_RESTRICTION;
    }

    /**
     * Swapping operands gives back this same operator.
     */
    public final Operator flip()
    {
        return this;
    }

    /**
     * Null means no dispatch method for any type code.
     */
    public MethodInfo dispatch(int typeCode, boolean safeEquals)
    {
        return null;
    }

    public static Empty getInstance()
    {
        return INSTANCE;
    }

    private static final Empty INSTANCE = new Empty();

    private Empty()
    {
        super("empty");
    }
}
