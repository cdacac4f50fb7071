/*
 * Turns delimited text into a stream of row and column nodes. parse opens a reader on the input,
 * processHeader may read the first line as column names, and process emits one row element per
 * line with one element per value, named from the header or generated as column1, column2 and so
 * on. Values come from nextToken, a per-character state machine that handles quoting, doubled
 * quotes, CR LF endings and text crossing read boundaries, while stream refills the shared
 * character buffer. The interned names and m_count carry over between parse calls on the same name
 * table, whereas the reader, node ids, scanner state and line count are reset for each document.
 */
package com.drabenix.xquery.streaming.parser.text;

import com.drabenix.error.TLException;
import com.drabenix.parser.WellFormedException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.SingletonIterator;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.XQueryAutoDetectionStream;
import com.drabenix.xquery.metadata.DocumentPropertyDefinition;
import com.drabenix.xquery.streaming.parser.AbstractParser;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;

/**
 * A parser for delimited text such as comma or tab separated values.
 */
public class DelimitedTextParser extends AbstractParser
{
  /**
   * The document property reporting whether the first row was taken as column headers;
   * getProperties advertises it and getProperty answers it.
   */
  public static final DocumentPropertyDefinition HAS_COLUMN_HEADERS_PROPERTY =
    InputSequenceProperties.register(Namespaces.TIG_URI.toString(),
                                     "has-column-headers",
                                     BaseAtomicType.XS_BOOLEAN);
    
  public static final QName HAS_COLUMN_HEADERS =
    HAS_COLUMN_HEADERS_PROPERTY.getName();
  
  public static final QName USE_COLUMN_HEADERS =
    XQueryOptions.USE_COLUMN_HEADERS;
  
  /**
   * The name table that m_row and m_names were interned in; a parse against a different table
   * discards the cached names.
   */
  private QNameTable m_nameTable;

  /**
   * Column element names by column index; entries below m_count are valid, filled from the header
   * row by name or on demand by map.
   */
  private QName[] m_names;

  private int m_count;

  private QName m_row;

  private final DelimitedTextParserFactory.DelimitedTextProperties m_properties;

  private final char m_delimiter;

  /**
   * Buffer used to build the generated column names
   */
  private final UnsyncStringBuffer m_name;

  /**
   * Accumulates tokens that span buffers or contain escaped quotes
   */
  private final UnsyncStringBuffer m_stringBuffer;

  private Reader m_reader;

  private BufferAllocator m_bufferAllocator;

  /** 
   * Our current buffer.  The buffer may be shared with tokens
   * taken from it.
   */

  private Buffer m_buffer;

  /**
   * Scanner state of nextToken; it survives between calls so a value cut by a buffer refill
   * resumes where it stopped, and it returns to INITIAL only once a whole value has been returned.
   */
  private int m_state;

  private int m_nodeId;

  /**
   * Set when nextToken returned the last value of a line; the next call consumes it and reports
   * the end of the row without reading input.
   */
  private boolean m_endOfLine;

  /** 
   * This array is extracted from our current buffer for efficiency 
   */
  private char[] m_array;

  /**
   * Scan position in m_array; m_length is the count last read, and it becomes -1 at end of input,
   * which keeps the scan loop from running.
   */
  private int m_offset;

  private int m_length;

  /**
   * The value last handed out, either a slice sharing m_buffer or m_stringBuffer; it is released
   * at the start of the next nextToken call and after parsing.
   */
  private CharArrayReference m_token;

  private int m_line;

  private int m_pos;

  /**
   * Read from the runtime's USE_COLUMN_HEADERS option, with the content type's default passed as
   * the fallback.
   */
  private boolean m_isFirstRowNames;

  private static final int BUFFER_SIZE = 4096;

  /**
   * INITIAL is before any character of a value, where leading blanks and CR are skipped and a
   * quote opens a quoted value; SUBSEQUENT is inside an unquoted value; IN_QUOTE is inside quotes,
   * where delimiters, CR and line feeds are data; IN_QUOTE_MATCH_QUOTE means a quote ended the
   * buffer and the next character decides; POST_QUOTE means the value's end is fixed and later
   * characters up to the delimiter or line feed are dropped.
   */
  private static final int INITIAL             = 0;

  private static final int SUBSEQUENT          = 1;

  private static final int IN_QUOTE            = 2;

  private static final int IN_QUOTE_MATCH_QUOTE = 3;

  private static final int POST_QUOTE          = 5;

  /**
   * Instances come from DelimitedTextParserFactory.newParser with the property set of the content
   * type.
   */
  DelimitedTextParser(QueryRuntime runtime,
                      DelimitedTextParserFactory.DelimitedTextProperties properties) throws TLException
  {
    m_properties            = properties;
    m_delimiter             = properties.m_delimiter;
    m_names                 = new QName[32];
    m_name                  = new UnsyncStringBuffer();
    m_stringBuffer          = new UnsyncStringBuffer();
    m_bufferAllocator       = runtime.getBufferAllocator();
    m_isFirstRowNames       = XQueryOptions.getBooleanOption(runtime,USE_COLUMN_HEADERS,
                                               properties.m_isFirstRowNames);
  }

  /** 
   * {@inheritDoc}
   */
  public Iterator<PropertyDefinition> getProperties()
  {
    return new SingletonIterator
      (InputSequenceProperties.getPropertyDefinition(HAS_COLUMN_HEADERS));
  }

  /**
   * Only HAS_COLUMN_HEADERS is answered, compared by identity with the registered QName; the value
   * must be an XSBoolean, which receives the header flag.
   */
  public void getProperty(TypedValue value, QName name)
  {
    if (name == HAS_COLUMN_HEADERS)
    {
      ((XSBoolean) value).attach(m_isFirstRowNames);
    }
  }

  /**
   * One instance may parse several documents, since parse resets the per-document fields and keeps
   * names cached for the current name table.
   */
  public boolean isReusable()
  {
    return true;
  }

  /**
   * These parsers are not composite
   */
  public boolean isComposite()
  {
    return false;
  }

  /** 
   * {@inheritDoc}
   */
  public void parse(QueryRuntime runtime, 
                    CharArrayReference filename,
                    OutputSequence output,
                    InputStream input, 
                    PropertyAccessor properties, 
                    StreamingParserOptions options)
    throws IOException, TLException
  {
    // QNames from another name table can't be reused, so the column name cache is emptied and the
    // row name interned again.
    QNameTable nameTable = runtime.getNameTable();
    if (m_nameTable != nameTable)
    {
      m_nameTable  = nameTable;
      m_count = 0;
      m_row   = nameTable.get(null,"row");
    }
    output.storeDocument(filename, this);
    XSString encoding = new XSString();
    properties.getProperty(encoding, InputSequenceProperties.ORIGINAL_ENCODING);
    // A declared original encoding selects the decoder directly; otherwise the encoding is
    // detected from the stream.
    m_reader     = encoding.isEmpty() ? XQueryAutoDetectionStream.autoDetect(input)
                                      : new InputStreamReader(input, encoding.toString());
    m_nodeId    = 0;
    m_state     = INITIAL;
    m_endOfLine = false;
    m_line = 1;
    // The finally block releases the current token and buffer even when parsing fails; endDocument
    // is reached only on success.
    try
    {
      processHeader();
     process(output);
    }
    finally
    {
      if (m_token != null)
      {
        m_token.release();
        m_token = null;
      }
      if (m_buffer != null)
      {
        m_buffer.release();
        m_buffer = null;
      }
    }
    output.endDocument();
  }
  
  /**
   * {@inheritDoc}
   */
  public CharArrayReference getContentType()
  {
    return m_properties.m_contentType;
  }

  /**
   * Reads the first buffer, then, when headers are used, consumes the first line: nextToken(false)
   * never returns a partial value, and the loop stops at the null token marking the end of the
   * row. m_count restarts at 0 so the header replaces cached names.
   */
  private void processHeader() throws IOException, TLException
  {
    stream();
    if (m_isFirstRowNames)
    {
      m_count = 0;
      for(boolean going = nextToken(false);going && m_token != null;)
      {
        name(m_token);
        going=nextToken(false);
      }
    }
    // name() uses m_name as scratch space, so the prefix for generated names is restored only
    // after the header is read; map expects m_name to start with it.
    m_name.clear();
    m_name.append("column");
  }

  /**
   * A row element is opened before the first value of a line, and a true result with a null token
   * ends the row by resetting column to 0. A false result with a token is a value continued in
   * later calls; a false result with no token ends the input.
   */
  private void process(OutputSequence output)throws IOException, TLException
  {
    boolean newLine = true;
    int     column  = 0;
    while (true)
    {
      if (nextToken(true))
      {
        if (m_token != null)
        {
          if (newLine)
          {
            if (column == 0)
            {
              output.storeElement(++m_nodeId,null,
                                        m_row,0,null,false);
            }
            // column takes m_nodeId+1 for the element and the next id for its text, and the two
            // increments that follow move past them; from 0 the row gets 1, the column element 2,
            // its text 3, and m_nodeId ends at 4.
            column(m_token, output, ++m_nodeId, column,true);
            m_nodeId++;
          }
          else
            output.storeText(m_nodeId, m_token, 2,true);
          m_nodeId++;
          column++;
        }
        else
        {
          // end of the row
          newLine = true;
          column = 0;
        }
      }
      else
      {
        if (m_token == null)
          return;
        // a token that continues in the next call
        if (newLine)
        {
          if (column == 0)
          {
            output.storeElement(++m_nodeId,null,
                                      m_row,0,null,false);
          }
          newLine = false;
          // The value is opened with last set to false; its remaining pieces arrive in later calls
          // and are stored as text under the current node id.
          column(m_token, output, ++m_nodeId, column,false);
        }
        else
        {
          output.storeText(m_nodeId, m_token, 2, false);
        }
      }
    }
  }

  /**
   * Emits a column element and its text. Columns arrive in order from 0 and map adds one name per
   * call, so col here never exceeds m_count and map fills slot col.
   */
  private void column (CharArrayReference reference, 
                       OutputSequence output,
                       int nodeId, 
                       int col, 
                       boolean last)
    throws TLException
  {
    if (col>=m_count)
      map(col);
    output.storeElement(nodeId,null,
                              m_names[col],1,null,false);
    output.storeText(nodeId+1, reference, 2, last);
  }

  /**
   * Appends index+1 to the prefix, so index 2 yields column3; the array grows by 32 slots once
   * index reaches its length.
   */
  private void map(int index)
  {
    if (index == m_names.length)
    {
      QName[] tmp = new QName[m_names.length+32];
      System.arraycopy(m_names, 0, tmp, 0, m_names.length);
      m_names = tmp;
    }
    // Cuts m_name back to the bare prefix, e.g. column12 loses its two digits.
    m_name.deleteLast(m_name.length()-"column".length());
    m_names[index] = m_nameTable.get(null,m_name.append(index+1));
    m_count++;
  }

  /**
   * Turns a header value into the name in slot m_count: each character failing its class check,
   * the first against one class and the rest against another, is replaced by '_', and the result
   * is interned. The result tells whether nothing was replaced.
   */
  private boolean name(CharArrayReference reference)
  {
    m_name.clear();
    boolean clean = true;
    int start = 0;
    // character class of the first name character, then of the following ones
    int what = 64;
    for(int i = 0, max = reference.length();i<max;i++)
    {
      if (!CharacterClasses.isOfType(reference.charAt(i),(short) what))
      {
        m_name.append(reference, start, i-start);
        m_name.append('_');
        start = i+1;
        clean = false;
      }
      what = 128;
    }
    // m_name stays empty when nothing was replaced, so the header value itself is interned without
    // a copy.
    if (m_name.length()>0)
      reference = m_name.append(reference, start, reference.length()-start);
    if (m_count == m_names.length)
      m_names = java.util.Arrays.copyOf(m_names, m_count + 32);
    m_names[m_count] = m_nameTable.get(null,reference);
    m_count++;
    return clean;
  }

  /**
   * True with a token is a complete value, true with none is the end of a row, false with a token
   * is a value continued by the next call, false with none is end of input. Values wholly in one
   * buffer share it; pieced values (doubled quotes, text crossing a refill) gather in
   * m_stringBuffer, cleared on first use per call.
   */
  private boolean nextToken(boolean inRow) throws IOException, TLException
  {
    if (m_token != null)
    {
      m_token.release();
      m_token = null;
    }
    // The previous call returned a line's last value; report the end of the row now.
    if (m_endOfLine)
    {
      m_endOfLine = false;
      return true;
    }
    boolean done = false;
    boolean useStringBuffer = false;
    while(m_token == null && (m_offset < m_length || stream()))
    {
      int begin = m_offset;
      int end   = m_offset;
      while(m_offset < m_length && m_token == null)
      {
        char c = m_array[m_offset];
        // a quote that ended the previous buffer closed the value unless this one doubles it
        if (m_state == IN_QUOTE_MATCH_QUOTE && c != '"')
          m_state = POST_QUOTE;
        // The delimiter (a tab for tsv) goes to the default branch before the blank cases.
        switch(c == m_delimiter ? '\0' : c)
        {
          case ' ' : 
          case '\t' : 
            // Leading blanks move begin past them; blanks inside or after an unquoted value stay
            // in it.
            if (m_state == INITIAL)
              begin++;
          break;
          case '\12' :
            m_line++;
            m_pos = 0;
            if (m_state == INITIAL)
            {
              done = true;
              m_token = CharArrayReference.NULL_REFERENCE;
              m_endOfLine = true;
            }
            else
            {
              // Inside quotes the line feed is data; otherwise it ends the value and the line, and
              // in POST_QUOTE end is already fixed at the closing quote or CR.
              if (m_state != IN_QUOTE)
              {
                done = true;
                m_endOfLine = true;
                if (m_state != POST_QUOTE)
                  end = m_offset;
                if (useStringBuffer)
                  m_token = m_stringBuffer.append(m_array, begin, end-begin);
                else
                  m_token = m_buffer.getSubSequence(begin, end);
              }
            }
          break;
          case '\15' :
            // After an unquoted value a CR fixes end, so ab followed by CR LF yields ab; inside
            // quotes a CR is kept.
            if (m_state == INITIAL)
              begin++;
            else if (m_state == SUBSEQUENT)
            {
              // the value of a CR LF line ends before the CR
              end = m_offset;
              m_state = POST_QUOTE;
            }
          break;
          case '"' :
            // A quote opens a value only as its first non-blank character; begin skips it.
            if (m_state == INITIAL)
            {
              begin++;
              m_state = IN_QUOTE;
            }
            else
            {
              if (m_state == SUBSEQUENT)
                throw WellFormedException.illegalCharacter(c);
              else 
              {
                if (m_state == IN_QUOTE)
                {
                  // A quote ending the buffer can't be judged yet: end excludes it and the next
                  // buffer's first character decides.
                  if (m_offset + 1 == m_length)
                  {
                    end = m_offset;
                    m_state = IN_QUOTE_MATCH_QUOTE;
                  }
                  else
                  {
                    // A doubled quote copies the text through the first quote to m_stringBuffer
                    // and skips the second, so the quoted value a""b yields a"b.
                    if (m_offset+1<m_length && m_array[m_offset+1] == '"')
                    {
                      if (!useStringBuffer)
                      {
                        useStringBuffer = true;
                        m_stringBuffer.clear();
                      }
                      m_stringBuffer.append(m_array,begin,m_offset-begin+1);
                      begin = ++m_offset + 1;
                    }
                    else
                    {
                      end = m_offset;
                      m_state = POST_QUOTE;
                    }
                  }
                }
                else if (m_state == IN_QUOTE_MATCH_QUOTE) // the doubled quote is kept
                  m_state = IN_QUOTE;
              }
            }
          break;
          default :
            // Outside quotes a delimiter ends the value; in POST_QUOTE end stays at the closing
            // quote.
            if (c == m_delimiter && m_state != IN_QUOTE)
            {
              if (m_state != POST_QUOTE)
                end = m_offset;
              if (useStringBuffer)
                m_token = m_stringBuffer.append(m_array, begin, end-begin);
              else
                m_token = m_buffer.getSubSequence(begin, end);
              done = true;
            }
            else if (m_state == INITIAL)
              m_state = SUBSEQUENT;
          break;
        }
        m_offset++;
        m_pos++;
      }
      // The buffer ran out without a whole value. Only a row scan with no string buffer in use and
      // end at m_length hands out the slice as a partial value; otherwise the text up to limit is
      // copied to m_stringBuffer, as the next refill may reuse the array.
      if (m_token == null)
      {
        // A value whose closing quote (or CR) was seen ends there.
        int limit = m_state == POST_QUOTE || m_state == IN_QUOTE_MATCH_QUOTE ? end : m_length;
        if (inRow && !useStringBuffer && end == m_length)
          m_token = m_buffer.getSubSequence(begin, end);
        else if (begin < limit)
        {
          if (!useStringBuffer)
            m_stringBuffer.clear();
          useStringBuffer = true;
          m_stringBuffer.append(m_array,begin,limit-begin);
        }
      }
    }
    // The last value of input without a final line feed ends at the end of the input.
    if (m_token == null && useStringBuffer && m_stringBuffer.length() > 0)
    {
      m_token = m_stringBuffer;
      done = true;
    }
    // A partial value or end of input leaves the state as is, so a continued value keeps its
    // quoting.
    if (done && m_token != null)
      m_state = INITIAL;
    return done;
  }

  /**
   * Refills m_array. The buffer is reused unless a token slice still holds it (more than one
   * user); then it is released and a fresh one acquired, so the read can't overwrite text a
   * returned value points at. Returns false once the reader reports end of input.
   */
  private boolean stream() throws IOException
  {
    if (m_buffer == null)
    {
      m_buffer    = m_bufferAllocator.acquire(BUFFER_SIZE);
      m_array     = m_buffer.getArray();
    }
    else
      if (m_buffer.getNumberOfUsers()>1)
      {
        m_buffer.release();
        m_buffer    = m_bufferAllocator.acquire(BUFFER_SIZE);
        m_array     = m_buffer.getArray();
      }
    m_offset    = 0;
    m_length    = m_reader.read(m_array,m_buffer.getOffset(), 
                                m_buffer.getLength());
    return m_length >= 0;
  }
}
