/*
 * Singleton equality operator that picks a runtime comparison method from the atomic type code of
 * its operands.
 */
package com.drabenix.xquery.operator;

import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.dynamic.Comparison;
import com.drabenix.xquery.dynamic.Dates;
import com.drabenix.xquery.dynamic.DynamicComparison;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.dynamic.Strings;

/**
 * The operator class for the Equals XQuery operator. 
 */
//@checkstyle JavadocMethod (off)
public final class Equals extends BuiltInOperator
{
    /**
     * Swapping operands leaves equality unchanged, so it flips to itself.
     */
    public final Operator flip()
    {
        return this;
    }

    /**
     * Codes with a case get a type-specific method, for example 32 gives
     * Numerics.COMPARE_NATIVE_INT and 18 gives Numerics.EQUAL_DOUBLE; any other code falls through
     * to a dynamic comparison.
     */
    public final MethodInfo dispatch(int typeCode, boolean safeEquals)
    {
        //  Cases are the atomic type codes.
        switch (typeCode)
        {
            case 10:
            case 11:
            case 12:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 46:
                return Comparison.EQUAL;
                
            case 13:
            case 17:
            case 33:
            case 38:
            case 41:
            case 42:
            case 45:
            case 47:
            case 51:
            case 52:
            case 53:
            case 54:
                return Numerics.COMPARE;
                
            case 14:
                return Dates.COMPARE_DATES;
                
            case 15:
                return Dates.COMPARE_DATETIMES;
                
            case 16:
                return Dates.COMPARE_DAY_TIME_DURATIONS;
                
            case 18:
                return Numerics.EQUAL_DOUBLE;
                
            case 19:
                return Dates.COMPARE_DURATIONS;
                
            case 20:
            case 21:
            case 29:
            case 30:
            case 31:
            case 34:
            case 36:
            case 37:
            case 39:
            case 40:
            case 43:
            case 48:
            case 50:
            case 57:
            case 58:
                return Strings.COMPARE_EQUAL;
                
            case 22:
                return Numerics.EQUAL_FLOAT;
                
            case 32:
                return Numerics.COMPARE_NATIVE_INT;
                
            case 35:
                return Numerics.COMPARE_NATIVE_LONG;
                
            case 49:
                return Dates.COMPARE_TIMES;
                
            case 55:
                return Dates.COMPARE_YEAR_MONTH_DURATIONS;
        }
                
        // Only here does safeEquals matter: an unlisted code such as 99 yields SAFE_EQUAL when it
        // is true and EQUAL when it is false.
        return safeEquals ? DynamicComparison.SAFE_EQUAL : DynamicComparison.EQUAL;
    }
    
    public static Equals getInstance() 
    {
        return INSTANCE;
    }
    
    /**
     * The private constructor keeps this the only instance.
     */
    private static final Equals INSTANCE = new Equals();

    private Equals()
    {
        super("equal");
    }
}
