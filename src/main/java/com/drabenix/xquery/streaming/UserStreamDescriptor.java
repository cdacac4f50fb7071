package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;
import java.io.InputStream;

public class UserStreamDescriptor extends AbstractStreamDescriptor {
	public static final CharArrayReference PROTOCOL = new CharString("user");
	private CharArrayReference m_uri;
	private int m_index;
	private InputStream m_stream;

	private static final int USER_PROTOCOL_LENGTH = "user".length() + "://".length();

	public UserStreamDescriptor(QueryRuntime queryRuntime, CharArrayReference uri) {
		assert queryRuntime != null;
		assert uri != null;
		try {
			if (Strings.startsWith(uri, "user")) {
				m_uri = uri;
				m_index = SimpleIntParser.parseInt(uri, USER_PROTOCOL_LENGTH, uri.length()-USER_PROTOCOL_LENGTH);
			} else {
				m_uri = new UnsyncStringBuffer().append("user").append("://").append(uri);
				m_index = SimpleIntParser.parseInt(uri);
			}
		} catch (NumberFormatException e) {
			// No stream has a non-numeric index: exists() denies it and getStream() reports the URI
			// as malformed.
			m_index = 0;
		}
	}

	public UserStreamDescriptor(QueryRuntime queryRuntime, int index) {
		assert queryRuntime != null;
		m_uri = new UnsyncStringBuffer().append("user").append("://").append(index);
		m_index = index;
	}

	public UserStreamDescriptor(QueryRuntime queryRuntime, int index, InputStream input) {
		assert queryRuntime != null : "UserStreamDescriptor(): queryRuntime is null.";
		m_uri = new UnsyncStringBuffer().append("user").append("://").append(index);
		m_index = index;
		m_stream = input;
	}

	/**
	 * Returns this same object rather than a copy. When callers such as
	 * StreamingQueriable.targetDocument ask for a fresh instance and then retarget it, this
	 * descriptor's URI and index change.
	 */
	public final StreamDescriptor newInstance(QueryRuntime queryRuntime, boolean isDocument) {
		return this;
	}

	public final CharArrayReference getOriginatingURI() {
		return m_uri;
	}

	public CharArrayReference getDocumentURI() {
		return m_uri;
	}

	public InputStream getStream(QueryRuntime queryRuntime) throws TLException {
		assert queryRuntime != null : "UserStreamDescriptor::getStream(): queryRuntime is null.";
		try {
			if (m_stream != null) {
				// a stream supplied at construction is handed out only once
				InputStream stream = m_stream;
				m_stream = null;
				return stream;
			} else {
				if (m_index <= 0)
					throw QueryIOException.malformedUri(new IndexOutOfBoundsException(), m_uri.toString());
				// User streams are numbered from 1, so index 1 is the first stream the runtime
				// holds.
				if (m_index <= queryRuntime.getUserStreamCount())
					return queryRuntime.getUserStream(m_index);
				else
					throw QueryIOException.userStreamNotPresent(m_index);
			}
		} catch (NumberFormatException e) {
			throw QueryIOException.malformedUri(e, m_uri.toString());
		} catch (IOException e) {
			throw QueryIOException.uriNotLoaded(e, m_uri.toString());
		}
	}

	public void close(InputStream inputStream) throws TLException {}

	public DocumentStatus exists(QueryRuntime queryRuntime) throws TLException {
		assert queryRuntime != null : "UserStreamDescriptor::exists(): queryRuntime is null.";
		// Reports availability for indexes 1 through getUserStreamCount(), as getStream reads them.
		return (m_index > 0 && m_index <= queryRuntime.getUserStreamCount())
			? DocumentStatus.AVAILABLE
			: DocumentStatus.DOES_NOT_EXIST;
	}

	public final CharArrayReference getTransformation(QueryRuntime queryRuntime) {
		return queryRuntime.getOption(XQueryOptions.INBOUND_TRANSFORMATION);
	}

	public void targetDocument(QueryRuntime queryRuntime, CharArrayReference document)
		throws TLException
	{
		m_uri = document;
		// Unlike the constructor, this always skips the 7-character prefix without checking for
		// it. A NumberFormatException from a non-numeric index is passed on to the caller.
		m_index = SimpleIntParser.parseInt(m_uri, USER_PROTOCOL_LENGTH, m_uri.length()-USER_PROTOCOL_LENGTH);
	}
}
