/*
 * Singleton factory that returns a new AutoSerializer bound to the given runtime on each call.
 */
package com.drabenix.xquery.serialize;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

public class AutoSerializerFactory extends SerializerFactory
    {
    private final static AutoSerializerFactory INSTANCE = new AutoSerializerFactory();
    
    private AutoSerializerFactory()
        {
        }
    
    @Override
    public final Serializer newSerializer(QueryRuntime queryRuntime, CharArrayReference contentType)
        {
        // The content type is not used here; the auto serializer picks a serializer for each
        // document itself.
        return new AutoSerializer(queryRuntime);
        }
    
    public static AutoSerializerFactory getInstance()
        {
        return INSTANCE;
        }
    }
