package com.drabenix.xml.types;

import com.drabenix.util.io.NativeWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * A node id that is the index of the node in document order.
 */
public class SimpleNodeId extends NodeId
{
	/** The id of the kind, as registered with SimpleUniqueIdFactory. */
	public static final int TYPE_ID = 1;

	/**
	 * These instances are shared; setIndex, assume and clear change them for every holder, so
	 * change only a copy.
	 */
	public static final SimpleNodeId EMPTY = new SimpleNodeId(-1);
	public static final SimpleNodeId ROOT = new SimpleNodeId(0);
	public static final SimpleNodeId MAX = new SimpleNodeId(Integer.MAX_VALUE);

	private int m_index;

	public SimpleNodeId()
	{
		this(-1);
	}

	public SimpleNodeId(int index)
	{
		m_index = index;
	}

	public SimpleNodeId(SimpleNodeId nodeId)
	{
		m_index = nodeId.m_index;
	}

	public int getTypeId()
	{
		return TYPE_ID;
	}

	public int getIndex()
	{
		return m_index;
	}

	public SimpleNodeId setIndex(int index)
	{
		m_index = index;
		return this;
	}

	public int getSerializedSize()
	{
		// Three chars of two bytes each: the type id, then the index written as two chars.
		return 6;
	}

	public NodeId copy()
	{
		return new SimpleNodeId(this);
	}

	public NodeId assume(NodeId nodeId)
	{
		m_index = nodeId.getIndex();
		return this;
	}

	public NodeId getPrevious()
	{
		// The node before ROOT gets index -1, which is empty.
		return new SimpleNodeId(m_index - 1);
	}

	public NodeId clear()
	{
		m_index = -1;
		return this;
	}

	/**
	 * Writes the type id (readers look the factory up by it, then call read()) and the index.
	 */
	public void write(Writer writer)
	{
		try
		{
			// Writer.write(int) writes one char, the low 16 bits of the id.
			writer.write(getTypeId());
		}
		catch (IOException e)
		{
			throw new java.io.UncheckedIOException(e);
		}
		NativeWriter.writeInt(m_index, writer);
	}

	public void read(Reader reader)
	{
		try
		{
			int high = reader.read();
			int low = reader.read();
			if (high < 0 || low < 0)
				throw new java.io.EOFException();
			// The index is rebuilt from two 16-bit chars: high 1 and low 2 give 65538.
			m_index = high << 16 | low;
		}
		catch (IOException e)
		{
			throw new java.io.UncheckedIOException(e);
		}
	}
}
