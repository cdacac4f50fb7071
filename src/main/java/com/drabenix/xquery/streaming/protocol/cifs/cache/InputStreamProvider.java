/*
 * Pairs a way to open an input stream with the property lookup of PropertyAccessor.
 * NULL_STREAM_PROVIDER is a shared instance with no content: its stream is null, its property list
 * is empty, and it empties any value it is asked for.
 */
package com.drabenix.xquery.streaming.protocol.cifs.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;

import java.io.InputStream;
import java.util.Iterator;

public interface InputStreamProvider extends PropertyAccessor {
    InputStream getInputStream() throws Exception;

    /**
     * Callers must check getInputStream for null, because this instance returns no stream.
     */
    InputStreamProvider NULL_STREAM_PROVIDER = new InputStreamProvider() {
        public InputStream getInputStream() throws Exception {
            return null;
        }

        public void getProperty(TypedValue value, QName name) throws TLException {
            value.makeEmpty();
        }

        public Iterator<PropertyDefinition> getProperties() {
            return new ArrayIterator<PropertyDefinition>(new PropertyDefinition[0]);
        }
    };
}
