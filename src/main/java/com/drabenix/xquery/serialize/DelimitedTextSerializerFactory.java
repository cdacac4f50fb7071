/*
 * Singleton factory for delimited-text serializers. newSerializer builds one for the given runtime
 * and content type. getDefaultConfiguration writes the default options as elements into a caller's
 * output sequence.
 */
package com.drabenix.xquery.serialize;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryRuntime;

public class DelimitedTextSerializerFactory extends SerializerFactory
    {
    private static final DelimitedTextSerializerFactory INSTANCE = new DelimitedTextSerializerFactory();
    
    private DelimitedTextSerializerFactory()
        {
        }
    
    @Override
    public Serializer newSerializer(QueryRuntime queryRuntime, CharArrayReference contentType)
        {
        return new DelimitedTextSerializer(queryRuntime, contentType);
        }
    
    @Override
    public void getDefaultConfiguration(QueryRuntime queryRuntime, OutputSequence outputSequence, CharArrayReference contentType) throws TLException
        {
        QNameTable nameTable = queryRuntime.getNameTable();
        // Positions start at 1 because of the pre-increment, and each stored item takes the next
        // one.
        int position = 0;

        // <configuration>
        QName configuration = nameTable.get(null, "configuration");
        // The configuration root at level 0 and the option element at level 1 are stored as
        // incomplete; only the text at level 2 is marked complete.
        outputSequence.storeElement(++position, null, configuration, 0, null, false);
        
        //   <include-column-headers>true</include-column-headers>
        QName includeColumnHeader = nameTable.add(DelimitedTextSerializer.INCLUDE_COLUMN_HEADERS);
        outputSequence.storeElement(++position, null, includeColumnHeader, 1, null, false);
        // Writes true, the same as the serializer's own default of including column headers.
        outputSequence.storeText(++position, XSBoolean.TRUE, 2, true);
        }
    
    public static DelimitedTextSerializerFactory getInstance()
        {
        return INSTANCE; 
        }
    }
