/*
 * Defines the exception raised for WSDL validation, binding, MIME, HTTP and DIME failures,
 * together with a static catalog that maps each error code string to a LocaleMessages entry
 * holding its English template. Callers normally obtain an instance through one of the static
 * factory methods. Each factory constructs the exception with a fixed code and a null default
 * message, then stores the caller's values as the argument array. When the message is needed, the
 * inherited error code is looked up in the shared catalog, and the template found there, or a
 * fallback text when the code is absent, is paired with the arguments whose positions match the
 * {0}, {1} placeholders. The catalog is built once during class initialization and only read
 * afterwards.
 */
package com.drabenix.validation.exception;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.XqException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only the argument array is per-instance state declared here. The error code and the user-facing
 * switch consulted below come from XqException, and the message catalog is static and shared by
 * every instance.
 */
public class WSDLException extends XqException {
  /**
   * Returns the stored array itself, not a copy, so a caller that changes its elements changes
   * what later formatting sees. It is an empty array for factories that take no parameters, and
   * null for instances made directly through the constructors, since neither constructor sets it.
   */
  public Object[] getArguments()
  {
    return m_arguments;
  }
  
  /**
   * Answers from the catalog entry for this instance's code. A code with no entry counts as
   * internationalizable, so an exception created with an unregistered code still reports true.
   */
  public boolean isInternationalizable()
  {
    if(m_codeMap.get(m_errorCode) == null)
    {
      return true;
    }
    else
    {
      // The map holds raw Object values, hence the cast; every value put into it in the static
      // block is a LocaleMessages.
      return ((LocaleMessages)m_codeMap.get(m_errorCode)).isInternationalizable();
    }
  }
  
  /**
   * The inherited disable switch is checked first and overrides the catalog, so a disabled
   * exception reports false even when its entry says it is user facing. Otherwise an unknown code
   * defaults to true and a known code defers to its entry.
   */
  public boolean isUserFacing()
  {
    if(userFacingHasBeenDisabled())
    {
      return false;
    }
    if(m_codeMap.get(m_errorCode) == null)
    {
      return true;
    }
    else
    {
      return ((LocaleMessages)m_codeMap.get(m_errorCode)).isUserFacing();
    }
  }
  
  /**
   * Looks up the raw template for the given language without filling the placeholders, so the
   * result still contains markers such as {0}; the arguments are applied separately. Only the
   * language key en_us is registered for any code here, and what the entry returns for another key
   * depends on LocaleMessages.
   */
  public String getUnformatedMessage(String lang)
  {
    if(m_codeMap.get(m_errorCode) == null)
    {
      // Fallback for codes missing from the catalog, such as one passed directly to a constructor.
      // It embeds the code, so the unmatched key still shows up in logs instead of a null message.
      return "!!! No Message found for error code: " + m_errorCode + ". (tlerror.jar may be out of sync)";
    }
    else
    {
      return ((LocaleMessages)m_codeMap.get(m_errorCode)).getMessage(lang);
    }
  }
  
  /**
   * Replaces the argument array by reference. Array indices line up with the template
   * placeholders, so index 0 fills {0} and index 1 fills {1}. Passing null is accepted and simply
   * stores null.
   */
  public void setArguments(Object[] arguments)
  {
    m_arguments = arguments;
  }
  
  /**
   * Keyed by the error code string and valued by the LocaleMessages entry for that code. It is a
   * plain HashMap, filled once in the static initializer and only read afterwards. Class
   * initialization finishes before any static factory or instance method of this class can run, so
   * readers always see the full catalog.
   */
  private static final Map m_codeMap;

  /**
   * Fixed serialization identifier, so serialized instances stay compatible between builds of this
   * class as long as the value is unchanged.
   */
  private static final long serialVersionUID = -1132103461L;

  /**
   * Serialized with the exception because it is not transient. Standard Java serialization fails
   * if any element is not serializable; the String and Integer values supplied by the factories
   * meet that requirement.
   */
  private Object[] m_arguments;

  /**
   * Runs once, when the class is initialized. Each entry follows the same three steps: create the
   * LocaleMessages for a code, register it under that code, then add its en_us template. Adding
   * the template after the put still works because the map holds the same object reference that
   * then receives the message.
   */
  static
  {
    m_codeMap = new HashMap();
    
    // The code string appears twice, in the constructor and as the map key. Both must match, or
    // lookups by code would return an entry labelled with a different code.
    LocaleMessages messages = new LocaleMessages("xq-wsdl-00000",true,true);    
    m_codeMap.put("xq-wsdl-00000",messages);
    messages.addMessage("en_us","Required attribute [{1}] not found in [{0}].");
    messages = new LocaleMessages("xq-wsdl-00001",true,true);    
    m_codeMap.put("xq-wsdl-00001",messages);
    messages.addMessage("en_us","The attribute value [{0}] is invalid.");
    messages = new LocaleMessages("xq-wsdl-00002",true,true);    
    m_codeMap.put("xq-wsdl-00002",messages);
    messages.addMessage("en_us","The service [{0}] is not unique within the imported WSDL documents.");
    messages = new LocaleMessages("xq-wsdl-00003",true,true);    
    m_codeMap.put("xq-wsdl-00003",messages);
    messages.addMessage("en_us","The operation [{0}] does not belong to any known WSDL service.");
    messages = new LocaleMessages("xq-wsdl-00004",true,true);    
    m_codeMap.put("xq-wsdl-00004",messages);
    messages.addMessage("en_us","The port [{0}] does not exist.");
    messages = new LocaleMessages("xq-wsdl-00005",true,true);    
    m_codeMap.put("xq-wsdl-00005",messages);
    messages.addMessage("en_us","The message part [{0}] contains both an element and a type attribute. Only one is allowed.");
    messages = new LocaleMessages("xq-wsdl-00006",true,true);    
    m_codeMap.put("xq-wsdl-00006",messages);
    messages.addMessage("en_us","The binding [{0}] does not exist.");
    messages = new LocaleMessages("xq-wsdl-00007",true,true);    
    m_codeMap.put("xq-wsdl-00007",messages);
    messages.addMessage("en_us","The port type [{0}] does not exist.");
    messages = new LocaleMessages("xq-wsdl-00008",true,true);    
    m_codeMap.put("xq-wsdl-00008",messages);
    messages.addMessage("en_us","The operation [{0}] does not have a corresponding port type operation.");
    messages = new LocaleMessages("xq-wsdl-00009",true,true);    
    m_codeMap.put("xq-wsdl-00009",messages);
    messages.addMessage("en_us","The message [{0}] does not exist.");
    // No entry exists for xq-wsdl-00010, so an exception built with that code takes the fallback
    // branches in the lookup methods above.
    messages = new LocaleMessages("xq-wsdl-00011",true,true);    
    m_codeMap.put("xq-wsdl-00011",messages);
    messages.addMessage("en_us","The operation [{0}] is overloaded.");
    messages = new LocaleMessages("xq-wsdl-00012",true,true);    
    m_codeMap.put("xq-wsdl-00012",messages);
    messages.addMessage("en_us","The 'wsdl:required' attribute must not be null and must be set to 'true'.");
    messages = new LocaleMessages("xq-wsdl-00013",true,true);    
    m_codeMap.put("xq-wsdl-00013",messages);
    messages.addMessage("en_us","The content layout URI value [{0}] is not valid for a dime:message.");
    messages = new LocaleMessages("xq-wsdl-00014",true,true);    
    m_codeMap.put("xq-wsdl-00014",messages);
    // Two-placeholder template: {0} is the offending item and {1} is its enclosing context. They
    // are filled from the first and second parameters of unknownElement.
    messages.addMessage("en_us","[{0}] is invalid in the context of [{1}].");
    messages = new LocaleMessages("xq-wsdl-00015",true,true);    
    m_codeMap.put("xq-wsdl-00015",messages);
    messages.addMessage("en_us","The operation [{0}] in the port [{1}] overloads the operation [{2}] in the port [{3}].");
    messages = new LocaleMessages("xq-wsdl-00016",true,true);    
    m_codeMap.put("xq-wsdl-00016",messages);
    messages.addMessage("en_us","Required extensibility element [{0}] found that is not supported.");
    messages = new LocaleMessages("xq-wsdl-00017",true,true);    
    m_codeMap.put("xq-wsdl-00017",messages);
    messages.addMessage("en_us","Extensibility element [{0}] found that is not supported.");
    messages = new LocaleMessages("xq-wsdl-01000",true,true);    
    m_codeMap.put("xq-wsdl-01000",messages);
    messages.addMessage("en_us","The URI [{0}] does not match any known transport protocol URI.");
    messages = new LocaleMessages("xq-wsdl-01001",true,true);    
    m_codeMap.put("xq-wsdl-01001",messages);
    messages.addMessage("en_us","Either a soapAction was present and the protocol was not http, or a soapAction was missing and the protocol was http.");
    messages = new LocaleMessages("xq-wsdl-01002",true,true);    
    m_codeMap.put("xq-wsdl-01002",messages);
    messages.addMessage("en_us","The encoding style specified was not recognized.");
    messages = new LocaleMessages("xq-wsdl-01003",true,true);    
    m_codeMap.put("xq-wsdl-01003",messages);
    messages.addMessage("en_us","Encountered a soap:header element without a preceding soap:body element.");
    messages = new LocaleMessages("xq-wsdl-01004",true,true);    
    m_codeMap.put("xq-wsdl-01004",messages);
    messages.addMessage("en_us","Error writing encoded MIME message.");
    messages = new LocaleMessages("xq-wsdl-01005",true,true);    
    m_codeMap.put("xq-wsdl-01005",messages);
    messages.addMessage("en_us","Error writing encoded multipart MIME message.");
    messages = new LocaleMessages("xq-wsdl-01006",true,true);    
    m_codeMap.put("xq-wsdl-01006",messages);
    messages.addMessage("en_us","Error searching for multipart MIME message part boundary.");
    messages = new LocaleMessages("xq-wsdl-01007",true,true);    
    m_codeMap.put("xq-wsdl-01007",messages);
    messages.addMessage("en_us","Error parsing multipart MIME message header.");
    messages = new LocaleMessages("xq-wsdl-01008",true,true);    
    m_codeMap.put("xq-wsdl-01008",messages);
    messages.addMessage("en_us","Error reading multipart MIME message.");
    messages = new LocaleMessages("xq-wsdl-01009",true,true);    
    m_codeMap.put("xq-wsdl-01009",messages);
    messages.addMessage("en_us","Error writing to stream while decoding multipart MIME message.");
    messages = new LocaleMessages("xq-wsdl-01010",true,true);    
    m_codeMap.put("xq-wsdl-01010",messages);
    messages.addMessage("en_us","Error storing node to result sequence while decoding multipart MIME message.");
    // Registered between the 01xxx and 02xxx groups, but insertion order does not matter for a
    // HashMap. Only the key has to match the code used by absoluteUriReference.
    messages = new LocaleMessages("xq-wsdl-10000",true,true);    
    m_codeMap.put("xq-wsdl-10000",messages);
    messages.addMessage("en_us","Absolute URI [{0}] was used where relative was required.");
    messages = new LocaleMessages("xq-wsdl-02000",true,true);    
    m_codeMap.put("xq-wsdl-02000",messages);
    messages.addMessage("en_us","The replacement identifier [{0}] is not unique.");
    messages = new LocaleMessages("xq-wsdl-02001",true,true);    
    m_codeMap.put("xq-wsdl-02001",messages);
    messages.addMessage("en_us","A character in a form encoding was outside the range of ASCII characters. and we currently only support ASCII characters.");
    messages = new LocaleMessages("xq-wsdl-02002",true,true);    
    m_codeMap.put("xq-wsdl-02002",messages);
    messages.addMessage("en_us","The HTTP-URL replacement text [{0}] is malformed.");
    messages = new LocaleMessages("xq-wsdl-20000",true,true);    
    m_codeMap.put("xq-wsdl-20000",messages);
    messages.addMessage("en_us","Could not make an HTTP connection to host [{0}].");
    messages = new LocaleMessages("xq-wsdl-20001",true,true);    
    m_codeMap.put("xq-wsdl-20001",messages);
    messages.addMessage("en_us","Could not create an HTTP input stream.");
    messages = new LocaleMessages("xq-wsdl-20002",true,true);    
    m_codeMap.put("xq-wsdl-20002",messages);
    messages.addMessage("en_us","Could not create an HTTP output stream.");
    messages = new LocaleMessages("xq-wsdl-20003",true,true);    
    m_codeMap.put("xq-wsdl-20003",messages);
    messages.addMessage("en_us","The HTTP URL [{0}] is malformed.");
    messages = new LocaleMessages("xq-wsdl-20004",true,true);    
    m_codeMap.put("xq-wsdl-20004",messages);
    messages.addMessage("en_us","Encoding of raw binary sequence in a GET URL is not supported.");
    messages = new LocaleMessages("xq-wsdl-20005",true,true);    
    m_codeMap.put("xq-wsdl-20005",messages);
    messages.addMessage("en_us","HTTP error [{0}].");
    messages = new LocaleMessages("xq-wsdl-30000",true,true);    
    m_codeMap.put("xq-wsdl-30000",messages);
    messages.addMessage("en_us","Unsupported DIME version [{0}].");
    messages = new LocaleMessages("xq-wsdl-30001",true,true);    
    m_codeMap.put("xq-wsdl-30001",messages);
    messages.addMessage("en_us","The reserved field value is not 0.");
    messages = new LocaleMessages("xq-wsdl-30002",true,true);    
    m_codeMap.put("xq-wsdl-30002",messages);
    messages.addMessage("en_us","The schema that is being imported is not a valid schema.");
  }
  
  /**
   * Each factory follows the same pattern: a new exception with a fixed code and no default text,
   * an ArrayList of the parameters in declaration order, and toArray to produce the Object[]
   * stored as arguments. Here the template uses {1} before {0}. For example,
   * attributeRequired("wsdl:part", "name") stores ["wsdl:part", "name"], which fills the template
   * as Required attribute [name] not found in [wsdl:part].
   */
  public static WSDLException attributeRequired(java.lang.String param1,java.lang.String param2)
  {
    // A null default is passed, so no caller-supplied text accompanies the code and the wording
    // comes from the catalog entry for xq-wsdl-00000.
    WSDLException exception = new WSDLException("xq-wsdl-00000",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    msg_params.add(param2);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException attributeInvalid(java.lang.String param1)
  {
    WSDLException exception = new WSDLException("xq-wsdl-00001",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException serviceNameNotUnique(java.lang.String param1)
  {
    WSDLException exception = new WSDLException("xq-wsdl-00002",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException operationUnknown(java.lang.String param1)
  {
    WSDLException exception = new WSDLException("xq-wsdl-00003",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException portUnknown(java.lang.String param1)
  {
    WSDLException exception = new WSDLException("xq-wsdl-00004",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException elementAndTypePresent(java.lang.String param1)
  {
    WSDLException exception = new WSDLException("xq-wsdl-00005",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException bindingNotFound(java.lang.String param1)
  {
    WSDLException exception = new WSDLException("xq-wsdl-00006",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException portTypeNotFound(java.lang.String param1)
  {
    WSDLException exception = new WSDLException("xq-wsdl-00007",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException bindingPortTypeMismatch(java.lang.String param1)
  {
    WSDLException exception = new WSDLException("xq-wsdl-00008",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException messageNotFound(java.lang.String param1)
  {
    WSDLException exception = new WSDLException("xq-wsdl-00009",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  /**
   * The template for 00011 has a single placeholder for the operation name. The port-aware
   * variant, code 00015, is produced by wsdlFunctionOverloaded.
   */
  public static WSDLException wsdlOperationOverloaded(java.lang.String param1)
  {
    WSDLException exception = new WSDLException("xq-wsdl-00011",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  /**
   * Parameterless factories still set an empty array rather than leaving it null, so getArguments
   * is non-null for every instance created through a factory. The template for this code has no
   * placeholders.
   */
  public static WSDLException invalidRequiredAttribute()
  {
    WSDLException exception = new WSDLException("xq-wsdl-00012",null);
    List msg_params = new ArrayList();
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException invalidContentLayout(java.lang.String param1)
  {
    WSDLException exception = new WSDLException("xq-wsdl-00013",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException unknownElement(java.lang.String param1,java.lang.String param2)
  {
    WSDLException exception = new WSDLException("xq-wsdl-00014",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    msg_params.add(param2);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  /**
   * The four parameters fill {0} to {3} in order: the operation and port of the overloading pair
   * first, then the operation and port it overloads. For example, ("get", "PortA", "get", "PortB")
   * yields the operation [get] in the port [PortA] overloads the operation [get] in the port
   * [PortB].
   */
  public static WSDLException wsdlFunctionOverloaded(java.lang.String param1,java.lang.String param2,java.lang.String param3,java.lang.String param4)
  {
    WSDLException exception = new WSDLException("xq-wsdl-00015",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    msg_params.add(param2);
    msg_params.add(param3);
    msg_params.add(param4);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException requiredExtensionUnsupported(java.lang.String param1)
  {
    WSDLException exception = new WSDLException("xq-wsdl-00016",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException extensionUnsupported(java.lang.String param1)
  {
    WSDLException exception = new WSDLException("xq-wsdl-00017",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException soapTransportUnknown(java.lang.String param1)
  {
    WSDLException exception = new WSDLException("xq-wsdl-01000",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException soapActionHttpProtocol()
  {
    WSDLException exception = new WSDLException("xq-wsdl-01001",null);
    List msg_params = new ArrayList();
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException soapEncodingUnknown()
  {
    WSDLException exception = new WSDLException("xq-wsdl-01002",null);
    List msg_params = new ArrayList();
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException soapBodyNotPresent()
  {
    WSDLException exception = new WSDLException("xq-wsdl-01003",null);
    List msg_params = new ArrayList();
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException mimeEncodingError()
  {
    WSDLException exception = new WSDLException("xq-wsdl-01004",null);
    List msg_params = new ArrayList();
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException multipartMimeEncodingError()
  {
    WSDLException exception = new WSDLException("xq-wsdl-01005",null);
    List msg_params = new ArrayList();
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException multipartMimeDecodingMissingPartBoundary()
  {
    WSDLException exception = new WSDLException("xq-wsdl-01006",null);
    List msg_params = new ArrayList();
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException multipartMimeHeaderParseError()
  {
    WSDLException exception = new WSDLException("xq-wsdl-01007",null);
    List msg_params = new ArrayList();
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException multipartMimeDecodingReadError()
  {
    WSDLException exception = new WSDLException("xq-wsdl-01008",null);
    List msg_params = new ArrayList();
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException multipartMimeDecodingWriteError()
  {
    WSDLException exception = new WSDLException("xq-wsdl-01009",null);
    List msg_params = new ArrayList();
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException multipartMimeResultStoringError()
  {
    WSDLException exception = new WSDLException("xq-wsdl-01010",null);
    List msg_params = new ArrayList();
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException absoluteUriReference(java.lang.String param1)
  {
    WSDLException exception = new WSDLException("xq-wsdl-10000",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException httpReplacementPartDuplicate(java.lang.String param1)
  {
    WSDLException exception = new WSDLException("xq-wsdl-02000",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException unsupportedFormCharacter()
  {
    WSDLException exception = new WSDLException("xq-wsdl-02001",null);
    List msg_params = new ArrayList();
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException httpReplacementPartMalformed(java.lang.String param1)
  {
    WSDLException exception = new WSDLException("xq-wsdl-02002",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException httpOpenConnectionFailure(java.lang.String param1)
  {
    WSDLException exception = new WSDLException("xq-wsdl-20000",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException httpInputstreamCreationFailure()
  {
    WSDLException exception = new WSDLException("xq-wsdl-20001",null);
    List msg_params = new ArrayList();
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException httpOutputstreamCreationFailure()
  {
    WSDLException exception = new WSDLException("xq-wsdl-20002",null);
    List msg_params = new ArrayList();
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException httpUrlMalformed(java.lang.String param1)
  {
    WSDLException exception = new WSDLException("xq-wsdl-20003",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException httpGetRequestBinaryNotSupported()
  {
    WSDLException exception = new WSDLException("xq-wsdl-20004",null);
    List msg_params = new ArrayList();
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  /**
   * The parameter is a String, so a numeric status has to be converted by the caller before it
   * becomes {0}.
   */
  public static WSDLException httpError(java.lang.String param1)
  {
    WSDLException exception = new WSDLException("xq-wsdl-20005",null);
    List msg_params = new ArrayList();
    msg_params.add(param1);
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  /**
   * The int is boxed into an Integer because the argument array holds Objects. A version of 2 is
   * stored as Integer 2 and fills {0} in the Unsupported DIME version template.
   */
  public static WSDLException dimeVersionNotSupported(int param1)
  {
    WSDLException exception = new WSDLException("xq-wsdl-30000",null);
    List msg_params = new ArrayList();
    msg_params.add(new Integer(param1));
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  public static WSDLException reservedFieldNotZero()
  {
    WSDLException exception = new WSDLException("xq-wsdl-30001",null);
    List msg_params = new ArrayList();
    exception.setArguments(msg_params.toArray());
    return exception;
  }
  
  /**
   * No parameters are collected; the template for 30002 contains no placeholders, so the empty
   * array is all it needs.
   */
  public static WSDLException invalidSchemaImport()
  {
    WSDLException exception = new WSDLException("xq-wsdl-30002",null);
    List msg_params = new ArrayList();
    exception.setArguments(msg_params.toArray());
    return exception;
  }

  /**
   * Every factory uses this constructor with a null default. Calling it directly with a code that
   * is absent from the catalog is allowed, and the lookup methods then fall back to their
   * defaults. The arguments stay null until setArguments is called.
   */
  public WSDLException(String error_code, String def)
  {
    super(error_code, def);
  }
  
  /**
   * Same as the two-argument form, but also hands a cause to the superclass for wrapping a
   * lower-level failure. Arguments must then be supplied through setArguments if the code's
   * template has placeholders.
   */
  public WSDLException(String error_code, String def, Throwable t)
  {
    super(error_code, def, t);
  }
}
