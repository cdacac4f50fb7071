package com.drabenix.xquery.streaming;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

/**
 * This is an implementation of <code>ParserFactory</code> interface
 * which is used for constructing binary document nodes.
 */
public class BinaryParserFactory extends AbstractParserFactory
{

    /**
     * A new parser is created on every call; only the factory itself is shared.
     */
    public final Parser newParser(QueryRuntime runtime, CharArrayReference uri, CharArrayReference contentType) 
    {
        return new BinaryParser(uri, contentType);
    }

    /**
     * @return an instance of this factory
     */
    public static BinaryParserFactory getInstance()
    {
        return INSTANCE;
    }
    
    private final static BinaryParserFactory INSTANCE=new BinaryParserFactory();
    
    public final static String CONTENT_TYPE = "binary";
    /**
     * Content type for which the parser emits binary nodes with no surrounding document node.
     */
    public final static String CONTENT_TYPE_NO_DOCUMENT = "binary/raw";
}
