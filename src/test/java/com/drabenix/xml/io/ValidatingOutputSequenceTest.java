/*
 * Compiles an inline schema with SchemaCompiler, then parses instances through a
 * ValidatingOutputSequence. A recording sequence keeps the annotation of each element and
 * attribute by local name. Tests check the types and values in those annotations, the error code
 * of each refused instance, lax handling of an undeclared root, and the effect of xsi:type and
 * xsi:nil.
 */
package com.drabenix.xml.io;

import static org.junit.jupiter.api.Assertions.*;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TestParserContext;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.compiler.schema.SchemaCompiler;
import com.drabenix.xml.parser.XMLParser;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Instances parsed into a validating sequence over a schema compiled from text.
 */
class ValidatingOutputSequenceTest
{
  /**
   * Declares code as three capital letters and a priced type with one child a and a decimal price.
   * The global order needs a, one or more b of type code, an optional nillable int n and a
   * required id. Also declared are any of anyType, small with at most two digits and ncname with
   * colons subtracted from its classes.
   */
  private static final String SCHEMA =
    "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:t' targetNamespace='urn:t'>"
    + "<xs:simpleType name='code'><xs:restriction base='xs:string'><xs:pattern value='[A-Z]{3}'/></xs:restriction></xs:simpleType>"
    + "<xs:complexType name='priced'><xs:sequence><xs:element name='a' type='xs:string'/></xs:sequence>"
    + "<xs:attribute name='price' type='xs:decimal'/></xs:complexType>"
    + "<xs:element name='order'><xs:complexType><xs:sequence>"
    + "<xs:element name='a' type='xs:string'/><xs:element name='b' type='t:code' maxOccurs='unbounded'/>"
    + "<xs:element name='n' type='xs:int' minOccurs='0' nillable='true'/>"
    + "</xs:sequence><xs:attribute name='id' type='t:code' use='required'/></xs:complexType></xs:element>"
    + "<xs:element name='any' type='xs:anyType'/>"
    + "<xs:element name='small'><xs:simpleType><xs:restriction base='xs:integer'><xs:totalDigits value='2'/></xs:restriction></xs:simpleType></xs:element>"
    + "<xs:element name='ncname'><xs:simpleType><xs:restriction base='xs:string'><xs:pattern value='[\\i-[:]][\\c-[:]]*'/></xs:restriction></xs:simpleType></xs:element>"
    + "</xs:schema>";

  /**
   * One context serves both compiling and validating, so the schema and the instances share one
   * name table and the same QName objects.
   */
  private final TestParserContext m_context = new TestParserContext();
  /**
   * Keys are local names, so a later element with the same name replaces the earlier entry.
   * Attributes are kept under "@" plus their name.
   */
  private final Map<String, Object> m_annotations = new HashMap<>();

  /** Keeps the annotation each element and attribute is stored with, by local name. */
  private final OutputSequence m_recorder = new AbstractOutputSequence()
  {
    public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation annotation, boolean isEmpty)
    {
      m_annotations.put(name.getLocalName().toString(), annotation);
    }

    public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                               TypeAnnotation annotation, com.drabenix.xml.parser.markup.AttributeMarkup markup,
                               boolean complete)
    {
      m_annotations.put("@" + name.getLocalName(), annotation);
    }
  };

  private ValidationDocument schema() throws Exception
  {
    // The compiler is initialized before parsing, and compileAll runs only after the whole schema
    // text is parsed.
    SchemaCompiler compiler = new SchemaCompiler(m_context);
    compiler.initialize(m_context);
    XMLParser parser = new XMLParser(compiler, m_context);
    parser.setStream(new StringReader(SCHEMA));
    parser.parse();
    return compiler.compileAll();
  }

  private void validate(ValidationDocument document, int options, String instance) throws Exception
  {
    // The annotations reach m_recorder, and a validation failure comes out of parse as a
    // ValidationException.
    XMLParser parser = new XMLParser(new ValidatingOutputSequence(m_context, document, m_recorder, options), m_context);
    parser.setStream(new StringReader(instance));
    parser.parse();
  }

  @Test
  void validInstanceIsAnnotated() throws Exception
  {
    ValidationDocument document = schema();
    validate(document, 0, "<t:order xmlns:t='urn:t' id='XYZ'><a>x</a><b>ABC</b><b>DEF</b></t:order>");

    QName code = m_context.getNameTable().get("urn:t", "code");
    assertSame(document.getType(code), ((TypeAnnotation)m_annotations.get("b")).getSchemaType());
    // The second b replaced the first in the map, so its typed value is DEF.
    assertEquals("DEF", ((TypeAnnotation)m_annotations.get("b")).getTypedValue().toString());
    assertSame(document.getType(code), ((TypeAnnotation)m_annotations.get("@id")).getSchemaType());
    assertSame(BasicTypes.XS_STRING, ((TypeAnnotation)m_annotations.get("a")).getSchemaType());
  }

  private void assertRefused(String code, ValidationDocument document, String instance)
  {
    // Passes only if the instance is refused with exactly this error code.
    assertEquals(code, assertThrows(ValidationException.class, () -> validate(document, 0, instance)).getCode());
  }

  @Test
  void invalidInstancesAreRefused() throws Exception
  {
    ValidationDocument document = schema();
    String start = "<t:order xmlns:t='urn:t' id='XYZ'>";

    // b comes before the required a.
    assertRefused("xq-val-00011", document, start + "<b>ABC</b><a>x</a></t:order>");
    // "abc" is lowercase, so it fails the [A-Z]{3} pattern.
    assertRefused("xq-val-00013", document, start + "<a>x</a><b>abc</b></t:order>");
    // The required id attribute is missing.
    assertRefused("xq-val-00010", document, "<t:order xmlns:t='urn:t'><a>x</a><b>ABC</b></t:order>");
    // No b at all, though at least one is required.
    assertRefused("xq-val-00012", document, start + "<a>x</a></t:order>");
    // With options 0 an undeclared root is refused.
    assertRefused("xq-val-00000", document, "<t:unknown xmlns:t='urn:t'/>");
    // totalDigits counts the trailing zeros of a whole number; a class subtraction excludes its characters
    validate(document, 0, "<t:small xmlns:t='urn:t'>99</t:small>");
    // 100 has three digits, one more than totalDigits allows.
    assertRefused("xq-val-00013", document, "<t:small xmlns:t='urn:t'>100</t:small>");
    validate(document, 0, "<t:ncname xmlns:t='urn:t'>a.b</t:ncname>");
    assertRefused("xq-val-00013", document, "<t:ncname xmlns:t='urn:t'>a:b</t:ncname>");
  }

  @Test
  void undeclaredElementIsValidatedLaxly() throws Exception
  {
    // With options 2 the undeclared root and its attribute are accepted, and the declared order
    // nested inside is still validated.
    validate(schema(), 2, "<unknown x='1'><t:order xmlns:t='urn:t' id='XYZ'><a/><b>ABC</b></t:order></unknown>");

    assertSame(BasicTypes.XS_ANY_TYPE, ((TypeAnnotation)m_annotations.get("unknown")).getSchemaType());
    assertSame(BasicTypes.XDT_UNTYPED_ATOMIC, ((TypeAnnotation)m_annotations.get("@x")).getSchemaType());
    // b still gets a typed value, so the nested order was validated fully.
    assertNotNull(((TypeAnnotation)m_annotations.get("b")).getTypedValue());
  }

  @Test
  void xsiAttributesSteerValidation() throws Exception
  {
    ValidationDocument document = schema();
    String xsi = " xmlns:t='urn:t' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'";

    // xsi:type switches any from anyType to priced, which is what gives the price attribute its
    // decimal type.
    validate(document, 0, "<t:any" + xsi + " xsi:type='t:priced' price='1.5'><a>x</a></t:any>");
    assertSame(document.getType(m_context.getNameTable().get("urn:t", "priced")),
               ((TypeAnnotation)m_annotations.get("any")).getSchemaType());
    assertSame(BasicTypes.XS_DECIMAL, ((TypeAnnotation)m_annotations.get("@price")).getSchemaType());
    validate(document, 0, "<t:order" + xsi + " id='XYZ'><a/><b>ABC</b><n xsi:nil='true'/></t:order>");
    assertTrue(((ElementAnnotation)m_annotations.get("n")).isNilled());

    assertThrows(ValidationException.class,
                 () -> validate(document, 0, "<t:any" + xsi + " xsi:type='t:priced'><b/></t:any>"));
    assertThrows(ValidationException.class,
                 () -> validate(document, 0, "<t:order" + xsi + " id='XYZ'><a/><b>ABC</b><n xsi:nil='true'>1</n></t:order>"));
  }
}
