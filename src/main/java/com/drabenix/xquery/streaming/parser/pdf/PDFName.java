package com.drabenix.xquery.streaming.parser.pdf;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.util.HashMap;
import java.util.Map;

/**
 * The type to represent a name object in a PDF document.
 *
 */
public class PDFName extends PDFObject
{
	/**
	 * The map containing all the names.
	 */
	private static final Map<CharArrayReference, PDFName> NAME_MAP;

	/**
	 * The standard root name.
	 */
	public static final PDFName ROOT;

	/**
	 * The standard type name.
	 */
	public static final PDFName TYPE;

	/**
	 * The standard catalog name.
	 */
	public static final PDFName CATALOG;

	/**
	 * The standard pages name.
	 */
	public static final PDFName PAGES;

	/**
	 * The standard page name.
	 */
	public static final PDFName PAGE;

	/**
	 * The standard kids name.
	 */
	public static final PDFName KIDS;

	/**
	 * The standard resources name.
	 */
	public static final PDFName RESOURCES;

	/**
	 * The standard parent name.
	 */
	public static final PDFName PARENT;

	/**
	 * The standard contents name.
	 */
	public static final PDFName CONTENTS;

	/**
	 * The standard decoder parameters name.
	 */
	public static final PDFName DECODE_PARMS;

	/**
	 * The standard predictor name.
	 */
	public static final PDFName PREDICTOR;

	/**
	 * The name.
	 */
	private CharArrayReference m_name;



	/**
	 * The static constructor for initializing the names map.
	 */
	static
	{
		// Every name goes through this map, so each distinct name text has exactly one PDFName
		// instance, and the constants below can be compared with ==.
		NAME_MAP = new HashMap<CharArrayReference, PDFName>();

		// Common stream names are created up front so later lookups find the same instances.
		getName(PDFStandardNames.LENGTH);
		getName(PDFStandardNames.FILTER);
		getName(PDFStandardNames.ASCII_HEX_DECODE);
		getName(PDFStandardNames.ASCII_85_DECODE);
		getName(PDFStandardNames.LZW_DECODE);
		getName(PDFStandardNames.FLATE_DECODE);
		getName(PDFStandardNames.RUN_LENGTH_DECODE);
		getName(PDFStandardNames.CCITT_FAX_DECODE);
		getName(PDFStandardNames.JBIG2_DECODE);
		getName(PDFStandardNames.DCT_DECODE);
		getName(PDFStandardNames.JPX_DECODE);
		getName(PDFStandardNames.CRYPT);

		ROOT = getName(PDFStandardNames.ROOT);

		TYPE = getName(PDFStandardNames.TYPE);

		CATALOG = getName(PDFStandardNames.CATALOG);

		PAGES = getName(PDFStandardNames.PAGES);

		PAGE = getName(PDFStandardNames.PAGE);
		
		KIDS = getName(PDFStandardNames.KIDS);

		RESOURCES = getName(PDFStandardNames.RESOURCES);

		PARENT = getName(PDFStandardNames.PARENT);

		CONTENTS = getName(PDFStandardNames.CONTENTS);

		DECODE_PARMS = getName(PDFStandardNames.DECODE_PARMS);

		PREDICTOR = getName(PDFStandardNames.PREDICTOR);
	}



	/**
	 * Constructs a <code>PDFName</code> object.
	 *
	 * @param name
	 * 	The name.
	 */
	private PDFName(CharArrayReference name)
	{
		// name syntax type
		super(32);

		assert(name != null) : "PDFName::<init>: name is null";

		m_name = name;
	}



	/*********************************************************************************************************************
	 * Nothing to release.
	 ********************************************************************************************************************/
	public void release()
	{
		// Names are shared through the static map, so their text stays for every later user.
	}



	/**
	 * Gets the name object with the given name.
	 *
	 * @param name
	 * 	The name of the object.
	 *
	 * @return
	 * 	The name object.
	 */
	public static PDFName getName(CharArrayReference name)
	{
		assert(name != null) : "PDFName::getName(): name is null";

		PDFName pdfName = NAME_MAP.get(name);

		if(pdfName == null)
		{
			// The name is copied before being stored as a key so a caller reusing its buffer
			// cannot change the map's key.
			name = name.copy(true);

			pdfName = new PDFName(name);

			NAME_MAP.put(name, pdfName);
		}

		return(pdfName);
	}



	/**
	 * Gets the name object with the given name.
	 *
	 * @param name
	 * 	The name of the object.
	 *
	 * @return
	 * 	The name object.
	 */
	public static PDFName getName(String name)
	{
		return(getName(new CharString(name)));
	}



	/**
	 * Gets the name as a <code>CharArrayReference</code> object.
	 *
	 * @return The name as a <code>CharArrayReference</code> object.
	 */
	public CharArrayReference getCharSequence()
	{
		return(m_name);
	}



	/**
	 * Determines if this <code>PDFName</code> object is equal to another.
	 *
	 * @param object
	 * 	The object to compare this <code>PDFName</code> object to.
	 *
	 * @return
	 * 	<code>true</code> if both names are equal; <code>false</code> otherwise.
	 */
	public boolean equals(Object object)
	{
		if(object == this)
			return(true);

		boolean equal = false;

		if(object instanceof PDFName)
		{
			PDFName name = (PDFName)object;

			// Compares the text, so two names with the same text are equal even if they are
			// different instances.
			equal = m_name.equals(name.m_name);
		}

		return(equal);
	}



	/**
	 * Gets the hash code value for this <code>PDFName</code> object.
	 */
	public int hashCode()
	{
		return(m_name.hashCode());
	}



	/*********************************************************************************************************************
	 * Returns a string representation of the syntax object.
	 *
	 * @return A string representation of the syntax object.
	 ********************************************************************************************************************/
	public String toString()
	{
		return(super.toString() + "/" + m_name.toString());
	}
}
