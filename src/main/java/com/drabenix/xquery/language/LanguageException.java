/*
 * Builds the exceptions the XQuery language layer raises for unsupported features and bad option
 * values, each tied to a string error code. A static block fills one shared map from each code to
 * a LocaleMessages holding its English message template. Static factory methods create an
 * exception with that code, an optional component code and cause, and an argument array for any
 * {0} placeholder in the template. The instance methods look the exception's m_errorCode up in the
 * same map to get the message and its flags, and fall back to fixed answers when the code is not
 * registered.
 */
package com.drabenix.xquery.language;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.XqException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LanguageException extends XqException {

  private static final long serialVersionUID = -640760621L;

  /**
   * Shared by all instances. It is written only in the static block below and only read
   * afterwards, so every lookup sees the same entries.
   */
  private static final Map<String, LocaleMessages> m_codeMap;
  /**
   * Values for the message placeholders. The factories set a one-element array when the template
   * has {0} and an empty array otherwise. It stays null if an instance is built through a
   * constructor and setArguments is never called.
   */
  private Object[] m_arguments;

  static {
    // Each code is put into the map under the same string given to its LocaleMessages, and only an
    // en_us message is added for each one.
    m_codeMap = new HashMap<String, LocaleMessages>();

    LocaleMessages ex40000 = new LocaleMessages("xq-language-40000", true, true);
    m_codeMap.put("xq-language-40000", ex40000);
    ex40000.addMessage("en_us", "The encoding [{0}] is unsupported for binary serialization.");

    LocaleMessages ex40001 = new LocaleMessages("xq-language-40001", true, true);
    m_codeMap.put("xq-language-40001", ex40001);
    ex40001.addMessage("en_us", "An error occurred serializing binary content.");

    LocaleMessages ex40002 = new LocaleMessages("xq-language-40002", true, true);
    m_codeMap.put("xq-language-40002", ex40002);
    ex40002.addMessage("en_us", "The module import feature is not supported.");

    LocaleMessages ex40003 = new LocaleMessages("xq-language-40003", true, true);
    m_codeMap.put("xq-language-40003", ex40003);
    ex40003.addMessage("en_us", "The quantified expression is not supported.");

    LocaleMessages ex40005 = new LocaleMessages("xq-language-40005", true, true);
    m_codeMap.put("xq-language-40005", ex40005);
    ex40005.addMessage("en_us", "The validate expression is not supported.");

    LocaleMessages ex40006 = new LocaleMessages("xq-language-40006", true, true);
    m_codeMap.put("xq-language-40006", ex40006);
    ex40006.addMessage("en_us", "The Schema Import feature of XQuery is not currently supported.");

    LocaleMessages ex40007 = new LocaleMessages("xq-language-40007", true, true);
    m_codeMap.put("xq-language-40007", ex40007);
    // The XQ0010 prefix in this text matches the component code that the axis factories pass to
    // the constructor.
    ex40007.addMessage("en_us", "XQ0010:The preceding axis feature of XQuery is not currently supported.");

    LocaleMessages ex40008 = new LocaleMessages("xq-language-40008", true, true);
    m_codeMap.put("xq-language-40008", ex40008);
    ex40008.addMessage("en_us", "XQ0010:The preceding-sibling axis feature of XQuery is not currently supported.");

    LocaleMessages ex40009 = new LocaleMessages("xq-language-40009", true, true);
    m_codeMap.put("xq-language-40009", ex40009);
    ex40009.addMessage("en_us", "XQ0010:The following axis feature of XQuery is not currently supported.");

    LocaleMessages ex40010 = new LocaleMessages("xq-language-40010", true, true);
    m_codeMap.put("xq-language-40010", ex40010);
    ex40010.addMessage("en_us", "XQ0010:The following-sibling axis feature of XQuery is not currently supported.");

    LocaleMessages ex40011 = new LocaleMessages("xq-language-40011", true, true);
    m_codeMap.put("xq-language-40011", ex40011);
    ex40011.addMessage("en_us", "User-defined functions are not currently supported.");

    LocaleMessages ex40012 = new LocaleMessages("xq-language-40012", true, true);
    m_codeMap.put("xq-language-40012", ex40012);
    ex40012.addMessage("en_us", "The validation declaration feature of XQuery is not currently supported.");

    LocaleMessages ex40013 = new LocaleMessages("xq-language-40013", true, true);
    m_codeMap.put("xq-language-40013", ex40013);
    ex40013.addMessage("en_us", "The schema context path feature of XQuery is not currently supported.");

    LocaleMessages ex40014 = new LocaleMessages("xq-language-40014", true, true);
    m_codeMap.put("xq-language-40014", ex40014);
    // The XP0021 prefix matches the component passed by namespaceAxisUnsupported.
    ex40014.addMessage("en_us", "XP0021:The namespace axis is not supported. It is not a valid XQuery axis and has been deprecated in XPath 2.0.");

    LocaleMessages ex40015 = new LocaleMessages("xq-language-40015", true, true);
    m_codeMap.put("xq-language-40015", ex40015);
    ex40015.addMessage("en_us", "External functions are not supported.");
    
    LocaleMessages ex40016 = new LocaleMessages("xq-language-40016", true, true);
    m_codeMap.put("xq-language-40016", ex40016);
    ex40016.addMessage("en_us", "The full-text expression [{0}] is not supported.");
    
    LocaleMessages ex41000 = new LocaleMessages("xq-language-41000", true, true);
    m_codeMap.put("xq-language-41000", ex41000);
    ex41000.addMessage("en_us", "The decimal scale option [{0}] is invalid. Value must be a legal nonNegativeInteger.");
  }

  /**
   * Keeps the UnsupportedEncodingException as the cause. The encoding name becomes the single
   * argument that fills {0} in message 40000.
   */
  public static LanguageException unsupportedEncoding(UnsupportedEncodingException uee, String encoding) {
    LanguageException le = new LanguageException("xq-language-40000", null, uee);
    List<Object> args = new ArrayList<Object>();
    args.add(encoding);
    le.m_arguments = args.toArray();
    return le;
  }

  /**
   * The cause is kept, but the argument array is empty because message 40001 has no placeholder.
   */
  public static LanguageException binaryIoException(Exception ioe) {
    LanguageException le = new LanguageException("xq-language-40001", null, ioe);
    le.m_arguments = new ArrayList<Object>().toArray();
    return le;
  }

  public static LanguageException moduleImportUnsupported() {
    LanguageException le = new LanguageException("xq-language-40002", null);
    le.m_arguments = new ArrayList<Object>().toArray();
    return le;
  }

  public static LanguageException quantifiedExprUnsupported() {
    LanguageException le = new LanguageException("xq-language-40003", null);
    le.m_arguments = new ArrayList<Object>().toArray();
    return le;
  }

  public static LanguageException validateUnsupported() {
    LanguageException le = new LanguageException("xq-language-40005", null);
    le.m_arguments = new ArrayList<Object>().toArray();
    return le;
  }

  public static LanguageException schemaImportUnsupported() {
    LanguageException le = new LanguageException("xq-language-40006", null);
    le.m_arguments = new ArrayList<Object>().toArray();
    return le;
  }

  public static LanguageException precedingAxisUnsupported() {
    // The preceding, preceding-sibling, following and following-sibling factories all pass
    // "XQ0010" as the component and differ only in the error code.
    LanguageException le = new LanguageException("xq-language-40007", "XQ0010");
    le.m_arguments = new ArrayList<Object>().toArray();
    return le;
  }

  public static LanguageException precedingSiblingAxisUnsupported() {
    LanguageException le = new LanguageException("xq-language-40008", "XQ0010");
    le.m_arguments = new ArrayList<Object>().toArray();
    return le;
  }

  public static LanguageException followingAxisUnsupported() {
    LanguageException le = new LanguageException("xq-language-40009", "XQ0010");
    le.m_arguments = new ArrayList<Object>().toArray();
    return le;
  }

  public static LanguageException followingSiblingAxisUnsupported() {
    LanguageException le = new LanguageException("xq-language-40010", "XQ0010");
    le.m_arguments = new ArrayList<Object>().toArray();
    return le;
  }

  /**
   * Maps to code 40011, whose message speaks of user-defined functions.
   * externalFunctionsUnsupported uses 40015.
   */
  public static LanguageException externalFunctionDeclarationsUnsupported() {
    LanguageException le = new LanguageException("xq-language-40011", null);
    le.m_arguments = new ArrayList<Object>().toArray();
    return le;
  }

  public static LanguageException validationDeclarationUnsupported() {
    LanguageException le = new LanguageException("xq-language-40012", null);
    le.m_arguments = new ArrayList<Object>().toArray();
    return le;
  }

  public static LanguageException schemaContextPathUnsupported() {
    LanguageException le = new LanguageException("xq-language-40013", null);
    le.m_arguments = new ArrayList<Object>().toArray();
    return le;
  }

  public static LanguageException namespaceAxisUnsupported() {
    LanguageException le = new LanguageException("xq-language-40014", "XP0021");
    le.m_arguments = new ArrayList<Object>().toArray();
    return le;
  }

  public static LanguageException externalFunctionsUnsupported() {
    LanguageException le = new LanguageException("xq-language-40015", null);
    le.m_arguments = new ArrayList<Object>().toArray();
    return le;
  }

  /**
   * The full-text expression text is the single argument for {0} in message 40016.
   */
  public static LanguageException fullTextUnsupported(String text) {
    LanguageException le = new LanguageException("xq-language-40016", null);
    List<Object> args = new ArrayList<Object>();
    args.add(text);
    le.m_arguments = args.toArray();
    return le;
  }

  /**
   * The rejected option value is the single argument, so the message shows it inside the brackets.
   */
  public static LanguageException decimalScaleInvalid(String errVal) {
    LanguageException le = new LanguageException("xq-language-41000", null);
    List<Object> args = new ArrayList<Object>();
    args.add(errVal);
    le.m_arguments = args.toArray();
    return le;
  }

  public Object[] getArguments() {
    return m_arguments;
  }

  public boolean isInternationalizable() {
    // A code missing from the map counts as internationalizable instead of raising an error.
    // Otherwise the flag given to the code's LocaleMessages decides.
    if (LanguageException.m_codeMap.get(m_errorCode) == null) {
      return true;
    }
    return (LanguageException.m_codeMap.get(m_errorCode)).isInternationalizable();
  }

  public boolean isUserFacing() {
    // The superclass switch wins over everything, so a disabled exception is never user facing
    // whatever its code. After that, unknown codes default to true.
    if (userFacingHasBeenDisabled()) {
      return false;
    }
    if (LanguageException.m_codeMap.get(m_errorCode) == null) {
      return true;
    }
    return (LanguageException.m_codeMap.get(m_errorCode)).isUserFacing();
  }

  public String getUnformatedMessage(String locale) {
    // An unknown code yields a diagnostic text containing the code instead of null. Callers
    // therefore always get a string, even when a factory and the map disagree.
    if (LanguageException.m_codeMap.get(m_errorCode) == null) {
      return "!!! No Message found for error code: " + m_errorCode + ". (tlerror.jar may be out of sync)";
    }
    return (LanguageException.m_codeMap.get(m_errorCode)).getMessage(locale);
  }

  /**
   * Replaces the whole array as given, with no copy, so later changes to the caller's array show
   * up in this exception's arguments.
   */
  public void setArguments(Object[] args) {
    m_arguments = args;
  }

  /**
   * Most factories pass null as the component. Only the axis and namespace factories supply one.
   */
  public LanguageException(String errorCode, String component) {
    super(errorCode, component);
  }

  public LanguageException(String errorCode, String component, Throwable cause) {
    super(errorCode, component, cause);
  }

}
