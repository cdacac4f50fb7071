package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.InputSequence;

/**
 * Iterates over a string, yielding one xs:integer per code point (a surrogate pair is one value).
 */
public class CodepointSequence extends AbstractValueSequence {
  // Members
  protected XSString m_string;
  protected XSInteger m_codepoint;
  protected int     m_current;
  protected int     m_length;
  protected int     m_position;

  // Constants
  private static final int SURROGATE_BASE      = 0x10000;
  private static final int SURROGATE_LIMIT     = 0x10ffff;
  private static final int SURROGATE_HIGH_BASE = 0xd800;
  private static final int SURROGATE_LOW_BASE  = 0xdc00;

  // Constructor
  protected CodepointSequence(XSString string) {
    // Validate input
    assert string != null : "CodepointSequence(): string is null.";

    // Initialize members
    m_string     = (XSString) string.copyValue(false);
    m_codepoint  = new XSInteger();
    m_current = 0;
    // An empty value is treated as length 0 and is never read.
    m_length  = m_string.isEmpty() ? 0 : m_string.length();
  }

  // CodepointSequence methods
  public final boolean isEmpty() {
    return m_current >= m_length;
  }

  public final ItemType getItemType() {
    return BaseAtomicType.XS_INTEGER;
  }

  public final boolean hasNext() {
    return m_current < m_length;
  }

  // InputSequence methods
  public boolean next() throws TLException {
    // Advance sequence
    if (m_current < m_length) {
      // Set current codepoint
      int c = Character.codePointAt(m_string, m_current);
      m_codepoint.attachInteger(c);
      m_current += Character.charCount(c);
      m_position++;
      return true;
    }

    // Empty typed value
    m_codepoint.makeEmpty();
    return false;
  }

  public final void storeAll(OutputSequence outputSequence, int position) throws TLException {
    // Add child to sequence
    if (!m_codepoint.isEmpty()) {
      if (position > 0) {
        outputSequence.storeText(1, m_codepoint, position, true);
      } else {
        outputSequence.storeTypedValue(m_codepoint);
      }
    }
  }

  public final TypedValue getTypedValue() {
    return m_codepoint;
  }

  public final int getPosition() {
    // m_position counts the code points returned by next(), so this is the 1-based index of the
    // current item.
    return m_position;
  }

  protected final void resetImpl() {
    m_current = 0;
    m_position = 0;
  }

  // Static methods
  public static InputSequence stringToCodepoints(XSString string) {
    // Construct codepoint sequence
    return new CodepointSequence(string);
  }

  public static XSString codepointsToString(XSString result, InputSequence inputSequence) throws TLException {
    final UnsyncStringBuffer stringBuffer;
    final DynamicContext     dynamicContext;

    // Validate input
    assert result != null;
    assert inputSequence != null;

    // Optimization variables
    stringBuffer   = new UnsyncStringBuffer();
    dynamicContext = DynamicContext.getInstance();

    // Iterate through integer sequence
    do {
      // The first item is encoded before next() is called, so the sequence must already be
      // positioned on a value; an empty sequence is not handled here.
      encode(dynamicContext, stringBuffer, ((XSInteger) inputSequence.getTypedValue()).getIntegerValue());
    } while (inputSequence.next());

    // Attach temporary string buffer to cached reference
    result.attach(stringBuffer);

    // End of method
    return result;
  }

  public static void encode(
    QueryRuntime queryRuntime,
    UnsyncStringBuffer stringBuffer,
    int codepoint) throws TLException {
    // Determine how to store string
    if (codepoint < SURROGATE_BASE) {
      // Validate character
      if (codepoint < 0 || !CharacterClasses.isSimpleStringCharacter((char) codepoint)) {
        queryRuntime.error(DynamicException.illegalCodepoint(String.valueOf(codepoint)));
        codepoint = 0xfffd;
      }

      // Store primary plane codepoint
      stringBuffer.append((char) codepoint);
    } else if (codepoint < SURROGATE_LIMIT) {
      // Subtract out base
      codepoint -= SURROGATE_BASE;

      // Store surrogate pair
      stringBuffer.append((char) ((codepoint >> 10) + SURROGATE_HIGH_BASE));
      stringBuffer.append((char) ((codepoint & 0x3ff) + SURROGATE_LOW_BASE));
    } else {
      queryRuntime.error(DynamicException.illegalCodepoint(String.valueOf(codepoint)));
      codepoint = 0xfffd;

      // Store replacement character
      stringBuffer.append((char) codepoint);
    }
  }
}
