package com.drabenix.xquery.streaming.parser.pdf;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.IOException;
import java.io.InputStream;

/**
 *	This class handles all the parsing stream data from a page
 *	in a PDF document.
 */
public class PDFStreamParser
{
	//
	// MEMBERS
	//

	/**
	 *	Listens for parsed text
	 */
	private PDFTextListener m_listener;

	/**
	 *	The input stream to the current stream of data
	 */
	private InputStream m_inputStream;

	/**
	 *	The buffer used for large amounts of data
	 */
	private UnsyncStringBuffer m_buffer;

	/**
	 *	The resources associated with the current stream
	 */
	private PDFResources m_resources;


	//
	// CONSTANTS
	//

	/**
	 * The begin text operator
	 */
	private static final CharArrayReference BEGIN_TEXT	= new CharString("BT");

	/**
	 * The end of text operator
	 */
	private static final CharArrayReference END_TEXT	= new CharString("ET");


	//
	// METHODS
	//

	/**
	 *	Constructs a stream parser object
	 *
	 *	@param listener	listens for text parsed out of the
	 *					streams
	 */
	public PDFStreamParser (PDFTextListener listener)
	{
		m_listener		= listener;

		m_buffer		= new UnsyncStringBuffer();
	}	// end of constructor


	/**
	 *	Sets the stream to parse from
	 *
	 *	@param inputStream	the stream to parse
	 */
	public void setStream (InputStream inputStream) throws IOException
	{
		m_inputStream	= inputStream;
	}	// end of setStream


	/**
	 *	Parses the current input stream
	 *
	 *	@param res	the resources of the current stream
	 */
	public void parse (PDFResources res) throws IOException, TLException
	{
		if (m_inputStream == null)
		{
			// nothing to do
			return;
		}	// end if

		CharArrayReference line;
		// A new reader per call, so any buffered data from a previous parse is not kept.
		PDFReader reader = new PDFReader(m_inputStream);

		while ((line = reader.readLine()) != null)
		{
			// Only a line that is exactly "BT" starts a text object; text operators on the same
			// line as BT are not seen.
			if (line.equals(BEGIN_TEXT))
			{
				parseTextObject(reader);
			}	// end if
		}	// end while
	}	// end of parse


	/**
	 *	Parses out all the text objects and returns when
	 *	the end of text operator is encountered in the stream
	 */
	private void parseTextObject (PDFReader reader)
		throws IOException, TLException
	{
		PDFObject obj;

		while (true)
		{
			obj = null;

			reader.skipWhitespace();

			int val = reader.read();

			if (val == -1)
			{
				return;
			}	// end if

			// The character is put back so each sub-parser sees its opening bracket; at end of
			// stream the text object simply ends.
			reader.backup();

			switch (val)
			{
				case '(':
					obj = parseString(reader);
					break;
				case '<':
					obj = parseString(reader);
					break;
				case '[':
					obj = parseArray(reader);
					break;
				case 'E':
					if (reader.readWord().equals(END_TEXT))
					{
						return;
					}	// end if
					// if we get here, fall through the the skipLine() call
				default:
					reader.skipLine();
					break;
			}	// end switch

			if (obj != null)
			{
				// Type value 16 marks a PDFString; anything else here came from parseArray.
				if (obj.is(16))
				{
					notifyText((PDFString) obj);
				}
				else	// PDFArray
				{
					PDFArray array = (PDFArray) obj;

					int max = array.size();

					for (int i = 0; i < max; i++)
					{
						obj = array.get(i);

						// Numbers are skipped by parseArray, so only strings reach the listener.
						if (obj.is(16))
						{
							notifyText((PDFString) obj);
						}	// end if
					}	// end for
				}	// end if
			}	// end if
		}	// end while
	}	// end of parseTextObject


	/**
	 *	Notifies the parent that text was parsed out of a
	 *	pdf document
	 *
	 *	@param string	the PDFString to read
	 */
	private void notifyText(PDFString string) throws TLException
	{
		m_listener.text(string.getString(), true);
	}	// end of notifyText


	/**
	 *	Parses a string into a PDFString object
	 *
	 *	@param reader	the reader serving up stream data
	 *	@return the parsed out PDFString in its native format
	 */
	private PDFString parseString (PDFReader reader)
		throws IOException, TLException
	{
		PDFString str = null;

		// The cast of -1 gives a char matching neither bracket, so null is returned at end of
		// stream.
		char c = (char) reader.peek(0);

		if (c == '<')
		{
			str = parseHexString(reader);
		}
		else if (c == '(')
		{
			str = parseLiteralString(reader);
		}	// end if

		return str;
	}	// end of parseString


	/**
	 *	Parses a hex string out of the stream
	 *
	 *	@param reader	the reader serving up stream data
	 *	@return the parsed out hex string
	 */
	private PDFString parseHexString(PDFReader reader)
		throws IOException
	{
		PDFString string	= null;
		// This consumes the '<'; the loop then reads the hex digits up to '>'.
		int input			= reader.read();

		m_buffer.clear();

		while (input != -1)
		{
			input = reader.read();

			if (input == '>')
			{
				// we're done
				string = PDFString.parseHexString(m_buffer);

				break;
			}	// end if

			if (!PDFCharacterClasses.isWhitespace(input))
			{
				m_buffer.write(input);
			}	// end if
		}	// end while

		return string;
	}	// end of parseHexString


	/**
	 *	Parses a literal string out of the stream
	 *
	 *	@param reader	the reader serving up stream data
	 *	@return the parsed out literal string
	 */
	private PDFString parseLiteralString(PDFReader reader)
		throws IOException, TLException
	{
		PDFString string	= null;
		int input, peekVal;
		// Depth starts at 1 for the opening '(' and unescaped parentheses must balance before the
		// string ends.
		int parenDepth		= 1;
		UnsyncStringBuffer str = null;

		m_buffer.clear();

		input = reader.read();	// read past the '('

		input = reader.read();

		while (input != -1)
		{
			if (input == ')')
			{
				parenDepth--;

				if (parenDepth == 0)
				{
					// we're done
					string = new PDFString(m_buffer);

					break;
				}
				else
				{
					// write out this paren and continue
					m_buffer.write(input);
				}	// end if
			}
			else if (input == '(')
			{
				parenDepth++;

				// write out this paren and continue
				m_buffer.write(input);
			}
			else if (input == '\\')
			{
				input = reader.read();

				// see which special case we have...
				switch (input)
				{
					case 'b':
						m_buffer.append('\b');
						break;
					case 't':
						m_buffer.append('\t');
						break;
					case 'n':
						m_buffer.append('\n');
						break;
					case 'f':
						m_buffer.append('\f');
						break;
					case 'r':
						m_buffer.append('\r');
						break;
					case '\n':
					// A backslash before a line ending is a line continuation and adds nothing.
					case '\r':
						break;
					case '(':
					case ')':
					case '\\':
						m_buffer.write(input);
						break;
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
						// Up to three octal digits are read; for example "\101" gives 65, 'A'. The
						// first non-octal character is put back.
						if (str == null)
						{
							str = new UnsyncStringBuffer();
						}
						else
						{
							str.clear();
						}	// end if

						str.write(input);

						peekVal = reader.read();

						if (PDFCharacterClasses.isOctal(peekVal))
						{
							str.write(peekVal);

							peekVal = reader.read();

							if (PDFCharacterClasses.isOctal(peekVal))
							{
								str.write(peekVal);

								peekVal = reader.read();

								if (PDFCharacterClasses.isOctal(peekVal))
								{
									str.write(peekVal);
								}
								else
								{
									reader.backup();
								}	// end if
							}
							else
							{
								reader.backup();
							}	// end if
						}
						else
						{
							reader.backup();
						}	// end if

						try
						{
							input = Integer.parseInt(str.toString(), 8);

							m_buffer.write(input);
						}
						catch (NumberFormatException nfe)
						{
							throw PDFException.invalidToken("octal numbers", str.toString());
						}	// end try
						break;
					default:
						// just write out what was escaped
						m_buffer.write(input);
						break;
				}	// end switch
			}
			else
			{
				m_buffer.write(input);
			}	// end if

			input = reader.read();
		}	// end while

		// null is returned when the stream ends before the closing parenthesis.
		return string;
	}	// end of parseLiteralString


	/**
	 *	Parses an array into a PDFArray object
	 *
	 *	@param reader	the reader serving up stream data
	 *	@return the parsed out array
	 */
	private PDFObject parseArray (PDFReader reader)
		throws IOException, TLException
	{
		PDFArray array = new PDFArray();

		reader.read();			// skip past the '['
		reader.skipWhitespace();

		for (int peekVal = reader.peek(0);
				peekVal != -1 && (char) peekVal != ']';
					peekVal = reader.peek(0))
		{
			// skip over numbers
			if (PDFCharacterClasses.isNumeric(peekVal))
			{
				// Digits are read and thrown away, so spacing numbers between strings do not reach
				// the output.
				while (PDFCharacterClasses.isNumeric(peekVal = reader.read()))
				{
					// skip
				}	// end while

				reader.backup();
			}
			else
			{
				// A character that is neither a number nor a string opener makes parseString
				// return null, which is appended as is.
				array.append(parseString(reader));
			}	// end if

			reader.skipWhitespace();
		}	// end for

		reader.read();			// skip past the ']'

		return array;
	}	// end of parseArray
}	// end of class PDFStreamParser
