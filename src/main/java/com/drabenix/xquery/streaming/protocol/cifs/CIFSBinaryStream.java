/*
 * Adapts a share-folder file read through ECIFSProvider into an InputStream by buffering it in
 * 4096-byte chunks. Both read methods share m_chunk, m_readIndex and m_total: bytes are served
 * from the chunk until m_readIndex reaches m_total, then the next chunk is requested from the
 * provider, and a count of zero or less means end of file. Closing the stream closes the provider.
 */
package com.drabenix.xquery.streaming.protocol.cifs;

import java.io.IOException;
import java.io.InputStream;

public class CIFSBinaryStream extends InputStream
{

	private byte[] m_chunk = new byte[CHUNK_SIZE];
	private ECIFSProvider m_ECIFSProvider;
	/**
	 * m_readIndex is the next unread position in m_chunk and m_total the number of valid bytes in
	 * it; both start at 0 so the first read fetches a chunk.
	 */
	private int m_readIndex = 0;
	private int m_total = 0;
	private static final int CHUNK_SIZE = 4096;

	public CIFSBinaryStream(ECIFSProvider a_ECIFSProvider)
	{
		this.m_ECIFSProvider = a_ECIFSProvider;
	}

	@Override
	public final int read() throws IOException
	{

		int byteToReturn;

		byteToReturn = -1;

		// A new chunk is fetched only once the current one is used up; if the provider returns
		// zero or less, byteToReturn stays -1.
		if (this.m_readIndex == this.m_total)
		{
			this.m_readIndex = 0;
			this.m_total = this.m_ECIFSProvider.readShareFolderFile(this.m_chunk, CHUNK_SIZE);

		}

		if (this.m_total > 0)
		{
			byteToReturn = this.m_chunk[this.m_readIndex] & 0xFF;
			this.m_readIndex++;

		}

		return byteToReturn;
	}

	@Override
	public final int read(final byte[] a_buffer, final int a_offset, final int a_length) throws IOException
	{
		int l_bytesRead;
		int l_remainingBytes;
		int l_entryDataBytesRemainingInChunk;
		int l_bytesToCopy;

		l_bytesRead = 0;
		if (this.m_readIndex == this.m_total)
		{
			this.m_readIndex = 0;
			this.m_total = this.m_ECIFSProvider.readShareFolderFile(this.m_chunk, CHUNK_SIZE);
		}
		if (this.m_total > 0)
		{
			l_entryDataBytesRemainingInChunk = this.m_total - this.m_readIndex;
			// Example: with m_total 4096, m_readIndex 4000 and a_length 200, 96 bytes come from
			// this chunk and the loop copies 104 from the next one, leaving m_readIndex at 104.
			if (l_entryDataBytesRemainingInChunk < a_length)
			{
				l_bytesRead = l_entryDataBytesRemainingInChunk;
				System.arraycopy(this.m_chunk, this.m_readIndex, a_buffer, a_offset, l_bytesRead);
				// Fetch further chunks until the request is filled or the file ends
				while (l_bytesRead < a_length)
				{
					this.m_readIndex = 0;
					this.m_total = this.m_ECIFSProvider.readShareFolderFile(this.m_chunk, CHUNK_SIZE);
					if (this.m_total <= 0)
					{
						break;
					}

					l_remainingBytes = a_length - l_bytesRead;
					l_bytesToCopy = this.m_total < l_remainingBytes ? this.m_total : l_remainingBytes;
					System.arraycopy(this.m_chunk, 0, a_buffer, a_offset + l_bytesRead, l_bytesToCopy);
					// Bytes past l_bytesToCopy stay in the chunk for the next read.
					this.m_readIndex += l_bytesToCopy;
					l_bytesRead += l_bytesToCopy;
				}
			}
			else
			{
				l_bytesRead = a_length;
				System.arraycopy(this.m_chunk, this.m_readIndex, a_buffer, a_offset, l_bytesRead);
				this.m_readIndex += a_length;
			}
		}
		// When no bytes were copied, the caller is told the stream has ended.
		if (l_bytesRead == 0)
		{
			return -1;
		}
		return l_bytesRead;
	}

	@Override
	public void close() throws IOException
	{
		this.m_ECIFSProvider.close();

	}

}
