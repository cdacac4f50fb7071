/*
 * Singleton factory that hands the content type to each new BinarySerializer, which labels every
 * binary chunk with it; the runtime argument is not used.
 */
package com.drabenix.xquery.serialize;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

public class BinarySerializerFactory extends SerializerFactory
    {
    private final static BinarySerializerFactory INSTANCE = new BinarySerializerFactory();
    
    private BinarySerializerFactory()
        {
        }
    
    @Override
    public final Serializer newSerializer(QueryRuntime queryRuntime, CharArrayReference contentType)
        {
        return new BinarySerializer(contentType);
        }
    
    public static BinarySerializerFactory getInstance()
        {
        return INSTANCE;
        }
    }
