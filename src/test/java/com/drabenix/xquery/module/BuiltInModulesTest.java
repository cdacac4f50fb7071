package com.drabenix.xquery.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.xquery.XQueryEngine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each built-in module called from a query, its functions as its descriptor declares them.
 */
class BuiltInModulesTest {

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

    private static String query(String module, String prefix, String body) throws TLException {
        return s_engine.xquery("import module namespace " + prefix + " = \"xquery:modules:" + module + "\"; " + body);
    }

    @Test
    void atomicModulesCompute() throws Exception {
        assertEquals("1024 2", query("math", "m", "m:power(2, 10), m:square-root(4)"));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", query("util", "u", "u:md5('abc', 'UTF-8')"));
        // The digest of "abc".getBytes("UTF-16LE"), low byte first.
        assertEquals("CE1473CF80C6B3FDA8E3DFC006ADC315", query("util", "u", "u:md5('abc', 'UTF-16LE')"));
        assertEquals("511 65535", query("util", "u", "u:hex-to-integer(xs:hexBinary('01FF')), u:hex-to-integer(xs:hexBinary('FFFF'))"));
        assertEquals("a b true", query("util", "u", "u:unescape-uri('a%20b'), u:sleep(xs:long(1))"));
        assertEquals("a-2", query("strings", "s", "s:format('{0}-{1}', 'a', 2)"));
        assertEquals("aGVsbG8= hello", query("binary", "b", "b:base64-encode(b:base64-decode('aGVsbG8=')), b:as-string(b:base64-decode('aGVsbG8='), 'UTF-8')"));
        assertEquals("1994-11-15T08:12:31Z", query("dates", "d", "d:rfc822('Tue, 15 Nov 1994 08:12:31 GMT')"));
        assertEquals("1994-11-15T08:12:00-05:00", query("dates", "d", "d:rfc822('Tue, 15 Nov 94 08:12 EST')"));
        assertEquals("127.0.0.1", query("net", "n", "n:get-host-by-name('localhost')"));
        // An empty octet is an argument error, not a number format failure.
        assertTrue(assertThrows(TLException.class, () -> query("net", "n", "n:get-host-by-address('1..2')"))
            .getMessage().contains("did not match the required type"));
        // So is an empty last octet (was the previous call's host, or 0.0.0.0).
        assertTrue(assertThrows(TLException.class, () -> query("net", "n", "for $a in ('127.0.0.1', '127.0.0.') return n:get-host-by-address($a)"))
            .getMessage().contains("did not match the required type"));
    }

    @Test
    void nodeModulesParseTransformAndSerialize() throws Exception {
        assertEquals("<a><b/></a>", query("xml", "x", "x:parse('<a><b/></a>')"));
        assertEquals("<a>1</a>XML Document", query("parser", "p", "p:parse('<a>1</a>', 'text/xml'), p:name-for-content-type('text/xml')"));
        assertEquals("<out>hi</out>", query("xslt", "t", "t:transform(<a>hi</a>, document{<xsl:stylesheet version='1.0' "
            + "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'><out><xsl:value-of select='a'/></out>"
            + "</xsl:template></xsl:stylesheet>})"));
        // Two ports of one binding are one operation with a port each (was a ClassCastException on the unresolved part types).
        assertEquals("2", query("wsdl", "w", "count(w:describe(<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' "
            + "xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:t='urn:t' xmlns:d='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'>"
            + "<message name='in'><part name='a' type='d:int'/></message><portType name='P'><operation name='op'><input message='t:in'/>"
            + "</operation></portType><binding name='B' type='t:P'><soap:binding style='rpc' transport='http://schemas.xmlsoap.org/soap/http'/>"
            + "<operation name='op'><soap:operation/><input><soap:body use='literal' namespace='urn:t'/></input></operation></binding><service name='S'>"
            + "<port name='A' binding='t:B'><soap:address location='http://localhost:1/a'/></port>"
            + "<port name='C' binding='t:B'><soap:address location='http://localhost:1/c'/></port></service></definitions>, true())/function/arguments)"));
        assertEquals("<a></a>", query("xmlschema", "x", "x:create-sample-xml(<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
            + "<xs:element name='a' type='xs:string'/></xs:schema>, xs:QName('a'))"));
        assertEquals("true", query("serialization", "s", "s:serialize(<a>x</a>, 'text/xml') = '<a>x</a>'"));
        assertEquals("3", query("nodes:accessors", "n", "n:get-node-id(<a><b/><c/></a>/c)"));
    }

    @Test
    void nodeAccessorsCountAndFetchNodes(@TempDir Path dir) throws Exception {
        // count resets its argument to hand it back unread.
        assertEquals("3 2", query("nodes:accessors", "n", "n:count((<a><b/></a>, <c/>)), n:element-count(<a><b/>t</a>)"));
        Files.write(dir.resolve("d.xml"), "<r><a>1</a></r>".getBytes("UTF-8"));
        assertEquals("<r><a>1</a></r>", query("nodes:accessors", "n", "n:get-by-unique-id('" + dir.toUri() + "d.xml', 1)"));
        assertEquals("<a>1</a>", query("nodes:accessors", "n", "n:get-by-unique-id('" + dir.toUri() + "d.xml', 2)"));
        // An empty node gives an empty result, not the previous call's.
        assertEquals("1 " + dir.toUri() + "d.xml", query("nodes:accessors", "n", "for $i in 1 to 2 let $d := if ($i = 1) then doc('"
            + dir.toUri() + "d.xml')/r else () return (n:get-node-id($d), n:get-document-uri($d))"));
    }

    @Test
    void binaryValuesBuiltInMemoryAreOfTypeBinary() throws Exception {
        assertEquals("true", query("util", "u", "u:create-uuid-binary() instance of binary()"));
        // A binary constructor is a value its caller reads; the zip serializer's archive sits in a document node.
        assertEquals("1 application/zip", s_engine.xquery("import module namespace b = 'xquery:modules:binary'; "
            + "import module namespace s = 'xquery:modules:serialization'; count(binary{'SGk='}), "
            + "b:get-content-type(s:zip(<entry name='a.xml'><a/></entry>))"));
        // Text in the constructor's elements is escaped, so its bytes stay well-formed XML.
        assertEquals("<a>x &lt; y</a>", s_engine.xquery("binary{<a>x &lt; y</a>}"));
    }

    @Test
    void sourceSchemaUriOfAValidatedNodeIsItsSchemaDocument(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("a.xsd"), ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:a' xmlns='urn:a'>"
            + "<xs:element name='a' type='t'/><xs:simpleType name='t'><xs:restriction base='xs:string'/></xs:simpleType>"
            + "</xs:schema>").getBytes("UTF-8"));
        assertEquals("urn:a " + dir.toUri() + "a.xsd", s_engine.xquery("import schema namespace a = 'urn:a' at '" + dir.toUri()
            + "a.xsd'; import module namespace x = 'xquery:modules:xmlschema'; x:source-schema-uri(validate { <a:a>x</a:a> })"));
    }

    @Test
    void fileSystemModuleListsCopiesAndReadsFilesets(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("a.xml"), "<r>1</r>".getBytes("UTF-8"));
        final String uri = dir.toUri().toString();

        assertEquals("8", query("filesystem", "f", "f:document-size('" + uri + "a.xml')"));
        // is-hidden takes a URI or a document node.
        assertEquals("false false", query("filesystem", "f", "f:is-hidden('" + uri + "a.xml'), f:is-hidden(doc('" + uri + "a.xml'))"));
        assertEquals(uri + "b.xml", query("filesystem", "f", "f:copy('" + uri + "a.xml', '" + uri + "b.xml')"));
        assertEquals("a.xml b.xml", query("filesystem", "f", "for $n in f:list('" + uri + "')/@name order by $n return string($n)"));
        assertEquals("true", query("filesystem", "f", "f:delete('" + uri + "b.xml')"));
        // A copy onto itself keeps the file's content.
        assertEquals(uri + "a.xml", query("filesystem", "f", "f:copy('" + uri + "a.xml', '" + uri + "a.xml')"));
        assertEquals("8", query("filesystem", "f", "f:document-size('" + uri + "a.xml')"));
        assertTrue(!new File(dir.toFile(), "b.xml").exists());
        // A URI naming no file yet is decoded as the file protocol reads it (was a file named c%20d.xml).
        assertEquals(uri + "c%20d.xml", query("filesystem", "f", "f:copy('" + uri + "a.xml', '" + uri + "c%20d.xml')"));
        assertEquals("true true", query("filesystem", "f", "doc-available('" + uri + "c%20d.xml'), f:delete('" + uri + "c%20d.xml')"));
        // collection reads the files a fileset selects.
        assertEquals("<r>1</r>" + uri + "a.xml", query("filesystem", "f",
            "for $d in f:collection(<fileset base='" + dir + "' extensions='xml'><include dir='.'/></fileset>) return ($d, document-uri($d))"));
    }

    @Test
    void fileSystemCollectionCalledAgainReadsItsFilesetFromTheStart(@TempDir Path dir) throws Exception {
        for (String name : new String[] { "a.xml", "b.xml", "c.txt" })
            Files.write(dir.resolve(name), "<r/>".getBytes("UTF-8"));
        final String fileset = "<fileset base='" + dir + "' extensions='{$x}'><include dir='.'/></fileset>";
        // The same fileset again is read from its start (was 2 2 0); another fileset is parsed anew.
        assertEquals("2 2 2", query("filesystem", "f", "for $x in ('xml', 'xml', 'xml') return count(f:collection(" + fileset + "))"));
        assertEquals("2 1", query("filesystem", "f", "for $x in ('xml', 'txt') return count(f:collection(" + fileset + "))"));
    }

    @Test
    void moduleManagementDescribesRegisteredModules() throws Exception {
        assertEquals("true false", query("mgmt", "m", "m:module-available('xquery:modules:math'), m:module-available('urn:none')"));
        assertEquals("x exponent", query("mgmt", "m", "m:list-functions('xquery:modules:math')/function[@name = 'power']/arguments/argument/string(@name)"));
        // An empty definition gives an empty result, not the previous call's namespace.
        assertEquals("urn:bim", query("mgmt", "m", "for $i in 1 to 2 return m:register-module(if ($i = 1) then "
            + "'module namespace t = \"urn:bim\"; declare function t:g() { 2 };' else ())"));
        // A registered module is listed as its module element (was none listed, typed xs:string*).
        assertEquals("urn:bim", query("mgmt", "m", "m:list-compiled-modules()/@namespace/string()"));
        assertEquals("true", query("mgmt", "m", "m:unregister-module('urn:bim')"));
    }

    @Test
    void diagnosticModulesRefuseWithoutThePasskey() {
        for (String module : new String[] { "internal:modulemgmt", "diagnostic:mgmt", "diagnostic:index-registry", "diagnostic:stored-procedures" }) {
            final String call = module.equals("internal:modulemgmt") ? "d:register-module('x')"
                : module.equals("diagnostic:mgmt") ? "d:thread-dump()"
                : module.equals("diagnostic:index-registry") ? "d:get-managed-indices()" : "d:last-compiled-time('x')";
            final TLException e = assertThrows(TLException.class, () -> query(module, "d", call));
            assertTrue(e.getMessage().contains("Diagnostic mode disabled."), module + ": " + e.getMessage());
        }
    }

    @Test
    void moduleFunctionsGiveTheirDocumentedResults() throws Exception {
        // An RFC 822 date with a two-digit year and no weekday is read as 1950-2049 (was year 94).
        assertEquals("1994-11-15T08:12:31Z", query("dates", "d", "d:rfc822('15 Nov 94 08:12:31 GMT')"));
        // A day the month lacks is no date (was moved to the 28th); a US zone is its fixed offset (EST in July was -04:00).
        assertEquals("0", query("dates", "d", "count((d:parse('02/30/2021'), d:rfc822('29 Feb 21 12:00 GMT')))"));
        assertEquals("1994-07-15T08:12:31-05:00", query("dates", "d", "d:rfc822('Fri, 15 Jul 1994 08:12:31 EST')"));
        // A hex value of four or eight bytes and more is not cut to a signed int or long (was -1).
        assertEquals("4294967295 18446744073709551615", query("util", "u",
            "u:hex-to-integer(xs:hexBinary('FFFFFFFF')), u:hex-to-integer(xs:hexBinary('FFFFFFFFFFFFFFFF'))"));
        // A content type without a parser has no name, not the previous call's.
        assertEquals("XML Document", query("parser", "p", "for $c in ('text/xml', 'no/such') return p:name-for-content-type($c)"));
        // An empty binary encodes to nothing, not the previous call's string (was QQ== QQ== QQ==).
        assertEquals("QQ== QQ==", query("binary", "b", "for $i in 1 to 3 return b:base64-encode(if ($i = 2) then () else b:hex-decode('41'))"));
        // A decoded binary is still there once read (was empty when bound), and an if of module calls resets only the one run.
        assertEquals("4142 QUI=", query("binary", "b", "let $b := b:hex-decode('4142') return (b:hex-encode($b), b:base64-encode($b))"));
        assertEquals("41", query("binary", "b", "b:hex-encode(if (current-date() > xs:date('2000-01-01')) then b:hex-decode('41') else b:base64-decode('QkM='))"));
    }
}
