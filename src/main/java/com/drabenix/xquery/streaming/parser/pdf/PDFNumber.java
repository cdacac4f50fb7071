package com.drabenix.xquery.streaming.parser.pdf;

/**
 * Base for the integer and float types; numbers hold only primitives, so release has nothing to
 * free.
 */
public abstract class PDFNumber extends PDFObject
{
	/**
	 * Constructs a <code>PDFNumber</code> object.
	 *
	 * @param syntax
	 * 	The syntax of the object.
	 */
	public PDFNumber(int syntax)
	{
		super(syntax);
	}



	/*********************************************************************************************************************
	 * Nothing to release.
	 ********************************************************************************************************************/
	public void release()
	{
	}
}
