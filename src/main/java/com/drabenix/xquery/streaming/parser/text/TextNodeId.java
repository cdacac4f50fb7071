/*
 * Node id for plain-text nodes that adds a raw and a normalized character offset to the simple
 * index id. It serializes both offsets after the base fields, and reports type id TEXT_NODE_ID so
 * TextNodeIdFactory handles it. PlainTextParser keeps one mutable instance and resets its index
 * and offsets for each paragraph.
 */
package com.drabenix.xquery.streaming.parser.text;

import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.NativeWriter;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.SimpleNodeId;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class TextNodeId extends SimpleNodeId
{
    private int m_offset;
    private int m_normalized;

    public TextNodeId()
    {
        super();
    }

    public TextNodeId(int index, int offset, int normalized)
    {
        super(index);
        m_offset = offset;
        m_normalized = normalized;
    }

    public TextNodeId(TextNodeId nodeId)
    {
        super(nodeId);
        m_offset = nodeId.m_offset;
        m_normalized = nodeId.m_normalized;
    }

    @Override
    public int getTypeId()
    {
        return TextNodeIdFactory.TEXT_NODE_ID;
    }

    @Override
    public int getSerializedSize()
    {
        // The base size plus 8 bytes: two 4-byte ints for the raw and normalized offsets.
        return super.getSerializedSize() + (2 * 4);
    }

    @Override
    public NodeId assume(final NodeId nodeId)
    {
        // Assuming itself is a no-op. Any other id must be a TextNodeId, or the cast throws
        // ClassCastException after the base fields have already been copied.
        if (nodeId != this)
        {
            super.assume(nodeId);
            final TextNodeId source = (TextNodeId)nodeId;
            m_offset = source.m_offset;
            m_normalized = source.m_normalized;
        }
        return this;
    }

    public NodeId copy()
    {
        return new TextNodeId(this);
    }

    @Override
    public NodeId clear()
    {
        // The offsets are zeroed before the base id is cleared, and the base's return value is
        // passed through.
        m_offset = 0;
        m_normalized = 0;
        return super.clear();
    }

    @Override
    public void write(final Writer writer)
    {
        super.write(writer);
        // The two offsets follow the base fields in this order, and read() expects the same order.
        NativeWriter.writeInt(m_offset, writer);
        NativeWriter.writeInt(m_normalized, writer);
    }

    @Override
    public void read(final Reader reader)
    {
        super.read(reader);
        try
        {
            // Each int is built from two reader.read() calls, with the first char as the high 16
            // bits. Example: chars 0x0001 then 0x0002 give 65538.
            m_offset = reader.read() << 16 | reader.read();
            m_normalized = reader.read() << 16 | reader.read();
        }
        catch (IOException e)
        {
            // The IOException is wrapped because this override cannot throw checked exceptions.
            throw new java.io.UncheckedIOException(e);
        }
    }

    public void writeExternal(UnsyncStringBuffer buffer)
    {
        // Writes the offsets as `offset:normalized`, for example `120:118`.
        buffer.append(m_offset);
        buffer.append(':');
        buffer.append(m_normalized);
    }

    public final int getOffset()
    {
        return m_offset;
    }

    public final int getNormalizedOffset()
    {
        return m_normalized;
    }

    public final void setOffset(int offset, int normalizedOffset)
    {
        m_offset = offset;
        m_normalized = normalizedOffset;
    }

}
