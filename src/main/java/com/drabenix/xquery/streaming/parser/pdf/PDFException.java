package com.drabenix.xquery.streaming.parser.pdf;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.XqException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when an error occurs processing a PDF document.
 * 
 */
public class PDFException extends XqException
{
  private static final long serialVersionUID = -731400977L;

  private static final Map<String, LocaleMessages> m_codeMap;

  private Object[] m_arguments;

  /**
   * Each error code maps to its message template; {0} and {1} are filled from the arguments set by
   * the factory methods.
   */
  static
  {
    m_codeMap = new HashMap<String, LocaleMessages>();

    LocaleMessages localeMessages = null;

    // 02000
    localeMessages = new LocaleMessages("xq-streaming-02000", true, true);
    m_codeMap.put("xq-streaming-02000", localeMessages);
    localeMessages.addMessage("en_us", "Document [{0}] is not a proper PDF document.");

    // 02001
    localeMessages = new LocaleMessages("xq-streaming-02001", true, true);
    m_codeMap.put("xq-streaming-02001", localeMessages);
    localeMessages.addMessage("en_us", "Version [{0}] is not supported.");

    // 02002
    localeMessages = new LocaleMessages("xq-streaming-02002", true, true);
    m_codeMap.put("xq-streaming-02002", localeMessages);
    localeMessages.addMessage("en_us", "Invalid token: expected [{0}] but encountered [{1}].");

    // 02003
    localeMessages = new LocaleMessages("xq-streaming-02003", true, true);
    m_codeMap.put("xq-streaming-02003", localeMessages);
    localeMessages.addMessage("en_us", "The indirect object label [{0}] is invalid.");

    // 02004
    localeMessages = new LocaleMessages("xq-streaming-02004", true, true);
    m_codeMap.put("xq-streaming-02004", localeMessages);
    localeMessages.addMessage("en_us", "Invalid object: expected [{0}] but encountered [{1}].");
  }



  /**
   * Constructs a <code>PDFException</code> object with the error code and message.
   * 
   * @param document
   *          The document that is invalid.
   * 
   * @return A <code>PDFException</code> object.
   */
  public static PDFException invalidPdf(String document)
  {
    PDFException exception = new PDFException("xq-streaming-02000", null);

    List<Object> list = new ArrayList<Object>();
    list.add(document);
    // Arguments are stored in template order, {0} first.
    exception.m_arguments = list.toArray();

    return(exception);
  }



  /**
   * Constructs a <code>PDFException</code> object with the error code and message.
   * 
   * @param version
   *          The unsupported version number.
   * 
   * @return A <code>PDFException</code> object.
   */
  public static PDFException unsupportedPdfVersion(String version)
  {
    PDFException exception = new PDFException("xq-streaming-02001", null);

    List<Object> list = new ArrayList<Object>();
    list.add(version);
    exception.m_arguments = list.toArray();

    return(exception);
  }



  /**
   * Constructs a <code>PDFException</code> object with the error code and message.
   * 
   * @param expected
   *          The expected token.
   * 
   * @param actual
   *          The actual token that was encountered.
   * 
   * @return A <code>PDFException</code> object.
   */
  public static PDFException invalidToken(String expected, String actual)
  {
    PDFException exception = new PDFException("xq-streaming-02002", null);

    List<Object> list = new ArrayList<Object>();
    list.add(expected);
    list.add(actual);
    // The expected token is {0} and the encountered token is {1}.
    exception.m_arguments = list.toArray();

    return(exception);
  }



  /**
   * Constructs a <code>PDFException</code> object with the error code and message.
   * 
   * @param label
   *          The indirect object label that is invalid.
   * 
   * @return A <code>PDFException</code> object.
   */
  public static PDFException invalidIndirectLabel(String label)
  {
    PDFException exception = new PDFException("xq-streaming-02003", null);

    List<Object> list = new ArrayList<Object>();
    list.add(label);
    exception.m_arguments = list.toArray();

    return(exception);
  }



  /**
   * Constructs a <code>PDFException</code> object with the error code and message.
   * 
   * @param expected
   *          The expected object.
   * 
   * @param actual
   *          The actual object that was encountered.
   * 
   * @return A <code>PDFException</code> object.
   */
  public static PDFException invalidObject(String expected, String actual)
  {
    PDFException exception = new PDFException("xq-streaming-02004", null);

    List<Object> list = new ArrayList<Object>();
    list.add(expected);
    list.add(actual);
    exception.m_arguments = list.toArray();

    return(exception);
  }



  public Object[] getArguments()
  {
    return(m_arguments);
  }



  public boolean isInternationalizable()
  {
    // An unknown error code is treated as internationalizable and user facing, and its message
    // reports that no text was found.
    if(m_codeMap.get(m_errorCode) == null)
      return(true);
    return(m_codeMap.get(m_errorCode).isInternationalizable());
  }



  public boolean isUserFacing()
  {
    // Disabling user-facing output overrides whatever the code's messages declare.
    if(userFacingHasBeenDisabled())
      return(false);
    if(m_codeMap.get(m_errorCode) == null)
      return(true);
    return(m_codeMap.get(m_errorCode).isUserFacing());
  }



  public String getUnformatedMessage(String localeName)
  {
    if(m_codeMap.get(m_errorCode) == null)
      return("!!! No Message found for error code: " + m_errorCode + ". (tlerror.jar may be out of sync)");
    return(m_codeMap.get(m_errorCode).getMessage(localeName));
  }



  public void setArguments(Object[] arguments)
  {
    m_arguments = arguments;
  }



  public PDFException(String errorCode, String message)
  {
    super(errorCode, message);
  }



  public PDFException(String errorCode, String message, Throwable throwable)
  {
    super(errorCode, message, throwable);
  }
}
