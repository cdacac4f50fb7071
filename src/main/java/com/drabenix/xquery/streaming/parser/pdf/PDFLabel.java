package com.drabenix.xquery.streaming.parser.pdf;

/**
 * A label holds an object number and generation number, and equality and hashing use both, so
 * labels work as keys in the repository and visited sets.
 */
public class PDFLabel extends PDFObject
{
	/**
	 * The object number.
	 */
	private int m_objectNum;

	/**
	 * The generation number.
	 */
	private int m_generationNum;



	/**
	 * Constructs a <code>PDFLabel</code> object.
	 */
	PDFLabel()
	{
		// label syntax type
		super(1);
	}



	/**
	 * Constructs a <code>PDFLabel</code> object with the given the object number and generation number.
	 *
	 * @param objectNumber
	 * 	The object number.
	 *
	 * @param generationNumber
	 * 	The generation number.
	 */
	public PDFLabel(int objectNumber, int generationNumber)
	{
		// label syntax type
		super(1);

		// Object numbers start at 1; generation numbers may be 0.
		assert(objectNumber > 0) : "PDFLabel::<init>: object number must be positive integer";
		assert(generationNumber >= 0) : "PDFLabel::<init>: generation number must be non-negative";

		m_objectNum = objectNumber;
		m_generationNum = generationNumber;
	}



	/*********************************************************************************************************************
	 * Nothing to release.
	 ********************************************************************************************************************/
	public void release()
	{
	}



	/**
	 * Gets the object number.
	 *
	 * @return The object number.
	 */
	public int getObjectNumber()
	{
		return(m_objectNum);
	}



	/**
	 * Gets the generation number.
	 *
	 * @return The generation number.
	 */
	public int getGenerationNumber()
	{
		return(m_generationNum);
	}



	/**
	 * Determines if this <code>PDFLabel</code> object is equal to another.
	 *
	 * @param object
	 * 	The object to compare this <code>PDFLabel</code> object to.
	 *
	 * @return
	 * 	<code>true</code> if both object and generation numbers match; <code>false</code> otherwise.
	 */
	public boolean equals(Object object)
	{
		boolean equal = false;

		if(object == this)
			equal = true;
		else if(object instanceof PDFLabel)
		{
			PDFLabel label = (PDFLabel)object;

			equal = ((m_objectNum == label.m_objectNum) && (m_generationNum == label.m_generationNum));
		}

		return(equal);
	}



	/**
	 * Gets the hash code value for this <code>PDFLabel</code> object.
	 */
	public int hashCode()
	{
		// Shifting an int by 32 is a shift by 0 in Java, so the hash is objectNum XOR
		// generationNum; for example 12 and 0 hash to 12.
		return(m_objectNum ^ (m_generationNum >>> 32));
	}



	/**
	 * Returns a string representation of the label.
	 *
	 * @return A string representation of the label.
	 */
	public String toString()
	{
		// Prints "12 0" for object 12 generation 0, without the " R" suffix.
		return(String.valueOf(m_objectNum) + " " + String.valueOf(m_generationNum));
	}



	/**************************************************
	 * Setter for the object number.
	 * 
	 * @param num
	 *          The number for the object.
	 **************************************************/
	void setObjectNumber(int num)
	{
		assert(num > 0) : "PDFLabel::setObjectNumber(): object number is less than zero";

		m_objectNum = num;
	}



	/**************************************************
	 * Setter for the generation number.
	 * <P>
	 * 
	 * @param num
	 *          The generation number.
	 **************************************************/
	void setGenerationNumber(int num)
	{
		assert(num >= 0) : "PDFLabel::setObjectNumber(): generation number is negative";

		m_generationNum = num;
	}
}
