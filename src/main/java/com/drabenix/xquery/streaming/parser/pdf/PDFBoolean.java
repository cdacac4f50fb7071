package com.drabenix.xquery.streaming.parser.pdf;

/**
 * The type to represent boolean objects in a PDF document.
 *
 */
public class PDFBoolean extends PDFObject
{
	/**
	 * Only these two instances exist because the constructor is private; callers obtain them
	 * through getBoolean, so identity comparison works for PDF booleans.
	 */
	public static final PDFBoolean TRUE = new PDFBoolean(true); //!< Represents a PDF boolean with true.
	public static final PDFBoolean FALSE = new PDFBoolean(false); //!< Represents a PDF boolean with false.

	/**
	 * The boolean value.
	 */
	private boolean m_value;



	/*********************************************************************************************************************
	 * Constructs a <code>PDFBoolean</code> object.
	 * 
	 * @param value
	 *          The boolean value
	 ********************************************************************************************************************/
	private PDFBoolean(boolean value)
	{
		// boolean syntax type
		super(2);

		// The value cannot change after construction, which keeps the shared TRUE and FALSE
		// instances constant.
		m_value = value;
	}



	/*********************************************************************************************************************
	 * Nothing to release.
	 ********************************************************************************************************************/
	public void release()
	{
	}



	/*********************************************************************************************************************
	 * Gets the boolean value of the object.
	 *
	 * @return
	 * 	The boolean value.
	 ********************************************************************************************************************/
	public boolean getValue()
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
		// Unlike the other syntax types, no super.toString() prefix is written, only "true" or
		// "false".
		return(String.valueOf(m_value));
	}



	/*********************************************************************************************************************
	 * Gets the representation of the boolean value true or false.
	 * 
	 * @param value
	 *          The boolean value
	 * 
	 * @return A <code>PDFBoolean</code> object with the given value.
	 ********************************************************************************************************************/
	public static PDFBoolean getBoolean(boolean value)
	{
		return(value ? TRUE : FALSE);
	}
}
