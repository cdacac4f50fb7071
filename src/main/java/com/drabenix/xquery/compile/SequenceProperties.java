/*
 * Integer codes for the properties that sequence expressions are asked about through is(int) and
 * told through tell(int). Each code is distinct, running from 0 to 18.
 */
package com.drabenix.xquery.compile;

public interface SequenceProperties
{
    public static final int IS_RESTRICTED           = 0;
    public static final int IS_PATHED               = 1;
    public static final int IS_PATH_RESTRICTED      = 2;
    public static final int IS_ROOTED               = 3;
    public static final int IS_ITERATED             = 4;
    public static final int IS_QUERIABLE_BASED      = 5;
    public static final int IS_VARIABLE             = 6;
    public static final int IS_LOGICAL_OPERATOR     = 7; // and, or
    public static final int AVOID_INLINING          = 8;
    public static final int FULL_TEXT_OPERAND       = 9;
    public static final int IGNORE_RESULT           = 10;
    public static final int IN_COMPLEX_UPDATE       = 11;
    public static final int IS_TRANSFORM_UPDATE     = 12;
    public static final int AVOID_OPTIMIZING_OUT    = 13;
        
    public static final int INCOMPLETE_CHUNK        = 14;
    
    public static final int IS_NON_RESTRICTIVE      = 15;
    public static final int IS_CONSTANT             = 16;
    
    public static final int IS_EXTENSION            = 17;
    /**
     * SequenceExpression reports this only for a lone child that has it, and getBase relies on it
     * before casting to Path.
     */
    public static final int IS_SIMPLE_REFERENCE     = 18;
    }
