package com.drabenix.xquery.plan.physical.conversion;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * The interface required by a Java (built-in or extension) function that
 * is rooted by an argument converter
 */
public interface ArgumentConverter
	extends PhysicalStep
{
    /**
     * Returns the Java class used to represent the argument when invoking the
     * function.
     */
	public ClassInfo getConversionClass();
	
	/**
        The number of dimensions of the array returned if getConversionClass()
        returns an array.  Return zero if the function does not return an
        array.
	 */
	public int getReturnDimension();

    /**
     * The provider whose value feeds or receives this converted argument.
     */
    public Provider getProvider();

	/**
		Renders the conversion code for the argument 
	*/
    public ByteCodeOutputStream render(CompilerCache context, ByteCodeOutputStream os);

	/**
	    Pushes a reference to the converted value on the stack
	*/
	public void reference(CompilerCache context, ByteCodeOutputStream os);

    /**
     * Allocates the local variables the converter needs; must run before preamble, render or
     * reference emit code using them.
     */
    public void setup(CompilerCache context);
	
	/**
		True if the argument should be passed by reference to the function.
		False if the argument should be passed by value.
	*/
	public boolean isPassedByReference();

    /**
     * Marks this argument as a direct composition.
     **/
    public void markAsDirectComposition();

    /**
	    Returns true if this argument converter is a direct composition
	    with its parent function expression.
    */
    public boolean isDirectComposition();
}
