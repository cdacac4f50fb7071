package com.drabenix.xquery.serialize;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.options.OptionManager;
import com.drabenix.xquery.streaming.parser.text.DelimitedTextParser;

class DelimitedTextSerializer extends Serializer
    {
    /**
     * Registered once at class load so the option is known as a boolean before any query sets it.
     */
    public static final QName INCLUDE_COLUMN_HEADERS = XQueryOptions.addOption(null, "include-column-headers");
    static
        {
        OptionManager.registerBooleanOption(INCLUDE_COLUMN_HEADERS);
        }

    private final QueryRuntime m_queryRuntime;
    private final String m_contentType;
    private char m_delimiter;
    private UnsyncStringBuffer m_column;
    private int m_lastColumn;
    private UnsyncStringBuffer m_buffer;
    private boolean m_isColumnHeaderIncluded;
    private int m_last;
    private int m_rows;
    private boolean m_isStreaming;
    private boolean m_isEscaped;
    private boolean m_hasDoubleQuotes;
    private boolean m_areOptionsExplicit;
    private boolean m_isFirstColumn;
    
    DelimitedTextSerializer(QueryRuntime queryRuntime, CharArrayReference contentType)
        {
        m_queryRuntime = queryRuntime;
        // The delimiter stays '\0' for any type other than CSV or TSV.
        m_contentType = contentType.toString();
        m_rows = 0;
        m_buffer = new UnsyncStringBuffer();
        m_column = new UnsyncStringBuffer();
        m_isColumnHeaderIncluded = true;
        
        if (contentType.equals(ContentType.TEXT_CSV) || contentType.equals(ContentType.TEXT_COMMA_SEPARATED_VALUES))
            m_delimiter = ',';
        else if (contentType.equals(ContentType.TEXT_TSV) || contentType.equals(ContentType.TEXT_TAB_SEPARATED_VALUES))
            m_delimiter = '\t';
        }

	@Override
    protected void begin() throws TLException
        {
        // make sure any repeated setting is processed
        // in a healthy serialization state
        m_rows = 0;
        m_last = 0;
        m_lastColumn = 0;
        m_buffer.clear();
        m_column.clear();
        }

    @Override
	public void setOption(QueryRuntime queryRuntime, QName name, TypedValue value) throws TLException
        {
        if (name == INCLUDE_COLUMN_HEADERS)
	        {
            m_isColumnHeaderIncluded = ((XSBoolean)value).getBooleanValue();
            // Explicit options take precedence over the HAS_COLUMN_HEADERS property of an incoming
            // document.
            m_areOptionsExplicit = true;
            }
        }

    @Override
    public void useDefaultOptions()
        {
        m_isColumnHeaderIncluded = true;
        // Defaults also count as explicit, so document properties are then ignored.
        m_areOptionsExplicit = true;
        }
    
    @Override
    public void storeDocument(CharArrayReference documentUri, PropertyAccessor propertyAccessor) throws TLException
        {
        if (!m_areOptionsExplicit)
            {
            // we only try to get the annotation if the options were not
            // explicitly set by using the XQuery extension
            XSBoolean xsb = new XSBoolean();
            // An empty result means the source was not parsed as delimited text and the current
            // setting stays.
            propertyAccessor.getProperty(xsb, DelimitedTextParser.HAS_COLUMN_HEADERS);
            if (!xsb.isEmpty())
                // is this actually a delimited document ?
                m_isColumnHeaderIncluded = xsb.getBooleanValue();
            }
        }
    
    @Override
    public void storeNamespace(int position, CharArrayReference prefix, CharArrayReference namespaceURI, int level, AttributeMarkup markup, boolean isComplete) throws TLException
        {
        // namespaces are silently ignored in a delimited text serializer
        // i.e., we have no mapping defined for them
        }
    
    @Override
    public void storeAttribute(int position, CharArrayReference prefix, QName name, CharArrayReference value, int level, TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) throws TLException
        {
        // Only an unqualified "name" attribute on a column element renames its header; any other
        // attribute is an error once complete.
        if (level == 2 && name.getNamespaceURI() == null && name.getLocalName().equals("name"))
            // we need an attribute named "name" at level 2
            {
            if (!m_isStreaming)
                // we have to insert the delimiter ourselves
                {
                // reset the column
                m_column.deleteLast(m_lastColumn);
                if (m_column.length() > 0)
                    m_column.append(m_delimiter);
                }
            m_column.append(value);
            // Further fragments of the same value are appended without resetting.
            m_isStreaming = !isComplete;
            }
        else if (isComplete)
            // otherwise, we keep the information really complete
            m_queryRuntime.error(SerializationException.noMappingDefined(m_contentType, "attribute " + name.getClarkForm()));
        }
    
    @Override
    public void storeBinary(int position, CharArrayReference type, byte[] buffer, int offset, int length, int level, boolean isComplete) throws TLException
        {
        if (isComplete)
            // no binary allowed
            m_queryRuntime.error(SerializationException.noMappingDefined(m_contentType, "binary"));
        }
    
    @Override
    public void storeCData(int position, CharArrayReference text, int level, boolean isComplete) throws TLException
        {
        if (level < 2)
            // we need the data below row/column
            m_queryRuntime.error(SerializationException.noMappingDefined(m_contentType, "{root}/CDATA"));
        else
            {
            // CDATA data is treated like any text
            encode(text, isComplete);
            }
        }
    
    @Override
    public void storeComment(int position, CharArrayReference text, int level, boolean isComplete) throws TLException
        {
        // comments are ignored, no mapping defined
        }
    
    @Override
    public void storeElement(int position, CharArrayReference prefix, QName name, int level, ElementAnnotation annotation, boolean isComplete) throws TLException
        {
        if (level == 0)
            {
            ++m_rows;
            m_isFirstColumn = true;
            // Headers are flushed when the second row starts because only then is the first row's
            // column list final.
            if (m_isColumnHeaderIncluded && m_rows == 2)
                {
                m_column.append('\n');
                super.storeText(1, m_column, 0, false);
                m_column.clear();
                }
            // Each row is sent when the next one starts, so the last row waits for the end of the
            // document or setComplete.
            if (m_rows > 1)
            // this is not the first row
                {
                // new line
                m_buffer.append('\n');
                // send to the consumer
                super.storeText(1, m_buffer, 0, false);
                m_buffer.clear();
                }
            }
        else if (level == 1)
            // we are on a column at level 1
            {
            if (!m_isFirstColumn)
                // not the first column in the row anymore (the first may be empty)
                m_buffer.append(m_delimiter);
            m_isFirstColumn = false;
            if (m_isColumnHeaderIncluded && m_rows == 1)
                // we are on the first row and we are told to use it for headers.
                {
                // Length before this column, so m_lastColumn covers the delimiter and name and can
                // be deleted later.
                int boundary = m_column.length();
                if (boundary > 0)
                // not the first time we use this string as a column
                    m_column.append(m_delimiter);
                if (prefix != null)
                    {
                    m_column.append(prefix);
                    m_column.append(':');
                    m_lastColumn = prefix.length() + 1;
                    }
                // The local name is written without a prefix-aware reset, so m_lastColumn is
                // recomputed from the boundary just below.
                m_column.append(name.getLocalName());
                m_lastColumn = m_column.length() - boundary;
                }
            else
                // we are only interested by the value of the column.
                {
                if (isComplete)
                    {
                    CharArrayReference value = CharArrayReference.NULL_REFERENCE;
                    // An empty value is encoded so a complete empty column still closes any
                    // escaping state.
                    encode(value, true);
                    }
                }
            }
        else
            // no mapping
            {
            m_queryRuntime.error(SerializationException.noMappingDefined(m_contentType, "row/column/element()"));
            }
        }
    
    @Override
    public void storePI(int position, CharArrayReference target, CharArrayReference data, int level, CharArrayReference separator, boolean isComplete) throws TLException
        {
        // no mapping defined
        m_queryRuntime.error(SerializationException.noMappingDefined(m_contentType, "{root}/CDATA"));
        }
    
    @Override
    public void storeText(int position, CharArrayReference text, int level, boolean isComplete) throws TLException
        {
        if (level == 2)
            // we are at the right level
            encode(text, isComplete);
        else
            // level error
            m_queryRuntime.error(SerializationException.noMappingDefined(m_contentType, "{root}/CDATA"));
        }
    
    @Override
    public void storeWhiteSpace(int position, CharArrayReference text, int level, boolean isComplete) throws TLException
        {
        if (level == 2)
            // we are at the right level
            encode(text, isComplete);
        }
    
    @Override
    public void storeXMLDeclaration(int position, CharArrayReference version, CharArrayReference encoding, CharArrayReference standalone, CharArrayReference markup) throws TLException
        {
        // does not make sense and is ignored
        }
    
    @Override
    public void storeDocTypeDeclaration(int position, CharArrayReference rootName, CharArrayReference publicId, CharArrayReference systemId, DocTypeMarkup markup, boolean isComplete) throws TLException
        {
        // does not make sense and is ignored
        }
    
    @Override
    public void storeTypedValue(TypedValue value) throws TLException
        {
        // does not make sense and is ignored
        }
    
    @Override
    public void endDocument() throws TLException
        {
        // The last row of a document is written at its end (the auto serializer retargets then).
        writeLastRow();
        super.endDocument();
        }

    private void writeLastRow() throws TLException
        {
        // With no rows nothing is written.
        if (m_rows > 0)
        // if we do not have anything to send, just ignore the end.
            {
            // With a single row the header was never flushed by storeElement, so it is sent
            // here first.
            if (m_rows == 1)
                {
                if (m_isColumnHeaderIncluded)
                // only one row was read, so the header has not been sent yet
                    {
                    m_column.append('\n');
                    super.storeText(1, m_column, 0, false);
                    m_column.clear();
                    }
                }
            super.storeText(1, m_buffer, 0, false);
            m_buffer.clear();
            m_rows = 0;
            }
        }

    @Override
    public void setComplete() throws TLException
        {
        try
            {
            // The closing empty text is sent even when there are no rows.
            writeLastRow();
            super.storeText(1, CharArrayReference.NULL_REFERENCE, 0, true);
            }
        finally
            {
            // Always forwarded so downstream completes even if writing failed.
            super.setComplete();
            }
        }

    private void encode(CharArrayReference text, boolean isComplete)
        {
        // m_last counts chars of the current value in m_buffer, so the opening quote can be
        // inserted at its start.
        final int mark = 0, length = text.length();
        int from = mark;
        for (int at = 0; at < length; ++at)
            {
            char c = text.charAt(at);
            if (c == '"')
            // we have a quote. but it only matters if we are already escaped.
                {
                // Inside a quoted value a quote is doubled, as CSV escaping requires.
                if (m_isEscaped)
                    // DANGER WILL ROBINSON !
                    {
                    // send before sending two quotes.
                    m_buffer.append(text, from, at - from);
                    from = at + 1;
                    m_buffer.append(c);
                    m_buffer.append(c);
                    ++m_last;
                    } else
                // we will have to take care of double quotes if we do have to escape at some point
                    m_hasDoubleQuotes = true;
                } else if ((c == '\n' || c == m_delimiter) && !m_isEscaped)
                {
                m_isEscaped = true;
                // insert the quote at the start of the current value
                int at2 = m_buffer.length() - m_last;
                m_buffer.insert(at2, '"');
                ++m_last; // increase the number of char inserted.
                // this fragment's text so far joins the value, so its quotes are doubled below too
                m_buffer.append(text, from, at - from);
                m_last += at - from;
                from = at;
                if (m_hasDoubleQuotes)
                // we need to double check m_buffer as m_buffer may already have 
                // had some double quotes on it.
                    {
                    // Quotes already written for this value are doubled now; bi is advanced past
                    // each inserted quote.
                    for (int bi = at2 + 1; bi < m_buffer.length(); ++bi)
                        {
                        if (m_buffer.charAt(bi) == '"')
                            // DANGER WILL ROBINSON !
                            {
                            m_buffer.insert(++bi, '"');
                            ++m_last; // increase the number of char inserted.
                            }
                        }
                    }
                }
            }
        // Copies the remaining text, doubling quotes if the value is quoted.
        if (from < length)
            // timeto flush
            {
            if (m_isEscaped && m_hasDoubleQuotes)
                {
                for (int i = from; i < length; ++i)
                    {
                    if (text.charAt(i) == '"')
                        {
                        m_buffer.append(text, from, i - from).append('"').append('"');
                        m_last += 1 + (i - from);
                        from = i + 1;
                        }
                    }
                }
            m_buffer.append(text, from, length - from);
            m_last += length - from;
            }
        // The closing quote and state reset happen only on the last fragment, so a value may
        // arrive in pieces.
        if (isComplete)
        // we need to close the value with quotes
            {
            if (m_isEscaped)
                m_buffer.append('"');
            // reset the escaping state.
            m_hasDoubleQuotes = false;
            m_isEscaped = false;
            m_isStreaming = false;
            m_last = 0; // reset last in case we have empty values.
            }
        else
            // we are streaming into a single column data
            {
            m_isStreaming = true;
            }
        }
    }
