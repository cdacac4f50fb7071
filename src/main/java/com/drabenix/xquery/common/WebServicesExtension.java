/*
 * Registers the web services extension and moves its state to and from output. newInstance gives
 * each query environment a WebServiceLibrary. serialize walks that library's imported services and
 * writes one service element per import, with nested locations and operations. deserialize returns
 * a WebServicesParser that reads those elements and imports each service again. One serial counter
 * is threaded through serialize, and the last value used is returned.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.NullIterator;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.wsdl.ServiceDefinition;
import com.drabenix.xquery.webservices.wsdl.WebServiceLibrary;

import java.util.Iterator;
import java.util.List;

public class WebServicesExtension extends QueryEnvironmentExtension {
    public static final String EXTENSION_NAME = "webservices";
    /**
     * Written as the id attribute value of every service element that serialize emits.
     */
    public static final CharArrayReference EXTENSION = new CharString(EXTENSION_NAME);

    private static final String NAME = "name";
    private static final String SERVICE = "service";
    private static final String LOCATIONS = "locations";
    private static final String URI_ATTR = "uri";
    private static final String LOCATION = "location";
    private static final String OPERATION = "operation";
    private static final String PORT = "port";

    public QueryEnvironmentExtensionInstance newInstance(final QueryRuntime queryRuntime,
                                                         final QueryEnvironment queryEnvironment) {
        return new WebServiceLibrary(this, queryRuntime, queryEnvironment);
    }

    /**
     * Nesting starts at level + 1 for the service element and grows by one per step. Example:
     * starting at serial 5 with one import holding one location and one operation, the service
     * element and its id take 5, uri 6, locations 7, location 8, its uri 9, operation 10, name 11
     * and port 12, and 12 is returned.
     */
    public int serialize(final QueryEnvironmentExtensionInstance queryEnvironmentExtensionInstance,
                         final QueryRuntime queryRuntime,
                         final OutputSequence output,
                         final int level,
                         int serial) throws TLException {
        final QueryEnvironment env = queryEnvironmentExtensionInstance.getQueryEnvironment();
        final QNameTable names = queryRuntime.getNameTable();
        // QNames for writing imports:
        final QName idQName = names.get(null, "id");
        final QName nameQName = names.get(null, NAME);
        final QName serviceQName = names.get(null, SERVICE);
        final QName locationsQName = names.get(null, LOCATIONS);
        final QName locationQName = names.get(null, LOCATION);
        final QName uriQName = names.get(null, URI_ATTR);
        final QName operationQName = names.get(null, OPERATION);
        final QName portQName = names.get(null, PORT);
        // Write each import to a service element
        final Iterator importIterator = ((WebServiceLibrary) queryEnvironmentExtensionInstance).importedServiceURIs();
        while (importIterator.hasNext()) {
            final CharArrayReference serviceName = (CharArrayReference) importIterator.next();
            // service uri (the element and its id attribute share a serial)
            output.storeElement(serial, null, serviceQName, level + 1, null, false);
            output.storeAttribute(serial, null, idQName, EXTENSION, level + 2, null, null, true);
            output.storeAttribute(++serial, null, uriQName, makeAbsolute(env, serviceName), level + 2, null, null, true);
            // locations
            final List locations = (List) importIterator.next();
            final Iterator locationIterator;
            // A null location list is handled like an empty one, and in both cases no locations
            // element is written.
            if (locations != null) {
                locationIterator = locations.iterator();
            } else {
                locationIterator = NullIterator.getInstance();
            }
            if (locationIterator.hasNext()) {
                output.storeElement(++serial, null, locationsQName, level + 2, null, false);
                while (locationIterator.hasNext()) {
                    final CharArrayReference locationURI = (CharArrayReference) locationIterator.next();
                    output.storeElement(++serial, null, locationQName, level + 3, null, false);
                    output.storeAttribute(++serial, null, uriQName, makeAbsolute(env, locationURI), level + 4, null, null, true);
                }
            }
            // operations
            final List operations = (List) importIterator.next();
            if (operations != null) {
                final Iterator operationIterator = operations.iterator();
                while (operationIterator.hasNext()) {
                    final ServiceDefinition definition = (ServiceDefinition) operationIterator.next();
                    // Operations sit directly under the service at level + 2, beside the locations
                    // element, and only the local parts of the service and port names are written.
                    output.storeElement(++serial, null, operationQName, level + 2, null, true);
                    output.storeAttribute(++serial, null, nameQName, definition.getServiceName().getLocalName(), level + 3, null, null, true);
                    output.storeAttribute(++serial, null, portQName, definition.getPortName().getLocalName(), level + 3, null, null, true);
                }
            }
        }
        return serial;
    }

    public OutputSequence deserialize(final QueryRuntime queryRuntime, final QueryEnvironmentExtensionInstance instance) {
        return new WebServicesParser(queryRuntime, instance.getQueryEnvironment());
    }

    /**
     * Relative URIs are resolved through the URI class and absolute ones are returned unchanged.
     * If resolution throws, the assertion fires when assertions are enabled; otherwise the
     * relative URI is returned as given.
     */
    private static CharArrayReference makeAbsolute(final QueryRuntime runtime, CharArrayReference uri) {
        if (URI.isRelative(uri)) {
            try {
                uri = new URI(runtime, uri).getURI();
            } catch (TLException e) {
                assert false : "If this was going to happen it would have happened sooner than serialization.";
            }
        }
        return uri;
    }
}
