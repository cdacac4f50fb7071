/*
 * Turns a PDF input stream into text for the plain-text parsing pipeline it inherits, emitting the
 * document title as an element ahead of the body. parse first checks the reported document size
 * against a configured limit, then takes the text either from a data-cache entry or from a new
 * PdfboxReader, caching that reader's output unless bypassed. The chosen reader is kept in
 * m_reader, which the overridden read and skip drain during doParse, and parse closes it whether
 * it finishes or fails.
 */
package com.drabenix.xquery.streaming.parser.pdfbox;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.IO;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.cache.DataCache;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;
import com.drabenix.xquery.streaming.parser.text.DefaultTextModel;
import com.drabenix.xquery.streaming.parser.text.PlainTextParser;
import com.drabenix.xquery.streaming.parser.text.TextModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A thin and swift wrapper around the PdfboxReader class.
 *
 */
public class PdfboxParser extends PlainTextParser {
	/**
	 * A Properties config option that indicates the upper file-size limit in megabytes to allow for parsing.
	 * <p>
	 * Any document that wraps beyond this limit will throw an error.
	 */
	public static final QName UPPER_SIZE_LIMIT = XQueryOptions.addIntegerOption(Namespaces.TIG_URI.toString(), "upper-size-limit");

	/**
	 * A Properties config option that indicates that the data-cache reading and writing is to be ignored.
	 */
	public static final QName BYPASS_PDF_CACHE = XQueryOptions.addBooleanOption("http://www.rainingdata.com/TigerLogic/namespaces/tig", "bypass-pdf-cache");

	private InputStream m_inputStream;
	/**
	 * When true, read reports end of input at once and parse skips doParse, so only the title, if
	 * any, is emitted.
	 */
	private boolean m_skipParsing = false;
	/**
	 * Source of body characters for read and skip: the cached reader, the reader returned by the
	 * cache, or the PdfboxReader itself.
	 */
	private Reader m_reader;
	private CharArrayReference m_title;

	private static final int ONE_MEGABYTE = 1048576;

	private static final CharArrayReference CACHE_CATEGORY = new CharString("cache/pdfboxparser");

	/**
	 * Default for UPPER_SIZE_LIMIT; zero means no upper bound, since parse compares against the
	 * limit only when it is nonzero.
	 */
	private static final int UPPER_PDF_SIZE_LIMIT_MB = 0;

	@Override
	protected boolean doExtendedProfiling(QueryRuntime queryRuntime) {
		return false;
	}

	@Override
	protected void using(TextModel textModel) {
		super.using(textModel);

		textModel.hint(TextModel.Hint.BREAK_IF_NEXT_CAPITALIZED);
	}

	@Override
	protected int read(char[] ach) throws IOException {
		final int cch;
		if (m_skipParsing)
			cch = -1;
		else {
			cch = m_reader.read(ach);
			// m_streamPos is advanced by the previous call's count before m_read records this one,
			// so it marks where the chunk just returned begins; e.g. of two reads returning 100
			// then 50 characters, the second adds 100.
			m_streamPos += m_read;
			m_read = cch;
		}

		return cch;
	}

	@Override
	protected long skip(long cch) throws IOException {
		cch = m_reader.skip(cch);
		m_streamPos += (int)cch;
		m_read = (int)cch;

		return cch;
	}

	@Override
	protected void applyOptions(DefaultTextModel textModel) {
		textModel.breakAtAnyLine();
	}

	@Override
	public final void parse(QueryRuntime queryRuntime, CharArrayReference documentURI, OutputSequence output,
	InputStream input, PropertyAccessor properties, StreamingParserOptions options)
	throws IOException, TLException {
		try {
			// Limit in megabytes, zero by default.
			int upr = XQueryOptions.getIntOption(queryRuntime, UPPER_SIZE_LIMIT, UPPER_PDF_SIZE_LIMIT_MB);

			// profile may hand back a different stream, so the returned one replaces input before
			// it is stored or parsed.
			input = profile(queryRuntime, properties, input);
			begin(queryRuntime, output, documentURI, properties);
			m_inputStream = input;
			// documentSize stays empty when properties is null, and then neither the size check
			// nor the cache adjustment runs.
			final XSInteger documentSize = new XSInteger();
			if (properties != null)
				properties.getProperty(documentSize, InputSequenceProperties.DOCUMENT_SIZE);

			boolean cacheIt = !XQueryOptions.getBooleanOption(queryRuntime, BYPASS_PDF_CACHE, false);
			long existingReaderPtr = 0; // nullptr

			{
				boolean overflow = false;

				if (!documentSize.isEmpty()) {
					long checkSize = documentSize.getLongValue();
					// A reported size of zero also raises the size error. The megabyte product is
					// taken as long so large limits cannot overflow int; e.g. upr = 10 gives
					// 10485760 bytes, so a size of 10485761 throws.
					if (checkSize == 0L || (upr != 0 && checkSize > ((long)ONE_MEGABYTE) * upr))
						overflow = true;

					// A size equal to Integer.MIN_VALUE turns caching off for this document.
					cacheIt &= (checkSize != Integer.MIN_VALUE);
				}

				if (overflow)
					throw PdfboxException.sizeError(documentSize.toString(), upr + "MB");
			}

			DataCache dataCache = DataCache.getInstance();
			Reader localReader = null;
			if (cacheIt) {
				localReader = dataCache.getReader(queryRuntime, properties, CACHE_CATEGORY, documentURI, 500L, null);
			}
			if (localReader != null) {
				m_reader = localReader;

				// interpret the title from the cache
				int titleLength = m_reader.read();
				if (titleLength > 0) {
					char[] title = new char[titleLength];
					int cchRead = localReader.read(title);
					assert cchRead == titleLength : "Too little data.";
					m_title = new CharArraySequence(title);
				}
				else
					m_title = null;
			}
			else {
				PdfboxReader pdfReader = new PdfboxReader(m_inputStream);
				String title = pdfReader.getTitle();
				UnsyncStringBuffer usb = new UnsyncStringBuffer();
				if (title != null) {
					m_title = new CharString(title);
					// The title length is stored as a single char ahead of the title, e.g.
					// "Report" becomes char 6 followed by its six characters, matching what the
					// cached branch reads back.
					usb.append((char)title.length());
					usb.append(title);
				}
				else {
					m_title = null;
					// A zero length char records the absent title so the cached entry keeps the
					// same layout.
					usb.append((char)0);
				}
				if (cacheIt)
					localReader = dataCache.cache(queryRuntime, properties, CACHE_CATEGORY, documentURI, pdfReader, usb);
				else
					localReader = pdfReader;
				m_reader = localReader;
			}

			// m_title is null when neither the cache nor the PDF supplied a title, and then no
			// title element is emitted.
			if (Strings.lengthOf(m_title) > 0) {
				int depth = usesNestedItems() ? 3 : 0;
				// The title element is emitted before the body text, nested at depth 3 when nested
				// items are used; its ids come before those of the body.
				output.storeElement(m_nodeIndex.getValue(), null, queryRuntime.getNameTable().get(null, "title"), depth, null, false);
				m_nodeIndex.increment();
				output.storeText(m_nodeIndex.getValue(), m_title, depth + 1, true);
				m_nodeIndex.increment();
			}

			if (!m_skipParsing)
				doParse(queryRuntime, output, input, documentURI, properties, options);
		}
		finally {
			// Closing in finally releases the reader, and with it the PDF document when it is the
			// PdfboxReader itself, whether parsing succeeds or throws.
			IO.close(m_reader);
		}
	}

	@Override
	protected void endDocument(OutputSequence output) throws TLException {
		output.endDocument();
	}

	@Override
	public CharArrayReference getContentType() {
		return ContentType.APPLICATION_PDF;
	}
}
