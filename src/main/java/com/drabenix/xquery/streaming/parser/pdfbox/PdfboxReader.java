package com.drabenix.xquery.streaming.parser.pdfbox;

import com.drabenix.error.TLException;
import com.drabenix.util.io.IO;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;

import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.util.PDFTextStripper;

/**
 * A basic PDF to text reader that uses the popular <i>pdfbox</i> 3rd party library.
 */

public class PdfboxReader extends Reader {
	/**
	 * Construct the reader over the given PDF stream.
	 * 
	 * @param stream
	 *        Stream to handle.
	 */
	public PdfboxReader(InputStream stream) throws IOException, TLException {

		initReader(stream);
	}

	/**
	 * @see java.io.Reader#read(char[], int, int)
	 */
	public int read(char[] ach, int off, int len) throws IOException {
		int ret = 0;
		// Characters left in the current batch; zero when no batch has been loaded yet.
		int textLength = m_textData != null ? m_textData.length() - m_readOffset : 0;
		if (textLength <= 0) {
			// Loads the next 20 pages when the buffer is used up; true means the document is
			// finished, so -1 ends the stream.
			if (readNextBatchOfPages())
				return -1;
			else
				textLength = m_textData.length() - m_readOffset;
		}
		if (textLength > 0 && m_textData != null) {
			if (len <= textLength) {
				ret = len;
				m_textData.getChars(m_readOffset, m_readOffset + ret, ach, off);
				m_readOffset += len;
			}
			else {
				ret = textLength;
				m_textData.getChars(m_readOffset, m_readOffset + textLength, ach, off);
				m_readOffset += textLength;
				// Recurses into the next batch to fill the rest of the request; a -1 there is
				// ignored so the chars already copied are still returned.
				int more = read(ach, off + textLength, len - textLength);
				if (more > 0)
					ret += more;
			}
		}
		return ret;
	}

	/**
	 * @see java.io.Reader#skip(long)
	 */
	public long skip(long cch) throws IOException {
		if (m_skip == null)
			m_skip = new char[2048];
		int length = 0;
		long skipped = 0;
		// Stops when read returns -1 or the count is used up; returns how many chars were actually
		// skipped.
		for (; length >= 0 && cch > 0; cch -= length) {
			length = read(m_skip, 0, (int)Math.min(m_skip.length, cch));
			if (length > 0)
				skipped += length;
		}
		return skipped;
	}

	/**
	 * @see java.io.Reader#close()
	 */
	@Override
	public void close() {
		closeWriter();
		closeDocument();
	}

	/**
	 * Return document title.
	 */
	public String getTitle() {
		return m_information != null ? m_information.getTitle() : null;
	}

	/**
	 * Return document author.
	 */
	public String getAuthor() {
		return m_information != null ? m_information.getAuthor() : null;
	}

	/**
	 * Init pdf reader.
	 */
	private void initReader(InputStream inputStream) throws IOException, TLException {
		try {
			if (inputStream != null) {
				m_inputStream = inputStream;

				m_pdfParser = new PDFParser(m_inputStream);
				m_pdfParser.parse();

				m_cosDocument = m_pdfParser.getDocument();
				if (m_cosDocument != null) {
					m_pdDocument = new PDDocument(m_cosDocument);
					m_information = m_pdDocument.getDocumentInformation();
					m_numberOfPage = m_pdDocument.getNumberOfPages();
					m_pdfTextStripper = new PDFTextStripper();

					// Decryption runs after the page count and stripper are set up, with the empty
					// password only.
					if (m_pdDocument.isEncrypted())
						// Just try using the empty password and move on
						m_pdDocument.decrypt("");
				}
			}
		}
		catch (IOException exception) {
			resetVars();

			/*
			 * An IOException reporting a missing 'endstream' is reported as a corrupt PDF; any other IOException
			 * is passed on unchanged.
			 */
			String message = exception.getMessage();
			// Only the missing endstream case becomes a corrupt-PDF error; other IOExceptions keep
			// their type.
			if (message != null && message.contains("expected='endstream' actual=''"))
				throw PdfboxException.corrupt(exception);
			else
				throw exception;
		}
		catch (Exception exception) {
			// Any non-IO failure during setup, after cleanup, becomes an initialization error
			// wrapping the cause.
			resetVars();
			throw PdfboxException.initReaderError(exception);
		}
	}

	/**
	 * Get next batch of pages, and return whether the end of the document was reached.
	 */
	public boolean readNextBatchOfPages() throws IOException {
		boolean atEndOfDocument = false;
		try {
			if (m_currentStartPage < m_numberOfPage) {
				// this is set to 1 based
				m_pdfTextStripper.setStartPage(m_currentStartPage + 1);

				if (m_currentStartPage + BATCH_SIZE < m_numberOfPage)
					m_pdfTextStripper.setEndPage(m_currentStartPage + BATCH_SIZE);
				else
					m_pdfTextStripper.setEndPage(m_numberOfPage);

				// Each batch gets fresh writers so m_textData holds only this batch's text.
				closeWriter();
				m_stringWriter = new StringWriter();
				// we need to buffer it
				m_bufferedWriter = new BufferedWriter(m_stringWriter);

				// write the text of this batch of pages
				m_pdfTextStripper.writeText(m_pdDocument, m_bufferedWriter);
				m_bufferedWriter.flush();
				m_textData = m_stringWriter.getBuffer();
				m_readOffset = 0;
				m_currentStartPage += BATCH_SIZE;
			}
			else {
				atEndOfDocument = true;
				close();
			}
		}
		catch (NoClassDefFoundError e1) {
			atEndOfDocument = true;
			close();
		}
		catch (Exception e) {
			// a strange exception occurred, stop trying to get more pages
			atEndOfDocument = true;
			close();
		}

		return atEndOfDocument;
	}

	private void closeWriter() {
		try {
			if (m_bufferedWriter != null) {
				m_bufferedWriter.close();
				m_bufferedWriter = null;
			}

			if (m_stringWriter != null) {
				m_stringWriter.close();
				m_stringWriter = null;
			}
		}
		catch (Exception exception) {}
	}

	private void closeDocument() {

		try {
			m_textData = null;

			if (m_cosDocument != null) {
				m_cosDocument.close();
				m_cosDocument = null;
			}

			if (m_pdDocument != null) {
				m_pdDocument.close();
				m_pdDocument = null;
			}

			if (m_pdfTextStripper != null) {
				m_pdfTextStripper.resetEngine();
				m_pdfTextStripper = null;
			}

			if (m_pdfParser != null) {
				m_pdfParser.clearResources();
				m_pdfParser = null;
			}
		}
		catch (Exception exception) {}

	}

	private void resetVars() {
		closeWriter();
		// Closes the input stream this reader was given, which the caller can then no longer use.
		IO.close(m_inputStream);
		closeDocument();

		m_currentStartPage = 0;
		m_readOffset = 0;
		m_numberOfPage = 0;
		m_inputStream = null;
		m_information = null;
	}

	private InputStream m_inputStream;
	private char[] m_skip;

	private PDFParser m_pdfParser;
	private PDDocument m_pdDocument;
	private COSDocument m_cosDocument;
	private PDFTextStripper m_pdfTextStripper;

	private int m_numberOfPage;
	private static final int BATCH_SIZE = 20;
	private int m_currentStartPage;

	private StringWriter m_stringWriter;
	private BufferedWriter m_bufferedWriter;
	private StringBuffer m_textData;
	private int m_readOffset;

	private PDDocumentInformation m_information;

}
