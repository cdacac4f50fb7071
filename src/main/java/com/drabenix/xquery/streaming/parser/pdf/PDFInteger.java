package com.drabenix.xquery.streaming.parser.pdf;

/**
 * The type to represent an integer object in a PDF document.
 *
 */
public class PDFInteger extends PDFNumber
{
	/**
	 * The integer value.
	 */
	private int m_value;



	/**
	 * Constructs a <code>PDFInteger</code> object.
	 *
	 * @param value
	 * 	The integer value.
	 */
	public PDFInteger(int value)
	{
		// integer syntax type
		super(3);

		// The value is fixed at construction.
		m_value = value;
	}



	/*********************************************************************************************************************
	 * Gets the integer value.
	 *
	 * @return
	 * 	The integer value.
	 ********************************************************************************************************************/
	public int getValue()
	{
		return(m_value);
	}



	/*********************************************************************************************************************
	 * Returns a string representation of the syntax object.
	 *
	 * @return
	 * 	A string representation of the syntax object.
	 ********************************************************************************************************************/
	public String toString()
	{
		// The text is the syntax prefix followed by the decimal integer.
		return(super.toString() + String.valueOf(m_value));
	}
}
