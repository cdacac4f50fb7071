package com.drabenix.xquery.webservices.types;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.ValidatingOutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.SOAPArrayType;
import com.drabenix.xquery.webservices.soap.SOAPException;

import java.text.ParseException;

/**
 * Validation output sequence that processes web service data.
 *
 */
public class ServiceValidationSequence
  extends ValidatingOutputSequence
{
  /**
   * Create a new <code>ServiceValidationSequence</code>
   * with the specified runtime and output sequence.
   *
   * @param queryRuntime the runtime instance.
   * @param outputSequence the downstream output sequence.
   */
  public ServiceValidationSequence(QueryRuntime queryRuntime,
                                   OutputSequence outputSequence)
  {
    // An output style of 0 is used when none is given.
    this(queryRuntime, outputSequence, 0);
  }

  /**
   * Create a new <code>ServiceValidationSequence</code>
   * with the specified runtime and output sequence and
   * using the specified output style.
   *
   * @param queryRuntime the runtime instance.
   * @param outputSequence the downstream output sequence.
   * @param outputStyle the output style.
   */
  public ServiceValidationSequence(QueryRuntime queryRuntime,
                                   OutputSequence outputSequence,
                                   int outputStyle)
  {
    super(queryRuntime,
          queryRuntime.getInScopeSchemas(),
          outputSequence,
          outputStyle);

    m_queryRuntime = queryRuntime;
    // Both names are fetched from the runtime name table once, so the checks below can compare
    // QNames by identity.
    m_wsdlArrayTypeName =
      m_queryRuntime.getNameTable().get(Namespaces.WSDL_SOAPENC_URI, WSDLTypes.ARRAY_TYPE);
    m_soapArrayName =
      m_queryRuntime.getNameTable().get(Namespaces.WSDL_SOAPENC_URI, SOAP_ARRAY_LOCAL_NAME);
  }

  /* @see com.drabenix.xml.io.ValidatingOutputSequence#storeAttribute(int,
   *                                                             com.drabenix.util.CharArrayReference,
   *                                                             com.drabenix.util.xml.QName,
   *                                                             com.drabenix.util.CharArrayReference,
   *                                                             int,
   *                                                             com.drabenix.validation.TypeAnnotation,
   *                                                             com.drabenix.xml.parser.markup.AttributeMarkup,
   *                                                             boolean)
   */
  @Override
  public void storeAttribute(int nodeId,
                             CharArrayReference prefix,
                             QName name,
                             CharArrayReference value,
                             int depth,
                             TypeAnnotation annotation,
                             AttributeMarkup markup,
                             boolean complete)
    throws TLException
  {
    super.storeAttribute(nodeId, prefix, name, value, depth, annotation, markup, complete);
    
    // The comparison is by reference, so it only matches because QNames come from the same name
    // table.
    if (name == m_wsdlArrayTypeName)
    {
      // Keep a copy of the attribute value for resolveAnnotationAttributes().
      m_wsdlArrayType = value.copy(false);
    }
  }

  /* @see com.drabenix.xml.io.ValidatingOutputSequence#setComplete()
   */
  @Override
  public void setComplete() throws TLException
  {
    super.setComplete();
    
    // Releases a stored arrayType value that resolveAnnotationAttributes never used, for example
    // when no xsi:type came with it.
    if (m_wsdlArrayType != null)
    {
      m_wsdlArrayType.release();
      m_wsdlArrayType = null;
    }
  }

  /* @see com.drabenix.xml.io.ValidatingOutputSequence#registerXSIAttributes(com.drabenix.util.BitVector,
   *                                                                     com.drabenix.util.xml.QNameTable)
   */
  @Override
  protected void registerXSIAttributes(BitVector ignoredAttributes,
                                       QNameTable qnameTable)
  {
    super.registerXSIAttributes(ignoredAttributes, qnameTable);

    // Attributes from the 1999 and 2000 XSI namespaces are ignored like the current ones, so older
    // SOAP encodings pass validation.
    ignoredAttributes.set(qnameTable.get(Namespaces.XSI_1999_URI.toString(), "nil").getUniqueId());
    ignoredAttributes.set(qnameTable.get(Namespaces.XSI_1999_URI.toString(), "type").getUniqueId());
    ignoredAttributes.set(qnameTable.get(Namespaces.XSI_1999_URI.toString(), "schemaLocation").getUniqueId());
    ignoredAttributes.set(qnameTable.get(Namespaces.XSI_1999_URI.toString(), "noNamespaceSchemaLocation").getUniqueId());
    ignoredAttributes.set(qnameTable.get(Namespaces.XSI_2000_URI.toString(), "nil").getUniqueId());
    ignoredAttributes.set(qnameTable.get(Namespaces.XSI_2000_URI.toString(), "type").getUniqueId());
    ignoredAttributes.set(qnameTable.get(Namespaces.XSI_2000_URI.toString(), "schemaLocation").getUniqueId());
    ignoredAttributes.set(qnameTable.get(Namespaces.XSI_2000_URI.toString(), "noNamespaceSchemaLocation").getUniqueId());
  }

  /**
   * Processes attributes in the current element's
   * annotation and resolves specific annotation attributes
   * to schema type components. This method makes sure
   * that the <code>wsdl:arrayType</code> is a SOAP array
   * and raises an error if it is not.
   *
   * @see com.drabenix.xml.io.ValidatingOutputSequence#resolveAnnotationAttributes()
   *
   * @exception TLException thrown if an error occurs processing
   *            the data.
   */
  @Override
  protected void resolveAnnotationAttributes()
    throws TLException
  {
    // Only acts when arrayType and xsi:type are both present; otherwise the arrayType copy stays
    // held until setComplete.
    if (m_wsdlArrayType != null
      && m_xsiType != null)
    {
      QName xsiTypeName = resolveXSIType(m_xsiType, this.getDepth());
      
      // When error() does not throw, a mismatched type falls through and the array type is still
      // parsed.
      if (xsiTypeName != m_soapArrayName)
      {
        error(SOAPException.soapArrayTypeMismatch(xsiTypeName.toString()));
      }
      
      // xsi:type is released and cleared here, so the base class does not resolve it a second
      // time.
      m_xsiType.release();
      m_xsiType = null;

      SOAPArrayType arrayType = null;

      try
      {
        arrayType =
          SOAPArrayType.parse(getValidationContext().getInScopePrefixes(),
                              m_queryRuntime.getNameTable(),
                              m_wsdlArrayType);
      }
      catch(ParseException pe)
      {
        // If the error is handled, arrayType stays null and no array type is stored on the
        // annotation.
        error(SOAPException.soapArrayTypeInvalid(pe.toString(), pe.getErrorOffset()));
      }

      if (arrayType != null)
      {
        // Store the array type on the current element annotation.
        ((WSDLElementAnnotation)getElementAnnotation()).setArrayType(arrayType);
      }

      m_wsdlArrayType.release();
      m_wsdlArrayType = null;
    }

    // Runs last so that the xsi:type and arrayType handled above are already cleared.
    super.resolveAnnotationAttributes();
  }

  /**
   * Creates an instance of <code>WSDLElementAnnotation</code>.
   *
   * @return the <code>WSDLElementAnnotation</code> instance.
   */
  protected ElementAnnotation createElementAnnotation()
  {
    return new WSDLElementAnnotation();
  }

  /* (non-Javadoc)
   * @see com.drabenix.xml.io.ValidatingOutputSequence#setXSIType(com.drabenix.util.xml.QName)
   */
  @Override
  protected void setXSIType(QName typeName)
  {
    assert typeName != null : "ServiceValidationSequence::setXSIType(): typeName is null.";

    // Map types in the 1999 XML Schema namespace to the current
    // XML Schema namespace.
    CharArrayReference namespaceURI =
      typeName.getNamespaceURI();
    if (namespaceURI != null
      && namespaceURI.equals(Namespaces.XS_1999_URI))
    {
      // For example, the 1999 xsd:int is mapped to int in the current XML Schema namespace.
      typeName =
        m_queryRuntime.getNameTable().get(Namespaces.XS_URI,
                                          typeName.getLocalName());
    }

    super.setXSIType(typeName);
  }
  
 /**
  * Raise the specified <code>TLException</code>. If the error is
  * not handled then an exception will be thrown.
  *
  * @param exception the <code>TLException</code> to be raised.
  *
  * @exception TLException the error if it is not handled.
  */
  private void error(TLException exception) throws TLException
  {
    // Reports at level 2; if the runtime does not handle the message, it is thrown instead.
    if (!m_queryRuntime.addMessage(2, exception))
    {
      throw exception;
    }
  }

  /**
   * QName of the WSDL encoded array type, i.e. an attribute named <code>arrayType</code>
   * in the <code>http://schemas.xmlsoap.org/soap/encoding/</code> namespace.
   */
  private final QName m_wsdlArrayTypeName;
  
  /**
   * QName of the SOAP encoded array type, i.e. an element named <code>Array</code>
   * in the <code>http://schemas.xmlsoap.org/soap/encoding/</code> namespace.
   */
  private final QName m_soapArrayName;

  /**
   * The <code>wsdl:arrayType</code> annotation value.
   */
  private CharArrayReference m_wsdlArrayType;

  /**
   * <code>Array</code> element name in the <code>http://schemas.xmlsoap.org/soap/encoding/</code> namespace.
   */
  private static final CharArrayReference SOAP_ARRAY_LOCAL_NAME = new CharString("Array");

  /**
   * The query runtime.
   */
  private final QueryRuntime m_queryRuntime;
}
