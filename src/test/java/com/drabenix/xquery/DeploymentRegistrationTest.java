/*
 * Starts one engine for the whole class and checks it against the deployment properties and the
 * parser resource. Each protocol handler, parser content type, module, serializer and collation
 * named there must be reachable through the engine's lookups. The deployed helper maps each key
 * under a prefix, less the prefix, to its value; every caller reads those values as class names.
 */
package com.drabenix.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.util.CharString;
import com.drabenix.xquery.collation.Collation;
import com.drabenix.xquery.collation.CodepointCollation;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;
import com.drabenix.xquery.module.XQueryModules;
import com.drabenix.xquery.serialize.SerializerFactory;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A started engine has registered every protocol, parser content type, built-in module,
 * serializer and collation its resources name (the listeners skip a class that fails to load).
 */
class DeploymentRegistrationTest {

    /**
     * Shared by all tests: initialized and started once before them, shut down after them.
     */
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

    /** Values of the deployment properties under a prefix, keyed by the rest of the key. */
    private static Map<String, String> deployed(String prefix) {
        // Keys and values are cast to String, so a non-string entry throws ClassCastException. The
        // non-empty check makes a missing prefix fail instead of letting the caller loop over
        // nothing and pass.
        final Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<Object, Object> e : XQueryEngine.getDeploymentProperties().entrySet()) {
            final String key = (String) e.getKey();
            if (key.startsWith(prefix)) {
                result.put(key.substring(prefix.length()), (String) e.getValue());
            }
        }
        assertFalse(result.isEmpty(), prefix);
        return result;
    }

    @Test
    void everyProtocolHandlerIsRegisteredUnderEachOfItsProtocols() {
        for (String handlerClass : deployed("protocol.").values()) {
            ProtocolHandler handler = null;
            // The handler is found by class name among the registered entries, the last match
            // winning. Each protocol it declares must then look up that same instance.
            for (Map.Entry<CharSequence, ProtocolHandler> e : s_engine.getInternalContext().getProtocolHandlers()) {
                if (e.getValue().getClass().getName().equals(handlerClass)) {
                    handler = e.getValue();
                }
            }
            assertNotNull(handler, handlerClass);
            for (Iterator<String> i = handler.getProtocols(); i.hasNext();) {
                assertEquals(handler, s_engine.getInternalContext().getProtocolHandler(new CharString(i.next())));
            }
        }
        assertNotNull(s_engine.getInternalContext().getProtocolHandler(new CharString("internal")));
    }

    @Test
    void everyContentTypeOfParsersXmlHasItsParserFactory() throws Exception {
        final NodeList parsers;
        // The resource path is relative to this class's package. The stream closes once parsed,
        // and each content type is trimmed before lookup.
        try (InputStream in = getClass().getResourceAsStream("framework/parser/parsers.xml")) {
            parsers = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("parser");
        }
        assertTrue(parsers.getLength() > 0);
        for (int i = 0; i < parsers.getLength(); i++) {
            final Element parser = (Element) parsers.item(i);
            final NodeList types = parser.getElementsByTagName("content-type");
            for (int j = 0; j < types.getLength(); j++) {
                final String type = types.item(j).getTextContent().trim();
                assertEquals(parser.getAttribute("class"), s_engine.getParserFactory(new CharString(type)).getClass().getName(), type);
            }
        }
    }

    @Test
    void everyBuiltInModuleIsRegisteredUnderItsNamespaceWithItsDescriptor() throws Exception {
        final Set<String> registered = new TreeSet<String>();
        for (Iterator<XQueryModule> i = XQueryModules.getIterator(); i.hasNext();) {
            final XQueryModule module = i.next();
            registered.add(module.getClass().getName());
            // Each registered module must map its namespace back to itself and have functions. The
            // deployed classes need only be a subset of the registered ones; the sorted set keeps
            // the failure message stable.
            assertEquals(module, XQueryModules.getModule(new CharString(module.getTargetNamespace())));
            assertFalse(module.getFunctions().isEmpty(), module.getTargetNamespace().toString());
        }
        assertTrue(registered.containsAll(deployed("module.").values()), registered.toString());
    }

    @Test
    void everySerializerIsRegisteredUnderItsContentType() {
        for (Map.Entry<String, String> e : deployed("serializer.").entrySet()) {
            // Keys spell the content type with a dot for its slash, so only the first dot is
            // replaced: key text.xml looks up text/xml.
            final SerializerFactory factory = SerializerFactory.getInstance(new CharString(e.getKey().replaceFirst("\\.", "/")));
            assertNotNull(factory, e.getKey());
            assertEquals(e.getValue(), factory.getClass().getName());
        }
    }

    @Test
    void everyCollationIsRegisteredUnderItsUri() throws Exception {
        assertNotNull(Collation.getInstance(CodepointCollation.CODEPOINT));
        for (String collationClass : deployed("collation.").values()) {
            // Each collation class needs a public static no-argument getInstance, invoked with a
            // null target. Its result must be what the registry returns for its own URI.
            final Collation collation = (Collation) Class.forName(collationClass).getMethod("getInstance").invoke(null);
            assertEquals(collation, Collation.getInstance(collation.getURI()));
        }
    }
}
