package com.drabenix.xquery.io;

import com.drabenix.util.CharArrayReference;

/**
 * In-memory byte cache made of 4096-byte blocks; the write cursor is (m_writePosition,
 * m_writeIndex) and the read cursor is (m_readPosition, m_readIndex).
 */
public class BinaryInputStream extends AbstractInputSequenceStream
{
	//
	//	4K byte buffers
	//

	private byte [] m_buffers[];


	private int m_writePosition;
	private int m_writeIndex;



	private int m_readPosition;
	private int m_readIndex;

	//
	//	4K byte blocks
	//

	private final static int CHUNK_BLOCK_SIZE = 4096;
	/**
	 * Grows the block table by this many slots at a time; the blocks themselves are allocated
	 * lazily.
	 */
	private final static int BLOCK_ALLOCATION_SIZE = 16;

	//--------------------
	//	constructor
	//--------------------

	/**
	 *	create a <code>BinaryInputStream</code> object.
	 */

	public BinaryInputStream ()
	{
		m_buffers = new byte [BLOCK_ALLOCATION_SIZE] [];

		m_buffers [0] = new byte [CHUNK_BLOCK_SIZE];
	}

	//-----------------------------------------
	//	reading
	//-----------------------------------------

	/**
	 *	read the current byte in the stream.
	 *	@return current byte
	 */

	public int read ()
	{
		// A read cursor at the end of a block moves on to the next block before the EOF check.
		if (m_readIndex == CHUNK_BLOCK_SIZE) { m_readPosition ++; m_readIndex = 0; }

		//
		//	are we at EOF?
		//

		if ((m_readPosition > m_writePosition) ||
			 ((m_readPosition == m_writePosition) && (m_readIndex >= m_writeIndex)))
		{
			return (-1);
		}

		// Bytes are returned as unsigned values 0-255, so only EOF reads as -1.
		return (m_buffers [m_readPosition] [m_readIndex ++] & 0xFF);
	}

	//-----------------------------------------
	//	read
	//-----------------------------------------

	public int read (byte [] buffer, int offset, int length)
	{
		if (m_readIndex == CHUNK_BLOCK_SIZE) { m_readPosition ++; m_readIndex = 0; }

		//
		//	are we at EOF?
		//

		if ((m_readPosition > m_writePosition) ||
			 ((m_readPosition == m_writePosition) && (m_readIndex >= m_writeIndex)))
		{
			return (-1);
		}

		//
		//	does the read have to span more than one buffer?
		//

		else if (m_readPosition < m_writePosition)
		{

			//
			//	optimize: read is entirely within first buffer
			//
			//				[[....]]        first buffer
			//		offset [.......]        length
			//

			int readOffset = 0;

			// The whole request fits in the remainder of the current block.
			if ((length - (CHUNK_BLOCK_SIZE - m_readIndex)) <= 0)
			{
				System.arraycopy (m_buffers [m_readPosition], m_readIndex, buffer, offset, length);
				m_readIndex += length;
				readOffset = length;
			}

			//	[[....]]        first buffer
			//	 [.......]        length
			//  ................ filling loop
			//	[[[[....]]]]     last buffer
			//

			else
			{
				readOffset = CHUNK_BLOCK_SIZE - m_readIndex;
				System.arraycopy (m_buffers [m_readPosition], m_readIndex, buffer, offset, readOffset);

				int chunkSize = 0;

				// Copies whole blocks until it reaches the block that is still being written; that
				// block is handled below with its partial length.
				while ((readOffset < length) && (++ m_readPosition < m_writePosition))
				{
					chunkSize = Math.min (CHUNK_BLOCK_SIZE, length - readOffset);
					System.arraycopy (m_buffers [m_readPosition], 0, buffer, offset + readOffset, chunkSize);
					readOffset += chunkSize;
				}


				if (readOffset < length)
				{
					chunkSize = Math.min (m_writeIndex, length - readOffset);
					System.arraycopy (m_buffers [m_readPosition], 0, buffer, offset + readOffset, chunkSize);
					readOffset += chunkSize;
				}

				// A full 4096-byte final copy leaves the index at the block end; the next read
				// moves on to the following block.
				m_readIndex = chunkSize;
			}

			return (readOffset);
		}
		else // Just make sure we don't read past the end of the buffer.
		{
			// The reader is in the block being written, so it stops at m_writeIndex.
			int bytesToRead = Math.min (m_writeIndex - m_readIndex, length);

			System.arraycopy (m_buffers [m_readPosition], m_readIndex, buffer, offset, bytesToRead);

			m_readIndex += bytesToRead;

			return (bytesToRead);
		}
	}


	//-----------------------------------------
	//	add binary chunk
	//-----------------------------------------

	/**
	 *	store binary xml chunk from a buffer.
	 *	@param nodeType Node type, Document, Element
	 *	@param contentType Binary item content type
	 *	@param chunkBuffer Buffer containing binary chunk
	 *	@param chunkOffset Offset into buffer
	 *	@param chunkNchars Length of chunk
	 *	@param depth Node member hierarchy
	 *	@param isTerminal True if event is last from this provider
	 */

	public final void storeBinary (int nodeId, CharArrayReference contentType, byte chunkBuffer [], int chunkOffset, int chunkNchars, int depth, boolean isTerminal)
	{
		// The data overflows the current block: fill it, then spill the rest into following
		// blocks.
		if ((CHUNK_BLOCK_SIZE - m_writeIndex) < chunkNchars)
		{
			System.arraycopy (chunkBuffer, chunkOffset, m_buffers [m_writePosition], m_writeIndex, CHUNK_BLOCK_SIZE - m_writeIndex);

			// Bytes still to place, e.g. with writeIndex 4000 and 300 bytes, 96 fit and 204
			// remain.
			int currentOffset = chunkNchars - (CHUNK_BLOCK_SIZE - m_writeIndex);

			while (currentOffset > 0)
			{
				m_writePosition ++;

				//	Do we need to allocate another block?

				if (m_writePosition == m_buffers.length)
				{
					byte newBuffers [][] = new byte [m_writePosition + BLOCK_ALLOCATION_SIZE] [];

					System.arraycopy (m_buffers, 0, newBuffers, 0, m_writePosition);

					m_buffers = newBuffers;
				}

				// Blocks kept after writeReset are reused instead of reallocated.
				if (m_buffers [m_writePosition] == null)
				{
					m_buffers [m_writePosition] = new byte [CHUNK_BLOCK_SIZE];
				}

				int outputSize = Math.min (currentOffset, CHUNK_BLOCK_SIZE);

				System.arraycopy (chunkBuffer, chunkOffset + chunkNchars - currentOffset, m_buffers [m_writePosition], 0, outputSize);

				currentOffset -= CHUNK_BLOCK_SIZE;
			}

			// currentOffset ends at or below zero, so adding the block size gives the fill of the
			// last block, e.g. 204-4096+4096 = 204.
			m_writeIndex = currentOffset += CHUNK_BLOCK_SIZE;
		}
		else
		{
			System.arraycopy (chunkBuffer, chunkOffset, m_buffers [m_writePosition], m_writeIndex, chunkNchars);

			m_writeIndex += chunkNchars;
		}
	}

	//-----------------------------------------
	//	write reset
	//-----------------------------------------

	/**
	 *	reset the write position state of the cache.
	 */

	public final void writeReset ()
	{
		// The blocks are kept, and the read cursor is not touched; call readReset as well to
		// reread from the start.
		m_writePosition = 0;
		m_writeIndex = 0;
	}

	//-----------------------------------------
	//	read reset
	//-----------------------------------------

	/**
	 *	reset the read position state of the cache.
	 */

	public final void readReset ()
	{
		m_readPosition = 0;
		m_readIndex = 0;
	}

}
