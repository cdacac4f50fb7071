/*
 * Singleton operator for case-sensitive word containment, whose feature and runtime method are
 * fixed regardless of type code.
 */
package com.drabenix.xquery.operator;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.dynamic.fulltext.FullText;

/**
 * The operator class for the Contains-Word-Case-Sensitive XQuery operator.
 */
public final class ContainsWordCaseSensitive extends Operator
{
    public final QName getPhysicalFeature(int typeCode)
    {
        return XQueryFeatures.CONTAINS_WORD_SENSITIVE;
    }

    /**
     * Returns null, so swapping operands has no equivalent operator.
     */
    public final Operator flip()
    {
        return null;
    }

    /**
     * Type code and safeEquals do not affect the choice.
     */
    public MethodInfo dispatch(int typeCode, boolean safeEquals)
    {
        return FullText.CONTAINS_WORD_CASE_SENSITIVE;
    }

    public static ContainsWordCaseSensitive getInstance()
    {
        return INSTANCE;
    }

    private static final ContainsWordCaseSensitive INSTANCE = new ContainsWordCaseSensitive();

    private ContainsWordCaseSensitive()
    {
        super("contains-word-case-sensitive");
    }
}
