package com.drabenix.xquery.serialize;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

/**
 * Factory for TextSerializer.
 */
public class TextSerializerFactory extends SerializerFactory {
    /** Single instance of factory */
    private final static TextSerializerFactory INSTANCE = new TextSerializerFactory();

    /**
     * Constructs text serializer factory.
     */
    private TextSerializerFactory() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.drabenix.xquery.serialize.SerializerFactory#newSerializer(com.drabenix.xquery.QueryRuntime,
     *             com.drabenix.util.CharArrayReference)
     */
    public final Serializer newSerializer(QueryRuntime queryRuntime,
                                    CharArrayReference semantics) {
        // The type argument is ignored; every call returns a fresh TextSerializer, since instances
        // hold buffer and completion state.
        return new TextSerializer();
    }

    /**
     * Gets instance of the factory.
     */
    public static TextSerializerFactory getInstance() {
        // The constructor is private, so this shared instance is the only one.
        return INSTANCE;
    }
}
