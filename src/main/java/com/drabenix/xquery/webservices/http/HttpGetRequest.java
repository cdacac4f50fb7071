/*
 * Builds and sends an HTTP GET request whose parameters travel in the URL rather than in a body.
 * In URL-encoded mode each bind appends a name=value pair to a query string, and that string is
 * placed after the base address, the location and a '?'. In replacement mode the constructor
 * splits the location template into literal text and parenthesized part names, each bind fills in
 * the matching named part, and getDescriptor joins the parts after the base address. The mode is
 * fixed at construction, and binds must come before execute, which clears the accumulated URL text
 * once the connection attempt ends.
 */
package com.drabenix.xquery.webservices.http;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.validation.facets.simple.XSDQName;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.streaming.protocol.http.HTTPStreamDescriptor;
import com.drabenix.xquery.streaming.protocol.https.HTTPSStreamDescriptor;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.encoding.URLEncodingBuffer;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used to send HTTP <code>GET</code> requests.
 */
public class HttpGetRequest
    extends HttpRequest
{

    private static final String VERB = "GET";

    /**
     * Prepended to the query string or to the joined replacement parts when the full URL is built.
     */
    private CharArrayReference m_baseAddress;
    private CharArrayReference m_location;
    private boolean m_isURLEncoded;
    /**
     * Holds the query string in URL-encoded mode, or the joined replacement parts once
     * getDescriptor has run.
     */
    private URLEncodingBuffer m_url;
    private OutputSequenceSerializer m_serializer;
    /**
     * Ordered literal and named segments of the location template, and m_partsMap gives each named
     * segment's index in this list.
     */
    private List<HttpReplacementPart> m_parts;
    private int m_partCount;
    private Map<QName, Integer> m_partsMap;
    /**
     * Set after the first pair is appended, so every later pair is preceded by '&'.
     */
    private boolean m_hasParam;
    private QNameTable m_qNameTable;
    private PrefixMapping m_prefixMapping;
    /**
     * Scratch buffer used to serialize a sequence value before it is handed to a replacement part.
     */
    private URLEncodingBuffer m_encodingBuffer;

    /**
     * Location may be null, and in replacement mode the template is parsed here, so a malformed
     * template fails at construction.
     */
    public HttpGetRequest(QueryRuntime queryRuntime, CharArrayReference baseAddress,
                          CharArrayReference location, boolean isURLEncoded)
        throws TLException
    {
        super();
        assert (queryRuntime != null);
        assert (baseAddress != null);
        m_partCount = 0;
        m_hasParam = false;
        m_baseAddress = baseAddress;
        m_location = location;
        m_isURLEncoded = isURLEncoded;
        m_url = new URLEncodingBuffer();
        m_parts = new ArrayList<HttpReplacementPart>();
        m_partsMap = new HashMap<QName, Integer>();
        m_qNameTable = queryRuntime.getNameTable();
        m_prefixMapping = queryRuntime.getPrefixMapping();
        m_encodingBuffer = new URLEncodingBuffer();

        // Parsing must come after the lists, the map, the name table and the prefix mapping above
        // are set, because it fills and uses them.
        if (!m_isURLEncoded) {
            constructReplacementParts();
        }
        // default header
        setHeader(MessageHeader.CONTENT_TYPE_HEADER_NAME, ContentType.TEXT_XML);
    }

    public final void doBegin(QueryRuntime queryRuntime, MessageHeader messageHeader)
    {
        // copy input headers to the request
        m_queryRuntime = queryRuntime;
        m_messageHeader = new MessageHeader(messageHeader);
    }

    public final void execute(ResultSequence resultSequence)
        throws TLException
    {
        try {
            initConnection();
        } finally {
            // Runs in finally, so the accumulated URL text is emptied even when the connection
            // attempt throws.
            m_url.delete(0, m_url.length());
            m_url.clear();
        }
    }

    public boolean isURLEncoded()
    {
        return m_isURLEncoded;
    }

    /**
     * A GET request has no body; all bound values are already in the URL.
     */
    public void writePayload(OutputStream out)
    {
    }

    public String getVerb()
    {
        return VERB;
    }

    /**
     * The mode chosen at construction selects query-string encoding or template replacement for
     * every bind.
     */
    public void bind(QName parameter, InputSequence values)
        throws TLException
    {
        if (m_isURLEncoded) {
            // e.g. http://www.site.example/search.jsp?query=Widgets&sort=rating
            encode(parameter, values);
        } else {
            // e.g. http://www.site.example/search/(query)/sort/(sort)
            replace(parameter, values);
        }
    }

    public void bind(QName parameter, TypedValue value)
        throws TLException
    {
        if (m_isURLEncoded) {
            encode(parameter, value);
        } else {
            replace(parameter, value);
        }
    }

    protected HTTPStreamDescriptor getDescriptor()
        throws TLException
    {
        assert (m_url != null) : "HttpGetRequest::getURL(): url is null.";

        if (!m_isURLEncoded) {
            // We now have all the information we need so append the replacement parts.
            int size = m_parts.size();
            for (int i = 0; i < size; i++) {
                HttpReplacementPart part = m_parts.get(i);
                if (part != null) {
                    // Assertion: all parts should be literal at this point.
                    if (!part.isLiteral()) {
                        throw
                            WSDLException.httpReplacementPartMalformed(part.getPart().toString());
                    }
                    m_url.append(part.getValue());
                }
            }
        }

        // Construct the URL.
        UnsyncStringBuffer url = new UnsyncStringBuffer();
        url.append(m_baseAddress);
        if(m_isURLEncoded) {
            url.append(m_location);
            url.append('?');
            url.append(m_url);
        } else {
            // The location is not appended here, since its text is already carried by the joined
            // parts.
            url.append(m_url);
        }

        // A URL beginning with "https" gets the HTTPS descriptor; any other URL gets the plain
        // HTTP one.
        if (Strings.startsWith(url, "https")) {
            return new HTTPSStreamDescriptor(url);
        }
        return new HTTPStreamDescriptor(url);
    }

    /**
     * Constructs the replacement parts.
     *
     * @throws TLException
     */
    private void constructReplacementParts()
        throws TLException
    {
        assert (m_parts != null) : "HttpGetRequest::constructReplacementParts(): m_parts is null.";

        // A null location, or one equal to "", yields no parts, so later replace calls find
        // nothing to fill.
        if (m_location == null || m_location.equals("")) {
            return;
        }

        // start marks where the current segment begins, and insideGroup records whether a '(' is
        // still open.
        int start = 0;
        boolean newGroup = false, insideGroup = false;
        CharArrayReference part = null;

        // One bit per QName unique id, so a name used twice in the template is caught.
        BitVector qnameCheck = new BitVector();
        int length = m_location.length();
        for (int i = 0; i < length; i++) {
            char c = m_location.charAt(i);
            if (c == '(' || c == ')') {

                // Rejects a nested group such as "a((b))" and a ')' with no matching '('.
                if ((c == '(') && insideGroup) {
                    throw
                        WSDLException.httpReplacementPartMalformed(part != null ? part.toString() : "");
                }
                if ((c == ')') && !insideGroup) {
                    throw
                        WSDLException.httpReplacementPartMalformed(part != null ? part.toString() : "");
                }

                // Only segments that hold text become parts, so "()" adds nothing.
                if (start < i) {
                    part = m_location.getSubSequence(start, i);
                    QName partQName = null;
                    HttpReplacementPart replacementPart;
                    // Text ending at ')' is a part name, such as "id" in "/x/(id)"; text ending at
                    // '(' is literal.
                    if (c == ')') {
                        // check part name
                        if (!XSDQName.isLegalQName(part)) {
                            throw
                                WSDLException.httpReplacementPartMalformed(part.toString());
                        }
                        // A prefixed name is resolved through the runtime's prefix mapping before
                        // the duplicate check.
                        partQName = getQName(part);
                        // Check uniqueness of qname.
                        int id = partQName.getUniqueId();
                        if (qnameCheck.test(id)) {
                            throw
                                WSDLException.httpReplacementPartDuplicate(part.toString());
                        }
                        qnameCheck.set(id);
                        replacementPart = new HttpReplacementPart(partQName);
                        newGroup = false;
                    } else {
                        replacementPart = new HttpReplacementPart(part);
                        newGroup = true;
                    }
                    insideGroup = newGroup;

                    m_parts.add(replacementPart);
                    // m_partCount equals the list size before the add, so the map index matches
                    // the list position. For "/search/(query)", the literal is at 0 and query is
                    // at 1.
                    m_partsMap.put(partQName, new Integer(m_partCount));
                    m_partCount++;
                }
                insideGroup = (c == '(');
                start = i + 1;
            }
            // We have reached the end so insert the last literal -- it's okay if start == i.
            if (i == length - 1) {
                if (start <= i) {
                    part = m_location.getSubSequence(start, i + 1);
                    HttpReplacementPart replacementPart = new HttpReplacementPart(part);
                    m_parts.add(replacementPart);
                    m_partCount++;
                }
            }
        }
    }

    /**
     * Attempts to constructs a <code>Name</code> from
     * the supplied <code>name</code>.
     * <p>Otherwise it returns <code>null</code>.
     *
     * @param name
     * @return
     */
    private QName getQName(CharArrayReference name)
    {
        // Returns null when the name is empty, starts with an illegal character, has a second ':',
        // has an illegal character after the ':' or contains a non-name character.
        assert (name != null) : "HttpGetRequest::getQName(): name is null.";
        int length = name.getLength();
        if (length == 0 || !CharacterClasses.isLegalNameStart(name.charAt(0))) {
            return null;
        }
        boolean namespaceCharacterEncountered = false;
        CharArrayReference prefix = null, localName = null, namespaceUri = null;
        int namespaceCharacterOffset = -1;
        for (int i = 0; i < length; i++) {
            char c = name.charAt(i);
            // Encountered the namespace character?
            if (c == ':') {
                // Encountered it before?
                if (namespaceCharacterEncountered) {
                    return null;
                }
                namespaceCharacterEncountered = true;
                namespaceCharacterOffset = i;
            }
            // Character following the namespace character should be a legal name start character.
            if (i == namespaceCharacterOffset + 1 && !CharacterClasses.isLegalNameStart(c)) {
                return null;
            }
            // Not a legal name character.
            if (!CharacterClasses.isNameCharacter(c)) {
                return null;
            }
        }
        QName theQName;
        // Only a local name.
        if (namespaceCharacterOffset == -1) {
            // An unprefixed name such as "id" gets no namespace and is not looked up in the name
            // table.
            theQName = new QName(null, name);
        } else {
            // For "ns:id" the prefix "ns" is resolved to a URI and the QName is fetched from the
            // name table with local name "id".
            prefix = name.getSubSequence(0, namespaceCharacterOffset);
            localName = name.getSubSequence(namespaceCharacterOffset + 1, length);
            namespaceUri = m_prefixMapping.resolve(prefix);
            theQName = m_qNameTable.get(namespaceUri, localName);
        }
        return theQName;
    }

    /**
     * Only the local name is written, so the prefix and namespace are dropped. A first bind gives
     * "query=Widgets" and a second gives "&sort=rating".
     */
    private void encode(QName parameter, InputSequence values)
        throws TLException
    {
        assert (m_url != null) : "HttpGetRequest::encode(): url is null.";
        assert (parameter != null) : "HTTPGetRequest::encode(): name is null.";
        assert (values != null) : "HTTPGetRequest::encode(): value is null.";

        // append the '&'
        if (m_hasParam) {
            m_url.append('&');
        } else {
            m_hasParam = true;
        }

        m_url.append(parameter.getLocalName());
        m_url.append('=');
        serialize(values, m_url);
    }

    private void encode(QName parameter, TypedValue value)
    {
        assert (m_url != null) : "HTTPGetRequest::encode(): url is null.";
        assert (parameter != null) : "HTTPGetRequest::encode(): name is null.";
        assert (value != null) : "HTTPGetRequest::encode(): value is null.";

        // append the '&'
        if (m_hasParam) {
            m_url.append('&');
        } else {
            m_hasParam = true;
        }

        m_url.append(parameter.getLocalName());
        m_url.append('=');
        // The typed value goes straight into the URL buffer without passing through the
        // serializer.
        m_url.append(value);
    }

    private void replace(QName parameter, InputSequence values)
        throws TLException
    {
        // A parameter with no named part in the template is skipped without error.
        Integer indexAt = m_partsMap.get(parameter);
        if (indexAt != null) {
            int index = indexAt.intValue();

            assert (index >= 0 && index < m_parts.size()) :
                "HttpGetRequest::replace(): index out of bounds.";
            HttpReplacementPart part = m_parts.get(index);
            if (part != null) {
                // The scratch buffer is cleared first so that text from an earlier bind is not
                // carried over. copy(true) is passed on because the buffer is reused by the next
                // call.
                m_encodingBuffer.clear();
                serialize(values, m_encodingBuffer);
                part.replace(m_encodingBuffer.copy(true));
            }
        }
    }

    private void replace(QName parameter, TypedValue value)
    {
        Integer indexAt = m_partsMap.get(parameter);
        if (indexAt != null) {
            int index = indexAt.intValue();

            assert (index >= 0 && index < m_parts.size()) :
                "HttpGetRequest::replace(): index out of bounds.";
            HttpReplacementPart part = m_parts.get(index);
            if (part != null) {
                part.replace(value);
            }
        }
    }

    /**
     * A null source writes nothing. Any RuntimeException from storing the sequence is reported as
     * the binary-not-supported WSDL error.
     */
    private void serialize(InputSequence source, URLEncodingBuffer sink)
        throws TLException
    {
        if (source != null) {
            // The serializer is created once, bound to the first sink, and reused afterwards; the
            // mode fixes the sink as m_url or m_encodingBuffer, so the sink stays the same for an
            // instance.
            if (m_serializer == null) {
                m_serializer = new OutputSequenceSerializer((OutputStream) null, sink);
            }
            try {
                source.storeAll(m_serializer, 0);
            } catch (RuntimeException e) {
                throw WSDLException.httpGetRequestBinaryNotSupported();
            }
        }
    }

}
