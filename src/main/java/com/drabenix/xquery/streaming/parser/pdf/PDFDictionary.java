package com.drabenix.xquery.streaming.parser.pdf;

import java.util.HashMap;
import java.util.Map;

/**
 * The type to represent a dictionary object in a PDF document.
 *
 */
public class PDFDictionary extends PDFObject
{
	/**
	 * The map containing the keys and values of a dictionary.
	 */
	private Map<PDFName, PDFObject> m_map;



	/**
	 * Constructs a <code>PDFDictionary</code> object.
	 */
	public PDFDictionary()
	{
		// dictionary syntax type
		super(128);

		// Keys compare by name text, so putting a name twice keeps only the last value.
		m_map = new HashMap<PDFName, PDFObject>();
	}



	/*********************************************************************************************************************
	 * Releases the keys and values of the dictionary.
	 ********************************************************************************************************************/
	public void release()
	{
		// Keys are shared interned names from PDFName.getName, so releasing them here also affects
		// every other holder of the same name.
		for(Map.Entry<PDFName, PDFObject> entry : m_map.entrySet())
		{
			entry.getKey().release();
			entry.getValue().release();
		}

		m_map.clear();
		// After release the map is null and any further get, put or toString throws.
		m_map = null;
	}



	/**
	 * Gets the object with the given name.
	 *
	 * @param name
	 * 	The name of the object.
	 *
	 * @return
	 * 	The object with the given name.
	 */
	public PDFObject get(PDFName name)
	{
		assert(name != null) : "PDFDictionary::get(): name is null";

		// Returns null when the name is absent; callers must check before casting.
		return(m_map.get(name));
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
		buffer.append("\n");
		buffer.append("<<\n");
		// HashMap order is unspecified, so entries print in no fixed order.
		for(Map.Entry<PDFName, PDFObject> entry : m_map.entrySet())
		{
			buffer.append("Key: ");
			buffer.append(entry.getKey().toString());
			buffer.append(", ");
			buffer.append("Value: ");
			buffer.append(entry.getValue().toString());
			buffer.append("\n");
		}
		buffer.append(">>");

		return(buffer.toString());
	}



	/**
	 * Puts the object and its name into the dictionary.
	 *
	 * @param name
	 * 	The name of the object.
	 *
	 * @param object
	 * 	The object.
	 */
	void put(PDFName name, PDFObject object)
	{
		assert(name != null) : "PDFDictionary::put(): name is null";
		// Both checks run only with assertions enabled.
		assert(object != null) : "PDFDictionary::put(): value is null";

		m_map.put(name, object);
	}
}
