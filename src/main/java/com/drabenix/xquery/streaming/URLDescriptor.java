package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/*	This stream descriptor accepts URLs and reads the documents they
 *	refer to through a URL connection.
 */
public class URLDescriptor extends AbstractStreamDescriptor {
	// The URL address handled by this URL descriptor
	private CharArrayReference m_url;
	// Connection object for accessing data on URL
	private URLConnection m_connection;

	/*	Full url constructor
	 *	@param url   a URL encoded as a CharArrayReference
	 */
	public URLDescriptor(CharArrayReference url) {
		// The URL must not be null; it is used as is, with no check that it is well formed.
		assert url != null : "URLDescriptor(): uri is null.";
		m_url = url;
	}

	/*	Constructs a URLDescriptor for a URL given as a String.
	 *	@param url   The URL as a String.
	 */
	public URLDescriptor(String url) {
		assert url != null : "URLDescriptor(): uri is null.";
		m_url = new CharString(url);
	}

	/*	Constructs a new descriptor from an existing descriptor.
	 *	@param uriDescriptor	The URLDescriptor to use as a basis for this
	 *							URLDescriptor
	 */
	protected URLDescriptor(URLDescriptor uriDescriptor) {
		// Only the URL is taken. The connection is not shared, so the new instance opens its own.
		m_url = uriDescriptor.m_url;
	}

	/*	Returns a new descriptor for the same URL without an open connection.
	 */
	public final StreamDescriptor newInstance(QueryRuntime runtime, boolean isDocument) {
		// isDocument does not change the result; every copy is a plain URL descriptor.
		return new URLDescriptor(this);
	}

	// implements com.drabenix.xquery.streaming.StreamDescriptor
	public final CharArrayReference getOriginatingURI() {
		return m_url;
	}

	// implements com.drabenix.xquery.streaming.StreamDescriptor
	public final CharArrayReference getDocumentURI() {
		return m_url;
	}

	// implements com.drabenix.xquery.streaming.StreamDescriptor
	public InputStream getStream(QueryRuntime runtime) throws TLException {
		try {
			// An existing connection is reused, so repeated calls ask the same connection for its
			// input stream again.
			if (m_connection != null) {
				return m_connection.getInputStream();
			} else {
				/*	The stream requested is interpreted as a URL reference. This implementation
				 *	uses Java's utility classes to instantiate a URL connection and return
				 *	an URL input stream. Java utilities offer support for various protocols.
				 */
				m_connection = new URL(m_url.toString()).openConnection();
				return m_connection.getInputStream();
			}
		} catch (MalformedURLException e) {
			throw QueryIOException.malformedUri(e, m_url.toString());
		} catch (IOException e) {
			throw QueryIOException.uriNotLoaded(e, m_url.toString());
		}
	}

	// implements com.drabenix.xquery.streaming.StreamDescriptor
	public void close(InputStream inputStream) throws TLException {
		/*	Close input stream that had been opened for this document URL.
		 */
		try {
			// Failures while closing are ignored.
			inputStream.close();
		} catch (IOException e) {}
	}

	// implements com.drabenix.xquery.streaming.StreamDescriptor
	public void targetDocument(QueryRuntime runtime, CharArrayReference document) throws TLException {
		// drop the current connection and keep a copy of the new URL
		m_connection = null;
		// Clearing the connection forces getStream to open one for the new URL.
		m_url = document.copy(true);
	}
}
