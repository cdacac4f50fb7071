/*
 * A NumericToken for double literals that tags the value with the type name DOUBLE_LITERAL. The
 * String constructor wraps the text in a NormalizedCompareCharArraySequence first.
 */
package com.drabenix.xquery.language.tokens;

import com.drabenix.util.NormalizedCompareCharArraySequence;

public class DoubleToken extends NumericToken
{
    private static final String DOUBLE_LITERAL = "DOUBLE_LITERAL";

    public DoubleToken(int type, String value, int offset)
    {
        this(type, new NormalizedCompareCharArraySequence(value.toCharArray()), offset);
    }

    public DoubleToken(int type, NormalizedCompareCharArraySequence value, int offset)
    {
        super(type, DOUBLE_LITERAL, value, offset);
    }
}
