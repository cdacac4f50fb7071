package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.webservices.encoding.DecoderFactory;
import com.drabenix.xquery.webservices.encoding.EncoderFactory;

import java.util.List;

/**
 * A class used to represent a pattern of response or faults. For
 * example, assume that the binding is based on SOAP and HTTP. In
 * this case, the response pattern is that the response to a request
 * message is contained within the HTTP response message.
 */
public class MessageBinding
{
  /** A qualified-name or null. */
  protected QName m_name;

  /** The message that defines the response */
  protected Message m_message;

  /**
   * This attribute specifies the EncodingFactory that will
   * be used to encode the parameters.
   */
  private EncoderFactory m_encoderFactory;

  /**
   * This attribute specifies the DecodingFactory that will
   * be used to parse the input message.
   */
  private DecoderFactory m_decoderFactory;

  /**
   * Default constructor.
   */
  public MessageBinding()
  {
  }

  /**
   * This method returns the size of the body.
   *
   * @return The number of parts in the message.
   */
  public int getSize()
  {
    // Throws if no message has been set; callers must call setMessage first.
    return getMessage().getParts().size();
  }

  /**
   * Base bindings carry no extra parameters; subclasses may override this together with
   * hasAdditionalParameters.
   */
  public int getAdditionalSize()
  {
    return 0;
  }

  /**
   * Class constructor.
   *
   * @param name A qualified-name or null.
   */
  public MessageBinding(QName name)
  {
    // First we will set the name.
    m_name = name;
  }

  /**
   * This method returns the name of the binding.
   *
   * @return A qualified name.
   */
  public QName getName()
  {
    // May be null when the binding was built with the default constructor.
    return m_name;
  }

  /**
   * This method returns the message that defines the
   * response.
   *
   * @return A reference to the message.
   */
  public Message getMessage()
  {
    return m_message;
  }

  /**
   * This method sets the corresponding SOAP body message
   *
   * @param message A SOAP body message.
   */
  public void setMessage(Message message)
  {
    m_message = message;
  }

  /**
   * This method allows users to set a custom EncoderFactory for
   * encoding the body and headers for an input message.
   *
   * @param encoderFactory The EncodingFactory to use
   */
  public void setEncoderFactory(EncoderFactory encoderFactory)
  {
    // Null is rejected only when assertions are enabled; null from the getter still means "no
    // custom factory".
    assert encoderFactory != null :
      "The EncodingFactory may not be null";

    // Set the new EncoderFactory.
    m_encoderFactory = encoderFactory;
  }

  /**
   * This method provides access to the users custom
   * EncoderFactory
   *
   * @return An EncoderFactory that was registered earlier
   * by a user. A null return code indicates that no
   * user has provided an EncoderFactory.
   */
  public EncoderFactory getEncoderFactory()
  {
    return m_encoderFactory;
  }

  /**
   * This method allows users to set a custom DecoderFactory for
   * parsing the body and headers for an input message.
   *
   * @param decoderFactory The DecoderFactory to use
   */
  public void setDecoderFactory(DecoderFactory decoderFactory)
  {
    // Same contract as the encoder factory: null means no user-supplied decoder.
    assert decoderFactory != null :
      "The EncodingFactory may not be null";

    // Set the new DecodingFactory.
    m_decoderFactory = decoderFactory;
  }

  /**
   * This method provides access to the users custom
   * DecoderFactory
   *
   * @return A DecoderFactory that was registered earlier
   * by a user. A null return code indicates that no
   * user has provided a DecoderFactory.
   */
  public DecoderFactory getDecoderFactory()
  {
    return m_decoderFactory;
  }

  /**
   * Default implementation.
   *
   * @return Null
   */
  public List<MessageBinding> getChildren()
  {
    // Null, not an empty list, signals a binding with no nested bindings.
    return null;
  }

  public boolean hasAdditionalParameters()
  {
    return false;
  }

      /**
       * Identity by default; subclasses may reorder or extend the parameters, for example for
       * polymorphic calls.
       */
      public NamedSequenceType[] updateParameters(NamedSequenceType[] params, boolean polymorphic)
      {
          return params;
      }
}
