/*
 * A NumericToken for integer literals that tags the value with the type name INTEGER_LITERAL. The
 * String constructor wraps the text in a NormalizedCompareCharArraySequence first.
 */
package com.drabenix.xquery.language.tokens;

import com.drabenix.util.NormalizedCompareCharArraySequence;

public class IntegerToken extends NumericToken
{
    private static final String INTEGER_LITERAL = "INTEGER_LITERAL";

    public IntegerToken(int type, String value, int offset)
    {
        this(type, new NormalizedCompareCharArraySequence(value.toCharArray()), offset);
    }

    public IntegerToken(int type, NormalizedCompareCharArraySequence value, int offset)
    {
        super(type, INTEGER_LITERAL, value, offset);
    }

}
