/*
 * Tests the validate expression against one schema that start writes to a temporary directory
 * before any test runs. start writes order.xsd, builds the prolog that imports it by file URI, and
 * starts one engine shared by every test. Each test puts the prolog in front of its query, so the
 * prefix s and the schema's declarations are in scope. A passing case checks the validated
 * result's value or types. A refused case expects a TLException and checks that its message names
 * the broken rule or item.
 */
package com.drabenix.xquery.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.xquery.XQueryEngine;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** validate {} against a schema brought in by import schema, as a query runs it. */
class ValidateExpressionTest {

    @TempDir
    static Path dir;
    static XQueryEngine engine;
    /**
     * Holds the import of the schema file; without it in front, s:order and the other names match
     * no declaration.
     */
    static String prolog;

    @BeforeAll
    static void start() throws Exception {
        Path xsd = dir.resolve("order.xsd");
        // order needs an id attribute and one qty that is an xs:positiveInteger; orders keys its
        // items on @id and makes each @ref refer to that key; day is an xs:date; narrow restricts
        // base by prohibiting note. The selector paths use the prefix s bound on their own
        // element.
        Files.writeString(xsd, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:s'"
            + " elementFormDefault='qualified'><xs:element name='order'><xs:complexType><xs:sequence>"
            + "<xs:element name='qty' type='xs:positiveInteger'/></xs:sequence>"
            + "<xs:attribute name='id' type='xs:string' use='required'/></xs:complexType></xs:element>"
            + "<xs:element name='orders' xmlns:s='urn:s'><xs:complexType><xs:sequence><xs:element name='item' maxOccurs='9'>"
            + "<xs:complexType><xs:attribute name='id'/><xs:attribute name='ref'/></xs:complexType></xs:element></xs:sequence>"
            + "</xs:complexType><xs:key name='k'><xs:selector xpath='s:item'/><xs:field xpath='@id'/></xs:key>"
            + "<xs:keyref name='r' refer='s:k'><xs:selector xpath='s:item'/><xs:field xpath='@ref'/></xs:keyref>"
            + "</xs:element><xs:element name='day' type='xs:date'/>"
            + "<xs:complexType name='base'><xs:attribute name='id'/><xs:attribute name='note'/></xs:complexType>"
            + "<xs:element name='narrow' xmlns:s='urn:s'><xs:complexType><xs:complexContent><xs:restriction base='s:base'>"
            + "<xs:attribute name='note' use='prohibited'/></xs:restriction></xs:complexContent></xs:complexType></xs:element></xs:schema>");
        // s is bound to urn:s, the schema's targetNamespace; elementFormDefault is qualified, so
        // the child must be written s:qty and not qty.
        prolog = "import schema namespace s = 'urn:s' at '" + xsd.toUri() + "'; ";
        engine = new XQueryEngine();
        engine.initialize();
        engine.startup();
    }

    @AfterAll
    static void stop() {
        engine.shutdown();
    }

    @Test
    void aValidElementGetsItsSchemaTypes() throws Exception {
        assertEquals("true", engine.xquery(prolog
            + "let $o := validate { <s:order id='a'><s:qty>2</s:qty></s:order> } "
            + "return $o instance of element(s:order) and data($o/s:qty) instance of xs:positiveInteger"));
    }

    @Test
    void aValidatedVariableIsBoundLikeAnyOther() throws Exception {
        assertEquals("2", engine.xquery(prolog + "let $d := <s:order id='a'><s:qty>2</s:qty></s:order> "
            + "let $v := validate { $d } return string($v/s:qty)"));
        // Each iteration validates its own single element (the second was taken as a second root).
        assertEquals("1 2", engine.xquery(prolog
            + "for $q in (1, 2) return data((validate { <s:order id='a'><s:qty>{$q}</s:qty></s:order> })/s:qty)"));
    }

    @Test
    void identityConstraintsRefuseADuplicateKeyAndAnUnmatchedKeyref() throws Exception {
        // The second item's ref of 1 matches the first item's key, so both items validate and the
        // count is 2.
        assertEquals("2", engine.xquery(prolog
            + "count((validate { <s:orders><s:item id='1'/><s:item id='2' ref='1'/></s:orders> })/s:item)"));
        TLException e = assertThrows(TLException.class,
            () -> engine.xquery(prolog + "validate { <s:orders><s:item id='1'/><s:item id='1'/></s:orders> }"));
        assertTrue(e.getMessage().contains("not unique"), e.getMessage());
        e = assertThrows(TLException.class,
            () -> engine.xquery(prolog + "validate { <s:orders><s:item id='1'/><s:item id='2' ref='3'/></s:orders> }"));
        assertTrue(e.getMessage().contains("matches no key"), e.getMessage());
    }

    @Test
    void anInvalidValueOrContentIsRefused() {
        // 0 lies below the range of xs:positiveInteger, which starts at 1, so the value is
        // refused.
        TLException e = assertThrows(TLException.class,
            () -> engine.xquery(prolog + "validate { <s:order id='a'><s:qty>0</s:qty></s:order> }"));
        assertTrue(e.getMessage().contains("positiveInteger"), e.getMessage());
        // id is declared with use='required', so an order without it is refused and the message
        // names [id].
        e = assertThrows(TLException.class, () -> engine.xquery(prolog + "validate { <s:order><s:qty>1</s:qty></s:order> }"));
        assertTrue(e.getMessage().contains("[id]"), e.getMessage());
        // A date's fields are checked (2021 has no 29 February), and a simple-typed element has no
        // attributes, also when validated laxly.
        e = assertThrows(TLException.class, () -> engine.xquery(prolog + "validate { <s:day>2021-02-29</s:day> }"));
        assertTrue(e.getMessage().contains("date"), e.getMessage());
        // 2020-02-29 is a real leap day, so only the attribute a can cause the failure here.
        e = assertThrows(TLException.class, () -> engine.xquery(prolog + "validate lax { <s:day a='1'>2020-02-29</s:day> }"));
        assertTrue(e.getMessage().contains("[a]"), e.getMessage());
    }

    @Test
    void aRestrictionRefusesTheAttributeItProhibits() throws Exception {
        // id comes from base and is kept by the restriction, so this element is accepted and
        // returned as written.
        assertEquals("<s:narrow xmlns:s=\"urn:s\" id=\"1\"/>", engine.xquery(prolog + "validate { <s:narrow id='1'/> }"));
        TLException e = assertThrows(TLException.class,
            () -> engine.xquery(prolog + "validate { <s:narrow id='1' note='x'/> }"));
        assertTrue(e.getMessage().contains("[note]"), e.getMessage());
    }

    @Test
    void strictModeRefusesAnUndeclaredElementWhereLaxAcceptsIt() throws Exception {
        // Lax mode passes an element that has no declaration and returns it unchanged.
        assertEquals("<s:other xmlns:s=\"urn:s\"/>", engine.xquery(prolog + "validate lax { <s:other/> }"));
        TLException e = assertThrows(TLException.class, () -> engine.xquery(prolog + "validate strict { <s:other/> }"));
        assertTrue(e.getMessage().contains("No declaration found"), e.getMessage());
        // The prolog's validation mode is the default of a plain validate {}.
        assertThrows(TLException.class, () -> engine.xquery("declare validation strict; " + prolog + "validate { <s:other/> }"));
    }
}
