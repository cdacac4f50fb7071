package com.drabenix.xquery.language;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.XqException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exception containing parsing exceptional states.
 */
public class ParseException extends XqException
{
  // -- Class attributes --
  /** Mapping of the error codes. **/
  private static final Map<String,LocaleMessages> m_codeMap = new HashMap<String,LocaleMessages>();

  /** Defining the error messages. **/
  static {

    // The placeholders are numbered in the order of the arguments, not the order they appear in
    // the text. {3} is the current token type and {1} is the previous type. Any change to the
    // argument order in invalidToken has to be matched here.
    LocaleMessages i_xqStatic = new LocaleMessages("xq-static-00000", true, true);
    m_codeMap.put("xq-static-00000", i_xqStatic);
    i_xqStatic.addMessage("en_us", "[{3}] [{2}] cannot follow [{1}] [{0}] in this context." 
        + " Line [{4}], Position [{5}].");

    i_xqStatic = new LocaleMessages("xq-static-00001", true, true);
    m_codeMap.put("xq-static-00001", i_xqStatic);
    // Here {0} is the symbol and {1} is its token type, so the output reads as type followed by
    // symbol.
    i_xqStatic.addMessage("en_us", "Query cannot start with [{1}] [{0}]." 
        + " Line [{2}], Position [{3}].");

    i_xqStatic = new LocaleMessages("xq-static-00002", true, true);
    m_codeMap.put("xq-static-00002", i_xqStatic);
    i_xqStatic.addMessage("en_us", "Query cannot end with [{1}] [{0}]." 
        + " Line [{2}], Position [{3}].");
    
    i_xqStatic = new LocaleMessages("xq-static-00003", true, true);
    m_codeMap.put("xq-static-00003", i_xqStatic);
    // The six slots follow the order of mismatchedElementNames: name, line and position for the
    // opening tag, then the same three for the closing tag.
    i_xqStatic.addMessage("en_us", "The opening element name [{0}] at line [{1}], " +
        "position [{2}] does not match the closing element name [{3}] at line [{4}], " +
        "position [{5}].");
    

    i_xqStatic = new LocaleMessages("xq-static-00004", true, true);
    m_codeMap.put("xq-static-00004", i_xqStatic);
    // This message has no placeholders, which matches the empty arguments array built by
    // versionDeclNotFirst.
    i_xqStatic.addMessage("en_us", "No characters (including whitespace) may precede the" 
        + " version declaration.");
    
    i_xqStatic = new LocaleMessages("xq-static-00005", true, true);
    m_codeMap.put("xq-static-00005", i_xqStatic);
    i_xqStatic.addMessage("en_us", "Whitespace must occur after numeric literal - [{0}].");

  }

  /** Serial identifier. **/
  private static final long serialVersionUID = -906641819L;

  // -- Instance attributes --

  /** Exception arguments. **/
  private Object[] m_arguments = null;

  // -- Static methods --

  /**
   * Spawn a ParseException indicating an invalid token.
   * 
   * @param prevSymbol The token previously parsed
   * @param prevToken Its token type
   * @param symbol  current token being parsed
   * @param token   the token type for the current token
   * @return  exception
   */
  public static ParseException invalidToken(String prevSymbol, String prevToken, 
      String symbol, String token, int line, int pos)
  {
    // The line and position are boxed into the last two slots, {4} and {5}. The message text
    // expects them there.
    ParseException exception = new ParseException("xq-static-00000", null);
    List<Object> args = new ArrayList<Object>();
    args.add(prevSymbol);
    args.add(prevToken);
    args.add(symbol);
    args.add(token);
    args.add(Integer.valueOf(line));
    args.add(Integer.valueOf(pos));
    exception.m_arguments = args.toArray();
    return exception;
  }

  /**
   * Spawn a ParseException indicating an invalid start.
   * 
   * @param symbol  current token being parsed
   * @param token   the token type for the current token
   * @return  exception
   */
  public static ParseException invalidStart(String symbol, String token, int line, int pos)
  {
    ParseException exception = new ParseException("xq-static-00001", null);
    List<Object> args = new ArrayList<Object>();
    args.add(symbol);
    args.add(token);
    args.add(Integer.valueOf(line));
    args.add(Integer.valueOf(pos));
    exception.m_arguments = args.toArray();
    return exception;
  }

  /**
   * Spawn a ParseException indicating an invalid end.
   * 
   * @param symbol  current token being parsed
   * @param token   the token type for the current token
   * @return  exception
   */
  public static ParseException invalidEnd(String symbol, String token, int line, int pos)
  {
    ParseException exception = new ParseException("xq-static-00002", null);
    List<Object> args = new ArrayList<Object>();
    args.add(symbol);
    args.add(token);
    args.add(Integer.valueOf(line));
    args.add(Integer.valueOf(pos));
    exception.m_arguments = args.toArray();
    return exception;
  }
  
  /**
   * Spawn a ParseException indicating that the opening and closing
   * element names do not match
   *  
   * @param openingName name of the opening element
   * @param openingLine line number of the beginning of the opening tag
   * @param openingPos the position within the line of the start of
   *                  the opening tag
   * @param closingName name of the closing element
   * @param closingLine line number of the start of the closing tag
   * @param closingPos the position of the opening of the closing tag
   * 
   * @return exception 
   */
  
  public static ParseException mismatchedElementNames(final String openingName,
      final int openingLine, final int openingPos, final String closingName,
      final int closingLine, final int closingPos)
  {
    // The opening tag values go into slots {0} through {2} and the closing tag values into {3}
    // through {5}. Swapping the two groups would swap what the message reports.
    ParseException exception = new ParseException("xq-static-00003", null);
    List<Object> args = new ArrayList<Object>();
    args.add(openingName);
    args.add(Integer.valueOf(openingLine));
    args.add(Integer.valueOf(openingPos));
    args.add(closingName);
    args.add(Integer.valueOf(closingLine));
    args.add(Integer.valueOf(closingPos));
    exception.m_arguments = args.toArray();
    return exception;
  }
  
  /**
   * Indicates that the version declaration was not first
   * 
   * @return exception object
   */
  public static ParseException versionDeclNotFirst()
  {
    ParseException exception = new ParseException("xq-static-00004", null);
    List<Object> args = new ArrayList<Object>();
    // An empty array rather than null keeps getArguments consistent with the other factories.
    exception.m_arguments = args.toArray();
    return exception;
  }
  
  /**
   * Spawn a ParseException indicating that whitespace must come 
   * after a numeric literal
   * 
   * @param lexxVal lexeme
   * 
   * @return exception object
   */
  public static ParseException whitespaceAfterNumber(String lexxVal)
  {
    ParseException exception = new ParseException("xq-static-00005", null);
    List<Object> args = new ArrayList<Object>();
    args.add(lexxVal);
    exception.m_arguments = args.toArray();
    return exception;
  }


  // -- XqException --

  /** {@inheritDoc} */
  public Object[] getArguments()
  {
    return m_arguments;
  }

  /** {@inheritDoc} */
  public boolean isInternationalizable()
  {
    // An unregistered code counts as internationalizable, which sends it to the placeholder
    // message.
    if (m_codeMap.get(m_errorCode) == null) return true;
    return m_codeMap.get(m_errorCode).isInternationalizable();
  }

  /** {@inheritDoc} */
  public boolean isUserFacing()
  {
    // Disabling user facing takes priority over whatever flag is registered for the code.
    if (userFacingHasBeenDisabled()) return false;
    if (m_codeMap.get(m_errorCode) == null) return true;
    return m_codeMap.get(m_errorCode).isUserFacing();
  }

  /** {@inheritDoc} */
  public String getUnformatedMessage(String locale)
  {
    if (m_codeMap.get(m_errorCode) == null) {
      // A fallback text is returned in place of null whenever the error code has no registered
      // messages.
      return "!!! No Message found for error code: " + m_errorCode + 
        ". (tlerror.jar may be out of sync)";
    }
    return m_codeMap.get(m_errorCode).getMessage(locale);
  }

  /** {@inheritDoc} */
  public void setArguments(Object[] arguments)
  {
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
  public ParseException(String errorCode, String cause)
  {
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
  public ParseException(String errorCode, String cause, Throwable t)
  {
    super(errorCode, cause, t);
  }

}
// end of file
