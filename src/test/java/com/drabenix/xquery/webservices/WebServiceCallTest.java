/*
 * Runs the XQuery engine's web-service import against an HTTP server on loopback and checks both
 * the values the queries return and the requests the server receives. start() binds the server,
 * writes a WSDL whose ports all point at it, and builds the import prologue that each query begins
 * with. Before each call a test sets `reply`; the handler then records the incoming call in
 * `request` for the test to inspect afterwards. The handler thread and the test thread share these
 * two fields, and the tests depend on setting `reply` before the query and reading `request` only
 * after it returns. The last two tests drive the MIME encoders and the WSDL describe module
 * directly.
 */
package com.drabenix.xquery.webservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.webservices.encoding.Encoder;
import com.drabenix.xquery.webservices.encoding.SOAPMimePartEncoderFactory;
import com.drabenix.xquery.webservices.mime.MIMEContent;
import com.drabenix.xquery.webservices.mime.MIMEMultipart;
import com.drabenix.xquery.webservices.mime.MultipartMIMEEncoderFactory;
import com.drabenix.xquery.webservices.soap.SOAPContent;
import com.drabenix.xquery.webservices.soap.SOAPException;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * import service and calls of the WSDL's operations against a server on loopback: an rpc/encoded
 * SOAP operation (request, response, multiRef, fault) and HTTP GET operations answering with a
 * multipart/related MIME message or a single MIME part.
 */
class WebServiceCallTest {

    /**
     * JUnit creates one directory for the whole class because the field is static. It holds
     * services.wsdl and the derived WSDL files that later tests write beside it.
     */
    @TempDir
    static Path dir;
    /**
     * The server is shared by all tests and stopped once in stop().
     */
    static HttpServer server;
    static XQueryEngine engine;
    /**
     * This is the import prologue. Tests vary it by string replacement, either splicing a service
     * and port clause in place of the closing "'; " or swapping the WSDL URI.
     */
    static String imports;
    /** What the server answers next: content type and body. */
    static volatile String[] reply;
    /**
     * The handler overwrites this on each call with method, URI, SOAPAction header and body, in
     * that order. getFirst yields null when the header is absent, and concatenation turns that
     * into the text "null".
     */
    static volatile String request;

    /**
     * This opens a SOAP envelope up to its Body and declares the e, xsi, xsd and enc prefixes.
     * Response fragments appended to it can use those prefixes and must supply the closing Body
     * and Envelope tags themselves.
     */
    static final String ENV = "<e:Envelope xmlns:e='http://schemas.xmlsoap.org/soap/envelope/'"
        + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'"
        + " xmlns:enc='http://schemas.xmlsoap.org/soap/encoding/'><e:Body>";

    /**
     * A complete stats response: an encoded int array holding 7 and 8, typed with the envelope's
     * enc and xsd prefixes, followed by n = 2. One test inserts text into it by replacing
     * "<item>7".
     */
    static final String STATS = "<n:statsResponse xmlns:n='urn:calc'><items xsi:type='enc:Array' enc:arrayType='xsd:int[2]'>"
        + "<item>7</item><item>8</item></items><n xsi:type='xsd:int'>2</n></n:statsResponse></e:Body></e:Envelope>";

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 selects the default. The chosen
        // port is read back later to build the service address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler records the request before it answers, so `request` is already set by the
        // time the engine gets a response.
        server.createContext("/ws", x -> {
            request = x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("SOAPAction")
                + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // `reply` is read when the call arrives, not when the handler is created, so each
            // test's assignment applies to its own query.
            byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Content-Type", reply[0]);
            // Any body containing "Fault>" is sent with status 500, the way SOAP faults come over
            // HTTP. The declared length is the UTF-8 byte count, which is not necessarily the
            // string length.
            x.sendResponseHeaders(reply[1].contains("Fault>") ? 500 : 200, body.length);
            // Any third element in `reply` acts as a flag: the handler sends the headers, waits
            // 300 ms, and only then writes the body.
            if (reply.length > 2) {
                LockSupport.parkNanos(300_000_000L); // the body arrives after the headers
            }
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        // All three ports share this address. The HTTP GET bindings append their operation
        // location to it, giving /ws/files and /ws/notes.
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/ws";
        // The WSDL binds Calc over rpc/encoded SOAP, with a soapAction per operation, and Files
        // and Notes over HTTP GET. Files answers as multipart/related with parts doc and note, and
        // Notes as a single text/xml part. scale and stats share the one-double input message
        // scaleIn.
        Path wsdl = dir.resolve("services.wsdl");
        Files.writeString(wsdl, "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'"
            + " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:http='http://schemas.xmlsoap.org/wsdl/http/'"
            + " xmlns:mime='http://schemas.xmlsoap.org/wsdl/mime/' xmlns:xsd='http://www.w3.org/2001/XMLSchema'"
            + " xmlns:tns='urn:calc' targetNamespace='urn:calc'>"
            + "<types><xsd:schema targetNamespace='urn:calc' xmlns:enc='http://schemas.xmlsoap.org/soap/encoding/'"
            + " xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/'><xsd:complexType name='ArrayOfInt'><xsd:complexContent>"
            + "<xsd:restriction base='enc:Array'><xsd:attribute ref='enc:arrayType' wsdl:arrayType='xsd:int[]'/>"
            + "</xsd:restriction></xsd:complexContent></xsd:complexType><xsd:complexType name='Point'><xsd:sequence>"
            + "<xsd:element name='x' type='xsd:double'/></xsd:sequence></xsd:complexType></xsd:schema></types>"
            + "<message name='scaleIn'><part name='f' type='xsd:double'/></message>"
            + "<message name='scaleOut'><part name='p' type='tns:Point'/></message>"
            + "<message name='addIn'><part name='a' type='xsd:int'/><part name='b' type='xsd:int'/></message>"
            + "<message name='addOut'><part name='sum' type='xsd:int'/></message>"
            + "<message name='statsOut'><part name='items' type='tns:ArrayOfInt'/><part name='n' type='xsd:int'/></message>"
            + "<message name='getIn'><part name='id' type='xsd:string'/></message>"
            + "<message name='getOut'><part name='doc' type='xsd:string'/><part name='note' type='xsd:string'/></message>"
            + "<portType name='Notes'><operation name='note'><input message='tns:getIn'/><output message='tns:getOut'/></operation></portType>"
            + "<portType name='Calc'><operation name='add'><input message='tns:addIn'/><output message='tns:addOut'/></operation>"
            + "<operation name='scale'><input message='tns:scaleIn'/><output message='tns:scaleOut'/></operation>"
            + "<operation name='stats'><input message='tns:scaleIn'/><output message='tns:statsOut'/></operation></portType>"
            + "<portType name='Files'><operation name='get'><input message='tns:getIn'/><output message='tns:getOut'/></operation></portType>"
            + "<binding name='CalcSoap' type='tns:Calc'><soap:binding style='rpc' transport='http://schemas.xmlsoap.org/soap/http'/>"
            + "<operation name='add'><soap:operation soapAction='urn:calc#add'/>"
            + "<input><soap:body use='encoded' namespace='urn:calc' encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'/></input>"
            + "<output><soap:body use='encoded' namespace='urn:calc' encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'/></output>"
            + "</operation><operation name='scale'><soap:operation soapAction='urn:calc#scale'/>"
            + "<input><soap:body use='encoded' namespace='urn:calc' encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'/></input>"
            + "<output><soap:body use='encoded' namespace='urn:calc' encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'/></output>"
            + "</operation><operation name='stats'><soap:operation soapAction='urn:calc#stats'/>"
            + "<input><soap:body use='encoded' namespace='urn:calc' encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'/></input>"
            + "<output><soap:body use='encoded' namespace='urn:calc' encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'/></output>"
            + "</operation></binding>"
            + "<binding name='FilesGet' type='tns:Files'><http:binding verb='GET'/>"
            + "<operation name='get'><http:operation location='/files'/><input><http:urlEncoded/></input>"
            + "<output><mime:multipartRelated><mime:part><mime:content part='doc' type='text/xml'/></mime:part>"
            + "<mime:part><mime:content part='note' type='text/plain'/></mime:part></mime:multipartRelated></output>"
            + "</operation></binding>"
            + "<binding name='NotesGet' type='tns:Notes'><http:binding verb='GET'/><operation name='note'>"
            + "<http:operation location='/notes'/><input><http:urlEncoded/></input>"
            + "<output><mime:content part='doc' type='text/xml'/></output></operation></binding>"
            + "<service name='S'><port name='CalcPort' binding='tns:CalcSoap'><soap:address location='" + address + "'/></port>"
            + "<port name='FilesPort' binding='tns:FilesGet'><http:address location='" + address + "'/></port>"
            + "<port name='NotesPort' binding='tns:NotesGet'><http:address location='" + address + "'/></port></service>"
            + "</definitions>");
        // The prefix c names the imported service's functions. These are called by operation name,
        // such as c:add, and type constructors are called by complex type name, such as
        // c:ArrayOfInt.
        imports = "import service namespace c = 'urn:calc' at '" + wsdl.toUri() + "'; ";
        engine = new XQueryEngine();
        // initialize must come before startup. The engine is shut down again in stop().
        engine.initialize();
        engine.startup();
    }

    @AfterAll
    static void stop() {
        engine.shutdown();
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    @Test
    void anRpcEncodedOperationSendsTypedPartsAndDecodesTheResponse() throws Exception {
        reply = new String[] { "text/xml", ENV + "<n:addResponse xmlns:n='urn:calc'><sum xsi:type='xsd:int'>3</sum>"
            + "</n:addResponse></e:Body></e:Envelope>" };
        // data() atomizes the returned sum element to its typed value 3, serialized here as "3".
        assertEquals("3", engine.xquery(imports + "data(c:add(xs:int(1), xs:int(2)))"));
        // The SOAPAction header carries the binding's soapAction in quotes, and the POST goes to
        // the port address itself.
        assertTrue(request.startsWith("POST /ws \"urn:calc#add\" "), request);
        // The rpc wrapper is named after the operation in namespace urn:calc. Each part is
        // unqualified (xmlns="") and carries an xsi:type from the argument's type.
        assertTrue(request.contains("<add xmlns=\"urn:calc\"><a xmlns=\"\" xsi:type=\"xs:int\">1</a>"
            + "<b xmlns=\"\" xsi:type=\"xs:int\">2</b></add>"), request);
        // A service named with the import's prefix is selected by its local name.
        assertEquals("3", engine.xquery(imports.replace("'; ", "' c:S port CalcPort; ") + "data(c:add(xs:int(1), xs:int(2)))"));
    }

    @Test
    void anIntegerIsPromotedToADoubleArgumentAndANestedXsiTypeKeepsItsEnvelopePrefix() throws Exception {
        reply = new String[] { "text/xml", ENV + "<n:scaleResponse xmlns:n='urn:calc'><p xsi:type='n:Point'>"
            + "<x xsi:type='xsd:double'>4</x></p></n:scaleResponse></e:Body></e:Envelope>" };
        // The integer literal 2 is accepted for the xs:double part f. The response's x is typed
        // xsd:double with value 4, so the query yields "true" and 4 * 2 = 8.
        assertEquals("true 8", engine.xquery(imports + "let $x := data(c:scale(2)/p/x) return ($x instance of xs:double, $x * 2)"));
        assertTrue(request.contains("<f xmlns=\"\" xsi:type=\"xs:double\">2</f>"), request);
    }

    @Test
    void theAxisDecoderResolvesMultiRefHrefsAndKeepsEachPartsOwnAttributes() throws Exception {
        // Setting the wsdl option optimized-soap to 'false' switches decoding off the optimized
        // path, which is the path both of these tests exercise.
        String axis = "declare namespace w = 'http://schemas.xmlsoap.org/wsdl/'; declare option w:optimized-soap 'false'; ";
        // sum holds only href='#id0'. Its value 5 comes from the multiRef whose id is id0.
        reply = new String[] { "text/xml", ENV + "<n:addResponse xmlns:n='urn:calc'><sum href='#id0'/></n:addResponse>"
            + "<multiRef id='id0' enc:root='0' xsi:type='xsd:int'>5</multiRef></e:Body></e:Envelope>" };
        assertEquals("5", engine.xquery(imports + axis + "data(c:add(xs:int(2), xs:int(3)))"));
        reply = new String[] { "text/xml", ENV + STATS };
        assertEquals("1 enc:Array xsd:int", engine.xquery(imports + axis
            + "let $r := c:stats(1) return (count($r/*/@*[local-name() = 'arrayType']), $r/*/@xsi:type/string())"));
    }

    @Test
    void theAxisDecoderKeepsThePartsAfterAnHrefPartAndSkipsTextBetweenArguments() throws Exception {
        String axis = "declare namespace w = 'http://schemas.xmlsoap.org/wsdl/'; declare option w:optimized-soap 'false'; ";
        // items refers to the multiRef, and n follows it. Both must survive decoding, giving 7
        // from the referenced item and then 2.
        reply = new String[] { "text/xml", ENV + "<n:statsResponse xmlns:n='urn:calc'><items href='#id0'/><n xsi:type='xsd:int'>2</n>"
            + "</n:statsResponse><multiRef id='id0' enc:root='0'><item>7</item></multiRef></e:Body></e:Envelope>" };
        assertEquals("7 2", engine.xquery(imports + axis + "let $r := c:stats(1) return data(($r/items/item, $r/n))"));
        // This places the text "two: " inside items ahead of its first item. Only the item
        // elements are expected back.
        reply = new String[] { "text/xml", ENV + STATS.replace("<item>7", "two: <item>7") };
        assertEquals("7 8", engine.xquery(imports + axis + "data(c:stats(1)/items/item)"));
    }

    @Test
    void aWsdlArrayTypeIsCalledAsASoapArrayConstructor() throws Exception {
        // The array's length goes into arrayType as xs:int[2]. Its items are unqualified item
        // elements inside an element named after the WSDL type.
        String array = engine.xquery(imports + "c:ArrayOfInt((xs:int(1), xs:int(2)))");
        assertTrue(array.contains("xsi:type=\"soapenc:Array\" soapenc:arrayType=\"xs:int[2]\">"
            + "<item xmlns=\"\">1</item><item xmlns=\"\">2</item></ArrayOfInt>"), array);
        // A response array's arrayType names its item type with a prefix the envelope declares.
        reply = new String[] { "text/xml", ENV + STATS };
        assertEquals("7 8", engine.xquery(imports + "data(c:stats(1)/items/item)"));
    }

    @Test
    void aSoapFaultIsRaisedAsAnError() {
        // Because the body contains "Fault>", the handler answers this with status 500.
        reply = new String[] { "text/xml", ENV + "<e:Fault><faultcode>e:Server</faultcode>"
            + "<faultstring>Division by zero</faultstring></e:Fault></e:Body></e:Envelope>" };
        SOAPException e = assertThrows(SOAPException.class, () -> engine.xquery(imports + "c:add(xs:int(1), xs:int(0))"));
        // The faultstring shows up in the exception message inside square brackets.
        assertTrue(e.getMessage().contains("[Division by zero]"), e.getMessage());
    }

    @Test
    void aMultipartMimeResponseIsDecodedIntoTheMessageParts() throws Exception {
        // The boundary is XYZ, and lines end in CRLF. Each Content-ID matches a WSDL part name,
        // doc or note.
        reply = new String[] { "multipart/related; boundary=\"XYZ\"; type=\"text/xml\"",
            "--XYZ\r\nContent-Type: text/xml\r\nContent-ID: <doc>\r\n\r\n<report><line>one</line></report>\r\n"
            + "--XYZ\r\nContent-Type: text/plain\r\nContent-ID: <note>\r\n\r\nplain note\r\n--XYZ--\r\n" };
        String result = engine.xquery(imports + "c:get('7')");
        // The text/xml part is parsed into its part element; the text/plain part becomes its text.
        assertTrue(result.startsWith("<doc><report><line>one</line></report></doc>"), result);
        assertTrue(result.contains("<note>plain note</note>"), result);
        // With http:urlEncoded, the part id becomes a query parameter on the address plus the
        // location /files.
        assertTrue(request.startsWith("GET /ws/files?id=7 "), request);
    }

    @Test
    void aSinglePartMimeBodyThatArrivesAfterTheHeadersIsDecoded() throws Exception {
        // The third element triggers the handler's 300 ms pause between headers and body. Its text
        // plays no part.
        reply = new String[] { "text/xml", "<n>late</n>", "late" };
        // The single mime:content part doc wraps the parsed XML body.
        assertEquals("<doc><n>late</n></doc>", engine.xquery(imports + "c:note('7')"));
    }

    @Test
    void aWsdlImportOfItsOwnNamespaceIsReadAndASoapHeaderMayPrecedeItsBody() throws Exception {
        String wsdl = dir.resolve("services.wsdl").toUri().toString();
        // split.wsdl consists only of an import of services.wsdl under the same namespace.
        // header.wsdl is a copy of services.wsdl in which a literal soap:header comes before every
        // soap:body input.
        Path split = dir.resolve("split.wsdl"), header = dir.resolve("header.wsdl");
        Files.writeString(split, "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' targetNamespace='urn:calc'>"
            + "<import namespace='urn:calc' location='" + wsdl + "'/></definitions>");
        // Only the inputs of the three SOAP operations start with "<input><soap:body". The HTTP
        // inputs start with http:urlEncoded and are left unchanged.
        Files.writeString(header, Files.readString(dir.resolve("services.wsdl")).replace("<input><soap:body",
            "<input><soap:header message='tns:getIn' part='id' use='literal'/><soap:body"));
        reply = new String[] { "text/xml", ENV + "<n:addResponse xmlns:n='urn:calc'><sum xsi:type='xsd:int'>3</sum>"
            + "</n:addResponse></e:Body></e:Envelope>" };
        assertEquals("3", engine.xquery(imports.replace(wsdl, split.toUri().toString()) + "data(c:add(xs:int(1), xs:int(2)))"));
        // The header part id becomes a third argument, so here add takes 'h' after the two ints.
        assertEquals("3", engine.xquery(imports.replace(wsdl, header.toUri().toString()) + "data(c:add(xs:int(1), xs:int(2), 'h'))"));
        // The header element comes out under the SOAP-ENV prefix and holds a child element.
        assertTrue(request.contains("<SOAP-ENV:Header><"), request);
    }

    @Test
    void aStreamFailureWhileEndingAMultipartMessageIsRaised() throws Exception {
        // Every write fails with an IOException. OutputStream's array writes go through
        // write(int), so they fail too whenever they write any bytes.
        OutputStream broken = new OutputStream() {
            public void write(int b) throws IOException { throw new IOException("reset"); }
        };
        // One multipart holds a SOAP envelope part and the other a plain MIME content part, so the
        // failure at end() is checked for both kinds of part.
        MIMEMultipart soap = new MIMEMultipart(), plain = new MIMEMultipart();
        SOAPContent envelope = new SOAPContent();
        envelope.setEncoderFactory(new SOAPMimePartEncoderFactory(new QName(new CharString("urn:calc"), new CharString("add")),
            new ArrayList<Object>(), new CharString("urn:calc"), true));
        soap.add(envelope);
        plain.add(new MIMEContent(new QName(null, new CharString("doc"))));
        for (MIMEMultipart multipart : new MIMEMultipart[] { soap, plain }) {
            Encoder encoder = MultipartMIMEEncoderFactory.getInstance().getEncoder(DefaultSystemContext.getInstance(),
                new MessageHeader(), multipart);
            // begin writes to a buffer that accepts everything, so the only failure comes from the
            // broken stream passed to end().
            encoder.begin(new ByteArrayOutputStream());
            // The IOException raised at end() must reach the caller as a TLException.
            assertThrows(TLException.class, () -> encoder.end(broken));
        }
    }

    @Test
    void eachDescribedFunctionIsANodeOfItsOwn() throws Exception {
        // `is` compares node identity. The expected "false" means the first two function elements
        // of the description are separate nodes.
        assertEquals("false", engine.xquery("import module namespace w = 'xquery:modules:wsdl'; let $d := w:describe(doc('"
            + dir.resolve("services.wsdl").toUri() + "')) return $d/function[1] is $d/function[2]"));
    }
}
