/*
 * Builds the parse-time values for web-service syntax as one shared instance, and the feature
 * passed to each get overload selects the work. OptionalPort yields a new ServiceDefinition
 * carrying a port name. OptionalServicePortList names that definition, or a fresh one, and either
 * starts a one-element list or appends to the list passed in. ServiceImportDecl imports the
 * service through WebServiceLibrary and maps a prefix. Any feature an overload does not handle
 * yields null.
 */
package com.drabenix.xquery.language.extension;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.language.XQueryLanguageExtensions;
import com.drabenix.xquery.webservices.wsdl.ServiceDefinition;
import com.drabenix.xquery.webservices.wsdl.WebServiceLibrary;

import java.util.ArrayList;
import java.util.List;

public class WebServicesPack extends XQueryLanguagePack {
    private WebServicesPack() {
    }

    /**
     * Starts a service list: arg1 is an existing definition or null, and arg2 is the service name.
     * The result is a new list holding just that definition.
     */
    public Object get(XQueryLanguageExtensions.Features feature, StaticContext sc, Object arg1, Object arg2) throws TLException {
        ArrayList s = null;
        switch (feature) {
            case OptionalServicePortList: {
                ServiceDefinition d;
                if (arg1 != null)
                    d = (ServiceDefinition) arg1;
                else
                    d = new ServiceDefinition();
                d.setServiceName((CharArrayReference) arg2);
                List l = new ArrayList();
                l.add(d);
                s = (ArrayList) l;
                break;
            }
        }
        return s;
    }

    /**
     * Works like the three-argument form but appends to the list given as arg3. That list is
     * changed in place and returned, so repeated calls keep definitions in call order.
     */
    public Object get(XQueryLanguageExtensions.Features feature, StaticContext sc, Object arg1, Object arg2, Object arg3) throws TLException {
        List s = null;
        switch (feature) {
            case OptionalServicePortList: {
                ServiceDefinition d;
                if (arg1 != null)
                    d = (ServiceDefinition) arg1;
                else
                    d = new ServiceDefinition();
                d.setServiceName((CharArrayReference) arg2);
                s = (List) arg3;
                s.add(d);
                break;
            }
        }
        return s;
    }

    public Object get(XQueryLanguageExtensions.Features feature, StaticContext sc) throws TLException {
        return null;
    }

    public Object get(XQueryLanguageExtensions.Features feature, StaticContext sc, Object arg1) throws TLException {
        ServiceDefinition s = null;
        switch (feature) {
            case OptionalPort: {
                ServiceDefinition d = new ServiceDefinition();
                d.setPortName((CharArrayReference) arg1);
                s = d;
                break;
            }
        }
        return s;
    }

    /**
     * arg1 is the optional prefix, arg2 the namespace, arg3 the location list and arg4 the service
     * list. The result is always null.
     */
    public Object get(XQueryLanguageExtensions.Features feature, StaticContext sc, Object arg1, Object arg2, Object arg3, Object arg4) throws TLException {
        Object o = null;
        switch (feature) {
            case ServiceImportDecl:
                CharArrayReference namespace = (CharArrayReference) arg2;
                List locations = (List) arg3;
                List services = (List) arg4;
                CharArrayReference prefix = WebServiceLibrary.getInstance(sc, sc.getQueryEnvironment()).importService(namespace, locations, services);
                // The mapping is added only when the import returned a prefix and the declaration
                // supplied one.
                if (prefix != null && arg1 != null)
                    sc.addPrefixMapping((CharArrayReference) arg1, prefix);
                break;
        }

        return o;
    }

    public static WebServicesPack getInstance() {
        return INSTANCE;
    }

    private static final WebServicesPack INSTANCE = new WebServicesPack();

}
