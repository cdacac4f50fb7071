package com.drabenix.xquery.streaming.parser.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * The type to represent an array object in a PDF document.
 *
 */
public class PDFArray extends PDFObject
{
	/**
	 * The array.
	 */
	private List<PDFObject> m_array;



	/**
	 * Constructs a <code>PDFArray</code> object.
	 */
	public PDFArray()
	{
		// array syntax type
		super(64);

		// Elements keep their insertion order, so an index matches the position the object was
		// appended at.
		m_array = new ArrayList<PDFObject>();
	}



	/*********************************************************************************************************************
	 * Releases the objects in the array.
	 ********************************************************************************************************************/
	public void release()
	{
		// release the objects in the array
		for(PDFObject object : m_array)
			object.release();

		// After release the list is null, so any later call to size, get, remove or toString
		// throws; release must be the last use of the array.
		m_array.clear();
		m_array = null;
	}



	/**
	 * Returns the number of objects in the array.
	 *
	 * @return The number of objects in the array.
	 */
	public int size()
	{
		return(m_array.size());
	}



	/**
	 * Gets the object at the given array index.
	 *
	 * @param index
	 * 	The array index.
	 *
	 * @return
	 * 	The object at the given array index.
	 */
	public PDFObject get(int index)
	{
		// An index outside 0 to size()-1 throws IndexOutOfBoundsException from the list; nothing
		// is checked here.
		return(m_array.get(index));
	}



	/**
	 * Removes the object at the given array index.
	 *
	 * @param index
	 * 	The array index.
	 */
	public void remove(int index)
	{
		m_array.remove(index);
	}



	/*********************************************************************************************************************
	 * Returns a string representation of the syntax object.
	 *
	 * @return A string representation of the syntax object.
	 ********************************************************************************************************************/
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append(super.toString());
		buffer.append("[ ");
		// Each element is followed by a single space, so an empty array prints as "[ ]" after the
		// syntax prefix.
		for(int i = 0, n = m_array.size(); i < n; i++)
		{
			buffer.append(m_array.get(i).toString());
			buffer.append(" ");
		}
		buffer.append("]");

		return(buffer.toString());
	}



	/**
	 * Appends an object to the array.
	 *
	 * @param object
	 * 	The object to be appended.
	 */
	void append(PDFObject object)
	{
		// Only checked when assertions are enabled; otherwise a null element fails later in
		// release or toString.
		assert(object != null) : "PDFArray::append(): object is null";

		m_array.add(object);
	}
}
