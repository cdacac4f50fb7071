package com.drabenix.xquery.streaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.framework.parser.ParserLoader;
import com.drabenix.xquery.streaming.parser.OutputSequenceContentHandler;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;
import com.drabenix.xquery.streaming.parser.zip.ZipParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParserFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * fn:doc / fn:collection read files of each kind through the parser registered for the
 * content type (parsers.xml); "auto" picks the parser by the file's extension.
 */
class InputParsersTest {

    @TempDir
    static Path s_dir;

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

    private static String uri(String name) {
        return "file://" + s_dir.resolve(name);
    }

    private static void write(String name, String text) throws IOException {
        Files.write(s_dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String doc(String name, String contentType) throws TLException {
        return s_engine.xquery("doc('" + uri(name) + "', '" + contentType + "')");
    }

    @Test
    void useColumnHeadersIsKnownFromStartUp() throws Exception {
        write("h.csv", "n,v\nx,1\n");
        // A fresh class loader: no CSV parser has been loaded before the option is checked.
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] path = new URL[entries.length];
        for (int i = 0; i < entries.length; i++)
            path[i] = new File(entries[i]).toURI().toURL();
        Class<?> type = new URLClassLoader(path, ClassLoader.getPlatformClassLoader()).loadClass(XQueryEngine.class.getName());
        Object engine = type.getConstructor().newInstance();
        type.getMethod("initialize").invoke(engine);
        type.getMethod("startup").invoke(engine);
        assertEquals("<row><n>x</n><v>1</v></row>", type.getMethod("xquery", String.class)
            .invoke(engine, "declare option use-column-headers 'true'; doc('" + uri("h.csv") + "', 'text/csv')"));
        type.getMethod("shutdown").invoke(engine);
    }

    @Test
    void xmlJsonAndPlainTextAreReadByTheirContentTypes() throws Exception {
        write("a.xml", "<a><b>1</b></a>");
        write("j.json", "{\"k\":[1,2],\"s\":\"x\"}");
        write("t.txt", "Hello world.");
        assertEquals("<a><b>1</b></a>", s_engine.xquery("doc('" + uri("a.xml") + "')"));
        // Members become elements; numbers are marked, arrays repeat their member's name.
        assertEquals("2 x true", s_engine.xquery("declare namespace json='http://www.xmlvendor.example/namespaces/json/';"
            + " let $d := doc('" + uri("j.json") + "', 'application/json')"
            + " return (count($d/k), string($d/s), string($d/k[1]/@json:number))"));
        assertEquals("Hello world.", s_engine.xquery("string(doc('" + uri("t.txt") + "', 'text/plain'))").trim());
        // A null or undefined array item, first or not, is named after its array like the other items.
        write("n.json", "{\"a\":[null,1,undefined,2]}");
        assertEquals("4 ,1,,2 1", s_engine.xquery("declare namespace json='http://www.xmlvendor.example/namespaces/json/';"
            + " let $d := doc('" + uri("n.json") + "', 'application/json')"
            + " return (count($d/a), string-join($d/a, ','), count($d/a/@json:null))"));
        // An item after an object item is named after the array, not after the object's last member.
        write("o.json", "{\"a\":[{\"x\":1},2]}");
        assertEquals("a a", s_engine.xquery("for $e in doc('" + uri("o.json") + "', 'application/json')/* return name($e)"));
        // An empty array ends at its ']': the next member is read as a member.
        write("e.json", "{\"e\":[],\"x\":1}");
        assertEquals("<?json array?><x xmlns:json=\"http://www.xmlvendor.example/namespaces/json/\" json:number=\"true\">1</x>",
            doc("e.json", "application/json"));
        // A provided subject has ids of its own, before the body's.
        assertEquals("<subject>S</subject>true", s_engine.xquery("declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig';"
            + " declare option tig:subject-provided 'S'; let $d := doc('" + uri("t.txt") + "', 'text/plain')"
            + " return ($d/subject, $d/subject << $d/text())"));
        // A Gutenberg header: the release date follows the "Release Date:" label and ends at the bracket.
        write("g.txt", "The Project Gutenberg EBook of T\n\nx\n\nTitle: T\n\nAuthor: A\n\nRelease Date: May 1, 2004 [EBook #12]\n\n"
            + "Language: English\n\nCharacter set encoding: ASCII\n\n*** START ***\nBody.\n");
        assertEquals("2004-05-01T00:00:00Z 12", s_engine.xquery("let $d := doc('" + uri("g.txt") + "', 'text/plain')/entry/document"
            + " return ($d/release-date/string(), $d/ebook/string())"));
        // Without a name to take an extension from, auto falls back to the parser of names without one.
        assertEquals("true", s_engine.xquery("import module namespace p='xquery:modules:parser';"
            + " p:parse('<a/>', 'auto') instance of document-node()"));
    }

    @Test
    void saxEventsStoreACdataSectionClosedBeforeWhatFollows() throws Exception {
        StringWriter out = new StringWriter();
        OutputSequenceContentHandler handler = new OutputSequenceContentHandler(DefaultSystemContext.getInstance(),
            new OutputSequenceSerializer(null, out), false);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
        reader.parse(new InputSource(new StringReader("<a><![CDATA[x]]><b/>t</a>")));
        assertEquals("<a><![CDATA[x]]><b></b>t</a>", out.toString());
    }

    @Test
    void jsonEndingInsideAStringIsAnError() throws Exception {
        write("u.json", "{\"a\":\"abc");
        assertTimeoutPreemptively(Duration.ofSeconds(30),
            () -> assertThrows(TLException.class, () -> doc("u.json", "application/json")));
    }

    @Test
    void plainTextIsReadInTheEncodingItsXqueryDeclarationNames() throws Exception {
        Files.write(s_dir.resolve("l.xq"), "xquery version \"1.0\" encoding \"ISO-8859-1\";\n'caf\u00e9'"
            .getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("true", s_engine.xquery("contains(doc('" + uri("l.xq") + "', 'text/plain'), 'caf\u00e9')"));
    }

    @Test
    void delimitedTextGivesRowsOfColumns() throws Exception {
        // CR LF lines, a quoted value with a delimiter and doubled quotes, no final line feed.
        write("e.csv", "n,v\r\nx,\"a \"\"q\"\", b\"\r\ny,2");
        assertEquals("<row><column1>n</column1><column2>v</column2></row>"
            + "<row><column1>x</column1><column2>a \"q\", b</column2></row>"
            + "<row><column1>y</column1><column2>2</column2></row>", doc("e.csv", "text/csv"));
        // Tab separated values take their column names from the first row.
        write("f.tsv", "a\tb c\n1\t2\n");
        assertEquals("<row><a>1</a><b_c>2</b_c></row>", doc("f.tsv", "auto"));
        // Quoted values across the 4096-char buffer: text after a doubled quote is kept, a doubled quote
        // split by the buffer end counts once; a quoted last value without a final line feed loses its quote.
        write("q.csv", "\"a\"\"" + "b".repeat(4091) + "\"\"c\",z\nq,\"r\"");
        assertEquals("4095 b\"c z r", s_engine.xquery("let $r := doc('" + uri("q.csv") + "', 'text/csv')/row"
            + " return (string-length($r[1]/column1), substring($r[1]/column1, 4093), string($r[1]/column2), string($r[2]/column2))"));
        // A string handed to p:parse is read in the UTF-16LE encoding its stream reports.
        assertEquals("<row><column1>name</column1><column2>qty</column2></row><row><column1>apple</column1><column2>3</column2></row>",
            s_engine.xquery("import module namespace p='xquery:modules:parser'; p:parse('name,qty&#10;apple,3', 'text/csv')"));
    }

    @Test
    void fastInfosetAndPdfAreParsed() throws Exception {
        // <a>x</a>: header, no optional components, element with a literal name, a character
        // chunk, element and document terminators.
        Files.write(s_dir.resolve("a.finf"), new byte[] {(byte) 0xE0, 0, 0, 1, 0, 0x3C, 0, 'a', (byte) 0x80, 'x',
            (byte) 0xF0, (byte) 0xF0});
        assertEquals("<a>x</a>", doc("a.finf", "application/soap+fastinfoset"));
        // <a xmlns:p="u" xmlns:q="v" x="1" y="2">t</a>: every namespace and attribute belongs to the element.
        Files.write(s_dir.resolve("b.finf"), new byte[] {(byte) 0xE0, 0, 0, 1, 0, 0x78, (byte) 0xCF, 0, 'p', 0, 'u',
            (byte) 0xCF, 0, 'q', 0, 'v', (byte) 0xF0, 0x3C, 0, 'a', 0x78, 0, 'x', 0, '1', 0x78, 0, 'y', 0, '2',
            (byte) 0xF0, (byte) 0x80, 't', (byte) 0xF0, (byte) 0xF0});
        assertEquals("2 2 3", s_engine.xquery("let $a := doc('" + uri("b.finf") + "', 'application/soap+fastinfoset')/a"
            + " return (count($a/@*), string($a/@y), count(in-scope-prefixes($a)))"));
        // The same document after an XML declaration instead of the bare marker.
        Files.write(s_dir.resolve("c.finf"), ("<?xml version='1.0' encoding='finf'?>" + new String(Files.readAllBytes(
            s_dir.resolve("b.finf")), StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("2", s_engine.xquery("string(doc('" + uri("c.finf") + "', 'application/soap+fastinfoset')/a/@y)"));
        Files.write(s_dir.resolve("e.finf"), ("<?xml version='1.1' encoding='finf' standalone='no'?>" + new String(Files.readAllBytes(
            s_dir.resolve("b.finf")), StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("2", s_engine.xquery("string(doc('" + uri("e.finf") + "', 'application/soap+fastinfoset')/a/@y)"));
        // <a> holding 1599 'a', then a two-byte e-acute and 'b' in one chunk of encoding algorithm 10 (cdata): the e-acute straddles two reads.
        Files.write(s_dir.resolve("f.finf"), ("\u00E0\0\0\1\0<\0a\u008C'\0\0\5?" + "a".repeat(1599) + "\u00C3\u00A9b\u00F0\u00F0")
            .getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("1601 a\u00E9b", s_engine.xquery("let $s := string(doc('" + uri("f.finf") + "', 'application/soap+fastinfoset')/a)"
            + " return (string-length($s), substring($s, 1599))"));
        // <a> holding 1602 bytes of encoding algorithm 2 (base64): only the end of the text may be padded.
        Files.write(s_dir.resolve("g.finf"), ("\u00E0\0\0\1\0<\0a\u008C\u0007\0\0\5?" + "a".repeat(1602) + "\u00F0\u00F0")
            .getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("2136 false", s_engine.xquery("let $s := string(doc('" + uri("g.finf") + "', 'application/soap+fastinfoset')/a)"
            + " return (string-length($s), contains($s, '='))"));
        // <a x="1"><b/>t<c/><!--c--><d/><?p q?><e/></a>: an attribute, text, comment or PI is not the element after it.
        Files.write(s_dir.resolve("h.finf"), new byte[] {(byte) 0xE0, 0, 0, 1, 0, 0x7C, 0, 'a', 0x78, 0, 'x', 0, '1', (byte) 0xF0,
            0x3C, 0, 'b', (byte) 0xF0, (byte) 0x80, 't', 0x3C, 0, 'c', (byte) 0xF0, (byte) 0xE2, 0, 'c', 0x3C, 0, 'd', (byte) 0xF0,
            (byte) 0xE1, 0, 'p', 0, 'q', 0x3C, 0, 'e', (byte) 0xF0, (byte) 0xF0, (byte) 0xF0});
        assertEquals("false false false false true", s_engine.xquery("let $a := doc('" + uri("h.finf") + "', 'application/soap+fastinfoset')/a"
            + " return ($a/@x is $a/b, $a/text() is $a/c, $a/comment() is $a/d, $a/processing-instruction() is $a/e, $a/text() << $a/c)"));
        // A document type declaration with only a system identifier (flag 0x02), then <a/>.
        Files.write(s_dir.resolve("i.finf"), new byte[] {(byte) 0xE0, 0, 0, 1, 0, (byte) 0xC6, 4, 's', '.', 'd', 't', 'd',
            (byte) 0xF0, 0x3C, 0, 'a', (byte) 0xF0, (byte) 0xF0});
        assertEquals("<!DOCTYPE s.dtd><a/>", doc("i.finf", "application/soap+fastinfoset"));

        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage();
            pdf.addPage(page);
            pdf.getDocumentInformation().setTitle("Doc");
            PDPageContentStream content = new PDPageContentStream(pdf, page);
            content.beginText();
            content.setFont(PDType1Font.HELVETICA, 12);
            content.moveTextPositionByAmount(100, 700);
            content.drawString("Hello PDF world");
            content.endText();
            content.close();
            pdf.save(s_dir.resolve("p.pdf").toString());
        }
        // The title and the body text are apart, the title first.
        assertEquals("Doc|Hello PDF world|true", s_engine.xquery("let $d := doc('" + uri("p.pdf") + "', 'auto')"
            + " return concat($d/title, '|', normalize-space($d/text()), '|', $d/title << $d/text())"));
    }

    @Test
    void archiveEntriesAreDocuments() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("b.xml"));
            zip.write("<b>zipped</b>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("c.csv"));
            zip.write("1,2\n".getBytes(StandardCharsets.UTF_8));
        }
        Files.write(s_dir.resolve("a.zip"), bytes.toByteArray());
        // One entry addressed by its name after '#'.
        assertEquals("<b>zipped</b>", doc("a.zip#b.xml", "application/zip"));
        // Every entry, each parsed by its own extension, with the entry in its document URI.
        assertEquals("zipped|" + uri("a.zip") + "#b.xml 1|" + uri("a.zip") + "#c.csv",
            s_engine.xquery("string-join(for $d in collection('" + uri("a.zip") + "', 'application/zip')"
                + " return concat(string($d/*[1]/*[1]), string($d/b), '|', document-uri($d)), ' ')"));
        // find() stops at the named entry, not the first one, in an archive opened without an anchor.
        ZipParser zip = new ZipParser(DefaultSystemContext.getInstance(), new CharString(uri("a.zip")));
        assertTrue(zip.find(DefaultSystemContext.getInstance(), new CharString(uri("a.zip")), new CharString("c.csv"),
            new ByteArrayInputStream(bytes.toByteArray()), null, StreamingParserOptions.SERIAL_ACCESS, true));
        assertEquals(uri("a.zip") + "#c.csv", zip.getDocumentURI().toString());

        try (OutputStream gz = new GZIPOutputStream(Files.newOutputStream(s_dir.resolve("g.xml.gz")))) {
            gz.write("<g>gz</g>".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("<g>gz</g>", doc("g.xml.gz", "auto"));

        Files.write(s_dir.resolve("t.tar"), tar("in.xml", "<t>tarred</t>"));
        assertEquals("<t>tarred</t>", s_engine.xquery("collection('" + uri("t.tar") + "', 'auto')"));
        // Tar names keep every char (24 here), a ustar prefix is joined to the name by '/', and
        // limit-content-types looks at each entry's own type, not the first entry's.
        String dir = "d".repeat(100);
        Files.write(s_dir.resolve("u.tar"), tar("abcdefghijklmnopqrst.xml", "<x/>", dir + "/c.csv", "1,2\n"));
        assertEquals("abcdefghijklmnopqrst.xml " + dir + "%2Fc.csv", s_engine.xquery("for $d in collection('" + uri("u.tar")
            + "', 'auto') return substring-after(document-uri($d), '#')"));
        assertEquals("<row><column1>1</column1><column2>2</column2></row>", s_engine.xquery("declare namespace c="
            + "'http://www.tigerlogic.com/xquery/streaming/compound/'; declare option c:limit-content-types 'text/csv';"
            + " collection('" + uri("u.tar") + "', 'auto')"));
    }

    @Test
    void binaryIsKeptAndOfficeFallsBackWithoutTheNativeFilter() throws Exception {
        Files.write(s_dir.resolve("b.dat"), new byte[] {0, 1, 2, (byte) 0xFF});
        assertEquals("000102FF", s_engine.xquery("import module namespace b='xquery:modules:binary';"
            + " b:hex-encode(doc('" + uri("b.dat") + "', 'binary')/node() treat as binary())"));
        // Without the tlifilter library the content is handed to the null parser: an empty document.
        write("o.doc", "not really a word document");
        assertEquals("0", s_engine.xquery("count(doc('" + uri("o.doc") + "', 'auto')/node())"));
    }

    @Test
    void aUserStreamIsReadByIndexWithAContentType() throws Exception {
        assertEquals("<row><column1>1</column1><column2>2</column2></row>",
            s_engine.xquery("doc('user://1', 'text/csv')", new ByteArrayInputStream("1,2\n".getBytes(StandardCharsets.UTF_8))));
        assertThrows(TLException.class, () -> s_engine.xquery("doc('user://0')", new ByteArrayInputStream(new byte[0])));
    }

    /**
     * A tar archive of (name, text) files: each a 512-byte header (a name over 100 chars is split
     * into a ustar prefix and name at its last '/'), the data padded to 512 bytes; two zero blocks.
     */
    private static byte[] tar(String... entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int e = 0; e < entries.length; e += 2) {
            byte[] data = entries[e + 1].getBytes(StandardCharsets.UTF_8);
            byte[] tar = new byte[512 + (data.length + 511) / 512 * 512];
            String name = entries[e];
            int slash = name.length() > 100 ? name.lastIndexOf('/') : -1;
            put(tar, 0, name.substring(slash + 1));
            if (slash > 0) {
                put(tar, 257, "ustar");
                put(tar, 345, name.substring(0, slash));
            }
            put(tar, 100, "0000644");
            put(tar, 108, "0000000");
            put(tar, 116, "0000000");
            put(tar, 124, String.format("%011o", data.length));
            put(tar, 136, "00000000000");
            java.util.Arrays.fill(tar, 148, 156, (byte) ' ');
            tar[156] = '0';
            int sum = 0;
            for (int i = 0; i < 512; i++)
                sum += tar[i] & 0xFF;
            put(tar, 148, String.format("%06o", sum));
            System.arraycopy(data, 0, tar, 512, data.length);
            out.write(tar, 0, tar.length);
        }
        out.write(new byte[1024], 0, 1024);
        return out.toByteArray();
    }

    private static void put(byte[] to, int at, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, to, at, bytes.length);
    }

    @Test
    void textEncodingsGzippedDelimitedTextAndWideHeaders() throws Exception {
        // A UTF-16BE byte order mark is recognised when the first character's high byte is zero.
        Files.write(s_dir.resolve("be.txt"), new byte[] {(byte) 0xFE, (byte) 0xFF, 0, 'a', 0, 'b'});
        assertEquals("ab", doc("be.txt", "text/plain"));
        // A gzipped CSV file is parsed as CSV: its inner parser gets the inner name's content type.
        try (OutputStream gz = new GZIPOutputStream(Files.newOutputStream(s_dir.resolve("g.csv.gz")))) {
            gz.write("1,2\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("<row><column1>1</column1><column2>2</column2></row>", doc("g.csv.gz", "auto"));
        // A content type registered as compressed="gzip" is decompressed before its parser reads it.
        ParserLoader loader = new ParserLoader(new ByteArrayInputStream(("<parsers><parser name='x' class='"
            + "com.drabenix.xquery.streaming.parser.xml.XMLParserFactory'><content-type>application/x-p</content-type>"
            + "<content-type compressed='gzip'>application/x-p-gz</content-type></parser></parsers>").getBytes(StandardCharsets.UTF_8)));
        loader.initialize(s_engine.getExecutionContext(), s_engine.getParserRegistry());
        loader.parse();
        try (OutputStream gz = new GZIPOutputStream(Files.newOutputStream(s_dir.resolve("p.gz")))) {
            gz.write("<p/>".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("<p/>", doc("p.gz", "application/x-p-gz"));
        // A header row of more than 32 columns names every column.
        StringBuilder tsv = new StringBuilder("h0");
        for (int i = 1; i < 33; i++)
            tsv.append("\th").append(i);
        write("w.tsv", tsv + "\n" + tsv + "\n");
        assertEquals("33 h32", s_engine.xquery("let $r := doc('" + uri("w.tsv") + "', 'text/tsv')/row return (count($r/*), string($r/h32))"));
    }
}
