/*
 * Ignores the options argument and builds a new FTEnhancedPlainTextSerializer for the given
 * runtime on each call.
 */
package com.drabenix.xquery.serialize;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

public class FTEnhancedPlainTextSerializerFactory
    extends SerializerFactory
{
    @Override
    public final Serializer newSerializer(final QueryRuntime runtime, final CharArrayReference options) {
        return new FTEnhancedPlainTextSerializer(runtime);
    }
}
