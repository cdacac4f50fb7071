package com.drabenix.xquery.streaming.parser;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.framework.parser.ParserRegistry;
import com.drabenix.xquery.semantic.SemanticInfo;
import com.drabenix.xquery.streaming.Parser;
import com.drabenix.xquery.streaming.ParserFactory;

/**
 * This is the basic implementation of ParserFactory. It will handle choosing
 * the correct parser factory based on the file's extension as well as
 * providing the AutoParser object itself.
 */
public class AutoParserFactory implements ParserFactory {

	/** The shared instance of this factory. */
	private static final AutoParserFactory INSTANCE = new AutoParserFactory();

	/** A constant reference to the default extension (*). */
	private static final CharArrayReference DEFAULT_EXTENSION = new CharString(
			"*");

	@Override()
	public boolean isAggregated() {
		return true;
	}

	@Override()
	public boolean modelsConcept(SemanticInfo info) {
		return true;
	}

	@Override()
	public Parser newParser(QueryRuntime qr, CharArrayReference documentURI,
			CharArrayReference contentType) throws TLException {
		return new AutoParser(documentURI, contentType);
	}

	@Override()
	public CharArrayReference simpleName(CharArrayReference contentType) {
		// parsers cannot be accessed this way.
		return CharArrayReference.NULL_REFERENCE;
	}

	/**
	 * Gets an instance of this class.
	 * 
	 * @return The instance of the factory.
	 */
	public static AutoParserFactory getInstance() {

		return INSTANCE;

	}

	/**
	 * Looks up the parser factory based on the file's extension.
	 * 
	 * @param qr
	 *            The QueryRuntime.
	 * @param uri
	 *            The file URI.
	 * @return The parser factory.
	 */
	public static ParserFactory getParserFactory(QueryRuntime qr,
			CharArrayReference uri) {

		return getParserFactory(qr, uri, false);

	}

	/**
	 * Looks up the parser factory based on the file's extension.
	 * 
	 * @param qr
	 *            The QueryRuntime.
	 * @param uri
	 *            The file URI.
	 * @param ignoreFragment
	 *            Whether or not to ignore fragments in the extension definition
	 * @return The parser factory.
	 */
	public static ParserFactory getParserFactory(QueryRuntime qr,
			CharArrayReference uri, boolean ignoreFragment) {

		ParserFactory pf = null;
		// A null URI leaves ext null, so the first lookup is made with a null extension before
		// falling back to the default.
		CharArrayReference ext = (uri != null) ? getExtension(uri,
				ignoreFragment) : null;
		if (ext != null) {

			// Extensions are matched in lower case, so "XML" and "xml" find the same factory.
			ext = Strings.toLowerCase(ext);

		}
		ParserRegistry parserRegistry = qr.getXQueryEngine()
				.getParserRegistry();
		try {

			// The lookup finishes before the finally block releases ext, so the registry only sees
			// the reference while it is still held.
			pf = parserRegistry.lookupByExtension(ext);

			// If no parser factory was found for the given extension, attempt
			// to find one for the default extension
			if (pf == null) {
				// The "*" entry serves as the catch-all factory when nothing is registered for the
				// actual extension.
				pf = parserRegistry.lookupByExtension(DEFAULT_EXTENSION);
			}

			return pf;
		} finally {
			// Both getExtension and toLowerCase hand back a reference this method owns, so it is
			// always released here, even when the lookup throws.
			if (ext != null) {

				ext.release();
				ext = null;

			}

		}
	}

	/**
	 * Parses the file extension from the file's URI.
	 * 
	 * @param uri
	 *            The file's URI.
	 * @return The file's extension.
	 */
	public static CharArrayReference getExtension(CharArrayReference uri) {

		return getExtension(uri, false);

	}

	/**
	 * Parses the file extension from the file's URI.
	 * 
	 * @param uri
	 *            The file's URI.
	 * @param ignoreFragment
	 *            Whether or not fragments should be ignored.
	 * @return The file's extension.
	 */
	public static CharArrayReference getExtension(CharArrayReference uri,
			boolean ignoreFragment) {

		if (uri != null) {

			try {

				int query = Strings.lastIndexOf(uri, '?');
				int fragment = ignoreFragment ? -1 : Strings.lastIndexOf(uri,
						'#');

				// A '?' or '#' at index 0 is not treated as a delimiter. When both appear, the
				// earlier one ends the path, so "a.xml?x#y" yields "a.xml".
				if (query > 0 && fragment > 0) {

					uri = uri.getSubSequence(0, Math.min(query, fragment));

				} else if (query > 0) {

					uri = uri.getSubSequence(0, query);

				} else if (fragment > 0) {

					uri = uri.getSubSequence(0, fragment);

				} else {

					// This copy gives the finally block something of its own to release in every
					// branch, so the caller's uri is never released.
					uri = uri.copy(false);

				}

				int first = Strings.lastIndexOf(uri, '.');

				// A dot at index 0 gives no extension, so ".profile" maps to "*". A trailing dot,
				// as in "a.", gives an empty extension.
				return (first > 0) ? uri.getSubSequence(first + 1, uri.length())
						: DEFAULT_EXTENSION;

			} finally {

				uri.release();
				uri = null;

			}

		}

		// A null URI maps to the default "*" extension.
		return DEFAULT_EXTENSION;

	}
}
