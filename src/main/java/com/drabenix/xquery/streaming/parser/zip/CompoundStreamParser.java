/*
 * Reads an archive-like compound stream entry by entry and hands each entry to a parser chosen by
 * its content type. Subclasses supply the format reader through newInputStream. next() moves to
 * the next entry that match() accepts, and find() walks a '#'-separated path, going down into
 * nested archives whose parsers are composite. parseNext() then parses the current entry, or
 * continues a nested archive. m_entry, m_parser, m_compoundInputStream and m_documentURI hold the
 * current position and are shared by all of these, so next() or find() with isFirst true must come
 * before parseNext().
 */
package com.drabenix.xquery.streaming.parser.zip;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.CompositeParser;
import com.drabenix.xquery.streaming.CompoundPropertyAccessor;
import com.drabenix.xquery.streaming.LocationModel;
import com.drabenix.xquery.streaming.Parser;
import com.drabenix.xquery.streaming.ParserFactory;
import com.drabenix.xquery.streaming.parser.AbstractCompositeParser;
import com.drabenix.xquery.streaming.parser.AutoParserFactory;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class CompoundStreamParser
	extends AbstractCompositeParser
{
	public static final String NAMESPACE_URI = "http://www.tigerlogic.com/xquery/streaming/compound/";
	
	// Option to ignore everything after '#' in the start URI
	private static final QName COMPOUND_IGNORE_ANCHOR = XQueryOptions.addBooleanOption(NAMESPACE_URI, "ignore-anchor");

	// Option to force the content type used for the entries
	public static final QName TREAT_AS_CONTENT_TYPE = XQueryOptions.addStringOption(NAMESPACE_URI, "treat-as-content-type");

	// Option to limit the content types which will be actually be parsed;
	// this is a space separated list of content types
	public static final QName LIMIT_CONTENT_TYPES = XQueryOptions.addStringOption(NAMESPACE_URI, "limit-content-types");
		
	// Option to indicate that only the entry named by the anchor
	// (i.e. 'bar' in 'foo#bar') is targeted
	public static final QName SINGLE_ENTRY_TARGET = XQueryOptions.addStringOption(NAMESPACE_URI, "single-entry-target");

	// Our input stream
	private InputStream m_inputStream;
	
	// the stream that would deliver us the 'next' document
	protected CompoundInputStream m_compoundInputStream;

	// the entry we delegate to
	private CompoundStreamEntry m_entry;

	// A ParserFactory consistent with the current entry
	private ParserFactory m_parserFactory;

	// The parser instance used to get the contents
	// of the current entry
	private Parser m_parser;

	// The uri of the archive, without the anchor
	private final CharArrayReference m_collectionURI; 

	// The uri of the current streamed doc - the archive uri
	// followed by an anchor and the encoded entry name
	private final UnsyncStringBuffer m_documentURI;

	// The anchor part of the collection uri (i.e. entry
	// in the archive)
	private CharArrayReference m_anchor;

	// whether the document uri uses a plain '#' or an encoded one
	private boolean m_useAnchorChar; 

	// the index of our current entry
	private int m_index;

	// The content type we'll use with entries, if set
	private CharArrayReference m_treatAsContentType;

	// Set of content types we'll actually use to parse
	private final Set<CharArrayReference> m_limitedContentTypes;

	// if true, only the entry named by the anchor is targeted
	private boolean m_singleEntryTarget;

	/**
	 * Set by each match() call to whether the anchor equals the entry just examined, so it
	 * describes only the most recent entry.
	 */
	private boolean m_foundEntryTarget;

	/**
	 * Wraps the caller's runtime and is given the current compound stream and entry, so relative
	 * URIs can resolve against entries of the archive; every parser made in select() gets this
	 * runtime.
	 */
	private final CompoundStreamRuntime m_mutable;

	//
	// constants 
	//

	private static final String ENCODED_ANCHOR = "%23";

	/**
	 * The three properties that getProperties() lists and that getProperty() can answer.
	 */
	private static final PropertyDefinition[] PROPERTY_DEFINITIONS = {
		InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.DOCUMENT_SIZE),
		InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.LAST_UPDATE_TIME),
		InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.ORIGINAL_CONTENT_TYPE)
	};

	public CompoundStreamParser(
		QueryRuntime runtime,
		CharArrayReference collectionURI, 
		CharArrayReference treatAsContentType) 
		throws TLException
	{
		assert collectionURI != null : "ZipParser(): collectionURI is null.";

		m_mutable = new CompoundStreamRuntime(runtime);

		// nested parsers must not strip anchors themselves
		m_mutable.setOption(COMPOUND_IGNORE_ANCHOR, XSBoolean.TRUE);

		// pass the forced content type on to nested parsers
		m_mutable.setOption(TREAT_AS_CONTENT_TYPE, treatAsContentType);

		// An explicit argument wins over the runtime option, but nested parsers receive only the
		// argument, which may be null.
		m_treatAsContentType = (treatAsContentType != null) ? treatAsContentType :
			runtime.getOption(TREAT_AS_CONTENT_TYPE); 

		m_limitedContentTypes = checkForLimitedContentTypes(runtime); 

		m_singleEntryTarget = XQueryOptions.getBooleanOption(runtime, SINGLE_ENTRY_TARGET, false);

		m_foundEntryTarget = false;

		final boolean ignoreAnchor = XQueryOptions.getBooleanOption(runtime, COMPOUND_IGNORE_ANCHOR, false);

		// when ignoring the anchor, the whole uri is used as is
		// (unless a single entry is targeted)
		int anchorIndex = (ignoreAnchor && !m_singleEntryTarget) ? -1 : collectionURI.indexOf('#');

		// An anchor at index 0 (a URI starting with '#') counts as no anchor. For
		// "a.zip#b%20c.xml", anchorIndex is 5, so m_anchor becomes the decoded "b c.xml" and
		// m_collectionURI becomes "a.zip".
		if (anchorIndex > 0) {

			try {
				// A badly encoded anchor is reported as a malformed URI naming the whole
				// collection URI.
				m_anchor = URI.decode(collectionURI.getSubSequence(anchorIndex + 1, collectionURI.length()));
			}
			catch (java.net.MalformedURLException e) {

				throw  QueryIOException.malformedUri(e, collectionURI.toString());
			}

			m_collectionURI = collectionURI.getSubSequence(0, anchorIndex);
		}
		else {
			// With no usable anchor, the whole URI is kept, including any '#' left in it when the
			// anchor is ignored.
			m_collectionURI = collectionURI.copy(true);			
		}

		// A literal '#' is used only when anchors are honoured and none was given; nested parsers
		// (ignore-anchor set) and anchored URIs join entry names with "%23" instead.
		m_useAnchorChar = !ignoreAnchor && m_anchor == null;

		m_documentURI = new UnsyncStringBuffer(m_collectionURI.length()).append(m_collectionURI);

		// getNextEntry() and findEntry() pre-increment, so the first entry fetched gets index 0.
		m_index = -1; // I.e. 'pre-incremented'
	}

	public Iterator<PropertyDefinition> getProperties() {

		return new ArrayIterator<PropertyDefinition>(PROPERTY_DEFINITIONS);
	}

	/**
	 * Size and update time come from the current entry only once a parser is selected; otherwise
	 * the value is made empty. The casts assume the caller passes an XSDateTime or XSInteger for
	 * those properties.
	 */
	public void getProperty(TypedValue value, QName property) throws TLException
	{
		if (m_parser != null 
			&& property == InputSequenceProperties.LAST_UPDATE_TIME) {

			if (m_entry != null) {

				((XSDateTime)value).attach(m_entry.getTime());
			}
			else {

				value.makeEmpty();
			}
		}
		else if (property == InputSequenceProperties.ORIGINAL_CONTENT_TYPE) {

			if (m_parser != null) { // i.e we were initiated 

				value.attach(m_parser.getContentType());
			}
			else if (m_treatAsContentType == null) {

				// With no parser selected, m_documentURI still holds only the collection URI, so
				// the type is guessed from the archive's own extension; a forced type suppresses
				// the guess and leaves the value untouched.
				CharArrayReference tmp = ContentType.getContentType(AutoParserFactory.getExtension(m_documentURI, true));

				if (tmp != null) {

					value.attach(tmp);
				}
			}
		}
		else if (m_parser != null
			&& property == InputSequenceProperties.DOCUMENT_SIZE) {

			if (m_entry != null) {

				((XSInteger)value).attachLong(m_entry.getSize());
			}
			else {

				value.makeEmpty();
			}
		}			
		else {

			value.makeEmpty();
		}		
	}

	public boolean isIterative()
	{
		return false;
	}

	
	
	public final boolean isReusable()
	{
		return false;
	}

	/**
	 * Needs a prior next() or find() to set m_entry and the compound stream. It parses with
	 * m_mutable and m_documentURI rather than the passed runtime and URI, which serve only to name
	 * the archive in error messages.
	 */
	public void parseNext(
		QueryRuntime runtime,
		CharArrayReference documentURI,
		OutputSequence output,
		InputStream stream,
		PropertyAccessor properties,
		StreamingParserOptions options)
		throws IOException, TLException
	{
		assert stream == m_inputStream :
			"ZipParser::parse(): inconsistent streams.";

		final CharArrayReference collectionURI = documentURI;

		try {

			assert(m_compoundInputStream != null);
			assert(m_entry != null);

			// m_mutable may wrap the single-entry runtime ParserProvider.next() passed for an
			// anchored uri ("a.zip#b.xml") rather than this one.

			doParseNext(m_mutable,
				m_documentURI,
				output,
				m_compoundInputStream.asInputStream(),
				new CompoundPropertyAccessor(this, properties),
				StreamingParserOptions.unfiltered(options));
		}
		catch (ZipCorruptedException e) {

			// The two archive-specific failures are caught before the general Exception handler,
			// so they keep their own error kinds; anything else becomes a stream error.
			throw ZipException.zipCorrupted(collectionURI.toString());
		}
		catch (ZipEncryptedException e) {

			throw ZipException.zipEncrypted(collectionURI.toString());
		}
		catch (Exception e) {

			throw QueryIOException.streamError(e);
		}
		finally {

			// m_entry is null at the end of the archive;
			// then the exhausted stream is dropped

			if (m_entry == null) { // i.e. no more entries

				assert m_compoundInputStream != null;

				m_compoundInputStream = null;
			}
		}
	}

	/**
	 * When the current entry is itself a nested archive, the deepest URI (that of the nested
	 * parser's entry) is reported.
	 */
	public final CharArrayReference getDocumentURI()
	{
		CharArrayReference documentURI;

		if (m_parser != null
			&& m_parser.isComposite())
		{
			documentURI = ((CompositeParser)m_parser).getDocumentURI();
		}
		else {

			documentURI = m_documentURI;
		}

		return documentURI;
	}

	public boolean find(
		QueryRuntime runtime, 
		CharArrayReference documentURI,
		CharArrayReference path,
		InputStream stream, 
		PropertyAccessor properties,
		StreamingParserOptions options,
		boolean isFirst)
		throws IOException, TLException
	{
		if (isFirst) {

			// Any stream from a previous pass is dropped and replaced by one over the new input,
			// and m_mutable is pointed at it.
			if (m_compoundInputStream != null) {

				m_compoundInputStream = null;
			}

			m_inputStream = stream;

			m_compoundInputStream = newInputStream(m_inputStream, options);

			m_mutable.update(m_compoundInputStream);
		}

		assert m_inputStream == stream :
			"ZipParser::next(): inconsistent streams.";

		// Each '#' segment names an entry in the current stream. For "a.zip#b.xml", archivePath is
		// "a.zip" and name is "b.xml": "a.zip" is searched for first and, if its parser is
		// composite, "b.xml" is then searched inside it.
		int i = path.indexOf('#');

		CharArrayReference name = path;

		while (i != -1) {

			final CharArrayReference archivePath = name.getSubSequence(0, i);

			name = name.getSubSequence(i + 1, name.length());

			m_entry = findEntry(archivePath);

			if (m_entry == null) {				

				return false;
			}

			// With first true the suffix is appended without trimming, so each level adds its
			// segment to the URI.
			updateDocumentURI(true);

			m_parser = select(runtime, m_entry, options.getNodeLevelFilter());

			if (m_parser.isComposite()) {

				// Descends: later searches read the entry's own contents as a new compound stream.
				m_inputStream = m_entry.getInputStream();

				m_compoundInputStream = newInputStream(m_inputStream, options);
			}
			else {

				// A non-composite entry ends the descent, and the rest of the path is searched in
				// the current stream.
				break;
			}

			i = name.indexOf('#');
		}

		m_entry = findEntry(name); // name is everything after the last '#'

		if (m_entry != null) {

			updateDocumentURI(true);

			m_parser = select(runtime, m_entry, options.getNodeLevelFilter());

			return true;
		}

		return false;
	}

	/**
	 * Advances to the next document, first inside a nested archive if the current parser is
	 * composite and only then among this stream's entries. It returns false with m_entry null once
	 * the stream is exhausted.
	 */
	public boolean next(
		QueryRuntime runtime, 
		CharArrayReference documentURI,
		InputStream stream, 
		PropertyAccessor properties,
		StreamingParserOptions options,
		boolean isFirst)
		throws IOException, TLException
	{
		if (isFirst) {

			if (m_compoundInputStream != null) {

				m_compoundInputStream = null;
			}

			m_inputStream = stream;

			m_compoundInputStream = newInputStream(m_inputStream, options);

			m_mutable.update(m_compoundInputStream);
		}

		boolean innerStream = false;

		assert m_inputStream == stream :
			"ZipParser::next(): inconsistent streams.";

		if (m_parser != null
			&& m_parser.isComposite()) 
		{
			assert(m_mutable.getQueryRuntime() == runtime);

			// The nested parser gets m_mutable and this object as its property accessor, so entry
			// properties are answered here.
			if (((CompositeParser) m_parser).next(m_mutable, 
				documentURI, 
				m_compoundInputStream.asInputStream(), 
				this,
				StreamingParserOptions.SERIAL_ACCESS,
				isFirst)) 
			{
				updateDocumentURI(false);

				return true;
			}

			// The nested archive is exhausted; clearing the parser makes the code below move on to
			// the next outer entry.
			m_parser = null;
		}
		
		m_entry = getNextEntry();

		while (m_entry != null) {

			updateDocumentURI(false);

			QueryRuntime localRuntime;

			// When match() has just found the anchored entry, its parser is selected under a
			// runtime that switches single-entry targeting off.
			if (m_singleEntryTarget
				&& m_foundEntryTarget) {

				localRuntime = createSingleEntryTargetQueryRuntimeWrapper(runtime, XSBoolean.FALSE);
			}
			else {

				localRuntime = runtime;
			}

			m_parser = select(localRuntime, m_entry, options.getNodeLevelFilter());

			if (m_parser.isComposite()) {

				assert(localRuntime == runtime);

				// isFirst is true because a fresh nested archive is starting; a nested archive
				// with no usable entries is skipped and the loop moves to the next outer entry.
				if (((CompositeParser) m_parser).next(localRuntime,
					m_documentURI,
					m_compoundInputStream.asInputStream(), 
					this, 
					StreamingParserOptions.SERIAL_ACCESS,
					true))
				{
					innerStream = true;

					break;
				}
			}
			else {

				innerStream = true;

				break;
			}

			m_entry = getNextEntry();
		}
		
		return innerStream;
	}

	/**
	 * Parses the current entry with serial access whatever options were passed, wrapping the
	 * properties so this object answers entry-level ones.
	 */
	protected void doParse(
		QueryRuntime runtime, 
		CharArrayReference documentURI,
		OutputSequence output,
		InputStream stream,
		PropertyAccessor properties,
		StreamingParserOptions options)
		throws IOException, TLException
	{
		m_parser.parse(
			runtime,
			documentURI,
			output,
			stream,
			new CompoundPropertyAccessor(this, properties),
			StreamingParserOptions.SERIAL_ACCESS);
	}

	protected void doParseNext(
		QueryRuntime runtime,
		CharArrayReference documentURI,
		OutputSequence output,
		InputStream stream,
		PropertyAccessor properties,
		StreamingParserOptions options)
		throws IOException, TLException
	{
		// nested archives continue their own iteration,
		// plain entries are parsed directly
		if (m_parser.isComposite()) {

			((CompositeParser)m_parser).parseNext(
				runtime,
				documentURI,
				output,
				stream,
				properties,
				options);
		}
		else {

			m_parser.parse(
				runtime,
				documentURI,
				output,
				stream,
				properties,
				options);		
		}
	}

	/**
	 * Rebuilds m_documentURI as the collection URI, a separator ('#' or "%23"), then the entry
	 * name encoded by URI.encodeFully, or the anchor as stored when single-entry targeting has a
	 * non-empty anchor. With first false, the previous suffix is cut back to the collection URI
	 * first.
	 */
	private void updateDocumentURI(
		boolean first)
	{
		assert (m_entry != null) : 
			"m_entry is null - this method should not have been called in this instance.";

		assert (m_documentURI.length() >= m_collectionURI.length());

		CharArrayReference anchor;

		if (m_singleEntryTarget
			&& Strings.lengthOf(m_anchor) != 0) {

			anchor = m_anchor;
		}
		else {

			anchor = URI.encodeFully(m_entry.getName());
		}

		if (!first) {

			m_documentURI.deleteLast(m_documentURI.length() - m_collectionURI.length());
		}

		if (m_useAnchorChar) {

			m_documentURI.append('#');
		}
		else {

			m_documentURI.append(ENCODED_ANCHOR);
		}

		m_documentURI.append(anchor);
	}

	/**
	 * Supplies the format-specific reader over the raw stream.
	 */
	protected abstract CompoundInputStream newInputStream(
		InputStream stream, 
		StreamingParserOptions options);

	// Hook for subclasses that need the stream and the entry index
	// to fetch the next entry
	protected CompoundStreamEntry getNextEntry(
		CompoundInputStream stream, 
		int index)
		throws IOException
	{
		// The default ignores both parameters and reads from the field.
		return m_compoundInputStream.getNextEntry();
	}

	protected CompoundStreamEntry getNextEntry()
		throws IOException
	{
		assert(m_compoundInputStream != null) : 
			"ZipParser::getNextEntry(): m_zipInputStream is null.";


		// m_index grows for every entry fetched, including entries match() rejects.
		CompoundStreamEntry entry = getNextEntry(m_compoundInputStream, ++m_index);

		while (entry != null 
			&& !match(entry)) {

			entry = getNextEntry(m_compoundInputStream, ++m_index);
		}

		return entry;
	}

	/**
	 * Reads forward from the current position and consumes entries, so a path segment is only
	 * found if it comes after the entries already read.
	 */
	protected CompoundStreamEntry findEntry(CharArrayReference path)
		throws IOException
	{
		assert(m_compoundInputStream != null) : 
			"ZipParser::getNextEntry(): m_zipInputStream is null.";

		CompoundStreamEntry entry = getNextEntry(m_compoundInputStream, ++m_index);

		// A named entry is accepted even if match() rejects it; with an anchor, any entry that
		// match() accepts also stops the search, not only the named one.
		while (entry != null 
			&& !(m_anchor != null && match(entry))
			&& !entry.getName().equals(path)) {

			entry = getNextEntry(m_compoundInputStream, ++m_index);
		}

		return entry;
	}

	/**
	 * With no anchor, every non-directory entry matches. With anchor "b.xml", only the entry named
	 * "b.xml" does. For an anchor such as "inner.zip#x.xml", the part before '#' ("inner.zip")
	 * also matches. Single-entry targeting requires an anchor, and a content-type limit is applied
	 * last.
	 */
	private boolean match(CompoundStreamEntry entry)
	{
		final CharArrayReference name = entry.getName();

		CharArrayReference foldername = null;

		if (m_anchor != null)
		{
			int i = m_anchor.indexOf('#');
			if (i > 0)
			{
				foldername = m_anchor.getSubSequence(0, i);
			}
		}

		m_foundEntryTarget = m_anchor != null && m_anchor.equals(name);

		boolean matched = m_foundEntryTarget
			|| !entry.isDirectory()
			&& (m_anchor == null
			|| m_anchor.equals(name)
			|| foldername != null
			&& foldername.equals(name));

		if (m_singleEntryTarget) {

			// Single-entry targeting rejects every entry when no anchor was given.
			matched &= m_anchor != null; // i.e one having an entry name after '#'
		}

		if (matched && m_limitedContentTypes != null) {

			// Only exact members of the limit set pass, so an entry whose type is null or unlisted
			// is skipped.
			matched = m_limitedContentTypes.contains(entry.getContentType());
		}

		return matched;
	}

	//
	// helpers
	//

	protected final CharArrayReference getCollectionURI() {

		return m_collectionURI;
	}

	/**
	 * Strips the leading separator from the document URI suffix (three characters for "%23", one
	 * for '#') and decodes the rest. For "a.zip%23b.xml" the result is "b.xml".
	 */
	protected final CharArrayReference getEntryName()
	{
		final CharArrayReference fullName = m_documentURI.getSubSequence(m_collectionURI.length(), m_documentURI.length());

		final CharArrayReference result;

		if (Strings.startsWith(fullName, ENCODED_ANCHOR)) {

			result = fullName.getSubSequence(ENCODED_ANCHOR.length(), fullName.length());
		}
		else {

			result = fullName.getSubSequence(1, fullName.length());
		}

		CharArrayReference decoded;

		try {

			decoded = URI.decode(result);
		}
		catch (java.net.MalformedURLException e) {

			assert(false) : "We generate the URL, so this would be a bug.";

			decoded = result;
		}

		return decoded;
	}

	/**
	 * -1 when there is no current entry.
	 */
	protected final long getEntrySize()
	{
		return m_entry != null ? m_entry.getSize() : -1;		
	}

	protected final long getCompressedEntrySize()
	{
		return m_entry != null ? m_entry.getCompressedSize() : -1;
	}

	/**
	 * Points m_mutable at the runtime and entry, then picks a type in this order: the forced type,
	 * the type of the entry name's extension, and finally BINARY. If no factory handles that type,
	 * the binary factory is used.
	 */
	protected Parser select(
		QueryRuntime runtime,
		CompoundStreamEntry entry,
		LocationModel model)
		throws TLException
	{
		m_mutable.target(runtime);

		m_mutable.update(entry);

		CharArrayReference treatAsContentType = m_treatAsContentType;

		if (treatAsContentType == null) {

			treatAsContentType = AutoParserFactory.getExtension(entry.getName(), true);
			treatAsContentType = ContentType.getContentType(treatAsContentType);
		}

		if (treatAsContentType == null) {

			treatAsContentType = ContentType.BINARY;
		}

		// See if some provider can deal with this one, otherwise fall back to binary.
		ParserFactory factory = runtime.getParserFactory(treatAsContentType);

		if (factory == null) {

			// e.g. .jpg case

			factory = runtime.getParserFactory(ContentType.BINARY);
		}

		// The previous parser is kept only if it comes from the same factory and reports itself
		// reusable; new parsers are built on m_mutable and m_documentURI.
		if (factory != m_parserFactory
			|| m_parser == null
			|| !m_parser.isReusable()) {

			m_parserFactory = factory;
			m_parser = factory.newParser(m_mutable, m_documentURI, treatAsContentType);
		}

		return m_parser;
	}

	/**
	 * Maps a suffix to a base type: "application/foo+xml" gives TEXT_XML and "x+binary" gives
	 * BINARY; anything else, or null, gives null.
	 */
	protected static CharArrayReference getTreatAsContentType(
			CharArrayReference treatAsContentType)
	{
		CharArrayReference result = null;

		if (treatAsContentType != null) {

			if (Strings.endsWith(treatAsContentType, "+xml")) {

				result = ContentType.TEXT_XML;
			}
			else if (Strings.endsWith(treatAsContentType, "+binary")) {

				result = ContentType.BINARY;
			}
		}

		return result;
	}

	/**
	 * Splits the option on whitespace: "text/xml  image/png" gives {"text/xml", "image/png"}. A
	 * missing option returns null, meaning no filtering, while an option of only whitespace gives
	 * an empty set that rejects every entry.
	 */
	private static Set<CharArrayReference> checkForLimitedContentTypes(
			QueryRuntime runtime)
	{
		final CharArrayReference list = runtime.getOption(LIMIT_CONTENT_TYPES);

		Set<CharArrayReference> result;

		if (list != null) { 

			result = new HashSet<CharArrayReference>();

			final int length = list.length();

			for (int i = 0; i < length; i++) {

				// skip white space
				if (CharacterClasses.isWhitespace(list.charAt(i))) {
					continue;
				}

				int start = i;

				i++;

				// advance to white space
				while (i < length
					&& !CharacterClasses.isWhitespace(list.charAt(i))) {

					i++;
				}

				result.add(list.getSubSequence(start, i));
			}
		}
		else {

			result = null;
		}

		return result;
	}
	
	/**
	 * Returns a new runtime layered over qr, with the single-entry-target option set to value.
	 */
	static public QueryRuntime createSingleEntryTargetQueryRuntimeWrapper(QueryRuntime qr, XSBoolean value)
	{
		CompoundStreamRuntime qrWrapper = new CompoundStreamRuntime(qr);
		
		qrWrapper.setOption(SINGLE_ENTRY_TARGET, value);
		
		return qrWrapper;
	}
}
