/*
 * Singleton factory that registers the "text" id type under TEXT_NODE_ID when the class
 * initializes. It creates UniqueIds for that type and reads and writes their TextNodeId payloads
 * from character streams.
 */
package com.drabenix.xquery.streaming.parser.text;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.uniqueids.UniqueIdFactory;
import com.drabenix.xml.types.uniqueids.UniqueIdTypes;

import java.io.Reader;
import java.io.Writer;

public class TextNodeIdFactory extends UniqueIdFactory
{
    /**
     * Declared before the static block, so INSTANCE is already set when the block registers
     * getInstance().
     */
    private static final TextNodeIdFactory INSTANCE = new TextNodeIdFactory();
    public static final int TEXT_NODE_ID = 3;

    /**
     * Runs once, on first initialization of this class; until then neither the name nor the
     * factory is registered.
     */
    static
    {
        UniqueIdTypes.register("text", TEXT_NODE_ID);
        UniqueIdFactory.register(TextNodeIdFactory.getInstance());
    }

    private TextNodeIdFactory()
    {
    }

    public final int getTypeId()
    {
        // The type id TextNodeId writes, so register() files this factory where lookup() finds it.
        return TEXT_NODE_ID;
    }

    public final UniqueId create()
    {
        return new UniqueId();
    }

    public final UniqueId create(CharArrayReference typeName)
    {
        return new UniqueId(typeName);
    }

    public final UniqueId readUniqueId(final Reader stream)
    {
        // The unique id gets no type name; only its node id is restored from the stream.
        final UniqueId uniqueId = new UniqueId(CharArrayReference.NULL_REFERENCE);
        final TextNodeId nodeId = new TextNodeId();
        nodeId.read(stream);
        uniqueId.setUniqueId(nodeId);
        return uniqueId;
    }

    @Override
    public final NodeId readNodeId(Reader fileStream)
    {
        final TextNodeId nodeId = new TextNodeId();
        nodeId.read(fileStream);
        return nodeId;
    }

    public final void write(final UniqueId uniqueId, final Writer stream)
    {
        // The unique id must carry a TextNodeId; any other node id type fails the cast.
        assert uniqueId != null;
        assert stream != null;

        ((TextNodeId)uniqueId.getUniqueId()).write(stream);
    }

    public static TextNodeIdFactory getInstance()
    {
        return INSTANCE;
    }

}
