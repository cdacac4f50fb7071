/*
 * An abstract base for numeric literal tokens that always passes the same fixed one-element
 * category array. The String constructor uses the type name "numeric".
 */
package com.drabenix.xquery.language.tokens;

import com.drabenix.util.NormalizedCompareCharArraySequence;
import com.drabenix.xquery.language.Token;

public abstract class NumericToken extends Token
{
    public NumericToken(int type, String value, int offset)
    {
        this(type, "numeric", new NormalizedCompareCharArraySequence(value.toCharArray()), offset);
    }

    public NumericToken(int type, String typeName, NormalizedCompareCharArraySequence value, int offset)
    {
        super( type, typeName, value, offset, new int[]{12});
    }
}
