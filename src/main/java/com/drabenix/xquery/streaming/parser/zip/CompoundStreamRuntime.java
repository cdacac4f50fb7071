package com.drabenix.xquery.streaming.parser.zip;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.MutableQueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.streaming.InputStreamDescriptor;
import com.drabenix.xquery.streaming.ParserProvider;
import com.drabenix.xquery.streaming.parser.AutoParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CompoundStreamRuntime
	extends MutableQueryRuntime
{
	private CompoundInputStream m_compoundInputStream;
	
	private CompoundStreamEntry m_compoundStreamEntry;

	private final UnsyncStringBuffer m_buffer = new UnsyncStringBuffer();
	
	private int m_bufferBase;
		
	public CompoundStreamRuntime(
		QueryRuntime runtime)
	{
		super(runtime);
	}

	public CharArrayReference getBaseURI() {

		// no base URI of its own

		return null;
	}

	/**
	 * An entry of the archive is parsed with automatic content detection; anything else goes to
	 * the wrapped runtime.
	 */
	public void read(CharArrayReference uri, OutputSequence writer)
	    throws IOException, TLException
	{
		InputStream stream = getLocalStream(uri);

		if (stream != null) {

			ParserProvider provider = new ParserProvider(ContentType.AUTO,
				new InputStreamDescriptor(stream),
				AutoParserFactory.getInstance());

			try {

				while (provider.next(this)) {

					provider.provide(this, writer);
				}
			}
			finally {

				// The provider is released and the stream closed even when parsing fails.
				provider.release();

				stream.close();
			}
		}
		else {

			super.read(uri, writer); 
		}
	}

    /**
     * Reads a entity based on the given URI and list of fallback URIs.
     * 
     * @param baseURI the (fallback) URI
     * @param compatList the candidate URIs
     * @param writer the writer to send the document to
     * @throws IOException for execution errors on IO
     * @throws TLException for execution errors
     */
    public void read(CharArrayReference baseURI, Iterator<CharArrayReference> compatList,
        OutputSequence writer)
        throws IOException, TLException
    {
	InputStream stream = null;
	final List<CharArrayReference> candidates = new ArrayList<CharArrayReference>();

	// check for local entity resolution on any of the compat uris that are relative
	while (stream == null
		&& compatList.hasNext()) {

		final CharArrayReference uri = compatList.next();
		candidates.add(uri);

		if (URI.isRelative(uri)) {

			stream = getLocalStream(uri);
		}
	}

	// otherwise try the baseURI
	if (stream == null
		&& baseURI != null) {

		stream = getLocalStream(baseURI);
	}

	if (stream != null) {

		ParserProvider provider = new ParserProvider(ContentType.AUTO,
		new InputStreamDescriptor(stream),
		AutoParserFactory.getInstance());

		try {

			while (provider.next(this)) {

				provider.provide(this, writer);
			}
		}
		finally {

			provider.release();

			stream.close();
		}
	}
	else {

		super.read(baseURI, candidates.iterator(), writer); 
	}
    }

	public InputStream read(CharArrayReference uri)
		throws IOException, TLException
	{
		InputStream local = getLocalStream(uri);

		// if it isn't an entry of the archive, do the base behavior
		if (local == null) {

			local = super.read(uri);
		}

		return local;
	}


	/**
	 * Same lookup order as the writer variant: relative candidates, then the uri, then the wrapped
	 * runtime.
	 */
	public InputStream read(
		CharArrayReference uri,
		Iterator<CharArrayReference> compatList)
		throws IOException, TLException
	{
		InputStream stream = null;
		final List<CharArrayReference> candidates = new ArrayList<CharArrayReference>();
		
		// check for local entity resolution on any of the compat uris that are relative
		while (stream == null
			&& compatList.hasNext()) {

			final CharArrayReference compatItem = compatList.next();
			candidates.add(compatItem);

			if (URI.isRelative(compatItem)) {
				
				stream = getLocalStream(compatItem);
			}
		}

		// otherwise try the uri
		if (stream == null
			&& uri != null) {

			stream = getLocalStream(uri);
		}

		// if neither of those matched, then try the regular listing
		if (stream == null) {

			stream = super.read(uri, candidates.iterator());
		}

		return stream;
	}

	final void update(CompoundInputStream compoundInputStream)
	{
		m_compoundInputStream = compoundInputStream;
	}

	/**
	 * A new entry changes the directory relative uris resolve against, so the cached prefix is
	 * dropped.
	 */
	final void update(CompoundStreamEntry entry)
	{
		m_compoundStreamEntry = entry;
		
		// force it to recompute m_bufferBase next time getLocalStream
		// gets called
		m_bufferBase = -1; 

		m_buffer.clear();		
	}

	/**
	 * Returns null when the stream cannot fetch entries out of line, the uri is absolute, or no
	 * such entry exists; callers then fall back to the wrapped runtime.
	 */
	private InputStream getLocalStream(CharArrayReference uri) throws IOException
	{
		InputStream result = null;

		// relative uris are resolved against the directory of the current entry

		if ((m_compoundInputStream.supportsOutOfLine() ) 
			&& URI.isRelative(uri)) {

			assert m_compoundStreamEntry != null : 
				"We shouldn't get a request for resolution unless there's an in-scope entry.";

			
			if (m_bufferBase < 0) {
				
				// directory part of the current entry name
				final CharArrayReference entryName = m_compoundStreamEntry.getName();

				int lastSlash = Strings.lastIndexOf(entryName, '/');
				
				// With no '/' the base is 0 and the uri resolves from the archive root; for
				// "doc/a.xml" and "b.xsd" the lookup name is "doc/b.xsd".
				m_bufferBase = lastSlash + 1;
	
				m_buffer.append(entryName, 0, m_bufferBase);
			}
			else {
	
				// The directory prefix is kept and only the uri from the previous lookup is
				// removed.
				m_buffer.deleteLast(m_buffer.length() - m_bufferBase);
			}
	
			m_buffer.append(uri);
			
			CompoundStreamEntry entry = m_compoundInputStream.getOutOfLine(m_buffer);
			
			if (entry != null) {
	
				result = entry.getInputStream();
			}
		}
		
		return result;
	}
}
