package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.AbstractStreamDescriptor;
import com.drabenix.xquery.streaming.StreamDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the document an http URL names through an HttpURLConnection: a GET, or a POST of the
 * given data, with the request headers added to the descriptor.
 */
public class HTTPStreamDescriptor extends AbstractStreamDescriptor
{
    public HTTPStreamDescriptor(CharArrayReference url)
    {
        assert url != null : "HTTPStreamDescriptor(): url is null.";
        m_url = url.copy(true);
    }

    /**
     * A descriptor for the same URL and request headers, with no connection of its own yet.
     */
    protected HTTPStreamDescriptor(HTTPStreamDescriptor descriptor)
    {
        // The URL reference is shared, but the header list is new. Headers added to the copy do
        // not reach the original.
        m_url = descriptor.m_url;
        m_headers.addAll(descriptor.m_headers);
    }

    @Override
    public StreamDescriptor newInstance(QueryRuntime runtime, boolean forInsert)
    {
        // runtime and forInsert are not used; every instance reads the same URL.
        return new HTTPStreamDescriptor(this);
    }

    @Override
    public CharArrayReference getOriginatingURI()
    {
        return m_url;
    }

    @Override
    public CharArrayReference getDocumentURI()
    {
        return m_url;
    }

    /**
     * Adds a request header; a name given again gets one more value.
     */
    public void addHeader(QueryRuntime runtime, CharArrayReference name, CharArrayReference value)
    {
        // Headers are sent in the order added. addRequestProperty keeps earlier values of the same
        // name.
        m_headers.add(new String[] { name.toString(), value.toString() });
    }

    @Override
    public InputStream getStream(QueryRuntime runtime) throws TLException
    {
        try {
            // A GET whose response code nobody reads.
            return getStream(runtime, new HeaderInfo(), null);
        }
        catch (IOException e) {
            // Any I/O failure, in connecting or in transfer, becomes a URI-not-loaded error naming
            // the URL.
            throw QueryIOException.uriNotLoaded(e, m_url.toString());
        }
    }

    /**
     * Sends the request (a POST of <code>postData</code> when it is not null, else a GET) and
     * records the response in <code>headerInfo</code>. The stream returned is the response body,
     * also for an error status (e.g. a SOAP fault sent with status 500).
     */
    public InputStream getStream(QueryRuntime runtime, HeaderInfo headerInfo, InputStream postData)
        throws IOException, TLException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(m_url.toString()).openConnection();
        // Request headers must be set before getOutputStream() or getResponseCode() sends the
        // request.
        for (String[] header : m_headers)
            connection.addRequestProperty(header[0], header[1]);
        if (postData != null) {
            // The method must be set before getOutputStream(), which sends the request line and
            // headers.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Closing the output finishes the body before the response is read; postData itself is
            // left open.
            try (OutputStream out = connection.getOutputStream()) {
                postData.transferTo(out);
            }
        }
        int code = connection.getResponseCode();
        headerInfo.setResponseCode(code);
        // From status 400 up, getInputStream() throws, so the body is read from the error stream
        // instead.
        InputStream stream = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream()
                                                                        : connection.getErrorStream();
        // getErrorStream() gives null when there is no body, so an empty stream is returned and
        // callers never get null.
        return stream != null ? stream : InputStream.nullInputStream();
    }

    @Override
    public void close(InputStream stream)
    {
        // A null stream is ignored.
        try {
            if (stream != null)
                stream.close();
        }
        catch (IOException e) {
            // nothing is left to release
        }
    }

    @Override
    public void targetDocument(QueryRuntime runtime, CharArrayReference documentUri)
    {
        m_url = documentUri.copy(true);
    }

    private CharArrayReference m_url;
    private final List<String[]> m_headers = new ArrayList<String[]>();
}
