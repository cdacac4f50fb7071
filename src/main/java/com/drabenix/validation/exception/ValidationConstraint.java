/*
 * Builds the exceptions raised when a schema validity constraint fails, each carrying an internal
 * error code, an XQuery error code and an argument array. A static table, filled once at class
 * initialization, maps each code to its message text. getUnformatedMessage reads that table, and
 * getArguments supplies the values for the numbered placeholders. The static factories all route
 * through create, so the XQuery code is derived from the internal code.
 */
package com.drabenix.validation.exception;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.ValidationException;

import java.util.HashMap;
import java.util.Map;

/**
 * A broken schema validity constraint. Each error code maps to a LocaleMessages entry in
 * m_codeMap; the static factories pair a code with its message arguments in placeholder order.
 * All of them carry the XQuery code of a failed validation (XQDY0027), schema errors XQST0059.
 */
public class ValidationConstraint extends ValidationException {
  /**
   * These are the values for the message's numbered placeholders in the order the factory passed
   * them; they stay null when the public constructor is used without setArguments.
   */
  public Object[] getArguments()
  {
    return m_arguments;
  }

  public boolean isInternationalizable()
  {
    return true;
  }

  /**
   * Depends on the inherited userFacingHasBeenDisabled flag, so an instance stays user facing
   * unless that is switched off.
   */
  public boolean isUserFacing()
  {
    return !userFacingHasBeenDisabled();
  }

  public String getUnformatedMessage(String lang)
  {
    // The table is keyed by the internal code; a code that was never registered yields a
    // diagnostic text naming the code rather than null.
    LocaleMessages messages = (LocaleMessages)m_codeMap.get(m_errorCode);

    return messages == null
      ? "!!! No Message found for error code: " + m_errorCode
      : messages.getMessage(lang);
  }

  public void setArguments(Object[] arguments)
  {
    m_arguments = arguments;
  }

  /**
   * This is declared before the static block so it is assigned first; static initializers run in
   * textual order, and register would otherwise find the map null.
   */
  private static final Map m_codeMap = new HashMap();

  private static final long serialVersionUID = -1132103462L;

  private Object[] m_arguments;

  /**
   * Only an en_us text is added, and a second call for the same code replaces the earlier entry.
   */
  private static void register(String code, String message)
  {
    LocaleMessages messages = new LocaleMessages(code, true, true);
    messages.addMessage("en_us", message);
    m_codeMap.put(code, messages);
  }

  private static ValidationConstraint create(String code, Object[] arguments)
  {
    // Only the two schema-level codes, xq-val-00014 and xq-val-00015, map to XQST0059; all other
    // codes here map to XQDY0027.
    ValidationConstraint exception =
      new ValidationConstraint(code, code.equals("xq-val-00014") || code.equals("xq-val-00015") ? "XQST0059" : "XQDY0027");
    exception.setArguments(arguments);
    return exception;
  }

  static
  {
    // Placeholders index into the argument array, so {1} in a message is the second value its
    // factory passes.
    register("xq-val-00000", "No declaration found for element [{0}].");
    register("xq-val-00001", "Attribute [{0}] is not declared for element [{1}].");
    register("xq-val-00002", "The type [{1}] named on element [{0}] is not defined.");
    register("xq-val-00003", "The value [{1}] of [{0}] is not a valid [{2}].");
    register("xq-val-00004", "xsi:nil [{0}] is not allowed on element [{1}], which is not nillable.");
    register("xq-val-00005", "The nilled element [{0}] must be empty.");
    // The factory passes the type first and the text second, so {0} here is the type and {1} the
    // text.
    register("xq-val-00006", "Text [{1}] is not allowed in the element-only content of [{0}].");
    register("xq-val-00007", "The type [{1}] is not derived from the declared type of element [{0}].");
    register("xq-val-00008", "The derivation of [{1}] from [{0}] is blocked.");
    register("xq-val-00009", "The prefix [{0}] of [{1}] is not bound.");
    register("xq-val-00010", "Required attribute [{0}] not found in [{1}].");
    register("xq-val-00011", "Element [{0}] is not expected in the content of [{1}].");
    register("xq-val-00012", "The content of element [{0}] is incomplete.");
    register("xq-val-00013", "The value [{0}] breaks the [{1}] facet of [{2}].");
    register("xq-val-00014", "The schema is not valid: {0}");
    register("xq-val-00015", "The schema component [{0}] is not defined.");
    // These three codes are consecutive so that identityViolation can compute them from its
    // violation number.
    register("xq-val-00016", "The value {1} of identity constraint [{0}] is not unique.");
    register("xq-val-00017", "A field of key [{0}] is missing in {1}.");
    register("xq-val-00018", "The value {1} of keyref [{0}] matches no key.");
  }

  public static ValidationConstraint unknownElement(String element)
  {
    return create("xq-val-00000", new Object[] {element});
  }

  public static ValidationConstraint unknownAttribute(String attribute, String element)
  {
    return create("xq-val-00001", new Object[] {attribute, element});
  }

  public static ValidationConstraint unknownType(String element, String type)
  {
    return create("xq-val-00002", new Object[] {element, type});
  }

  public static ValidationConstraint simpleTypeValidation(String name, String value, String type)
  {
    return create("xq-val-00003", new Object[] {name, value, type});
  }

  public static ValidationConstraint notNillable(String value, String element)
  {
    return create("xq-val-00004", new Object[] {value, element});
  }

  public static ValidationConstraint nonEmptyNilledElement(String element)
  {
    return create("xq-val-00005", new Object[] {element});
  }

  public static ValidationConstraint textNotValid(String type, String text)
  {
    return create("xq-val-00006", new Object[] {type, text});
  }

  public static ValidationConstraint illegalDerivation(String element, String type)
  {
    return create("xq-val-00007", new Object[] {element, type});
  }

  public static ValidationConstraint extensionBlocked(String base, String derived)
  {
    return create("xq-val-00008", new Object[] {base, derived});
  }

  public static ValidationConstraint invalidQnamePrefix(String prefix, String qname)
  {
    return create("xq-val-00009", new Object[] {prefix, qname});
  }

  public static ValidationConstraint missingAttribute(String attribute, String element)
  {
    return create("xq-val-00010", new Object[] {attribute, element});
  }

  public static ValidationConstraint unexpectedElement(String element, String parent)
  {
    return create("xq-val-00011", new Object[] {element, parent});
  }

  public static ValidationConstraint incompleteContent(String element)
  {
    return create("xq-val-00012", new Object[] {element});
  }

  public static ValidationConstraint facetViolation(String value, String facet, String type)
  {
    return create("xq-val-00013", new Object[] {value, facet, type});
  }

  public static ValidationConstraint invalidSchema(String reason)
  {
    return create("xq-val-00014", new Object[] {reason});
  }

  public static ValidationConstraint unresolvedReference(String name)
  {
    return create("xq-val-00015", new Object[] {name});
  }

  /**
   * violation: 0 a duplicate value, 1 a missing key field, 2 a keyref value that matches no key.
   */
  public static ValidationConstraint identityViolation(int violation, String constraint, String value)
  {
    // Appends 6 plus violation to the prefix: 0 gives xq-val-00016, 1 gives xq-val-00017 and 2
    // gives xq-val-00018, with constraint filling {0} and value filling {1}.
    return create("xq-val-0001" + (6 + violation), new Object[] {constraint, value});
  }

  /**
   * The caller chooses both codes and must set the arguments separately; create does both.
   */
  public ValidationConstraint(String error_code, String xqCode)
  {
    super(error_code, xqCode);
  }
}
