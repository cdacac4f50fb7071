package com.drabenix.xquery.streaming.parser.pdf;

/**
 * The type to represent a float object in a PDF document.
 *
 */
public class PDFFloat extends PDFNumber
{
	/**
	 * The float value.
	 */
	private float m_value;



	/**
	 * Constructs a <code>PDFFloat</code> object.
	 *
	 * @param value
	 * 	The float value.
	 */
	public PDFFloat(float value)
	{
		// float syntax type
		super(8);

		// The value is fixed at construction.
		m_value = value;
	}



	/*********************************************************************************************************************
	 * Gets the float value.
	 *
	 * @return The float value.
	 ********************************************************************************************************************/
	public float getValue()
	{
		return(m_value);
	}



	/*********************************************************************************************************************
	 * Returns a string representation of the syntax object.
	 *
	 * @return A string representation of the syntax object.
	 ********************************************************************************************************************/
	public String toString()
	{
		// The text is the syntax prefix from the superclass followed by the float, for example a
		// prefix then "2.5".
		return(super.toString() + String.valueOf(m_value));
	}
}
