/*
 * Gathers the binary content that an InputSequence pushes out into this byte buffer. An inner
 * output sequence does the gathering, and its storeBinary appends each chunk. convert clears the
 * buffer first, so a second call replaces the bytes instead of adding to them.
 */
package com.drabenix.xquery.io.binary;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncByteBuffer;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.io.InputSequence;

public class BinaryConverter extends UnsyncByteBuffer {

	private final OutputSequence m_outputSequence = new AbstractOutputSequence()
	{
		// The name table is null, so this sink offers no name lookup to the source.
		public final QNameTable getNameTable() { return null; }
		public final void storeBinary(int nodeId, CharArrayReference contentType, byte[] buffer, int offset, int length, int depth, boolean complete)
		{
			// Only the bytes between offset and offset plus length are appended; node id, content type,
			// depth and complete flag are ignored.
			BinaryConverter.this.append(buffer, offset, length);
		}
	};

	public BinaryConverter(InputSequence source) throws TLException
	{
		this();
		convert(source);
	}

	public BinaryConverter()
	{
		super();
	}

	public final void convert(InputSequence source) throws TLException
	{
		clear();
		source.storeAll(m_outputSequence, 0);
	}

}
