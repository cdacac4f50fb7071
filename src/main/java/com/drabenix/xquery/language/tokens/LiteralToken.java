/*
 * A Token for literals whose category array is supplied by the caller. The constructor without a
 * position passes -1 as the position to the superclass.
 */
package com.drabenix.xquery.language.tokens;

import com.drabenix.util.NormalizedCompareCharArraySequence;
import com.drabenix.xquery.language.Token;

public class LiteralToken extends Token
{
    public LiteralToken(int type, String typeName, NormalizedCompareCharArraySequence value, int[] categories)
    {
        super(type, typeName, value, -1, categories);
    }

    public LiteralToken(int type, String typeName, NormalizedCompareCharArraySequence value, int position, int[] categories)
    {
        super(type, typeName, value, position, categories);
    }
}
