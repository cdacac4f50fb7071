package com.drabenix.xquery.serialize;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.deployment.SingletonDeploymentListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Instances of SerializerFactory are used to create Serializer implementations
 * for specific content types. A content type is represented as a canonical
 * string. For example, the content type of XML is "text/xml".
 */
public abstract class SerializerFactory {
    /** Map of name (CharArrayReference) to factory (SerializerFactory) */
    private static final Map<CharArrayReference, SerializerFactory> FACTORIES = new HashMap<CharArrayReference, SerializerFactory>();

    // Install lister for deployment properties starting with "serializer.".
    // such property is of the following form:
    //     serializer.<content-type-name> = <factory>
    //     e.g serializer.xml.styled maps the content type xml/styled
    static {
        // Deployment properties with this prefix register factories as they are found; a value
        // that is not a SerializerFactory fails the cast.
        XQueryEngine.getDeploymentProperties(new SingletonDeploymentListener() {
            public String getPrefix() {
                return "serializer.";
            }

            protected void onProperty(String name, Object value) {
                // Replace the first occurrence of "." with "/".
                SerializerFactory.register(new CharString(name.replaceFirst("\\.", "/")), (SerializerFactory)value);
            }
        });
    }

    /**
     * Register a SerializerFactory for a given type name.
     * @param type Type name.
     * @param factory Factory.
     */
    public static void register(CharArrayReference type, SerializerFactory factory) {
        // The key is copied so that later changes to the caller's character buffer cannot alter a
        // stored map key; a second registration for the same type replaces the first.
        FACTORIES.put(type.copy(true), factory);
    }
    
    /**
     * Get a SerializerFactory for a given type name.
     * @param type Type name.
     * @return Factory for type name or null if none found.
     */
    public static SerializerFactory getInstance(CharArrayReference type) {
        // Returns null when no factory is registered for the type.
        return FACTORIES.get(type);
    }
    
    /**
     * Create a serializer for a particular type.
     * @param queryRuntime The current QueryRuntime.
     * @param type The content type of the serializer to return.
     * @return The Serializer to return.
     */
    public abstract Serializer newSerializer(QueryRuntime queryRuntime,
                                    CharArrayReference type);
    
    /**
     * Retrieves the list of installed content types.
     * 
     * @return The list of content types.
     */
    public static Iterator<CharArrayReference> getContentTypes() {
        // The map is a plain HashMap, so iteration order is not defined and registering while
        // iterating is not supported.
        return FACTORIES.keySet().iterator();
    }

    /**
     * Get the default configuration of the serializer's options.
     * Sub-classes may overwrite this method if the serializer supports any options.
     * 
     * @param queryRuntime
     *                query runtime
     * @param optionSequence
     *                Option sequence supplied by query initialization
     * @param contentType
     *                Content-type of serializer
     */
    public void getDefaultConfiguration(QueryRuntime queryRuntime, OutputSequence optionSequence, CharArrayReference contentType) throws TLException {
    }
}
