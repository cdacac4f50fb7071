package com.drabenix.xquery.streaming.parser.pdf;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

/**
 *	This class represents a dumb PDF string... just holds data
 *	and the type.
 */
public class PDFString extends PDFObject
{
	//
	// MEMBERS
	//

	/**
	 *	The string holding the PDF string object data
	 *	<p>
	 *	Initial value: new UnsyncStringBuffer ()
	 */
	private UnsyncStringBuffer m_string;


	//
	// METHODS
	//

	/**
	 *	Constructs a PDFString
	 */
	public PDFString ()
	{
		this(null);
	}	// end of constructor


	/**
	 *	Constructs a PDFString
	 *
	 *  @param str	a character string to copy into the PDF
	 *				string
	 */
	public PDFString (CharArrayReference str)
	{
		// 16 is the type value that callers test with is(16) to spot strings.
		super (16);

		m_string = new UnsyncStringBuffer ();

		if (str != null)
		{
			m_string.append (str);
		}	// end if
	}	// end of constructor


	/**
	 *	Frees any memory associated with this pdf objects
	 */
	public void release()
	{
		m_string.release();

		m_string = null;
	}	// end of release


	/**
	 *	Parses the given hexidecimal encoded string and
	 *	stores it in native format
	 *
	 *	@param hex	string holding the encoded hex
	 *	@return a new PDFString in native format
	 */
	public static PDFString parseHexString (CharArrayReference hex) throws NumberFormatException
	{
		assert (hex != null)
			: "PDFString::parseHexString(): hex is null";

		PDFString string = new PDFString ();

		UnsyncStringBuffer str = new UnsyncStringBuffer();

		str.append (hex);

		int max = str.length ();

		// An odd number of hex digits is padded with a '0'; for example "A" is read as "A0".
		if ((max % 2) == 1)
		{
			// append a 0 as specified
			str.append ('0');
		}	// end if

		int idx = 0;

		// max holds the length before padding, so the padded last pair is only read if max was
		// already even.
		while (idx < max)
		{
			// Each pair of hex digits becomes one character; for example "4142" gives "AB".
			string.append(Integer.parseInt("" + str.charAt (idx++) + str.charAt(idx++), 16));
		}	// end while

		return string;
	}	// end of parseHexString


	/**
	 *	@return a string representation of the functionality
	 *			of this object: PDFString
	 */
	public String toString ()
	{
		return super.toString() + m_string.toString();
	}	// end of toString


	/**
	 *	@return the string object
	 */
	public CharArrayReference getString ()
	{
		return m_string;
	}	// end of getString


	/**
	 *	Appends the given character to the string object
	 *
	 *	@param character	the character to append
	 */
	private void append (int character)
	{
		m_string.write (character);
	}	// end of append
}	// end of class PDFString
