package com.drabenix.xquery.streaming.parser.pdf;

import com.drabenix.util.io.BufferedOverflowInputStream;
import com.drabenix.util.io.BufferedOverflowOutputStream;
import com.drabenix.xquery.streaming.parser.pdf.filter.PDFFilter;
import com.drabenix.xquery.streaming.parser.pdf.filter.PDFFilterFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 *	This class wraps a stream for better access to the data.
 *	The raw PDF stream data is written to it and later
 *	decoded through the filters named in its dictionary.
 */
public class PDFStream extends PDFObject
{
	//
	// MEMBERS
	//

	/**
	 *	The dictionary which precedes this stream
	 */
	private PDFDictionary m_dict;

	/**
	 *	The filters to apply to the stream, later
	 */
	private List<PDFFilter> m_filters;

	/**
	 *	The output stream to which data is being written
	 */
	private BufferedOverflowOutputStream m_outputStream;

	/**
	 *	The input stream holding the decoded data
	 */
	private BufferedOverflowInputStream m_inputStream;

	/**
	 *	The parameters used for the pending filters
	 *	(i.e., DecodeParms) if any
	 */
	private PDFDictionary m_params;

	/**
	 *	True when the stream has been decoded
	 */
	private boolean m_isDecoded;


	//
	// METHODS
	//

	/**
	 *	Constructs a PDFStream object
	 *
	 *	@param dict	the dictionary preceding this stream in the
	 *				PDF document
	 */
	public PDFStream (PDFDictionary dict)
	{
		// 256 is passed to PDFObject as this object's type value.
		super(256);

		assert (dict != null)
			: "PDFStream::<init>: dict is null";

		m_dict = dict;

		m_filters = new ArrayList<PDFFilter>();
		setFilters(m_dict);

		// so we don't alloc unnecessary buffers
		boolean needsPredictor = false;

		// check to see if we need to correct
		// for any predictor functions if we find
		// some in the filter defs
		PDFObject parms = m_dict.get(PDFName.DECODE_PARMS);
		if (parms instanceof PDFArray)
		{
			PDFArray parmsArray = (PDFArray) parms;
			parms = null;
			for (int i = 0; i < parmsArray.size() && parms == null; i++)
			{
				if (parmsArray.get(i) instanceof PDFDictionary)
				{
					parms = parmsArray.get(i);
				}	// end if
			}	// end for
		}	// end if
		m_params	=
			(PDFDictionary) parms;

		// A Predictor value greater than 1 means predictor decoding is needed, and then no output
		// buffer is allocated.
		if (m_params != null)
		{
			PDFInteger type =
				(PDFInteger) m_params.get(PDFName.PREDICTOR);

			if (type != null)
			{
				needsPredictor = type.getValue() > 1;
			}	// end if
		}	// end if

		// Without a buffer, write() and flush() drop all data, so a predicted stream collects
		// nothing.
		if (!needsPredictor)
		{
			m_outputStream = new BufferedOverflowOutputStream();
		}	// end if
	}	// end of constructor


	/**
	 *	Frees any memory associated with this pdf objects
	 */
	public void release()
	{
		m_dict.release();

		m_dict = null;

		m_filters.clear();
		m_filters = null;
	}	// end of release


	/**
	 *	Writes to this stream.
	 *
	 *	@param buffer	the data to be written
	 */
	public void write (byte[] buffer) throws IOException
	{
		write(buffer, 0, buffer.length);
	}

	/**
	 *	Writes to this stream.
	 *
	 *	@param buffer	the data to be written
	 *	@param offset	the start offset in the data
	 *	@param len		the number of bytes that are written
	 */
	public void write (byte[] buffer, int offset, int len) throws IOException
	{
		if (m_outputStream != null)
		{
			m_outputStream.write(buffer, offset, len);
		}	// end if
	}

	/**
	 *	Flushes this stream.
	 */
	public void flush() throws IOException
	{
		if (m_outputStream != null)
		{
			m_outputStream.flush();
		}	// end if
	}


	/**
	 *	Decodes the stream
	 */
	public void decode() throws IOException
	{
		if (!m_isDecoded)
		{
			BufferedOverflowInputStream in =
				new BufferedOverflowInputStream(m_outputStream);
			BufferedOverflowOutputStream out =
				new BufferedOverflowOutputStream();

			for (PDFFilter filter : m_filters)
			{
				if (filter != null)
				{
					// A null filter in the list is skipped, but the data is still moved through a
					// new pair of streams.
					filter.decode(in, out, m_params);
				}	// end if

				in = new BufferedOverflowInputStream(out);
				out = new BufferedOverflowOutputStream();
			}	// end for

			// m_isDecoded is never set here, so every call to decode() runs all the filters again.
			m_inputStream = in;
		}	// end if
	}	// end of decode


	/**
	 *	@return the decoded input stream
	 */
	public InputStream getDecodedStream ()
	{
		return m_inputStream;
	}	// end of getDecodedStream


	/**
	 *	Adds a filter to the queue to be applied to the
	 *	input data
	 *
	 *	@param filter	the filter to apply
	 */
	public void addFilter (PDFFilter filter)
	{
		if (filter != null)
		{
			m_filters.add(filter);
		}	// end if
	}	// end of addFilter


	/**
	 *	@return a string representation of the functionality
	 *			of this object: PDFStream
	 */
	public String toString ()
	{
		return super.toString() + m_dict.toString();
	}	// end of toString


	/**
	 *	Sets the filter to apply for this stream
	 *
	 *	@param dict	the dictionary that follows this stream
	 *				and holds the filter definitions
	 */
	private void setFilters(PDFDictionary dict)
	{
		assert (dict != null)
			: "PDFStream::setFilters(): dict is null.";

		PDFObject filters =
			dict.get(PDFName.getName(PDFStandardNames.FILTER));

		// an unfiltered stream has no Filter entry
		if (filters == null)
		{
			return;
		}	// end if

		// Type value 64 marks a PDFArray; a Filter entry can be a single name or an array of
		// names.
		if (filters.is(64))
		{
			PDFArray array = (PDFArray) filters;
			int max = array.size();

			for (int i = 0; i < max; i++)
			{
				addFilter(
					PDFFilterFactory.createFilter((PDFName)array.get(i)));
			}	// end for
		}
		else
		{
			addFilter(PDFFilterFactory.createFilter((PDFName)filters));
		}	// end if
	}	// end of setFilters
}	// end of class PDFStream
