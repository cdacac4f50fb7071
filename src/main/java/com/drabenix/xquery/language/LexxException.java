package com.drabenix.xquery.language;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.XqException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exception containing lexxer exceptional states.
 * 
 * @see Lexxer
 */
public class LexxException extends XqException
{
  // -- Class attributes --
  /** Mapping of the error codes. **/
  private static final Map<String,LocaleMessages> m_codeMap = new HashMap<String,LocaleMessages>();

  static {
    // Each code is registered together with its message text. An exception whose code has no entry
    // in this map still reports itself as internationalizable and user facing, and it returns a
    // placeholder text in place of a message.
    LocaleMessages i_unrecoverable = new LocaleMessages("xq-lexx-00000", true, true);
    m_codeMap.put("xq-lexx-00000", i_unrecoverable);
    i_unrecoverable.addMessage("en_us", "Unrecoverable lexxing error.");
    
    i_unrecoverable = new LocaleMessages("xq-lexx-00001", true, true);
    m_codeMap.put("xq-lexx-00001", i_unrecoverable);
    // The {0} slot takes the position that unrecoverable(int) stores as its only argument.
    i_unrecoverable.addMessage("en_us", "Unrecoverable lexxing error at position [{0}].");
    
    i_unrecoverable = new LocaleMessages("xq-lexx-00002", true, true);
    m_codeMap.put("xq-lexx-00002", i_unrecoverable);
    i_unrecoverable.addMessage("en_us", "Unknown character in statement [{0}].");
    
    i_unrecoverable = new LocaleMessages("xq-lexx-00003", true, true);
    m_codeMap.put("xq-lexx-00003", i_unrecoverable);
    i_unrecoverable.addMessage("en_us", "Unmatched quote in statement at position [{0}].");
    
    i_unrecoverable = new LocaleMessages("xq-lexx-00004", true, true);
    m_codeMap.put("xq-lexx-00004", i_unrecoverable);
    i_unrecoverable.addMessage("en_us", "Illegal whitespace at index [{0}].");
    

    i_unrecoverable = new LocaleMessages("xq-lexx-00005", true, true);
    m_codeMap.put("xq-lexx-00005", i_unrecoverable);
    // The placeholders {0}, {1} and {2} are filled from the arguments array in the order the
    // factory adds them: character, line, offset. Changing the order here without changing the
    // factory would put values in the wrong slots.
    i_unrecoverable.addMessage("en_us", 
        "The character [{0}] at line [{1}] offset [{2}] is illegal " +
        "as hexadecimal entity reference content. It is not a valid " +
        "hexadecimal character.");
    
    i_unrecoverable = new LocaleMessages("xq-lexx-00006", true, true);
    m_codeMap.put("xq-lexx-00006", i_unrecoverable);
    i_unrecoverable.addMessage("en_us", 
        "The character [{0}] at line [{1}] offset [{2}] is illegal " +
        "as decimal entity reference content. It is not a valid " +
        "decimal character.");
    
    i_unrecoverable = new LocaleMessages("xq-lexx-00007", true, true);
    m_codeMap.put("xq-lexx-00007", i_unrecoverable);
    i_unrecoverable.addMessage("en_us", 
        "The value [{0}] at line [{1}] offset [{2}] is outside the range " +
        "of legal hexadecimal character values and cannot be " +
        "represented as a single hexadecimal character.");
    
    i_unrecoverable = new LocaleMessages("xq-lexx-00008", true, true);
    m_codeMap.put("xq-lexx-00008", i_unrecoverable);
    i_unrecoverable.addMessage("en_us", 
        "The value [{0}] at line [{1}] offset [{2}] is outside the range " +
        "of legal decimal character values and cannot be " +
        "represented as a single decimal character.");
    
    i_unrecoverable = new LocaleMessages("xq-lexx-00009", true, true);
    m_codeMap.put("xq-lexx-00009", i_unrecoverable);
    // This message has four slots, so its factory must add the character, the value, the line and
    // the offset, in that order.
    i_unrecoverable.addMessage("en_us", 
        "The character [{0}] represented by the value [{1}] at line [{2}] " +
        "offset [{3}] is outside the range of legal XQuery character values.");
    
    i_unrecoverable = new LocaleMessages("xq-lexx-00010", true, true);
    m_codeMap.put("xq-lexx-00010", i_unrecoverable);
    i_unrecoverable.addMessage("en_us", 
        "The character [{0}] at line [{1}] offset [{2}] cannot be " +
        "the first character in an entity reference.");
    
    i_unrecoverable = new LocaleMessages("xq-lexx-00011", true, true);
    m_codeMap.put("xq-lexx-00011", i_unrecoverable);
    i_unrecoverable.addMessage("en_us", 
        "The character [{0}] at line [{1}] offset [{2}] is illegal " +
        "as element content.");
  }

  // -- Instance attributes --

  /** Exception arguments. **/
  private Object[] m_arguments = null;

  // -- Static methods --

  /**
   * Spawn an unrecoverable error exception.
   * @return  exception
   */
  public static LexxException unrecoverable()
  {
    // The argument list is built even when it is empty. This leaves m_arguments as a zero-length
    // array rather than the null it starts with, so callers of getArguments get an array for every
    // code created through a factory.
    LexxException exception = new LexxException("xq-lexx-00000", null);
    List<Object> args = new ArrayList<Object>();
    exception.m_arguments = args.toArray();
    return exception;
  }

  /**
   * Spawn an unrecoverable error exception.
   * @param index   where we found the problem
   * @return  exception
   */
  public static LexxException unrecoverable(int index)
  {
    LexxException exception = new LexxException("xq-lexx-00001", null);
    List<Object> args = new ArrayList<Object>();
    // The int is boxed because the arguments array holds only objects.
    args.add(Integer.valueOf(index));
    exception.m_arguments = args.toArray();
    return exception;
  }

  /**
   * Spawn an unknown character exception.
   * @param statement the statement in which we found the character
   * @return  exception
   */
  public static LexxException unknownCharacter(String statement)
  {
    LexxException exception = new LexxException("xq-lexx-00002", null);
    List<Object> args = new ArrayList<Object>();
    // The whole statement becomes the only argument. The message reports no position, only the
    // statement text.
    args.add(statement);
    exception.m_arguments = args.toArray();
    return exception;
  }

  /**
   * Spawn an unmatched quote exception.
   * @param index   where we found the problem
   * @return  exception
   */
  public static LexxException unmatchedQuote(int index)
  {
    LexxException exception = new LexxException("xq-lexx-00003", null);
    List<Object> args = new ArrayList<Object>();
    args.add(Integer.valueOf(index));
    exception.m_arguments = args.toArray();
    return exception;
  }

  /**
   * Spawn an illegal whitespace exception.
   * @param index   where we found the problem
   * @return  exception
   */
  public static LexxException illegalWhitespace(int index)
  {
    LexxException exception = new LexxException("xq-lexx-00004", null);
    List<Object> args = new ArrayList<Object>();
    args.add(Integer.valueOf(index));
    exception.m_arguments = args.toArray();
    return exception;
  }
  
  /**
   * Spawn an illegal entity reference exception.
   * @param c character that caused the problem
   * @param line line number of the input
   * @param offset the offset number on the line
   * 
   * @return  exception
   */
  public static LexxException illegalHexEntityReference(char c,
      final int line, final int offset)
  {
    LexxException exception = new LexxException("xq-lexx-00005", null);
    List<Object> args = new ArrayList<Object>();
    // The char is boxed as a Character, so the message shows the character itself and not its
    // numeric code.
    args.add(Character.valueOf(c));
    args.add(Integer.valueOf(line));
    args.add(Integer.valueOf(offset));
    exception.m_arguments = args.toArray();
    return exception;
  }
  
  /**
   * Spawn an illegal entity reference exception.
   * @param c character that caused the problem
   * @param line line number of the input
   * @param offset the offset number on the line
   * 
   * @return  exception
   */
  public static LexxException illegalDecEntityReference(char c,
      final int line, final int offset)
  {
    LexxException exception = new LexxException("xq-lexx-00006", null);
    List<Object> args = new ArrayList<Object>();
    args.add(Character.valueOf(c));
    args.add(Integer.valueOf(line));
    args.add(Integer.valueOf(offset));
    exception.m_arguments = args.toArray();
    return exception;
  }

  /**
   * Spawn an illegal entity reference exception.
   * @param value value that caused the problem
   * @param line line number of the input
   * @param offset the offset number on the line
   * 
   * @return  exception
   */
  public static LexxException illegalHexCodePoint(String value,
      final int line, final int offset)
  {
    LexxException exception = new LexxException("xq-lexx-00007", null);
    List<Object> args = new ArrayList<Object>();
    // The value is passed as a String so the message can show it as written, even when it is too
    // large for any numeric type.
    args.add(value);
    args.add(Integer.valueOf(line));
    args.add(Integer.valueOf(offset));
    exception.m_arguments = args.toArray();
    return exception;
  }
  
  /**
   * Spawn an illegal entity reference exception.
   * @param value value that caused the problem
   * @param line line number of the input
   * @param offset the offset number on the line
   * 
   * @return  exception
   */
  public static LexxException illegalDecCodePoint(String value,
      final int line, final int offset)
  {
    LexxException exception = new LexxException("xq-lexx-00008", null);
    List<Object> args = new ArrayList<Object>();
    args.add(value);
    args.add(Integer.valueOf(line));
    args.add(Integer.valueOf(offset));
    exception.m_arguments = args.toArray();
    return exception;
  }

  /**
   * Spawn an illegal entity reference exception.
   * @param c character that caused the problem
   * @param value value that caused the problem
   * @param line line number of the input
   * @param offset the offset number on the line
   * 
   * @return  exception
   */
  public static LexxException illegalXqueryEntityReference(final char c,
      String value, final int line, final int offset)
  {
    LexxException exception = new LexxException("xq-lexx-00009", null);
    List<Object> args = new ArrayList<Object>();
    // Both the character and the value it came from are kept, which lets the message show them
    // side by side.
    args.add(Character.valueOf(c));
    args.add(value);
    args.add(Integer.valueOf(line));
    args.add(Integer.valueOf(offset));
    exception.m_arguments = args.toArray();
    return exception;
  }

  /**
   * Spawn an illegal entity reference exception.
   * @param c character that caused the problem
   * @param line line number of the input
   * @param offset the offset number on the line
   * 
   * @return  exception
   */
  public static LexxException illegalEntityReferenceStart(final char c,
      final int line, final int offset)
  {
    LexxException exception = new LexxException("xq-lexx-00010", null);
    List<Object> args = new ArrayList<Object>();
    args.add(Character.valueOf(c));
    args.add(Integer.valueOf(line));
    args.add(Integer.valueOf(offset));
    exception.m_arguments = args.toArray();
    return exception;
  }

  /**
   * Spawn an illegal element content exception.
   * @param c character that caused the problem
   * @param line line number of the input
   * @param offset the offset number on the line
   * 
   * @return  exception
   */
  public static LexxException illegalElementContent(final char c,
      final int line, final int offset)
  {
    LexxException exception = new LexxException("xq-lexx-00011", null);
    List<Object> args = new ArrayList<Object>();
    args.add(Character.valueOf(c));
    args.add(Integer.valueOf(line));
    args.add(Integer.valueOf(offset));
    exception.m_arguments = args.toArray();
    return exception;
  }

  // -- XqException --

  /** {@inheritDoc} */
  public Object[] getArguments()
  {
    // The array is handed out as it is, so changes made by a caller show up in this exception.
    return m_arguments;
  }

  /** {@inheritDoc} */
  public boolean isInternationalizable()
  {
    // A code that is not in the map is treated as internationalizable, so the caller still goes
    // through the locale lookup and reaches the placeholder message.
    if (m_codeMap.get(m_errorCode) == null) return true;
    return m_codeMap.get(m_errorCode).isInternationalizable();
  }

  /** {@inheritDoc} */
  public boolean isUserFacing()
  {
    // The disable check comes before the map lookup, so turning user facing off wins even for
    // codes that are not registered.
    if (userFacingHasBeenDisabled()) return false;
    if (m_codeMap.get(m_errorCode) == null) return true;
    return m_codeMap.get(m_errorCode).isUserFacing();
  }

  /** {@inheritDoc} */
  public String getUnformatedMessage(String locale)
  {
    if (m_codeMap.get(m_errorCode) == null) {
      // A code with no registered entry gets a fixed diagnostic text in place of a null. This text
      // has no placeholders, so the arguments are ignored.
      return "!!! No Message found for error code: " + m_errorCode + 
        ". (tlerror.jar may be out of sync)";
    }
    return m_codeMap.get(m_errorCode).getMessage(locale);
  }

  /** {@inheritDoc} */
  public void setArguments(Object[] arguments)
  {
    // The supplied array replaces the current one outright, and a null is accepted as it is.
    m_arguments = arguments;
  }

  // -- Construction --

  /**
   * Constructor.
   * 
   * @param errorCode
   *          The error code associated with the error . This string should have
   *          the format [facility]-[component]-[code] e.g. tl-protocol-000001
   * @param cause
   *          The cause of this error.
   */
  public LexxException(String errorCode, String cause)
  {
    // Building the exception through this constructor does not set any arguments, so m_arguments
    // stays null until setArguments is called.
    super(errorCode, cause);
  }

  /**
   * Constructor.
   * 
   * @param errorCode
   *          The error code associated with the error . This string should have
   *          the format [facility]-[component]-[code] e.g. tl-protocol-000001
   * @param cause
   *          The cause of this error.
   * @param t
   *          Throwable object associated with the root cause exception.
   */
  public LexxException(String errorCode, String cause, Throwable t)
  {
    super(errorCode, cause, t);
  }

  /** Serial identifier. **/
  private static final long serialVersionUID = -1174285584L;

}
// end of file
