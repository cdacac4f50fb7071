package com.drabenix.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.parser.WellFormedException;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.framework.ExternalVariableFactory;
import com.drabenix.xquery.functions.EvaluateFunction;
import com.drabenix.xquery.language.ParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** XQueryEngine.xquery(...) over no input, DOM nodes, a base URI and external variables. */
class XQueryEngineQueryTest {

    private static final String XML = "<doc><item>a</item><item>b</item></doc>";

    private static XQueryEngine s_engine;

    @BeforeAll
    static void start() throws Exception {
        s_engine = new XQueryEngine();
        s_engine.initialize();
        s_engine.startup();
    }

    @AfterAll
    static void stop() {
        s_engine.shutdown();
    }

    private static Document document() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void aQueryWithoutInputIsSerializedToAString() throws Exception {
        assertEquals("3", s_engine.xquery("1 + 2"));
        assertEquals("<a>2</a>", s_engine.xquery("<a>{1+1}</a>"));
        // Atomic items of a sequence are separated by a space.
        assertEquals("1 2 3", s_engine.xquery("(1, 2, 3)"));

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        s_engine.xquery(new OutputSequenceSerializer(out, "UTF-8", false), "<x>{2 * 3}</x>");
        assertEquals("<x>6</x>", out.toString("UTF-8"));
    }

    @Test
    void aDocumentConstructorKeepsItsElementsSiblings() throws Exception {
        // An element with content leaves the depth at the document's level for the next item.
        assertEquals("<a>1</a><b/>", s_engine.xquery("document{<a>1</a>, <b/>}"));
        assertEquals("<a>1</a><b>2</b>", s_engine.xquery("document{<a>{1}</a>, <b>2</b>}"));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        s_engine.xquery(new OutputSequenceSerializer(out, "UTF-8", false), "document{<a><c>{1}</c></a>, <b/>}");
        assertEquals("<a><c>1</c></a><b/>", out.toString("UTF-8"));
    }

    @Test
    void aNestedElementCompilesWithoutInheritedNamespaces() throws Exception {
        // An element that declares no namespace of its own, under an outer default namespace.
        assertEquals("1", s_engine.xquery("declare copy-namespaces preserve, no-inherit; count(<a xmlns=\"urn:a\"><b/></a>/*)"));
    }

    @Test
    void aDomNodeOrNodeArrayIsTheContext() throws Exception {
        final Document document = document();
        assertEquals("<item>b</item>", s_engine.xquery("doc/item[2]", (Node) document));
        // An element, and an array of nodes, are loaded as a collection of context roots.
        assertEquals("<item>b</item>", s_engine.xquery("item[2]", (Node) document.getDocumentElement()));
        final Node[] items = { document.getDocumentElement().getFirstChild(), document.getDocumentElement().getLastChild() };
        assertEquals("<item>a</item><item>b</item>", s_engine.xquery(".", items));
        assertEquals("2", s_engine.xquery("count(.)", items));
    }

    @Test
    void anInputStreamIsUserStreamOne() throws Exception {
        assertEquals("<item>b</item>", s_engine.xquery("$1/doc/item[2]", new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void aStreamedElementAtomizesToAllItsDescendantText() throws Exception {
        // The first text piece is held by reference and must join the pieces after it.
        assertEquals("hixy", s_engine.xquery("input()/r/data(.)", new ByteArrayInputStream("<r>hi<a>x<b>y</b></a></r>".getBytes(StandardCharsets.UTF_8))));
    }

    private static ByteArrayInputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void predicatesUnderAnAtomizedPathSeeEachNode() throws Exception {
        // A failed castable test must not leave its operand half read for the next item.
        assertEquals("7", s_engine.xquery("sum(<r><c>3</c><c>x</c><c>4</c></r>/c[. castable as xs:integer])"));
        // "." in a predicate is the node, not the atomized value the path delivers.
        assertEquals("3", s_engine.xquery("sum(<x a=\"1\" b=\"2\"/>/@*[. instance of attribute()])"));
        assertEquals("2", s_engine.xquery("string(<x a=\"1\" b=\"2\"/>/@*[name()=\"b\"])"));
        // A position counts every item an "or" predicate before it lets through, by either operand.
        assertEquals("3", s_engine.xquery("string(<n><a>1</a><b>2</b><b>3</b></n>/*[self::a or . = 3][2])"));
    }

    @Test
    void aStepThatThePreviousStepSubsumesIsDropped() throws Exception {
        // self::node() after text() is dropped, and the step after it is still compiled.
        assertEquals("1 2", s_engine.xquery("string-join(<r><a>1</a><a>2</a></r>/a/text()/self::node()/string(), ' ')"));
    }

    @Test
    void commentsAndInstructionsReachedByAPathHaveTheirStringValue() throws Exception {
        assertEquals("c2", s_engine.xquery("string((<r><!--c2--></r>)/comment())"));
        assertEquals("d", s_engine.xquery("string((<r>t<?p d?></r>)/processing-instruction())"));
    }

    @Test
    void aStreamedDocumentKeepsItsCommentsAndReportsItsErrors() throws Exception {
        // The comment's text is copied before the parser reuses its buffer for the CDATA section.
        assertEquals("<!-- head note -->", s_engine.xquery("$1/comment()",
            stream("<?xml version=\"1.0\"?>\n<!-- head note -->\n<r><![CDATA[x<y]]><a/></r>")));
        // An error of the parser thread reaches the caller.
        assertThrows(WellFormedException.class, () -> s_engine.xquery("count($1//*)", stream("<r><a>1</a><b>2</c></r>")));
        assertThrows(WellFormedException.class, () -> s_engine.xquery("string($1)", stream("<r><a>1</a><b>2</c></r>")));
    }

    @Test
    void eachStreamedElementOfAForKeepsItsText() throws Exception {
        // The parser thread may queue a person for the for before its atomized value.
        final byte[] xml = "<people><person>Ann</person><person>Ben</person><person>Cid</person><person>Dee</person><person>Eve</person></people>".getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < 100; i++)
            assertEquals("Ann Ben Cid Dee Eve", s_engine.xquery("for $p in input()/people/person return string($p)", new ByteArrayInputStream(xml)), "run " + i);
    }

    @Test
    void theBaseUriIsTheStaticBaseUri() throws Exception {
        assertEquals("http://example.com/base/x.xml", s_engine.xquery("resolve-uri('x.xml')", (Queriable) null, "http://example.com/base/"));
        assertEquals("http://example.com/b/", s_engine.xquery("static-base-uri()", (Node) document(), "http://example.com/b/"));
    }

    @Test
    void aRootedPathResolvesAgainstTheAuthorityOfABaseWithDotSegments() throws Exception {
        assertEquals("http://example.com/x.xml", s_engine.xquery("resolve-uri('/x.xml', 'http://example.com/a/./b/../c.xml')"));
    }

    @Test
    void externalVariablesAreBoundByNameTypeAndValue() throws Exception {
        assertEquals("42", s_engine.xquery("declare variable $x external; $x * 2", new String[] { "x", "xs:integer", "21" }));
        assertEquals("p7", s_engine.xquery("declare variable $a as xs:string external; declare variable $b external; concat($a, $b)",
            Arrays.asList(ExternalVariableFactory.create("a", "xs:string", "p"), ExternalVariableFactory.create("b", "xs:integer", "7")).iterator()));
        assertThrows(DynamicException.class, () -> s_engine.xquery("declare variable $a external; $a", (Queriable) null));
    }

    @Test
    void staticAndDynamicErrorsReachTheCaller() {
        assertThrows(ParseException.class, () -> s_engine.xquery("1 +"));
        final TLException e = assertThrows(DynamicException.class, () -> s_engine.xquery("1 div 0"));
        assertTrue(e.getMessage().startsWith("FOAR0001"), e.getMessage());
    }

    @Test
    void parentAndAncestorStepsReachEveryParent(@TempDir Path dir) throws Exception {
        final Path file = dir.resolve("r.xml");
        Files.write(file, "<r><a><x>1</x></a><b><x>3</x></b></r>".getBytes(StandardCharsets.UTF_8));
        final String doc = "doc('" + file.toUri() + "')";
        // A parent shared by several nodes comes once; ancestors come in document order, while a
        // position still counts from the nearest one.
        assertEquals("1", s_engine.xquery("count(<r><p><a>x</a><a>y</a></p></r>/p/a/..)"));
        assertEquals("a,b b", s_engine.xquery("let $t := <a><b><c/></b></a> return "
            + "(string-join($t//c/ancestor::*/name(), ','), name($t//c/ancestor::*[1]))"));
        assertEquals("r,a,b", s_engine.xquery("string-join(" + doc + "//x/ancestor::*/name(), ',')"));
        // The document node is a parent and an ancestor, and has neither itself.
        assertEquals("1 1 4", s_engine.xquery("(count(" + doc + "/*/..), count(document{<a><b/></a>}/a/..), count("
            + doc + "//x/ancestor::node()))"));
        assertEquals("0 0 1", s_engine.xquery("(count(" + doc + "/..), count(" + doc + "/ancestor::*), count("
            + doc + "/ancestor-or-self::node()))"));
        // A node passed as a parameter keeps its parent.
        assertEquals("1", s_engine.xquery("declare function local:f($e as element()) { count($e/..) }; local:f(<p><a/></p>/a)"));
        // The same parent step read again.
        assertEquals("p p", s_engine.xquery("for $i in 1 to 2 return string-join(<r><p><a/><a/></p></r>/p/a/../name(), ',')"));
    }

    @Test
    void flworOverADocumentOrdersFiltersAndJoins(@TempDir Path dir) throws Exception {
        final String catalog = "<c><i id='a' k='x'><p>12.50</p></i><i id='c' k='x'/><i id='b' k='y'><p>8</p></i></c>";
        final Path file = dir.resolve("c.xml"), lines = dir.resolve("o.xml");
        Files.write(file, catalog.getBytes(StandardCharsets.UTF_8));
        Files.write(lines, "<o><l i='a' q='2'/><l i='c' q='1'/><l i='z' q='5'/></o>".getBytes(StandardCharsets.UTF_8));
        final String d = "doc('" + file.toUri() + "')", o = "doc('" + lines.toUri() + "')";
        // A cast step over an item without the value gives nothing and the path goes on; a let over
        // such a path is kept for an order by; an order key of an empty path is empty; data(.) atomizes.
        assertEquals("12.5 8", s_engine.xquery(d + "/c/i/xs:decimal(p)"));
        assertEquals("1 1", s_engine.xquery("for $k in distinct-values(" + d + "//@k) let $p := " + d
            + "//i[@k = $k]/xs:decimal(p) order by $k return count($p)"));
        assertEquals("c b a", s_engine.xquery("for $i in " + d + "//i order by $i/p/xs:decimal(.) return string($i/@id)"));
        assertEquals("20.5", s_engine.xquery("sum(" + d + "//p/data(.))"));
        // every starts true again after an item it failed.
        assertEquals("a b", s_engine.xquery("for $i in input()//i where every $l in " + o
            + "//l[@i = $i/@id] satisfies $l/@q > 1 return string($i/@id)", stream(catalog)));
        // A where clause filters after the positional variable's counter, also that of an earlier for.
        assertEquals("1 3 1 3 2 2 3 3", s_engine.xquery("(for $x in (1, 2), $i at $n in " + d + "//i where $i/p return $n, "
            + "for $i at $n in (5, 20, 30), $y in (1, 2) where $i > 10 return $n)"));
        // A hash join under a positional filter; untyped and integer items compare and add as numbers.
        assertEquals("12.50,0,0", s_engine.xquery("string-join(for $l in " + o + "//l return string((" + d
            + "//i[@id = $l/@i]/p, 0)[1]), ',')"));
        assertEquals("false true false 20.5", s_engine.xquery("(for $i in " + d + "//i return ($i/p, 0)[1] = 0, "
            + "sum(for $i in " + d + "//i return ($i/p, 0)[1]))"));
    }

    @Test
    void namespaceDeclarationsAndEmptyValueArraysAreNoItems() throws Exception {
        // A DOM element's xmlns declarations are not on its attribute axis.
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        final Document ns = factory.newDocumentBuilder().parse(stream("<r xmlns:p='urn:q' p:x='v' x='w'/>"));
        assertEquals("p:x x", s_engine.xquery("for $a in r/@* return name($a)", (Node) ns));
        // An empty array of values binds the empty sequence.
        final StandaloneQueryContext context = new StandaloneQueryContext();
        context.bind("x", "xs:integer*", new Object[0]);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        s_engine.createTransientQuery("declare variable $x external; count($x)").execute(context, new OutputSequenceSerializer(out, "UTF-8", false));
        assertEquals("0", out.toString("UTF-8"));
    }

    @Test
    void anOutputSequenceProviderBuiltFromQueryTextRunsIt() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        new EvaluateFunction.OutputSequenceProviderImpl(new XSString("<a>{1 + 1}</a>"))
            .provide(new DefaultSystemContext(s_engine), new OutputSequenceSerializer(out, "UTF-8", false));
        assertEquals("<a>2</a>", out.toString("UTF-8"));
    }
}
