/*
 * A NumericToken for decimal literals that tags the value with the type name DECIMAL_LITERAL. The
 * String constructor wraps the text in a NormalizedCompareCharArraySequence first.
 */
package com.drabenix.xquery.language.tokens;

import com.drabenix.util.NormalizedCompareCharArraySequence;

public class DecimalToken extends NumericToken
{
    private static final String DECIMAL_LITERAL = "DECIMAL_LITERAL";

    public DecimalToken(int type, String value, int offset)
    {
        this(type, new NormalizedCompareCharArraySequence(value.toCharArray()), offset);
    }

    public DecimalToken(int type, NormalizedCompareCharArraySequence value, int offset)
    {
        super(type, DECIMAL_LITERAL, value, offset);
    }
}
