package com.drabenix.xquery.webservices.types;

import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xquery.webservices.SOAPArrayType;

/**
 * Extends <code>ElementAnnotation</code> to carry WSDL
 * specific data.
 *
 */
public class WSDLElementAnnotation
  extends ElementAnnotation
{
  /**
   * Create a new <code>WSDLElementAnnotation</code> instance.
   */
  public WSDLElementAnnotation()
  {
    super();
  }

  /**
   * Create a new <code>WSDLElementAnnotation</code> instance where
   * annotation data is initialized with the specified annotation.
   *
   * @param elementAnnotation the annotation used to initialize
   *                          this one.
   */
  public WSDLElementAnnotation(WSDLElementAnnotation elementAnnotation)
  {
    super(elementAnnotation);
    // The array type is shared with the source annotation, not copied.
    m_soapArrayType = elementAnnotation.m_soapArrayType;
  }

  /**
   * Reset this object to its initial state.
   */
  @Override
  public void reset()
  {
    super.reset();
    m_soapArrayType = null;
  }
  
  public final SOAPArrayType getArrayType()
  {
    return m_soapArrayType;
  }
  
  public final void setArrayType(SOAPArrayType soapArrayType)
  {
    m_soapArrayType = soapArrayType;
  }
  
  /**
   * The SOAP array datatype if one was specified.
   */
  private SOAPArrayType m_soapArrayType;
}
