package com.drabenix.validation;

import static org.junit.jupiter.api.Assertions.*;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.compiler.schema.SchemaCompiler;
import com.drabenix.xml.parser.ParserContext;


import org.junit.jupiter.api.Test;

/**
 * A schema compiled from its events; instances checked the way the constructor validator does.
 */
class SchemaValidationTest
{
  private static final String XS = "http://www.w3.org/2001/XMLSchema";
  private final ParserContext m_context = new TestParserContext();
  private final QNameTable m_names = m_context.getNameTable();

  private QName name(String namespace, String local)
  {
    return m_names.get(namespace == null ? null : new CharString(namespace), new CharString(local));
  }

  private void element(SchemaCompiler c, int depth, String local, String... attributes) throws TLException
  {
    c.storeElement(1, null, name(XS, local), depth, null, false);
    for (int i = 0; i < attributes.length; i += 2)
    {
      c.storeAttribute(1, null, name(null, attributes[i]), new CharString(attributes[i + 1]), depth + 1, null, null, true);
    }
  }

  /**
   * order: (a: xs:string, b: code), attribute id required; code: 3 upper-case letters.
   */
  private ValidationDocument compile() throws TLException
  {
    SchemaCompiler c = new SchemaCompiler(m_context);
    c.initialize(m_context);
    element(c, 0, "schema", "targetNamespace", "urn:t");
    c.storeNamespace(1, new CharString("t"), new CharString("urn:t"), 1, null, true);
    element(c, 1, "simpleType", "name", "code");
    element(c, 2, "restriction", "base", "xs:string");
    c.storeNamespace(1, new CharString("xs"), new CharString(XS), 3, null, true);
    element(c, 3, "pattern", "value", "[A-Z]{3}");
    element(c, 1, "element", "name", "order");
    element(c, 2, "complexType");
    element(c, 3, "sequence");
    element(c, 4, "element", "name", "a", "type", "xs:string");
    c.storeNamespace(1, new CharString("xs"), new CharString(XS), 5, null, true);
    element(c, 4, "element", "name", "b", "type", "t:code", "maxOccurs", "unbounded");
    element(c, 3, "attribute", "name", "id", "type", "t:code", "use", "required");
    c.setComplete();
    return c.compileAll();
  }

  @Test
  void validInstanceIsAnnotated() throws TLException
  {
    ValidationDocument document = compile();
    Element order = document.getElement(name("urn:t", "order"), null);
    ValidationContext context = new ValidationContext(m_context, null, document);
    ContentModelState state = order.getContentModel().newContext();

    order.getContentModel().accept(context, order, state, name(null, "a"));
    assertEquals(BasicTypes.XS_STRING, state.getCurrentScope().getBase());
    order.getContentModel().accept(context, order, state, name(null, "b"));
    SchemaComponent b = state.getCurrentScope();
    order.getContentModel().accept(context, order, state, name(null, "b"));
    order.getContentModel().complete(context, order, state);

    TypeAnnotation annotation = new TypeAnnotation();
    b.validateSemantics(context, "ABC", annotation);
    assertEquals(document.getType(name("urn:t", "code")), annotation.getSchemaType());
    assertEquals(48, annotation.getBasicType());

    BitVector seen = new BitVector();
    order.getAttributeModel().validate(context, document, name(null, "id"), "XYZ", seen, annotation);
    order.getAttributeModel().checkIsComplete(context, seen);
  }

  @Test
  void invalidInstancesAreRefused() throws TLException
  {
    ValidationDocument document = compile();
    Element order = document.getElement(name("urn:t", "order"), null);
    ValidationContext context = new ValidationContext(m_context, null, document);
    ContentModelState state = order.getContentModel().newContext();

    assertThrows(ValidationException.class, () -> order.getContentModel().accept(context, order, state, name(null, "b")));
    ContentModelState incomplete = order.getContentModel().newContext();
    order.getContentModel().accept(context, order, incomplete, name(null, "a"));
    assertThrows(ValidationException.class, () -> order.getContentModel().complete(context, order, incomplete));
    assertThrows(ValidationException.class,
                 () -> order.getAttributeModel().validate(context, document, name(null, "id"), "abc", new BitVector(), new TypeAnnotation()));
    assertThrows(ValidationException.class, () -> order.getAttributeModel().checkIsComplete(context, new BitVector()));
  }
}
