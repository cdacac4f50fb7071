package com.drabenix.xquery.webservices.types;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.NullIterator;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.AbstractValidationDocument;
import com.drabenix.validation.Attribute;
import com.drabenix.validation.AttributeGroup;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.SchemaLocation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.compiler.schema.SchemaCompiler;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.DelegatingParserContext;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.streaming.NullStream;
import com.drabenix.xquery.webservices.wsdl.ArrayTypeAnnotator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Validation document holding the compiled WSDL, SOAP binding and
 * SOAP encoding schema components.
 */
public class WSDLTypes
  extends AbstractValidationDocument
{
  /**
   * Local name of the WSDL encoded array type attribute, i.e. <code>arrayType</code>
   * in the <code>http://schemas.xmlsoap.org/soap/encoding/</code> namespace.
   */
  public static final CharArrayReference ARRAY_TYPE = new CharString("arrayType");

  /**
   * Delegates context setup to the built-in types.
   */
  public final void initContext(ValidationContext validationContext)
  {
    BasicTypes.getInstance().initContext(validationContext);
  }

  public final Element getElement(QName name, SchemaComponent context)
  {
    // Only global elements are held, so any lookup with a context component returns null.
    return (context != null) ? null : (Element)m_elements.get(name);
  }
  
  public final Map<QName, SchemaComponent> getAllComponents(int kind)
  {
    switch(kind)
    {
      // Kind 1 holds elements; kinds 3 and 4 share one type map; any other kind returns null.
      case 1:
      {
        return m_elements;
      }
      
      case 3:
      case 4:
      {
        return m_types;
      }
    }
    
    return null;
  }

  /**
   * The context is ignored; only global attributes are held.
   */
  public final Attribute getAttribute(QName name, SchemaComponent context)
  {
    return (Attribute)m_attributes.get(name);
  }

  public final SchemaComponent getType(QName name)
  {
    // Built-in types take priority over compiled types of the same name.
    SchemaComponent type = BasicTypes.getInstance().getType(name);

    if (type == null)
    {
      type = m_types.get(name);
    }
    
    return type;
  }

  public final AttributeGroup getAttributeGroup(QName name)
  {
    return (AttributeGroup)m_attributeGroups.get(name);
  }

  /**
   * This document keeps no name table of its own.
   */
  public final QNameTable getQNameTable()
  {
    return null;
  }

  public final Iterator<SchemaComponent> getComponents(int kind, boolean built_in)
  {
    switch(kind)
    {
      case 1:
      {
        return m_elements.values().iterator();
      }
      
      case 3:
      case 4:
      {
        return m_types.values().iterator();
      }

      case 7:
      {
        return m_attributeGroups.values().iterator();
      }
    }

    // Unsupported kinds give an empty iterator, not null.
    return NullIterator.getInstance();
  }

  public final SchemaComponent get(int componentId)
  {
    // Ids below m_indexBase belong to the built-in types; for example, with 50 built-ins, id 53 is
    // m_indexedById[3].
    return (componentId < m_indexBase)
      ? BasicTypes.getInstance().get(componentId)
      : m_indexedById[componentId - m_indexBase];
  }
  
 public final int getComponentCount()
 {
   // The count covers built-in components plus this document's components.
   return m_indexedById.length + m_indexBase;
 }

  /**
   * Get the schema locations of the compiled
   * <code>ValidationDocument</code>.
   *
   * @return the schema locations of the compiled schema.
   */
  public Iterator<SchemaLocation> getSchemaLocations()
  {
    return m_schemaLocations.iterator();
  }

  public static WSDLTypes getInstance()
  {
    // Built once during class initialization by the static INSTANCE field.
    return INSTANCE;
  }

  /**
   * Initialize this <code>WSDLTypes</code> instance.  This compiles
   * the schemas contained in the following resources, loaded relative
   * to this class:
   * <pre>
   *   schemas.xmlsoap.org_wsdl.xsd
   *   schemas.xmlsoap.org_wsdl_soap.xsd
   *   schemas.xmlsoap.org_wsdl_soap12.xsd
   *   schemas.xmlsoap.org_soap_encoding.xsd
   * </pre>
   * The compiled schema is used to satisfy any references to the 
   * WSDL, SOAP, and SOAPENC namespaces during validation.
   */
  private void initialize()
  {
    // Schemas are resolved only from bundled resources; every InputStream read returns an empty
    // stream.
    DefaultSystemContext systemContext = new DefaultSystemContext();
    DelegatingParserContext parserContext =
      new DelegatingParserContext(systemContext)
    {
      /* @see com.drabenix.xml.parser.DelegatingParserContext#addMessage(int, com.drabenix.error.TLMessageEnabled)
       */
      public final boolean addMessage(int level, TLMessageEnabled message)
      {
        // Level 2 and level 1 messages return false, which marks them unhandled; all other levels
        // count as handled.
        if (level == 2
          || level == 1)
        {
          return false;
        }

        return true;
      }

      /* @see com.drabenix.xml.parser.DelegatingParserContext#read(com.drabenix.util.CharArrayReference, com.drabenix.xml.io.OutputSequence) 
       */
      public final void read(CharArrayReference targetNamespace,
                             OutputSequence outputSequence)
      {
        // Reads without schema location hints.
        read(targetNamespace, NullIterator.getInstance(), outputSequence);
      }

      /* @see com.drabenix.xml.parser.DelegatingParserContext#read(com.drabenix.util.CharArrayReference,
       *                                                      java.util.Iterator,
       *                                                      com.drabenix.xml.io.OutputSequence)
       */
      public final void read(CharArrayReference targetNamespace,
                             Iterator<CharArrayReference> schemaLocations,
                             OutputSequence outputSequence)
      {
        assert targetNamespace != null : "WSDLTypes(ParserContext)::read(): uri is null.";

        String resource = null;

        // Namespaces are mapped to bundled resource names; any other namespace trips the assertion
        // and leaves resource null.
        if (targetNamespace.equals(WSDL_URI))
        {
          resource = WSDL_RESOURCE;
        }
        else if (targetNamespace.equals(WSDL_SOAP_URI))
        {
          resource = WSDL_SOAP_RESOURCE;
        }
        else if (targetNamespace.equals(WSDL_SOAP12_URI))
        {
          resource = WSDL_SOAP12_RESOURCE;
        }
        else if (targetNamespace.equals(SOAP_ENCODING_URI))
        {
          resource = SOAP_ENCODING_RESOURCE;
        }
        else
        {
          assert false;
        }

        try
        {
          XMLParser parser =
            new XMLParser(outputSequence, WSDLTypes.class.getResourceAsStream(resource), this);
          parser.parse();
        }
        catch (Exception e)
        {
          // With assertions disabled, a parse failure is silently ignored.
          assert false : "WSDLTypes::initialize(): " + e.getMessage();
        }
      }

      /* (non-Javadoc)
       * @see com.drabenix.xml.parser.DelegatingParserContext#read(com.drabenix.util.CharArrayReference)
       */
      public final InputStream read(CharArrayReference systemId)
      {
        return NullStream.getInstance();
      }

      /* (non-Javadoc)
       * @see com.drabenix.xml.parser.DelegatingParserContext#read(com.drabenix.util.CharArrayReference, java.util.Iterator)
       */
      public final InputStream read(CharArrayReference targetNamespace,
                                    Iterator<CharArrayReference> schemaLocations)
      {
        return NullStream.getInstance();
      }
    };

    // If compilation fails, this default of the built-in types is used and then indexed.
    ValidationDocument validationDocument =
      BasicTypes.getInstance();
    try
    {
      SchemaCompiler schemaCompiler =
        new SchemaCompiler(parserContext);
      schemaCompiler.initialize(parserContext);
      // The array type annotator has to be registered before includes so the schemas are compiled
      // with it.
      schemaCompiler.annotate(2, ArrayTypeAnnotator.getInstance());
      // The SOAP 1.1 binding namespace is included along with the other namespaces.
      schemaCompiler.include(parserContext, new CharString(WSDL_URI));
      schemaCompiler.include(parserContext, new CharString(WSDL_SOAP_URI));
      schemaCompiler.include(parserContext, new CharString(SOAP_ENCODING_URI));
      schemaCompiler.include(parserContext, new CharString(WSDL_SOAP12_URI));
      validationDocument = schemaCompiler.compileAll();
    }
    catch (Exception e)
    {
      assert false : "WSDLTypes::initialize(): " + e.getMessage();
    }

    // The array is sized to the compiled document's count minus the built-in count, so ids stay
    // offset by m_indexBase.
    m_indexedById = new SchemaComponent[validationDocument.getComponentCount() - m_indexBase];

    populate(validationDocument, 1, m_elements);
    // Kinds 4 and 3 both go into m_types, so a later kind overwrites an earlier one with the same
    // name.
    populate(validationDocument, 4, m_types);
    populate(validationDocument, 3, m_types);
    populate(validationDocument, 7, m_attributeGroups);
    populate(validationDocument, 2, m_attributes);

    for(Iterator i = validationDocument.getSchemaLocations();
        i.hasNext();)
    {
      m_schemaLocations.add((SchemaLocation)i.next());
    }
  }

  /**
   * Populates the specified component map with the
   * subset of <code>SchemaComponent</code>s of the specified
   * <code>kind</code> within the specified <code>ValidationDocument</code>.
   *
   * @param validationDocument the source <code>ValidationDocument</code>.
   * @param kind a kind of <code>SchemaComponent</code>.
   * @param componentMap the <code>SchemaComponent</code>s of the specified <code>kind</code>.
   */
  private void populate(ValidationDocument validationDocument,
                        int kind,
                        Map<QName, SchemaComponent> componentMap)
  {
    for(Iterator i = validationDocument.getComponents(kind, false);
        i.hasNext();)
    {
      SchemaComponent schemaComponent = (SchemaComponent)i.next();

      assert schemaComponent != null;

      componentMap.put(schemaComponent.getName(), schemaComponent);
      assert schemaComponent.getUniqueId() >= 0 : "schemaComponent has no unique id.";
      assert schemaComponent.getUniqueId() >= m_indexBase : "built-in type found.";

      // Each component must have a unique id of at least m_indexBase, or this store goes out of
      // range.
      m_indexedById[schemaComponent.getUniqueId() - m_indexBase] = schemaComponent;
    }
  }

  private WSDLTypes()
  {
    // m_indexBase must be set before initialize(), which uses it to size and fill the array.
    m_indexBase =
      BasicTypes.getInstance().getComponentCount();
    initialize();
  }

  private final Map<QName, SchemaComponent> m_types = new HashMap<>();

  private final Map<QName, SchemaComponent> m_elements = new HashMap<>();

  private final Map<QName, SchemaComponent> m_attributeGroups = new HashMap<>();

  private final Map<QName, SchemaComponent> m_attributes = new HashMap<>();

  /**
   * All global <code>SchemaComponent</code>s of this <code>WSDLTypes</code>,
   * indexed by unique id relative to <code>m_indexBase</code>.
   */
  private SchemaComponent[] m_indexedById;

  /**
   * Number of built-in components preceding the components of this document.
   */
  private final int m_indexBase;

  /**
   * The <code>SchemaLocation</code>s of the compiled schema.
   */
  private List<SchemaLocation> m_schemaLocations = new ArrayList<>();

  /**
   * Resource path to the WSDL schema.
   */
  private static final String WSDL_RESOURCE =
    "schemas.xmlsoap.org_wsdl.xsd";

  /**
   * Resource path to the WSDL SOAP binding schema.
   */
  private static final String WSDL_SOAP_RESOURCE =
    "schemas.xmlsoap.org_wsdl_soap.xsd";

  /**
   * Resource path to the WSDL SOAP 1.2 binding schema.
   */
  private static final String WSDL_SOAP12_RESOURCE =
    "schemas.xmlsoap.org_wsdl_soap12.xsd";

  /**
   * Resource path to the SOAP encoding schema.
   */
  private static final String SOAP_ENCODING_RESOURCE =
    "schemas.xmlsoap.org_soap_encoding.xsd";
    
  /**
   * The <code>WSDLTypes</code> singleton instance.
   */
  private static final WSDLTypes INSTANCE = new WSDLTypes();
    
  /**
   * XML namespace for WSDL resources.
   */
  private static final String WSDL_URI =
    "http://schemas.xmlsoap.org/wsdl/";
  
  /**
   * XML namespace for WSDL SOAP binding resources.
   */
  private static final String WSDL_SOAP_URI =
    "http://schemas.xmlsoap.org/wsdl/soap/";

  /**
   * XML namespace for WSDL SOAP 1.2 binding resources.
   */
  private static final String WSDL_SOAP12_URI =
    "http://schemas.xmlsoap.org/wsdl/soap12/";

  /**
   * XML namespace for SOAP encoding resources.
   */
  private static final String SOAP_ENCODING_URI =
    "http://schemas.xmlsoap.org/soap/encoding/";
}
