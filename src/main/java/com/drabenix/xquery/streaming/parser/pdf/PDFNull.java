package com.drabenix.xquery.streaming.parser.pdf;

/**
 * The type to represent a null object in a PDF document.
 *
 */
public class PDFNull extends PDFObject
{
	/**
	 * Represents a PDF NULL.
	 */
	public static final PDFNull NULL = new PDFNull();



	/**
	 * Constructs a <code>PDFNull</code> object.
	 */
	private PDFNull()
	{
		// null syntax type
		super(0);
	}



	/*********************************************************************************************************************
	 * Nothing to release.
	 ********************************************************************************************************************/
	public void release()
	{
	}



	/*********************************************************************************************************************
	 * Returns a string representation of the syntax object.
	 *
	 * @return A string representation of the syntax object.
	 ********************************************************************************************************************/
	public String toString()
	{
		// A single shared instance exists because the constructor is private.
		return("null");
	}
}
