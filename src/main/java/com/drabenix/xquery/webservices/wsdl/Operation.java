package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;

import java.util.List;

/**
 *  Represents a web service operation within a web service interface (portType).
 *  <br><i>wsdl:portType/wsdl:operation</i>
 *  <br>See section 2.4 (Port Type) of WSDL 1.1.
 *  <p>
 *  The <i>name</i> attribute of this operation is a qualification used to eliminate
 *  conflicts amongst web services implementing the operation.</p>
 *  <p>
 *  While interface operations pair messages together, the <i>wsdl:binding</i> element
 *  uses address attributes which contain this unique (relative to the instance of
 *  the wsdl:portType in which it is contained) name.</p>
 *  <p>
 *  An Operation can be in one of 2 states: abstract or concrete. The abstract
 *  definition of the operation is represented using the m_input, m_output and
 *  m_faults attributes, which hold the message bindings of the operation.</p>
 */
public class Operation
{
  /**
   * Operation name without input qualification; the base of both lookup keys.
   */
  private CharArrayReference m_name;
  private QName              m_qName;
  private boolean            m_isAbstract;

  // an extensibility element (<soap:operation> or <x-query:operation>)
  private Object m_extension;

  // the operation's input message binding
  private MessageBinding m_input;

  // the operation's output message binding
  private MessageBinding m_output;

  // the operation's fault message bindings
  private MessageBinding[] m_faults;
  /**
   * Number of used slots in m_faults; slots past it are null.
   */
  private int                 m_faultCount;


   //needed for compiling operation
  private QName m_portTypeName;

  private CharArrayReference[] m_paramOrder;

  private CharArrayReference m_key;
  /**
   * Records which form m_key holds, so a cached key is not handed out for the other form.
   */
  private boolean m_isCompositeKey;
  private QName m_inputName;

  /**
   * Growth step for the fault array: 5 slots first, then 10, 15 and so on.
   */
  private static final int DEFAULT_ERROR_COUNT = 5;

  /**
   * Class constructor.
   *
   * @param name A query name
   * @param isAbstract A boolean
   */
  public Operation(CharArrayReference name, boolean isAbstract)
  {
    this(name, isAbstract, null);
  }


  /**
   *  Class constructor.
   *  @param name a query name identifying the operation
   *  @param flag a boolean flag (true = abstract; false = concrete)
   *  @param extension a reference to an extensibility object (if any)
   */
  public Operation(CharArrayReference name, boolean flag, Object extension)
  {
    //verify that the parameter(s) is not null.
    assert name != null :
      "The name parameter can not be null";

    // initialize member variables
    m_name       = name;
    m_isAbstract = flag;
    m_extension  = extension;
    m_faultCount = 0;
  }



  /**
   * Builds "name" or "name[input]"; for example op with input "in1" gives "op[in1]". Only one form
   * is cached, so alternating calls rebuild the key each time.
   */
  public final CharArrayReference createKey(boolean isComposite)
  {
    if ((m_key == null) || (isComposite != m_isCompositeKey))
    {

      int size     = m_name.length();
      // Capacity is name plus input local name plus 4, enough for the two brackets.
      int inputLen = (m_inputName != null) ?
                        m_inputName.getLocalName().length() :
                     0;

      UnsyncStringBuffer sb = new UnsyncStringBuffer(size + inputLen + 4);
      sb.append(m_name);

      // With no input name the composite key equals the simple key.
      if (isComposite && (m_inputName != null))
      {
        sb.append('[');
        sb.append(m_inputName.getLocalName());
        sb.append(']');

      }

      m_isCompositeKey = isComposite;
      // Switching key forms replaces the cached buffer, but a key already stored in a map is that
      // older buffer object and is not changed.
      m_key = sb;
    }

    return m_key;
  }

  /**
   *  Method returns the operation's abstract flag.
   *  @return true if abstract
   */
  public boolean isAbstract()
  {
    return m_isAbstract;
  }

  /**
   * Sets the input message.
   *
   * @param mb The message to set for input.
   */
  public void setInput(MessageBinding mb)
  {
    m_input = mb;
  }

  /**
   * May be set only once; set it before createKey is cached, or the cached key will lack the input
   * name.
   */
  public final void setInputName(QName name)
  {
    assert m_inputName == null :
      "Operation::setInputName(): name is already set.";

    m_inputName = name;
  }

  /**
   *  This method returns the operation input.
   *  @return an interface message definition
   */
  public MessageBinding getInput()
  {
    return m_input;
  }

  /**
   * Sets the output message.
   *
   * @param mb The message to set for output.
   */
  public void setOutput(MessageBinding mb)
  {
    m_output = mb;
  }

  /**
   * Returns the output message.
   *
   * @return a MessageBinding
   */
  public MessageBinding getOutput()
  {
    return m_output;
  }

  /**
   * Adds a fault message.
   *
   * @param message The fault message to add.
   */
  public void addFault(MessageBinding message)
  {
    // Null faults are ignored and do not take up a slot.
    if (message != null)
    {
      checkFaultCapacity();
      m_faults[m_faultCount++] = message;
    }
  }

  /**
   * Return the fault messages that can be returned by this operation.
   *
   * @return An array of MessageBinding objects or null.
   */
  public MessageBinding[] getFaults()
  {
    // Returns the backing array: null if no fault was added, otherwise possibly with trailing null
    // slots; use only the first m_faultCount entries.
    return m_faults;
  }

  /**
   *  This method returns the operation's name.
   *  <br>See section 2.4 (Port Types) of WSDL 1.1.
   *
   *  @return a query name
   */
   public CharArrayReference getName()
   {
     return m_name;
   }

  /**
   * Sets the extension that allows a protocol to add additional
   * information to an operation.
   *
   * @param value The extension to add.
   */
  public void setExtension(Object value)
  {
    // Set the new extension.
    m_extension = value;
  }

  /**
   *  Returns the extension that allows a protocol to add additional
   *  information to an operation.
   *
   *  @return The current extension value or null if none exists.
   */
  public Object getExtension()
  {
      return m_extension;
  }


  /**
   *  Obtains the port type name
   *  @return port type name
   */
  public QName getPortTypeName()
  {
     return m_portTypeName;
  }


  /**
   *  Sets the port type name
   *  @param name port type name
   */
  public void setPortTypeName(QName name)
  {
     m_portTypeName = name;
  }


  public CharArrayReference[] getParameterOrder()
  {
    return m_paramOrder;
  }


  public void setParameterOrder(CharArrayReference[] paramOrder)
  {
    m_paramOrder = paramOrder;
  }

  /**
   * This method retrieves a list of the names of the output parts of the
   * operation.
   *
   * @return a list of QName objects or null if there is no output message.
   */
  public List getOutputPartNames()
  {
    // Only abstract operations are expected to carry output part names.
    assert m_isAbstract :
      "Operation::getOutputPartNames(): operation is not abstract.";

    List names = null;
    Message message = (m_output != null) ? m_output.getMessage() : null;

    if (message != null)
    {
      names = message.getPartNames();
    }

    return names;
  }

  /**
   * Tests the equality of two operations.
   * <br>
   * Two operations are equal if they refer to the same WSDL operation.
   *
   * @param obj The object to compare should be an instance of Operation.
   * @return True if the specified Object is an instance of Operation and is
   * equal to the current Operation.
   */
  public boolean equals(Object obj)
  {
    // Equality uses only the bare name, so overloads with different input names compare equal.
    // hashCode is not overridden.
    if (obj instanceof Operation)
    {
      // now we know it's a Operation object
      Operation wso = (Operation)obj;

      /*
       * Compare the WSDL elements the operation represents. It is possible
       * for two operations of different types to have the same name since they
       * can represent the same element 
       */
      return wso.m_name.equals(m_name);
    }

    return false;
  }

  /**
   * In the case of overloading, the parameters are not necessarily in the
   * correct order. This method will correct the order.
   */
  public void sortParameters()
  {
    // Without a parameter order the input parts keep their document order.
    if (m_paramOrder == null)
    {
      return ;
    }

    if (m_input != null)
    {
      Message inputMsg = m_input.getMessage();

      if (inputMsg == null)
      {
        return ;
      }

      List parts = inputMsg.getParts();

      // getParts never returns null here, since Message always has a list.
      if (parts.size() == 0) // This seems to imply that parts != null
      {
        return ;
      }

      // clear swaps in a new list, so parts still holds the old entries while they are copied back
      // in order.
      inputMsg.clear();

      // For each name in order, moves the first matching part; parts named nowhere in the order
      // are dropped, and names matching no part are skipped.
      for (int count = 0;
           count < m_paramOrder.length;
           count++)
      {
        CharArrayReference item = m_paramOrder[count];
        int partCount = parts.size();

        for (int index = 0; index < partCount; index++)
        {
          NamedSequenceType part = (NamedSequenceType)parts.get(index);

          if ((part != null) && part.getName().getLocalName().equals(item))
          {
            inputMsg.add(part);
            // Removing shrinks parts, which is why partCount is read again for every name.
            parts.remove(index);
            break;
          }
        }
      }
    }
  }

  public void setQName(QName name)
  {
    assert name != null :
      "Operation::setQName(): name is null.";

    m_qName = name;
  }

  public QName getQName()
  {
    return m_qName;
  }

  public final int getInputSize()
  {
    // Throws if no input binding is set.
    return m_input.getSize();
  }

  /**
   *  This method converts the Operation into a string.
   *  @return the stringified operation
   */
  public final String toString()
  {
    return m_name.toString();
  }

  /**
   * Makes room for one more fault: lazily creates the array, then grows it by DEFAULT_ERROR_COUNT
   * when full.
   */
  private void checkFaultCapacity()
  {
    if (m_faults == null)
    {
      m_faults = new MessageBinding[DEFAULT_ERROR_COUNT];
    }
    else if (m_faultCount == m_faults.length)
    {
      MessageBinding[] expanded = new MessageBinding[m_faults.length + DEFAULT_ERROR_COUNT];
      System.arraycopy(m_faults, 0, expanded, 0, m_faults.length);
      m_faults = expanded;
    }
  }
}
