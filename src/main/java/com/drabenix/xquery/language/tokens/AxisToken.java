/*
 * A Token for an axis keyword that also carries an int axis kind code. The String constructors
 * wrap the text in a NormalizedCompareCharArraySequence and delegate, and every constructor passes
 * the superclass the same fixed one-element category array.
 */
package com.drabenix.xquery.language.tokens;

import com.drabenix.util.NormalizedCompareCharArraySequence;
import com.drabenix.xquery.language.Token;

public class AxisToken extends Token
{
    private int axisType;

    public AxisToken(int symbol, String typeName, int axisType, String value)
    {
        this(symbol, typeName, axisType, new NormalizedCompareCharArraySequence(value.toCharArray()));
    }

    public AxisToken(int symbol, String typeName, int axisType, NormalizedCompareCharArraySequence value)
    {
        // Without a position argument, the token is created with position -1.
        super( symbol, typeName, value, -1, new int[]{3});
        this.axisType=axisType;
    }

    public AxisToken(int symbol, String typeName, int axisType, String value, int position)
    {
        this(symbol, typeName, axisType, new NormalizedCompareCharArraySequence(value.toCharArray()), position);
    }

    public AxisToken(int symbol, String typeName, int axisType, NormalizedCompareCharArraySequence value, int position)
    {
        super( symbol, typeName, value, position, new int[]{3});
        this.axisType=axisType;
    }

    public final int getAxisType()
    {
        return axisType;
    }

}
