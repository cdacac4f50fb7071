/*
 * A Token for a function name that carries a function kind code, a return type code and the
 * declared Argument list. The constructor counts the required arguments once, so getRequiredCount
 * is a plain lookup.
 */
package com.drabenix.xquery.language.tokens;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.NormalizedCompareCharArraySequence;
import com.drabenix.xquery.language.Token;

public class FunctionToken extends Token
{
	public static final Argument[] EMPTY_ARG_LIST=new Argument[0];
	private int functionType;
	private int returnType;
	private Argument[] arguments;
    private int requiredCount;


	public FunctionToken(int type, String typeName, int functionType, String value, int returnType, Argument[] arguments, int position)
	{
        this(type, typeName, functionType, new NormalizedCompareCharArraySequence(value.toCharArray()), returnType, arguments, position);
	}

	public FunctionToken(int type, String typeName, int functionType, CharArrayReference value, int returnType, Argument[] arguments, int position)
	{
        super( type, typeName, value, position, null);
		this.functionType=functionType;
		this.returnType=returnType;
		this.arguments=arguments;
        // arguments must not be null, or this loop throws; pass EMPTY_ARG_LIST when there are
        // none. For example, three arguments of which two are required give a requiredCount of 2.
        for(int i=0; i<this.arguments.length; i++) {
            if(this.arguments[i].isRequired()) {
                requiredCount++;
            }
        }
	}

	public final int getFunctionType()
	{
		return functionType;
	}

	public final int getReturnType()
	{
		return returnType;
	}

	public final Argument[] getArguments()
	{
		// The array given to the constructor is returned itself, so changing it also changes this
		// token's signature.
		return arguments;
	}

    public final int getRequiredCount()
    {
        return requiredCount;
    }
}
