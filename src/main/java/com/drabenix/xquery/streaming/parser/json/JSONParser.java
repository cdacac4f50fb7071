/*
 * Turns a JSON character stream into a document of element, attribute, text and
 * processing-instruction nodes stored in an OutputSequence. Parsing is recursive descent: parse
 * hands the top-level object to matchObject, which calls matchMember for each member; matchMember
 * calls matchMemberValue, which recurses into matchObject, into itself for array items, or into
 * matchNumber. Every node is written through outputElement, the output* attribute helpers, or
 * direct sequence calls. These methods share the node counter, the current depth, the name and
 * value buffers and m_hasOutstandingObject, so a name must be in the buffers before outputElement
 * runs. Syntax errors are passed to the runtime, and parsing then carries on.
 */
package com.drabenix.xquery.streaming.parser.json;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.io.CharacterIterator;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.streaming.parser.AbstractParser;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;
import com.drabenix.xquery.streaming.parser.TextIterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class JSONParser extends AbstractParser
{
  /**
   * Prefix and namespace of the id, null, number and undefined attributes; the namespace is
   * declared on each element written at depth 0.
   */
  public static final CharArrayReference JSON_PREFIX = new CharString("json");
  public static final CharArrayReference NAMESPACE   = new CharString("http://www.xmlvendor.example/namespaces/json/");

  // type indexes of xs:integer, xs:decimal and xs:double
  private static final int INTEGER                   = 33;
  private static final int DECIMAL                   = 17;
  private static final int DOUBLE                    = 18;
  
  private static final CharArrayReference JSON                    = new CharString("json");
  private static final CharArrayReference ARRAY                   = new CharString("array");
  /**
   * outputElement compares the raw name buffer with this string to decide whether an element gets
   * a json:id.
   */
  public static final String OBJECT                               = "object";
  public static final CharArrayReference NULL                     = new CharString("null");
  public static final CharArrayReference UNDEFINED                = new CharString("undefined");
  public static final CharArrayReference ID                       = new CharString("id");
  public static final CharArrayReference NUMBER                   = new CharString("number");

  private CharArrayReference m_uri;
  /**
   * Raw, unescaped name of the next element; it is also the value written into json:id.
   */
  private UnsyncStringBuffer m_nameBuffer;
  /**
   * Empty unless the raw name held a character that failed the name test; it then holds the name
   * with each failing character replaced by '-', and that name is used instead.
   */
  private UnsyncStringBuffer m_legalNameBuffer;
  /**
   * Shared by string values and number digits; each value clears it before filling it.
   */
  private UnsyncStringBuffer m_valueBuffer;
  /**
   * One annotation is reused, and its schema type is set before each outputElement call.
   */
  private ElementAnnotation  m_elementAnnotation;
  /**
   * Lazily filled by getTypedValue, with one reusable instance per type index.
   */
  private TypedValue[] m_typedValues;
  
  /**
   * Pre-incremented before each stored node, so ids restart at 1 on each parse.
   */
  private int m_nodeId;
  /**
   * Looked up in the runtime's name table on first use; parse resets only this one.
   */
  private QName m_nameId;
  private QName m_nullId;
  private QName m_numberId;
  private QName m_undefinedId;
  /**
   * Set by matchMember so that an object or array value first gets an element named after the
   * member; outputElement clears it.
   */
  private boolean m_hasOutstandingObject;
  /**
   * Starts at -1 so that the top-level object's members land at depth 0.
   */
  private int m_depth;
  /**
   * Top entry names the items of the innermost open array.
   */
  private final Stack<CharArrayReference> m_array;

  JSONParser(CharArrayReference uri)
  {
    m_uri   = uri;
    m_legalNameBuffer    = new UnsyncStringBuffer(64);
    m_nameBuffer    = new UnsyncStringBuffer(64);
    m_valueBuffer   = new UnsyncStringBuffer(1024);
    m_elementAnnotation = new ElementAnnotation();
    m_array = new Stack<CharArrayReference>();
  }
  
  @Override
  public boolean isReusable()
  {
    // The parser keeps per-parse state in fields; JSONParserFactory builds a fresh one for each
    // newParser call.
    return false;
  }
  
  public void parse(QueryRuntime runtime,
                    CharArrayReference name,
                    OutputSequence sequence,
                    InputStream stream,
                    PropertyAccessor accessor,
                    StreamingParserOptions options)
    throws IOException, TLException
  {
    XSString encoding = new XSString();
    accessor.getProperty(encoding, InputSequenceProperties.ORIGINAL_ENCODING);

    // Decodes with the input's original encoding, or with UTF-8 when that property is empty.
    parse(runtime, name, sequence, new TextIterator(new InputStreamReader(stream, encoding.isEmpty() ? "UTF-8" : encoding.toString()), 2048), accessor);
  }
  
  public CharArrayReference getContentType()
  {
    return ContentType.TEXT_JSON;
  }
  
  public void parse(QueryRuntime runtime,
                     CharArrayReference name,
                     OutputSequence sequence,
                     CharacterIterator iterator,
                     PropertyAccessor propertyAccessor)
    throws TLException
  {
    // initialize node counter
    m_nodeId  = 0;
    m_nameId  = null;
    m_depth   = -1;

    sequence.storeDocument(m_uri, propertyAccessor);

    // handle the start of the document
    matchObject(runtime, sequence, iterator, false);
  }
  
  private void matchObject(QueryRuntime runtime,
                           OutputSequence sequence,
                           CharacterIterator iterator,
                           boolean named)
    throws TLException
  {
    // Named objects are the array items: they get an extra element named object, one level deeper,
    // that holds their members.
    if (named)
    {
      m_nameBuffer.clear();
      m_legalNameBuffer.clear();
      m_nameBuffer.append(OBJECT);
      m_elementAnnotation.setSchemaType(BasicTypes.XS_ANY_TYPE);
      
      ++m_depth;
      outputElement(runtime, sequence, false, true);
    }
    
    // JSON normalizes all white space away
    if (skipWhitespace(runtime, iterator, true) == '{')
    {
      // scan until we find a closing '}'
      boolean processingObject = true;
      while (processingObject)
      {
        char c = skipWhitespace(runtime, iterator, true);
        switch (c)
        {
          case '}': // end the object
            processingObject = false;
            break;
          case '"': // start of a member
          {
            // matchMember reads the opening quote itself.
            iterator.backup();
            // Members sit one level below their object; for the top-level object this takes -1 to
            // 0.
            ++m_depth;
            matchMember(runtime, sequence, iterator);
            --m_depth;
            c = skipWhitespace(runtime, iterator, true);
            if (c == ',')
            {
              // let the loop continue
            }
            else if (c == '}')
            {
              // time to exit
              processingObject = false;
            }
            else
            {
              error(runtime, "Expected ',' or '}' after member but found " + c);
            }
            break;
          }
          default:
            if (c >= 0)
            {
              error(runtime, "unexpected character " + c);
            }
            else // end of file
            {
              error(runtime, "unexpected end of file.");
            }
            // unwind with an empty object on error
            processingObject = false;
            break;
        }
      }
    }
    
    if (named)
      --m_depth;
  }
  
  private void matchMember(QueryRuntime runtime,
                           OutputSequence sequence,
                           CharacterIterator iterator)
    throws TLException
  {
    // matchObject backed up over this quote.
    char c = iterator.next();
    assert c == '"';
    
    boolean valid = true;
    boolean more = iterator.hasNext();
    // The first name character is tested against mask 64 and every later one against 128.
    int nameMask = 64;
    m_legalNameBuffer.clear();
    m_nameBuffer.clear();
    // The end of the input ends the name with no further report here.
    while (more && iterator.hasNext())
    {
      c = iterator.next();
      switch (c)
      {
        case '\b':
        case '\n':
        case '\f':
        case '\r':
        case '\t':
          // Reported and then dropped, because break skips the append below.
          error(runtime, "illegal character " + c + " in string");
          break;
        case '\\':
          // The decoded character falls through and is tested like any other, so an escaped quote
          // is kept in the name instead of ending it.
          c = escape(runtime, iterator);
          //intentional fall-through
        default:
        {
          //we use '-' as an escape character
          boolean charValid = CharacterClasses.isOfType(c, (short)nameMask) && c != ':';
          // At the first failing character, the prefix read so far is copied so the mangled name
          // keeps it; for "x:y", where x and y pass, the raw name is x:y and the mangled name is
          // x-y.
          if (valid && !charValid)
          {
            valid = false;
            m_legalNameBuffer.append(m_nameBuffer);
          }
          nameMask= 128;
          m_nameBuffer.append(c);
          if (!valid) m_legalNameBuffer.append(charValid ? c : '-');
        }
          break;
        case '"':
          more = false;
      }
    }
    
    c = skipWhitespace(runtime, iterator, true);
    if (c != ':') error(runtime, "expected colon after object name, found " + c);

    m_hasOutstandingObject = true;
    // The mangled buffer is passed when it is non-empty; it may become an array's name on m_array.
    matchMemberValue(runtime, sequence, iterator, m_legalNameBuffer.length() > 0 ? m_legalNameBuffer : m_nameBuffer, false, false);
  }
  
  /**
   * Dispatches on the first non-blank character of a value. omitId is true for array items, which
   * get no json:id. Unrecognised characters
   * produce no output and no error.
   */
  private void matchMemberValue(QueryRuntime runtime,
                                OutputSequence sequence,
                                CharacterIterator iterator,
                                CharArrayReference name,
                                boolean omitId,
                                boolean inArray)
    throws TLException
  {
    char c = skipWhitespace(runtime, iterator, true);
    switch (c)
    {
      case '{':
        // we need to create the object
        if (m_hasOutstandingObject)
        {
          // we need a faux name
          m_elementAnnotation.setSchemaType(BasicTypes.XS_ANY_TYPE);
          outputElement(runtime, sequence, false, omitId);
        }
        else if (inArray) // an array item gets an element named after its array
        {
          // A later object item of an array is named after the array, from the stack.
          m_legalNameBuffer.clear();
          m_nameBuffer.clear();
          m_nameBuffer.append(m_array.peek());
          outputElement(runtime, sequence, false, false);
        }

        // match the object
        iterator.backup();
        // omitId doubles as named, so only array items get the object wrapper.
        matchObject(runtime, sequence, iterator, omitId);
        if (inArray) // the object's members have left their names: the next items take the array's again
        {
          // The object's members refilled the buffers with their own names.
          m_legalNameBuffer.clear();
          m_nameBuffer.clear();
          m_nameBuffer.append(m_array.peek());
        }
        break;
      case '[': // process array
      {
        // This character is consumed here and the loop below backs up over it, so every item, the
        // first included, starts from a freshly read character; an empty array "[]" has no item.
        c = skipWhitespace(runtime, iterator, true);
        // The array itself becomes a processing instruction; its items follow as sibling elements
        // at the same depth, so "a":[1,2] gives the instruction followed by two a elements.
        sequence.storePI(++m_nodeId, JSON, ARRAY, m_depth, CharArrayReference.SPACE, true);

        // The incoming name may be one of the shared name buffers, which nested members clear and
        // refill.
        m_array.push(name.copy(true));
        while (c != ']')
        {
          // encode this member as if it were a new object.
          // therefore, backup the iterator
          iterator.backup();
          matchMemberValue(runtime, sequence, iterator, m_array.peek(), true, true);
          c = skipWhitespace(runtime, iterator, true);
          // Returning at end of file is silent here, though skipWhitespace has already reported
          // it.
          if (c < 0 || c == ']' || !iterator.hasNext())
          { // end of file reached, or we hit the end of our array
            break;
          }
          else if (c != ',') // separate elements
          {
            error(runtime, "Expected ',' or ']' processing array but found " + c);
          }
          else
          {
            // This read is what the backup at the top of the loop steps over, so the next item
            // starts at its first non-blank character.
            skipWhitespace(runtime, iterator, true);
          }
        }
        m_array.pop();
        break;
      }
      case '"':
        // a string value, so collect the characters up to the closing quote
  
        m_valueBuffer.clear();
        for (c = iterator.next(); c != '"'; c = iterator.next())
        {
          if (c == '\\')
          {
            c = escape(runtime, iterator);
          }
          if (c < 0 || !iterator.hasNext())
          {
            // make it look like a string was terminated
            error(runtime, "Unexpected end of file");
            break;
          }
          m_valueBuffer.append(c);
        }
  
        m_elementAnnotation.setSchemaType(BasicTypes.XS_STRING);
        outputElement(runtime, sequence, false, omitId);
        // The text node is the element's child, one level deeper.
        sequence.storeText(++m_nodeId, m_valueBuffer, m_depth + 1, true);
        break;
      case '-':
      case '0':case '1':case '2':case '3':case '4':case '5':case '6':case '7':case '8':case '9':
        // matchNumber uses peek(0) to see the sign or first digit.
        iterator.backup();
        matchNumber(runtime, sequence, iterator);
        break;
      case 'f':
        iterator.backup();
        // On a mismatch, match has reported the error and no node is written.
        if (match(runtime, iterator, "false"))
        {
          m_elementAnnotation.setSchemaType(BasicTypes.XS_BOOLEAN);
          outputElement(runtime, sequence, false, omitId);
          sequence.storeText(++m_nodeId, XSBoolean.FALSE, m_depth + 1, true);
        }
        break;
      case 'n':
        iterator.backup();
        if (match(runtime, iterator, NULL))
        {
          // As an array item, null is named after its array at the depth of the other items.
          m_elementAnnotation.setSchemaType(BasicTypes.XS_ANY_SIMPLE_TYPE);
          // null and undefined give empty elements that are marked only by an attribute.
          outputElement(runtime, sequence, true, omitId);
          outputNull(runtime, sequence);
        }
        break;
      case 't':
        iterator.backup();
        if (match(runtime, iterator, "true"))
        {
          m_elementAnnotation.setSchemaType(BasicTypes.XS_BOOLEAN);
          outputElement(runtime, sequence, false, omitId);
          sequence.storeText(++m_nodeId, XSBoolean.TRUE, m_depth + 1, true);
        }
        break;
      case 'u':
        iterator.backup();
        if (match(runtime, iterator, UNDEFINED))
        {
          m_elementAnnotation.setSchemaType(BasicTypes.XS_ANY_SIMPLE_TYPE);
          outputElement(runtime, sequence, true, omitId);
          outputUndefined(runtime, sequence);
        }
        break;
    }
  }
  
  /**
   * Writes the element for the name in the buffers, at m_depth, with the annotation's current
   * schema type.
   */
  private void outputElement(QueryRuntime runtime,
                             OutputSequence sequence,
                             boolean empty,
                             boolean omitId)
    throws TLException
  {
    QNameTable nameTable = runtime.getNameTable();
    boolean mangled = m_legalNameBuffer.length() > 0;
    // A mangled element also gets a json:id holding the raw name, so the original name can be
    // recovered.
    if (mangled)
    {
      sequence.storeElement(++m_nodeId, null, nameTable.get(null, m_legalNameBuffer), m_depth, m_elementAnnotation, empty);
      outputId(runtime, sequence);
    }
    else
    {
      sequence.storeElement(++m_nodeId, null, nameTable.get(null, m_nameBuffer), m_depth, m_elementAnnotation, empty);
    }
    
    // The object wrappers from matchObject pass omitId, so only a member whose raw name is object
    // gets its id here.
    if (!omitId && m_nameBuffer.equals(OBJECT))
    {
      assert !mangled : "<object> is never mangled, so we won't have a duplicate @json:id";
      outputId(runtime, sequence);
    }
    
    // Depth-0 elements are the outermost, so each of them carries the json namespace declaration.
    if (m_depth == 0)
    {
      sequence.storeNamespace(++m_nodeId, JSON_PREFIX, NAMESPACE, 1, null, true);
    }

    // Cleared so that later values don't take the member's name as an object element again.
    m_hasOutstandingObject = false;
  }
  
  private void outputId(QueryRuntime runtime, OutputSequence sequence)
    throws TLException
  {
    if (m_nameId == null)
    {
      m_nameId  = runtime.getNameTable().get(NAMESPACE, ID);
    }
    // Child of the element just stored, so it is at depth plus one.
    sequence.storeAttribute(++m_nodeId, JSON_PREFIX, m_nameId, m_nameBuffer, m_depth + 1, null, null, true);
  }
  
  private void outputNull(QueryRuntime runtime, OutputSequence sequence)
    throws TLException
  {
    if (m_nullId == null)
    {
      // Looked up on first use and kept for the parser's life, as in the next two helpers.
      m_nullId  = runtime.getNameTable().get(NAMESPACE, NULL);
    }
    sequence.storeAttribute(++m_nodeId, JSON_PREFIX, m_nullId, XSBoolean.TRUE, m_depth + 1, null, null, true);
  }
  
  private void outputNumber(QueryRuntime runtime, OutputSequence sequence)
    throws TLException
  {
    if (m_numberId == null)
    {
      m_numberId  = runtime.getNameTable().get(NAMESPACE, NUMBER);
    }
    sequence.storeAttribute(++m_nodeId, JSON_PREFIX, m_numberId, XSBoolean.TRUE, m_depth + 1, null, null, true);
  }
  
  private void outputUndefined(QueryRuntime runtime, OutputSequence sequence)
    throws TLException
  {
    if (m_undefinedId == null)
    {
      m_undefinedId  = runtime.getNameTable().get(NAMESPACE, UNDEFINED);
    }
    sequence.storeAttribute(++m_nodeId, JSON_PREFIX, m_undefinedId, XSBoolean.TRUE, m_depth + 1, null, null, true);
  }

  /**
   * Reads and returns the first non-whitespace character, consuming it.
   */
  private static char skipWhitespace(QueryRuntime runtime, CharacterIterator iterator, boolean checkForEOF)
    throws TLException
  {
    char c = iterator.next();
    while (CharacterClasses.isWhitespace(c)) { c = iterator.next(); }
    if (checkForEOF && c < 0)
    {
      error(runtime, "unexpected end of file");
    }
    return c;
  }
  
  private static void error(QueryRuntime runtime, String message)
    throws TLException
  {
    // Callers go on parsing after this returns, and do not rely on it throwing.
    runtime.error(new TLException(new RuntimeException(message)));
  }

  /**
   * Reads the characters of match one by one and stops at the first mismatch or end of input,
   * reporting it; characters already read are not put back. For example, "nulx" matches three
   * characters, fails on the fourth, and returns false.
   */
  private static boolean match(QueryRuntime runtime,
                               CharacterIterator iterator,
                               CharSequence match)
    throws TLException
  {
    int limit = match.length();
    boolean result = true;
    for (int i = 0; result && i < limit; i++)
    {
      if (!iterator.hasNext())
      {
        error(runtime, "premature end of file");
        result = false;
      }
      else if (iterator.next() != match.charAt(i))
      {
        error(runtime, "failed to match " + match);
        result = false;
      }
    }
    return result;
  }
  
  private  void matchNumber(QueryRuntime runtime,
                            OutputSequence sequence,
                            CharacterIterator iterator)
    throws TLException
  {
    assert iterator.peek(0) == '-' || ((iterator.peek(0) >= '0') && (iterator.peek(0) <= '9')); 
    m_valueBuffer.clear();
    // The type starts as integer; a '.' moves it to decimal and an exponent moves it to double.
    int typeIndex = INTEGER;
    boolean foundEnd = false;
    
    // we know the first character is valid
    if (iterator.peek(0) == '-') 
    {
      m_valueBuffer.append('-');
      iterator.next();
    }
    
    while (!foundEnd)
    {
      char c = iterator.next();
      switch (c)
      {
        case '0': case '1': case '2': case '3': case '4':
        case '5': case '6': case '7': case '8': case '9':
        {
          m_valueBuffer.append(c);
          break;
        }
        case 'E': case 'e':
        {
          // an 'e' signals a double
          if (typeIndex != DOUBLE)
          {
            typeIndex = DOUBLE;
            int next = iterator.peek(0);
            // The sign after an exponent is appended together with it; for "-12.5e+3" the buffer
            // grows as -, 12, ., 5, e, +, 3, and the type ends as double.
            if (next == '+' || next == '-')
            {
              m_valueBuffer.append(c);
              c = iterator.next();
            }
            m_valueBuffer.append(c);
          }
          else
          {
            // a second exponent ends the number
            foundEnd = true;
          }
          break;
        }
        case '.':
        {
          // a '.' forces decimal instead of integer
          if (typeIndex == INTEGER)
          {
            typeIndex = DECIMAL;
            m_valueBuffer.append('.');
          }
          else
          {
            // a '.' after a fraction or exponent ends the number
            foundEnd = true;
          }
          break;
        }
        default:
        {
          foundEnd = true;
          break;
        }
      }
    }
    // Gives back the character that ended the number, so the caller sees the ',' ']' or '}'.
    iterator.backup();
    // check for single dash
    if (m_valueBuffer.length() == 1 && m_valueBuffer.charAt(0) == '-')
    {
      error(runtime, "'-' is not a legal number");
    }

    // output node
    TypedValue typedValue = getTypedValue(typeIndex);
    // The cached value for this type is attached to the value buffer's current contents.
    typedValue.attach(m_valueBuffer.getArray(), m_valueBuffer.getOffset(), m_valueBuffer.getLength());
    m_elementAnnotation.setSchemaType(BasicTypes.getInstance().get(typeIndex));
    // Numbers always pass omitId false, even as array items.
    outputElement(runtime, sequence, false, false);
    outputNumber(runtime, sequence);
    sequence.storeText(++m_nodeId, typedValue, m_depth + 1, true);
  }
  
  private TypedValue getTypedValue(int typeIndex)
  {
    if (m_typedValues == null)
    {
      // Sized to cover every type index that DataTypes names.
      m_typedValues = new TypedValue[DataTypes.NAMES.length];
    }
    if (m_typedValues[typeIndex] == null)
    {
      m_typedValues[typeIndex] = TypedValueFactory.typedValueFor(typeIndex);
    }
    return m_typedValues[typeIndex];
  }
  
  /**
   * Decodes the character after a backslash; after an error it returns 0, and the caller appends
   * that.
   */
  private static char escape(QueryRuntime runtime, CharacterIterator iterator)
    throws TLException
  {
    char c = 0;
    char next = iterator.next();
    if (next == 0)
    {
      error(runtime, "Unexpected end of file.");
    }
    else
    {
      switch (next)
      {
        case 'b':
          c = '\b';
          break;
        case 'n':
          c = '\n';
          break;
        case 'f':
          c = '\f';
          break;
        case 'r':
          c = '\r';
          break;
        case 't':
          c = '\t';
          break;
        case 'u':
        {
          // the next four characters must be hexadecimal digits
          char h1 = iterator.next();
          char h2 = iterator.next();
          char h3 = iterator.next();
          char h4 = iterator.next();
          if (   CharacterClasses.isHexidecimalCharacter(h1) 
              && CharacterClasses.isHexidecimalCharacter(h2) 
              && CharacterClasses.isHexidecimalCharacter(h3) 
              && CharacterClasses.isHexidecimalCharacter(h4))
          {
            c = (char)(hex(h1) << 12 | hex(h2) << 8 | hex(h3) << 4 | hex(h4));
          }
          else
          {
            UnsyncStringBuffer b = new UnsyncStringBuffer("Illegal escape sequence \\u");
            // Only characters above 0 are shown in the message.
            if (h1 > 0)b.append(h1);
            if (h2 > 0)b.append(h2);
            if (h3 > 0)b.append(h3);
            if (h4 > 0)b.append(h4);
            b.append('.');
            error(runtime, b.toString());
          }
          break;
        }
        case '\\':
        case '/':
        case '"':
          c = next;
          break;
        default:
          error(runtime, "Illegal escape sequence \\" + next);
          break;
      }
    }
    
    return c;
  }

  /**
   * Maps a hexadecimal digit to its value: 'c' gives 12, 'F' gives 15, '7' gives 7.
   */
  private static int hex(char c)
  {
    assert CharacterClasses.isHexidecimalCharacter(c) : "Character must be pre-validated.";
    switch (c)
    {
      case 'a':case 'b':case 'c':case 'd':case 'e':case 'f':
        return c - 'a' + 10;
      case 'A':case 'B':case 'C':case 'D':case 'E':case 'F':
          return c - 'A' + 10;
      default:
        return c - '0';
    }
  }
}
