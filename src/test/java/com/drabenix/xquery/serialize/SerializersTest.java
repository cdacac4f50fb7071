package com.drabenix.xquery.serialize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.xquery.XQueryEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The serializers registered by content type (deployment.properties serializer.*), run
 * from a query through the serialization module, and HTMLOutput as an API output sequence.
 */
class SerializersTest {

    private static final String MODULES = "import module namespace s='xquery:modules:serialization';"
        + " import module namespace b='xquery:modules:binary'; ";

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

    private static String query(String body) throws TLException {
        return s_engine.xquery(MODULES + body);
    }

    @Test
    void xmlJsonAndDelimitedTextSerializers() throws Exception {
        // text/xml gives one string holding the markup
        assertEquals("1 true", query("let $s := s:serialize(<a><b>1</b></a>, 'text/xml') return (count($s), $s = '<a><b>1</b></a>')"));
        // Elements are objects, text a "value" member; the json instructions make arrays and values.
        assertEquals("{\"r\":{\"a\":{\"x\":\"1\",\"value\":\"t\"},\"k\":[\"1\",\"2\"]}}",
            query("s:serialize(<r><a x='1'>t</a><?json array?><k><?json value?>1</k><k><?json value?>2</k></r>,"
                + " 'application/json')"));
        // One line per row, the header from the first row's names; a value with the delimiter is quoted.
        assertEquals("a,b\n1,\"x,y\"\n2,z", query("s:serialize((<row><a>1</a><b>x,y</b></row>,"
            + " <row><a>2</a><b>z</b></row>), 'text/csv')").trim());
        assertThrows(SerializationException.class, () -> query("s:serialize(<a/>, 'text/unknown')"));
        // A quoted value whose text comes in pieces has each of its quotes doubled.
        assertEquals("true", query("s:serialize(<row><v>a&amp;&quot;b&quot;,c</v></row>, 'text/csv') = 'v&#10;\"a&amp;\"\"b\"\",c\"'"));
        // A name attribute renames its column; an empty first value keeps its delimiter.
        assertEquals("x,y\n1,2\n,4", query("s:serialize((<row><c name='x'>1</c><c name='y'>2</c></row>,"
            + " <row><c/><c>4</c></row>), 'text/csv')").trim());
    }

    @Test
    void delimitedTextSerializerGivesEachDocumentItsOwnHeader() throws Exception {
        assertEquals("a,b\n1,2c,d\n3,4", query("s:serialize((document { <r><a>1</a><b>2</b></r> },"
            + " document { <r><c>3</c><d>4</d></r> }), 'text/csv')"));
    }

    @Test
    void optionElementsConfigureTheSerializer() throws Exception {
        assertEquals("1,2", query("s:serialize(<row><a>1</a><b>2</b></row>, 'text/csv',"
            + " <configuration><include-column-headers>false</include-column-headers></configuration>)"));
        assertEquals("cb({\"a\":{\"value\":\"1\"}})",
            query("s:serialize(<a>1</a>, 'application/json', <tig:jsonp-callback>cb</tig:jsonp-callback>)"));
    }

    @Test
    void autoSerializesEachDocumentByItsExtension(@TempDir Path directory) throws Exception {
        Files.writeString(directory.resolve("d.csv"), "1,2\n3,4\n");
        Files.writeString(directory.resolve("r.xml"), "<r>1</r>");
        String csv = "doc('" + directory.resolve("d.csv").toUri() + "', 'text/csv')";
        String xml = "doc('" + directory.resolve("r.xml").toUri() + "')";
        // Every row of the CSV document (read without headers, so written without), then the XML
        // document as markup, then the XML again.
        assertEquals("1,2\n3,4<r>1</r><r>1</r>", query("s:serialize((" + csv + ", " + xml + ", " + xml + "), 'auto')")
            .replace("&lt;", "<").replace("&gt;", ">"));
    }

    @Test
    void jsonMakesEveryTopLevelItemAMemberOfTheRootObject() throws Exception {
        assertEquals("{\"a\":{\"value\":\"1\"},\"b\":{\"value\":\"2\"},\"value\":\"x\"}",
            query("s:serialize((<a>1</a>, <b>2</b>, 'x'), 'application/json')"));
        // a top-level array ended by another name is closed once
        assertEquals("{\"i\":[{\"value\":\"1\"},{\"value\":\"2\"}],\"o\":{}}",
            query("s:serialize(document { <?json array?>, <i>1</i>, <i>2</i>, <o/> }, 'application/json')"));
    }

    @Test
    void xmlSerializerWritesBinaryInsideAnElementAsBase64CData() throws Exception {
        // As the readers of stored procedures and modules decode it.
        assertEquals("true", query("s:serialize(<a>{b:base64-decode('AQID')}</a>, 'text/xml') = '<a><![CDATA[AQID]]></a>'"));
    }

    @Test
    void binarySerializerGivesTheXmlAsUtf8Bytes() throws Exception {
        assertEquals("<a x=\"1\">hi</a><b/>", query("b:as-string(s:serialize((<a x='1'>hi</a>, <b/>), 'binary')"
            + " treat as binary(), 'UTF-8')").replace("&lt;", "<").replace("&gt;", ">"));
        // Inside an element constructor the bytes become the element's content.
        assertEquals("<x><![CDATA[PGE+MTwvYT4=]]></x>", query("<x>{s:serialize(<a>1</a>, 'binary')}</x>"));
    }

    @Test
    void zipSerializerWritesOneEntryPerEntryElement() throws Exception {
        String hex = query("b:hex-encode(s:zip((<entry name='a.xml'><a>1</a></entry>, <entry name='b.txt'>hello</entry>)))");
        byte[] bytes = new BigInteger("10" + hex, 16).toByteArray();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes, 1, bytes.length - 1));
        ZipEntry entry = zip.getNextEntry();
        assertEquals("a.xml", entry.getName());
        assertEquals("<a>1</a>", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("b.txt", zip.getNextEntry().getName());
        assertEquals("hello", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        assertNull(zip.getNextEntry());
        // Only entry elements may stand at the top.
        assertThrows(TLException.class, () -> query("s:zip(<a/>)"));
        // The two-argument form takes the content type.
        assertTrue(query("b:hex-encode(s:zip(<entry name='a.xml'><a>1</a></entry>, 'application/zip'))").startsWith("504B0304"));
    }

    @Test
    void htmlOutputWritesHtmlRules() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        HTMLOutput html = new HTMLOutput(bytes, HTMLSerializationOptions.html4Strict("UTF-8"));
        s_engine.xquery(html, "document { <html><body><p>x &amp; y<hr/></p><script>if (a &lt; b) f()</script></body></html> }");
        html.flush();
        String text = bytes.toString("UTF-8");
        assertTrue(text.startsWith("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">"), text);
        // Empty elements get no end tag; script content is not escaped.
        assertTrue(text.endsWith("<html><body><p>x &amp; y<hr></p><script>if (a < b) f()</script></body></html>"), text);
        // An element in another namespace gets no HTML rule, even right after one that has one.
        bytes.reset();
        html = new HTMLOutput(bytes, HTMLSerializationOptions.DEFAULT);
        s_engine.xquery(html, "<p><div/><s:x xmlns:s='u'/></p>");
        html.flush();
        assertEquals("<p><div></div><s:x xmlns:s=\"u\"/></p>", bytes.toString("UTF-8"));
        // Text after a script element is escaped again, as its parent's is.
        bytes.reset();
        html = new HTMLOutput(bytes, HTMLSerializationOptions.DEFAULT);
        s_engine.xquery(html, "<body><script>x</script>a &lt; b</body>");
        html.flush();
        assertEquals("<body><script>x</script>a &lt; b</body>", bytes.toString("UTF-8"));
    }

    @Test
    void serializersKeepTheirFormAcrossArraysQuotesAndRepeatedCalls() throws Exception {
        // an array is a member: the member after the one that closes it gets its comma
        assertEquals("{\"r\":{\"k\":[{\"value\":\"1\"}],\"z\":{\"value\":\"3\"},\"y\":{\"value\":\"4\"}}}",
            query("s:serialize(<r><?json array?><k>1</k><z>3</z><y>4</y></r>, 'application/json')"));
        // one comma after an empty member (was ",,"); an element-named array after a member gets its comma,
        // and each of its items opens one object (was "{{")
        assertEquals("{\"r\":{\"a\":{},\"k\":[{}]}}", query("s:serialize(<r><a/><?json array?><k/></r>, 'application/json')"));
        assertEquals("{\"r\":{\"a\":{\"value\":\"1\"},\"k\":[{\"value\":\"1\"},{\"value\":\"2\"}]}}", query("s:serialize("
            + "<r><a>1</a><?json array element='i'?><k><i>1</i></k><k><i>2</i></k></r>, 'application/json')"));
        // a quote before the delimiter that makes the value quoted is doubled too
        assertEquals("v\n\"a\"\"b,c\"\"d\"", query("s:serialize(<row><v>a\"b,c\"d</v></row>, 'text/csv')"));
        // a serializer used again (once per iteration) starts a new document with the default options
        assertEquals("{\"a\":{\"value\":\"1\"}}{\"a\":{\"value\":\"2\"}}",
            query("for $i in (1, 2) return s:serialize(<a>{$i}</a>, 'application/json')"));
        assertEquals("f({\"a\":{\"value\":\"1\"}}){\"a\":{\"value\":\"2\"}}", query("for $i in (1, 2) return"
            + " s:serialize(<a>{$i}</a>, 'application/json', if ($i = 1) then <tig:jsonp-callback>f</tig:jsonp-callback> else ())"));
        String[] zips = query("for $i in (1, 2) return b:hex-encode(s:zip(<entry name='a{$i}.xml'>{$i}</entry>))").split(" ");
        assertTrue(zips[1].startsWith("504B0304") && zips[1].contains("61322E786D6C"), zips[1]);
    }
}
