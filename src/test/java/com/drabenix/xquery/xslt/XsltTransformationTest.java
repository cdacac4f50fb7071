/*
 * Runs XQuery text through one XQueryEngine and checks the XML that XSLT produces from query
 * results. The engine and a stylesheet are set up once before all tests and shared by them, and
 * the engine is shut down after the last test. The stylesheet turns the value of each v element
 * into ten times that value inside a w element under out. Tests reach it by file URI, either as a
 * string or loaded with doc(). Each test writes its other stylesheets under their own names, so
 * the tests don't depend on each other's files.
 */
package com.drabenix.xquery.xslt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.xquery.XQueryEngine;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** XSLT over query results: the xslt module and the inbound/outbound transformation settings. */
class XsltTransformationTest {

    /**
     * Being static, the folder lives for the whole class, so times10.xsl written in start is there
     * for every test.
     */
    @TempDir
    static Path dir;
    static XQueryEngine engine;
    static String xsl;

    @BeforeAll
    static void start() throws Exception {
        Path p = dir.resolve("times10.xsl");
        Files.writeString(p, "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/'><out><xsl:for-each select='//v'><w><xsl:value-of select='. * 10'/></w>"
            + "</xsl:for-each></out></xsl:template></xsl:stylesheet>");
        // A file URI string that is spliced into query text between single quotes.
        xsl = p.toUri().toString();
        engine = new XQueryEngine();
        engine.initialize();
        engine.startup();
    }

    @AfterAll
    static void stop() {
        engine.shutdown();
    }

    @Test
    void theModuleTransformsAQueryResultByUriOrByStylesheetDocument() throws Exception {
        String module = "import module namespace x = 'xquery:modules:xslt'; ";
        // The FLWOR builds <r><v>1</v><v>2</v></r>, and the stylesheet maps 1 and 2 to 10 and 20.
        assertEquals("<out><w>10</w><w>20</w></out>",
            engine.xquery(module + "x:transform(<r>{for $i in (1, 2) return <v>{$i}</v>}</r>, '" + xsl + "')"));
        assertEquals("<out><w>30</w></out>", engine.xquery(module + "x:transform(<r><v>3</v></r>, doc('" + xsl + "'))"));
        // An empty style-sheet copies the input through.
        assertEquals("<r/>", engine.xquery(module + "x:transform(<r/>, ())"));
        // none.xsl is never written, so the URI names no document and the call must fail with this
        // message.
        TLException e = assertThrows(TLException.class,
            () -> engine.xquery(module + "x:transform(<r/>, '" + dir.resolve("none.xsl").toUri() + "')"));
        assertTrue(e.getMessage().contains("does not represent a single document"), e.getMessage());
    }

    @Test
    void anXslImportIsResolvedAgainstTheStyleSheetsOwnUri() throws Exception {
        // The import href is the relative path sub/base.xsl, which only resolves against imp.xsl's
        // own folder. Calling it by URI string and by doc() checks that both ways keep that base
        // URI.
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("sub/base.xsl"), "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='v'><b><xsl:value-of select='.'/></b></xsl:template></xsl:stylesheet>");
        Path p = dir.resolve("imp.xsl");
        Files.writeString(p, "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:import href='sub/base.xsl'/><xsl:template match='/'><out><xsl:apply-templates select='//v'/></out>"
            + "</xsl:template></xsl:stylesheet>");
        String module = "import module namespace x = 'xquery:modules:xslt'; ";
        assertEquals("<out><b>1</b></out>", engine.xquery(module + "x:transform(<r><v>1</v></r>, '" + p.toUri() + "')"));
        assertEquals("<out><b>2</b></out>", engine.xquery(module + "x:transform(<r><v>2</v></r>, doc('" + p.toUri() + "'))"));
    }

    @Test
    void outboundAndInboundTransformationsApplyToTheResultAndTheUserStream() throws Exception {
        // The outbound setting applies the stylesheet to the query's result, so v 4 becomes w 40.
        assertEquals("<out><w>40</w></out>",
            engine.xquery("declare outbound-transformation '" + xsl + "'; <r><v>4</v></r>"));
        // A result that starts with an atomic value is read back from its cache item by item.
        assertEquals("<out><w>60</w></out>", engine.xquery("declare outbound-transformation '" + xsl + "'; ('n', <r><v>6</v></r>)"));
        assertEquals("<out><w>50</w></out>", engine.xquery("declare inbound-transformation '" + xsl + "'; doc('user://1')",
            new ByteArrayInputStream("<r><v>5</v></r>".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void aTransformsResultKeepsEachNamespaceOnTheElementDeclaringIt() throws Exception {
        Path p = dir.resolve("copy.xsl");
        // The stylesheet copies the input unchanged, so any change in where a namespace is
        // declared comes from turning the result into XML, not from the stylesheet.
        Files.writeString(p, "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/'><xsl:copy-of select='.'/></xsl:template></xsl:stylesheet>");
        // The child's rebinding of q stays on the child (SAX maps a prefix before its element starts).
        assertEquals("<r xmlns:q=\"urn:q\"><v xmlns:q=\"urn:q2\"><q:w/></v></r>", engine.xquery("import module namespace "
            + "x = 'xquery:modules:xslt'; x:transform(<r xmlns:q='urn:q'><v xmlns:q='urn:q2'><q:w/></v></r>, '" + p.toUri() + "')"));
    }
}
