package com.drabenix.xquery.streaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.protocol.cifs.CIFSURI;
import com.drabenix.xquery.streaming.protocol.cifs.CIFSURIFactory;
import com.drabenix.xquery.streaming.protocol.file.fileset.FilesetNetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * file: URIs name one file, a directory or a wildcard pattern; a cifs: URI goes to jcifs,
 * which reports a host it cannot find; http: is read from a server on loopback; user:// counts from 1.
 */
class ProtocolsTest {

    @TempDir
    static Path s_dir;

    private static XQueryEngine s_engine;

    @BeforeAll
    static void start() throws Exception {
        s_engine = new XQueryEngine();
        s_engine.initialize();
        s_engine.startup();
        Files.writeString(s_dir.resolve("a.xml"), "<a/>");
        Files.writeString(s_dir.resolve("bb.xml"), "<bb/>");
        Files.writeString(s_dir.resolve("c.txt"), "text");
        Files.createDirectory(s_dir.resolve("sub"));
        Files.writeString(s_dir.resolve("sub/d.xml"), "<d/>");
    }

    @AfterAll
    static void stop() {
        s_engine.shutdown();
    }

    /** The file names of the documents of a collection, sorted. */
    private static String names(String collection) throws TLException {
        String[] uris = s_engine.xquery("for $d in " + collection + " return document-uri($d)").split(" ");
        for (int i = 0; i < uris.length; i++)
            uris[i] = uris[i].substring(uris[i].lastIndexOf('/') + 1);
        Arrays.sort(uris);
        return String.join(" ", uris);
    }

    @Test
    void wildcardsAndDirectoriesSelectTheFilesOfOneDirectory() throws Exception {
        String dir = "file://" + s_dir;
        assertEquals("a.xml bb.xml", names("collection('" + dir + "/*.xml')"));
        assertEquals("a.xml", names("collection('" + dir + "/?.xml')"));
        // A directory gives its files (not those of sub-directories), each parsed by its extension.
        assertEquals("a.xml bb.xml c.txt", names("collection('" + dir + "', 'auto')"));
        assertEquals("", s_engine.xquery("collection('" + dir + "/*.none')"));
        assertEquals("<d/>", s_engine.xquery("doc('" + dir + "/sub/d.xml')"));
        // '//' lists sub-directories too, with file:/// URIs.
        assertEquals(dir + "/a.xml " + dir + "/sub/d.xml",
            s_engine.xquery("for $d in collection('" + dir + "//?.xml') order by document-uri($d) return document-uri($d)"));
        // Their unique ids are the paths under the listed directory.
        assertEquals("a.xml sub/d.xml", s_engine.xquery("for $d in collection('" + dir + "//?.xml') order by document-uri($d)"
            + " return tig:get-property(xs:QName('tig:document-unique-id'), $d)"));
    }

    @Test
    void httpDocumentsAreReadFromTheServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/h.xml", x -> {
            x.sendResponseHeaders(200, 8);
            x.getResponseBody().write("<h>2</h>".getBytes(StandardCharsets.UTF_8));
            x.close();
        });
        server.start();
        try {
            assertEquals("3", s_engine.xquery("doc('http://127.0.0.1:" + server.getAddress().getPort() + "/h.xml')/h + 1"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void userStreamsAreAvailableFromOne() throws Exception {
        // A non-numeric index names no stream.
        assertEquals("true false false false", s_engine.xquery("doc-available('user://1'), doc-available('user://0'),"
            + " doc-available('user://2'), doc-available('user://x')", new ByteArrayInputStream("<u/>".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void aMissingFileIsNotADocument() throws Exception {
        String missing = "file://" + s_dir + "/missing.xml";
        assertEquals("false", s_engine.xquery("doc-available('" + missing + "')"));
        assertThrows(QueryIOException.class, () -> s_engine.xquery("doc('" + missing + "')"));
    }

    @Test
    void writeBackMakesNewFoldersAndKeepsNonAsciiNames() throws Exception {
        // The first document a query writes may go into a folder that does not exist yet.
        String dir = s_dir.toUri().toString();
        assertEquals(dir + "new/nn.xml", s_engine.xquery("insert document <n/> into '" + dir + "new/nn.xml'"));
        assertEquals("<n/>", Files.readString(s_dir.resolve("new/nn.xml")));
        // An update of a file named in UTF-8 escapes writes back to that file.
        Files.writeString(s_dir.resolve("new/caf\u00e9.xml"), "<c/>");
        assertEquals("1", s_engine.xquery("insert <x/> into doc('" + dir + "new/caf%C3%A9.xml')/c"));
        assertEquals("<c><x/></c>", Files.readString(s_dir.resolve("new/caf\u00e9.xml")));
        // A file://localhost/ URI writes to its path.
        s_engine.xquery("insert document <h/> into 'file://localhost" + s_dir + "/new/lh.xml'");
        assertEquals("<h/>", Files.readString(s_dir.resolve("new/lh.xml")));
    }

    @Test
    void cifsReportsAnUnknownHostAndAMalformedUri() {
        QueryIOException e = assertThrows(QueryIOException.class,
            () -> s_engine.xquery("doc('cifs://nohost.invalid/share/a.xml')"));
        assertTrue(e.getMessage().contains("nohost.invalid"), e.getMessage());
        assertThrows(TLException.class, () -> s_engine.xquery("doc('cifs://user:pw@/share')"));
    }

    @Test
    void cifsCopyTakesInheritedFilesetCredentials() throws Exception {
        QueryRuntime rt = DefaultSystemContext.getInstance();
        FilesetNetworkInfo info = new FilesetNetworkInfo(null, "cifs", null, "h", null, "u", "p", true);
        CIFSURI uri = CIFSURIFactory.parse("cifs://x:y@h/share/a.xml", rt, info);
        // The copy gets the fileset's user and password; the original keeps its own.
        assertEquals("smb://u:p@h/share/a.xml", uri.copy(rt).toSmbString());
        assertEquals("smb://x:y@h/share/a.xml", uri.toSmbString());
    }
}
