/*
 * Reads back the service elements that WebServicesExtension.serialize writes and imports each
 * service again into the environment's WebServiceLibrary. The overrides give SemtexParser its
 * start states and transition table, and each action method switches on the state it is handed.
 * startElementAction builds one list per service, endElementAction passes that list to
 * importService when the service closes, and text is ignored throughout. Attribute lookups depend
 * on the names that setup resolves.
 */
package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.semtex.SemtexParser;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.wsdl.ServiceDefinition;
import com.drabenix.xquery.webservices.wsdl.WebServiceLibrary;

import java.io.InputStream;
import java.io.Reader;
import java.util.LinkedList;

public class WebServicesParser extends SemtexParser {
    private CharArraySequence m_sequence;
    private final UnsyncStringBuffer buffer = new UnsyncStringBuffer();

    /**
     * These stay null until setup runs, and startElementAction reads attribute values by them, so
     * setup must run first.
     */
    private QName QNAME_NAME;
    private QName QNAME_PORT;
    private QName QNAME_URI;

    private WebServiceLibrary m_webServiceLibrary;

    private static final int[] START_STATE = {2, 3};
    public static final int[][] STATE_MACHINE = new int[][]
            {
                    /* 0
                    */ {-1, -1, -1, -1, -1, -1},
                    /* 1
                    */ {-1, -1, -1, -1, -1, -1},
                    /* 2
                    */ {-1, -1, -1, 2, -1, 0},
                    /* 3
                    */ {-1, -1, -1, -1, 1, -1},
                    /* 4
                    */ {-1, -1, -1, -1, -1, -1},
                    /* 5
                    */ {-1, -1, -1, -1, -1, -1}
            };

    /**
     * Each constructor form passes its arguments to SemtexParser and then calls init for a fresh
     * CharArraySequence.
     */
    public WebServicesParser() {
        init();
    }

    public WebServicesParser(final ParserContext parserContext) {
        super(parserContext);
        init();
    }

    public WebServicesParser(final InputStream inputStream) {
        super(inputStream);
        init();
    }

    public WebServicesParser(final InputStream inputStream, final ParserContext parserContext) {
        super(inputStream, parserContext);
        init();
    }

    public WebServicesParser(final Reader reader) {
        super(reader);
        init();
    }

    public WebServicesParser(final Reader reader, final ParserContext parserContext) {
        super(reader, parserContext);
        init();
    }

    private void init() {
        m_sequence = new CharArraySequence();
    }

    protected int[] getStartStates() {
        return START_STATE;
    }

    protected int[][] getStateMachine() {
        return STATE_MACHINE;
    }

    /**
     * The code relies on the value returned for a service or locations state becoming the stack
     * seen by nested elements; the other states add to that stack and return null. For a service
     * with two locations and one operation, the service list ends holding the locations list, the
     * uri and one definition, and the locations list holds the two uris in document order.
     */
    protected Object startElementAction(final QName qName, final CharArrayReference prefix,
                                        final Attributes attributes, final boolean empty,
                                        final int state, final Object stack) throws Exception {
        Object rval = null;
        switch (state) {
            case 0: {
                // Builds one operation from the name and port attributes that serialize writes on
                // each operation element, and appends it after the locations list and uri already
                // in the service list.
                final CharArrayReference name = attributes.getValue(QNAME_NAME);
                final CharArrayReference port = attributes.getValue(QNAME_PORT);
                assert name != null : "Operation binding MUST have a name!";
                assert port != null : "Operation binding MUST have a port!";
                final CharArrayReference nameStr = name.copy(true);
                final CharArrayReference portStr = port.copy(true);
                final ServiceDefinition def;
                if (portStr != null) {
                    def = new ServiceDefinition(nameStr, portStr);
                } else {
                    def = new ServiceDefinition();
                    def.setServiceName(nameStr);
                }
                ((LinkedList) stack).add(def);
                break;
            }
            case 1: {
                // Location references to be imported are added here
                final CharArrayReference uri = attributes.getValue(QNAME_URI);
                assert uri != null : "Location binding MUST have a url!";
                ((LinkedList) stack).add(uri.copy(true));
                break;
            }
            case 2: {
                // Locations: pass on the list which the nested locations populate
                rval = (LinkedList) ((LinkedList) stack).getFirst();
                break;
            }
            case 3: {
                final CharArrayReference uri = attributes.getValue(QNAME_URI);
                assert uri != null : "Service binding MUST have a uri!";
                // Order matters: endElementAction removes the locations list first and the uri
                // second, and whatever follows them is passed on as the operations.
                final LinkedList importStack = new LinkedList();
                // Put a list to track the locations we're importing on the import stack
                importStack.add(new LinkedList());
                importStack.add(uri.copy(true));
                rval = importStack;
                break;
            }
            default:
                // States outside 0 to 3 have no action here and end parsing with a
                // RuntimeException.
                throw new RuntimeException();
        }

        return rval;
    }

    protected void endElementAction(final CharArrayReference prefix, final QName qName,
                                    final int state, final Object pushVal, final Object stack)
            throws Exception {
        // States 0 to 2 did all their work in startElementAction, so only state 3 acts on close.
        switch (state) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                final LinkedList importStack = (LinkedList) stack;
                // After the two removeFirst calls, the list holds only the ServiceDefinitions
                // added by case 0, in document order, and is passed on as the operations. A
                // service with no operations passes an empty list.
                final LinkedList importDeque = (LinkedList) importStack.removeFirst();
                final CharArrayReference uri = (CharArrayReference) importStack.removeFirst();
                m_webServiceLibrary.importService(uri, importDeque, importStack);
                break;
            default:
                throw new RuntimeException();
        }
    }

    protected void textAction(final char[] chars, final int start, final int length,
                              final boolean terminal, final int state, final Object pushVal,
                              final Object stack) throws Exception {
        // All data travels in attributes, so character content is dropped in every known state.
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
                break;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Resolves the attribute names in the parser's own name table, and these must be set before
     * startElementAction reads attributes by them.
     */
    protected void setup() {
        final CharArrayReference serviceName = new CharString("*");
        final CharArrayReference service = new CharString("service");
        final CharArrayReference locations = new CharString("locations");
        final CharArrayReference location = new CharString("location");
        final CharArrayReference operation = new CharString("operation");

        final QName QNAME_ALL_INLINES = getQName(null, serviceName);
        final QName QNAME_SERVICE = getQName(null, service);
        final QName QNAME_LOCATIONS = getQName(null, locations);
        final QName QNAME_LOCATION = getQName(null, location);
        final QName QNAME_OPERATION = getQName(null, operation);

        final CharArrayReference name = new CharString("name");
        final CharArrayReference port = new CharString("port");
        final CharArrayReference uri = new CharString("uri");


        QNAME_NAME = getQName(null, name);
        QNAME_PORT = getQName(null, port);
        QNAME_URI = getQName(null, uri);
    }

    /**
     * Used by WebServicesExtension.deserialize. The library is fetched by EXTENSION_NAME and cast
     * to the WebServiceLibrary type that newInstance creates.
     */
    public WebServicesParser(final QueryRuntime queryRuntime, final QueryEnvironment queryEnvironment) {
        m_webServiceLibrary = (WebServiceLibrary) queryEnvironment.getExtension(queryRuntime, WebServicesExtension.EXTENSION_NAME);
    }
}
