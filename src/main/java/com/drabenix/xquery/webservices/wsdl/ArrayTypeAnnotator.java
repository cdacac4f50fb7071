package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.compiler.schema.ComponentAnnotator;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xquery.webservices.SOAPArrayType;
import com.drabenix.xquery.webservices.soap.SOAPException;

import java.text.ParseException;

/**
 * An implementation class for handling WSDL array types.
 */
public class ArrayTypeAnnotator
  implements ComponentAnnotator
{
  /**
   * Stateless, so one shared instance serves every schema that carries the attribute.
   */
  private static final ArrayTypeAnnotator INSTANCE = new ArrayTypeAnnotator();

  /* (non-Javadoc)
   * @see com.drabenix.validation.compiler.schema.ComponentAnnotator#onDefinition(com.drabenix.util.xml.QNameTable, com.drabenix.xml.parser.ParserContext, com.drabenix.validation.SchemaComponent, com.drabenix.xml.parser.common.Attributes)
   */
  public final void onDefinition(
    QNameTable nameTable,
    ParserContext context,
    SchemaComponent element,
    Attributes attributes
  )
    throws TLException
  {
    // Retrieve the attribute value.
    CharArrayReference value =
      attributes.getValue(
        nameTable.get("http://schemas.xmlsoap.org/wsdl/", "arrayType")
      );

    // Components without a wsdl:arrayType attribute get no annotation at all.
    if (value != null)
    {
      SOAPArrayType type = null;

      // On a parse failure the error is reported through the context; if that call returns, type
      // is still null and the annotation is set to null.
      try
      {
        type =
          SOAPArrayType.parse(
            context.getPrefixMapping(),
            context.getNameTable(),
            value
          );
      }
      catch (ParseException e)
      {
        com.drabenix.xquery.common.Error.error(
          context, SOAPException.soapArrayTypeInvalid(e.getMessage(), e.getErrorOffset())
        );
      }

      element.setAnnotation(type);
    }
  }

  /* (non-Javadoc)
   * @see com.drabenix.validation.compiler.schema.ComponentAnnotator#onAppInfo(com.drabenix.xml.parser.ParserContext, com.drabenix.validation.SchemaComponent)
   */
  public final OutputSequence onAppInfo(
    ParserContext context,
    SchemaComponent element
  )
  {
    // This annotator contributes nothing from appinfo; only the arrayType attribute is used.
    return null;
  }

  /**
   * This method gets the single instance of this class.
   *
   * @return An instance of this class that must be used for
   * the lifetime of this class.
   */
  public static ArrayTypeAnnotator getInstance()
  {
    return INSTANCE;
  }
}
