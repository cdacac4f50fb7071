/*
 * Compiles a DTD stream by giving the JDK SAX parser a one-line document whose DOCTYPE names an
 * external subset, then answering the parser's first entity request with that stream. The parser
 * calls Handler's elementDecl and attributeDecl for each declaration; these build Element objects,
 * which are created at their first mention even when only referenced in another content model, and
 * record the declared ones in order. Once parsing ends, compile wraps the declared elements in a
 * DTDDocument that numbers them after the built-in components and sends type lookups to
 * BasicTypes. Any parse failure, including an unreadable content model, comes out of compile as an
 * invalid schema error.
 */
package com.drabenix.validation.compiler.dtd;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.AbstractValidationDocument;
import com.drabenix.validation.Attribute;
import com.drabenix.validation.AttributeGroup;
import com.drabenix.validation.AttributeModel;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ComplexType;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.SchemaLocation;
import com.drabenix.validation.SimpleType;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.Wildcard;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.model.AnyContentModel;
import com.drabenix.validation.model.EmptyContentModel;
import com.drabenix.validation.model.ParticleModel;
import com.drabenix.validation.model.particle.AtomicParticle;
import com.drabenix.validation.model.particle.ChoiceParticle;
import com.drabenix.validation.model.particle.ContainerParticle;
import com.drabenix.validation.model.particle.Particle;
import com.drabenix.validation.model.particle.SequenceParticle;
import com.drabenix.xml.parser.ParserContext;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Compiles a DTD (an external subset) into schema components: each declared element is a global
 * element of an anonymous complex type holding its content model (EMPTY, ANY, mixed or children)
 * and its declared attributes. The JDK's parser reads the declarations, expanding parameter
 * entities; names are taken as they are written, in no namespace (xml: ones in the XML namespace).
 */
public class DTDCompiler
{
  private static final String XML = "http://www.w3.org/XML/1998/namespace";

  private final InputStream m_input;
  private final ParserContext m_context;
  private final QNameTable m_nameTable;
  /**
   * Every element mentioned so far, keyed by its name as written; m_declared holds only those that
   * had their own declaration, in declaration order, and DTDDocument is built from it.
   */
  private final Map<String, Element> m_elements = new LinkedHashMap<>();
  private final List<Element> m_declared = new ArrayList<>();

  public DTDCompiler(InputStream input, ParserContext context)
  {
    m_input = input;
    m_context = context;
    // A fresh table is used when the context has none, so name() always has somewhere to intern
    // names.
    m_nameTable = context.getNameTable() != null ? context.getNameTable() : new QNameTable();
  }

  public ValidationDocument compile() throws TLException
  {
    if (m_input == null)
    {
      throw ValidationConstraint.invalidSchema("no DTD to read");
    }
    try
    {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      XMLReader reader = factory.newSAXParser().getXMLReader();
      Handler handler = new Handler();
      // SAX2 reports element and attribute declarations only through this property; the handler
      // also serves as entity resolver, which is how the DOCTYPE's system id is replaced by
      // m_input.
      reader.setProperty("http://xml.org/sax/properties/declaration-handler", handler);
      reader.setEntityResolver(handler);
      reader.setErrorHandler(handler);
      // The factory is not set to validate, so the undeclared root element raises no error; the
      // document exists only to make the parser read the external subset.
      reader.parse(new InputSource(new StringReader("<!DOCTYPE dtd SYSTEM \"dtd\"><dtd/>")));
    }
    catch (SAXException | IOException | ParserConfigurationException e)
    {
      throw ValidationConstraint.invalidSchema(e.getMessage());
    }
    catch (RuntimeException e)
    {
      // toString is used here because it includes the exception's class name as well as any
      // message.
      throw ValidationConstraint.invalidSchema(e.toString());
    }
    return new DTDDocument();
  }

  private QName name(String name)
  {
    // "xml:lang" becomes local name "lang" in the XML namespace; any other name, even one with a
    // colon, is kept whole as a local name in no namespace.
    return name.startsWith("xml:") ? m_nameTable.get(XML, name.substring(4)) : m_nameTable.get(null, name);
  }

  /**
   * The element named name, made with an empty type at its first mention.
   */
  private Element element(String name)
  {
    Element element = m_elements.get(name);

    if (element == null)
    {
      // The attribute model is named after the element, and attributes declared before the
      // element's own declaration land in this same type.
      ComplexType type = new ComplexType();
      type.setAttributeModel(new AttributeModel(name));
      element = new Element(name(name), type);
      m_elements.put(name, element);
    }
    return element;
  }

  private void declareElement(String name, String model) throws ValidationException
  {
    Element element = element(name);
    ComplexType type = (ComplexType)element.getBase();
    // Whitespace is removed so the parsers below can step character by character; "( a , b )*"
    // becomes "(a,b)*".
    model = model.replaceAll("\\s", "");

    m_declared.add(element);
    if (model.equals("EMPTY"))
    {
      type.setContentModel(EmptyContentModel.getInstance());
    }
    else if (model.equals("ANY"))
    {
      type.setMixed(true);
      type.setContentModel(AnyContentModel.getInstance(0));
    }
    else if (model.startsWith("(#PCDATA"))
    {
      type.setMixed(true);
      ChoiceParticle choice = new ChoiceParticle();
      // "(#PCDATA|a|b)*" is stripped to "|a|b" and splits into "", "a", "b"; the empty piece is
      // skipped. "(#PCDATA)" yields only an empty piece, so the type is mixed with empty content.
      for (String child : model.replaceAll("[()*]|#PCDATA", "").split("\\|"))
      {
        if (!child.isEmpty())
        {
          choice.add(null, new AtomicParticle(name(child), element(child)));
        }
      }
      // Zero to unbounded repetitions of the choice, so the named children may appear in any order
      // and any number.
      choice.setOccurrence(0, Particle.UNBOUNDED);
      type.setContentModel(choice.getCount() == 0 ? EmptyContentModel.getInstance() : new ParticleModel(choice));
    }
    else
    {
      // A one-element array lets the recursive calls share and advance a single read position.
      int[] position = {0};
      type.setContentModel(new ParticleModel(particle(model, position)));
    }
  }

  /**
   * The particle at position in a children content model: a name or a parenthesised sequence or
   * choice, with its occurrence indicator.
   */
  private Particle particle(String model, int[] position) throws ValidationException
  {
    Particle particle;

    if (model.charAt(position[0]) == '(')
    {
      position[0]++;
      ContainerParticle group = null;
      List<Particle> children = new ArrayList<>();
      // The first separator found decides whether the group is a choice or a sequence; a group
      // with one child, such as "(a)", becomes a sequence of one.
      children.add(particle(model, position));
      while (model.charAt(position[0]) != ')')
      {
        char separator = model.charAt(position[0]++);
        group = group != null ? group : separator == '|' ? new ChoiceParticle() : new SequenceParticle();
        children.add(particle(model, position));
      }
      position[0]++;
      group = group != null ? group : new SequenceParticle();
      for (Particle child : children)
      {
        group.add(null, child);
      }
      particle = group;
    }
    else
    {
      int start = position[0];
      // A name runs until a separator, parenthesis or occurrence sign, or the end of the model.
      while (position[0] < model.length() && ",|()?*+".indexOf(model.charAt(position[0])) < 0)
      {
        position[0]++;
      }
      String child = model.substring(start, position[0]);
      particle = new AtomicParticle(name(child), element(child));
    }
    // Reading past the end gives 0, which matches no indicator. For "(a,b?)+" the inner b gets
    // 0..1, then the sequence gets 1..unbounded; a particle with no indicator keeps its default
    // occurrence.
    char occurrence = position[0] < model.length() ? model.charAt(position[0]) : 0;
    if (occurrence == '?' || occurrence == '*' || occurrence == '+')
    {
      particle.setOccurrence(occurrence == '+' ? 1 : 0, occurrence == '?' ? 1 : Particle.UNBOUNDED);
      position[0]++;
    }
    return particle;
  }

  private void declareAttribute(String elementName, String name, String type, String mode, String value)
  {
    // Namespace declarations are not turned into attributes.
    if (name.equals("xmlns") || name.startsWith("xmlns:"))
    {
      return;
    }
    Attribute attribute = new Attribute(name(name), type(type));
    // A #FIXED value goes in the second argument and a plain default in the first; #REQUIRED and
    // #IMPLIED come with a null value and set no constraint.
    if ("#FIXED".equals(mode))
    {
      attribute.setValueConstraint(null, value);
    }
    else if (value != null)
    {
      attribute.setValueConstraint(value, null);
    }
    element(elementName).getBase().getAttributeModel().add(attribute, "#REQUIRED".equals(mode));
  }

  /**
   * The simple type of an attribute type: a built-in one, or an enumeration of name tokens.
   */
  private static SchemaComponent type(String type)
  {
    switch (type)
    {
      case "ID": return BasicTypes.XS_ID;
      case "IDREF": return BasicTypes.XS_IDREF;
      case "IDREFS": return BasicTypes.XS_IDREFS;
      case "ENTITY": return BasicTypes.XS_ENTITY;
      case "ENTITIES": return BasicTypes.XS_ENTITIES;
      case "NMTOKEN": return BasicTypes.XS_NMTOKEN;
      case "NMTOKENS": return BasicTypes.XS_NMTOKENS;
      default:
        // CDATA has no parenthesis and maps to xs:string; an enumeration such as "(a|b)", or a
        // NOTATION list, becomes an NMTOKEN restricted to those tokens.
        if (type.indexOf('(') < 0)
        {
          return BasicTypes.XS_STRING;
        }
        SimpleType enumeration = new SimpleType(null, BasicTypes.XS_NMTOKEN, 0);
        for (String token : type.substring(type.indexOf('(') + 1, type.lastIndexOf(')')).split("\\|"))
        {
          enumeration.addFacet("enumeration", token.trim());
        }
        return enumeration;
    }
  }

  /**
   * Receives the declarations; the DTD is read as the external subset of an empty document.
   */
  private final class Handler extends DefaultHandler2
  {
    /**
     * Set on the first entity request, which is the external subset named in the DOCTYPE.
     */
    private boolean m_isSubsetRead;

    public void elementDecl(String name, String model) throws SAXException
    {
      try
      {
        declareElement(name, model);
      }
      catch (ValidationException | RuntimeException e)
      {
        // The cause is replaced by a message naming the element and its model; compile reports
        // that message as an invalid schema.
        throw new SAXException("bad content model of " + name + ": " + model);
      }
    }

    public void attributeDecl(String elementName, String name, String type, String mode, String value)
    {
      declareAttribute(elementName, name, type, mode, value);
    }

    public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId)
      throws SAXException, IOException
    {
      if (!m_isSubsetRead)
      {
        m_isSubsetRead = true;
        return new InputSource(m_input);
      }
      try
      {
        // Later requests, such as external parameter entities, are read through the context;
        // returning null hands resolution back to the parser's default.
        InputStream stream = systemId != null ? m_context.read(new CharString(systemId)) : null;
        return stream != null ? new InputSource(stream) : null;
      }
      catch (TLException e)
      {
        throw new SAXException(e);
      }
    }

    public void fatalError(org.xml.sax.SAXParseException e) throws SAXException
    {
      // Rethrowing ends the parse, and the exception reaches compile's catch.
      throw e;
    }
  }

  /**
   * The declared elements as global elements, over the built-in types.
   */
  private final class DTDDocument extends AbstractValidationDocument
  {
    private final Map<String, Element> m_globals = new LinkedHashMap<>();

    private DTDDocument()
    {
      BasicTypes types = BasicTypes.getInstance();
      for (Element element : m_declared)
      {
        // With N built-in components, the first declared element gets id N and the next N + 1;
        // get() reverses this by subtracting N.
        element.setUniqueId(types.getComponentCount() + m_globals.size());
        // Keyed by "{namespace}local", the same form getElement builds from a QName.
        m_globals.put(Wildcard.key(element.getName()), element);
      }
    }

    public void initContext(ValidationContext validationContext)
    {
    }

    public Element getElement(QName name, SchemaComponent context)
    {
      return name == null ? null : m_globals.get(Wildcard.key(name));
    }

    public Attribute getAttribute(QName name, SchemaComponent context)
    {
      // A DTD yields no global attribute or attribute group declarations, so these lookups find
      // nothing.
      return null;
    }

    public SchemaComponent getType(QName name)
    {
      // Only built-in types can be named; the elements' own types are anonymous.
      return BasicTypes.getInstance().getType(name);
    }

    public AttributeGroup getAttributeGroup(QName name)
    {
      return null;
    }

    public Map<QName, SchemaComponent> getAllComponents(int kind)
    {
      Map<QName, SchemaComponent> result = new LinkedHashMap<>();
      // Built from the non-built-in components only, keyed by component name.
      for (Iterator<SchemaComponent> i = getComponents(kind, false); i.hasNext();)
      {
        SchemaComponent component = i.next();
        result.put(component.getName(), component);
      }
      return result;
    }

    public Iterator<SchemaComponent> getComponents(int kind, boolean builtIn)
    {
      List<SchemaComponent> result = new ArrayList<>();
      for (Iterator<SchemaComponent> i = BasicTypes.getInstance().getComponents(kind, builtIn); i.hasNext();)
      {
        result.add(i.next());
      }
      // Only kind 1 (elements) adds DTD components, after the built-in ones and in declaration
      // order.
      if (kind == 1)
      {
        result.addAll(m_globals.values());
      }
      return result.iterator();
    }

    public SchemaComponent get(int componentId)
    {
      // An id of N + 2 with N built-ins gives index 2, the third declared element; any id past the
      // last one gives null.
      int index = componentId - BasicTypes.getInstance().getComponentCount();
      return index < 0 ? BasicTypes.getInstance().get(componentId)
        : index < m_declared.size() ? m_declared.get(index) : null;
    }

    public int getComponentCount()
    {
      return BasicTypes.getInstance().getComponentCount() + m_declared.size();
    }

    public QNameTable getQNameTable()
    {
      return m_nameTable;
    }

    public Iterator<SchemaLocation> getSchemaLocations()
    {
      // A DTD document records no schema locations.
      return Collections.<SchemaLocation>emptyList().iterator();
    }
  }
}
