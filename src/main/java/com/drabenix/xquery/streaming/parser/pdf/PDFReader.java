package com.drabenix.xquery.streaming.parser.pdf;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.validation.facets.simple.XSDInt;

import java.io.IOException;
import java.io.InputStream;

/**
 *	This class provides a wrapper around an <code>InputStream</code>
 *	in which a buffer of fixed size is filled by the stream and from
 *	which reads are performed, and backup can be performed up to the
 *	last character / token.
 */
public class PDFReader
{
	//
	// MEMBERS
	//

	/**
	 *	The input stream to pull data from
	 */
	private InputStream m_stream;

	/**
	 *	A buffer in which to hold data read from
	 *	<code>m_stream</code>
	 *	<p>
	 *	Initial value: new byte[buffersize]
	 */
	private byte[] m_buffer;

	/**
	 *	The current read position in the buffer
	 *	<p>
	 *	Initial value: 0
	 */
	private int m_index;

	/**
	 *	The index of the last good value in the buffer
	 */
	private int m_end;

	/**
	 *	The string holding characters pulled out for the
	 *	"readLine()" and "readWord()" operations
	 *	<p>
	 *	Initial value: new UnsyncStringBuffer()
	 */
	private UnsyncStringBuffer m_line;

	/**
	 *	The last string that was read until one of the
	 *	parsing methods failed
	 */
	private CharArrayReference m_lastErrorString;


	//
	// CONSTANTS
	//

	/**
	 *	The size of the read buffer
	 *	<p>
	 *	Initial value: 4096
	 */
	private static final int DEFAULT_BUFFER_SIZE = 4096;


	//
	// METHODS
	//

	/**
	 *	Constructs a PDFReader with a fixed buffer size of
	 *	DEFAULT_BUFFER_SIZE.
	 *
	 *	@param inputStream	the stream from which to read
	 */
	public PDFReader(InputStream inputStream)
	{
		this(inputStream, DEFAULT_BUFFER_SIZE);
	}

	/**
	 *	Constructs a PDFReader with a fixed buffer size of
	 *	the given size.
	 *
	 *	@param inputStream	the stream from which to read
	 *	@param buffersize	the size of the buffer
	 */
	public PDFReader(InputStream inputStream, int buffersize)
	{
		assert (inputStream != null)
			: "PDFReader::<init>: inputStream is null";

		assert (buffersize > 0)
			: "PDFReader::<init>: buffer size is negative";

		m_stream	= inputStream;

		m_buffer	= new byte [ buffersize ];

		m_line		= new UnsyncStringBuffer ();
	}	// end of constructor


	/**
	 *	Reads a single character from the buffer
	 *
	 *	@return the character read from the buffer
	 */
	public int read () throws IOException
	{
		int output = -1;

		// A previous stream read returned -1; the end of stream sticks and no further read is
		// attempted.
		if (m_end == -1)
		{
			output = -1;
		}
		else
		{
			// time to read more data from the stream
			if (m_index == m_end)
			{
				// Refilling resets m_index to 0, so backup() after a refill can only step back
				// within the new buffer.
				readStream();
			}	// end if

			if (m_index < m_end)
			{
				// Masking with 0xFF turns a signed byte into 0..255, so a 0xFF data byte never
				// looks like the -1 end-of-stream value.
				output = ((int) m_buffer [ m_index++ ]) & 0xFF;
			}	// end if
		}	// end if

		return output;
	}	// end of read


	/**
	 *	Returns the character from the buffer at the given position
	 *	after the current read position
	 *
	 *	@param index	the character after the current read
	 *					position to return
	 *	@return the character from the buffer at the given position
	 *			after the current read position
	 */
	public int peek (int index) throws IOException
	{
		// Unlike read(), this keeps the bytes between the read position and the end, so peeking
		// ahead does not lose unread data.
		while (m_index + index >= m_end)
		{
			int available = m_end - m_index;

			readStream(index);

			if (m_index >= m_end || m_end == -1 || m_end - m_index <= available)
			{
				return -1;
			}	// end if
		}	// end while

		// This returns the raw signed byte, so bytes above 127 come back negative, unlike read().
		return m_buffer [ m_index + index ];
	}	// end of peek


	/**
	 *	Backs up the current read pointer by one character
	 */
	public void backup ()
	{
		// There is no bounds check; callers back up at most one character after a read, and never
		// right after a refill at index 0.
		m_index--;
	}


	/**
	 *	Reads a line into the line buffer. A line of text is a
	 *	sequence of characters which is terminated by an
	 *	end-of-line or carriage return character.
	 *
	 *	@return the start of the line of text the reader
	 *			encountered
	 */
	public CharArrayReference readLine () throws IOException
	{
		// reset the last errors
		clearLastParseError();

		int input = -1;
		boolean gotLine = false, beginningOfLine = true;

		m_line.clear();

		while (!gotLine)
		{
			input	= read();

			// End of stream before any character of a line means there are no more lines; a
			// partial last line is still returned.
			if (input == -1 && beginningOfLine)
			{
				// we've reached the end of this stream
				return null;
			}	// end if

			beginningOfLine = false;

			// A -1 ending a non-empty line is treated as a line terminator, so the last line needs
			// no newline.
			gotLine = PDFCharacterClasses.isEOL(input) || (input == -1);

			if (gotLine == false)
			{
				m_line.write(input);
			}	// end if
		}	// end while

		// ignore/eat the newline; leave backup() to
		// the calling method in case it needs to
		// backup more than one token
		while (gotLine)
		{
			input	= read();

			gotLine = PDFCharacterClasses.isEOL(input) && (input != -1);
		}	// end while

		// The first non-EOL character after the run of line endings is put back so the next read
		// starts on it.
		if (input != -1)
		{
			backup();
		}	// end if

		// The returned buffer is reused by the next readLine() or readWord(), so callers must copy
		// it to keep it.
		return m_line;
	}	// end of readLine


	/**
	 *	Reads a word into the line buffer. A word is a sequence of
	 *	characters which is terminated by a newline, delimiter,
	 *	or whitespace character. This method leaves the read
	 *	pointer at the <b>last character</b> of the token.
	 *
	 *	@return a CharArrayReference containing the word
	 */
	public CharArrayReference readWord () throws IOException
	{
		// reset the last errors
		clearLastParseError();

		int input;

		m_line.clear();

		skipWhitespace();

		while (true)
		{
			input = read();

			// The terminating whitespace or delimiter is put back, so the read pointer stays just
			// after the word's last character.
			if (PDFCharacterClasses.isWhitespace(input) ||
					PDFCharacterClasses.isDelimiter(input))
			{
				backup();
				break;
			}	// end if

			// LOOK: What if the token happens to contain an EOF?
			if (input == -1)
			{
				break;
			}	// end if

			m_line.write(input);
		}	// end while

		return m_line;
	}	// end of readWord


	/**
	 *	Reads the next word as a decimal integer; when it is
	 *	none, the word is kept as the last string before the
	 *	error and NumberFormatException is thrown
	 */
	public int readInt () throws IOException
	{
		CharArrayReference word = readWord();

		try
		{
			return Integer.parseInt(word.toString());
		}
		catch (NumberFormatException e)
		{
			m_lastErrorString = word.copy(true);
			throw e;
		}
	}	// end of readInt


	/**
	 *	Advances the current read position by "index" characters
	 *
	 *	@param index	the number of characters to skip
	 */
	public void skip (int index) throws IOException
	{
		if (m_index + index >= m_end)
		{
			int tmpIndex = index;

			// Subtracts the bytes still left in the current buffer; for example skipping 10 with 4
			// left needs 6 more from later refills.
			tmpIndex -= (m_end - m_index);

			m_index = m_end;

			while (tmpIndex > 0 && m_end != -1)
			{
				// time to read more data
				readStream();

				int step = Math.min(tmpIndex, Math.max(m_end, 0));

				m_index += step;

				tmpIndex -= step;
			}	// end while
		}
		else
		{
			m_index += index;
		}	// end if
	}	// end of skip


	/**
	 *	Advances the current read position until non-whitespace.
	 *	This is only for the PDF format where a character
	 *	can be either whitespace, a delimiter, or a regular
	 *	character.
	 */
	public void skipWhitespace() throws IOException
	{
		int read;

		do
		{
			read = read();
		} while (read != -1 && PDFCharacterClasses.isWhitespace(read));

		// Only a real character is put back; at end of stream there is nothing to back up over.
		if (read != -1)
		{
			backup();
		}	// end if
	}	// end of skipWhitespace


	/**
	 *	Advances the current read position to the end of the line
	 */
	public void skipLine() throws IOException
	{
		boolean gotLine = false;
		int input = -1;

		while (!gotLine)
		{
			input	= read();

			gotLine = PDFCharacterClasses.isEOL(input) || (input == -1);
		}	// end while

		// ignore/eat the newline; leave backup() to
		// the calling method in case it needs to
		// backup more than one token
		while (gotLine)
		{
			input	= read();

			gotLine = PDFCharacterClasses.isEOL(input) && (input != -1);
		}	// end while

		if (input != -1)
		{
			backup();
		}	// end if
	}	// end of skipLine


	/**
	 *	@return the last string that was read until one of
	 *			the parsing methods failed; this data
	 *			returned is valid until another parsing
	 *			method is called
	 */
	public CharArrayReference getLastStringBeforeError ()
	{
		return m_lastErrorString;
	}	// end of getLastStringBeforeError


	/**
	 *	Reads data from the input stream into the buffer
	 *	before the next token or character is to be
	 *	read again
	 */
	private void readStream() throws IOException
	{
		// time to read more data from the stream
		m_end		= m_stream.read(m_buffer);

		m_index		= 0;
	}	// end of readStream


	/**
	 *	Reads more data passed the next token or
	 *	character indicated by the given index into
	 *	the buffer from the input stream. Use of this
	 *	function is useful when examining the stream
	 *	object looking for tokens (i.e., when trying
	 *	to figure out how large the object is before
	 *	processing it)
	 *
	 *	@param	index	the index into the buffer past
	 *					the current read position
	 */
	private void readStream(int index) throws IOException
	{
		// copy the end of the buffer to the beginning
		// so to facilitate arbitrary backups ("start"
		// of the next read)
		int bytesToCopy = m_end - m_index;

		// At most "index" trailing bytes are carried over to the start of the buffer.
		if (index < bytesToCopy)
		{
			bytesToCopy = index;
		}	// end if

		if (bytesToCopy > 0)
		{
			System.arraycopy(m_buffer, m_end - bytesToCopy, m_buffer, 0, bytesToCopy);
		}	// end if

		// The read is offset past the carried bytes and limited to the remaining space, so the
		// carried bytes are kept.
		m_end		= m_stream.read(m_buffer, bytesToCopy, m_buffer.length - bytesToCopy);

		// At end of stream read() returns -1; m_end stays -1 only when no bytes were carried over.
		if (m_end == -1 && bytesToCopy > 0)
		{
			m_end	= 0;
		}	// end if

		m_end		+= bytesToCopy;

		m_index		= 0;
	}	// end of readStream


	/**
	 *	Clears the last string recorded by a failed parse
	 */
	private void clearLastParseError()
	{
		m_lastErrorString	= null;
	}	// end of clearLastParseError
}	// end of class PDFReader
