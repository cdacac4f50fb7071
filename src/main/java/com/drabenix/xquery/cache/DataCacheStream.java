/*
 * Mirrors every byte read from the wrapped stream into pooled 4096-byte blocks drawn from the
 * provider's byte allocator, so the provider can store the full content. The blocks gather in a
 * 16-entry array; when it is full they go to the provider's flush and are released, and then a
 * fresh block is acquired. Reaching end of stream or closing hands over the remainder once, while
 * a missing handle disables copying entirely.
 */
package com.drabenix.xquery.cache;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteBufferReference;
import com.drabenix.util.buffer.ByteBufferAllocator;

import java.io.IOException;
import java.io.InputStream;

public class DataCacheStream<Handle extends CacheHandle> extends CacheInputStream {
	
	private final DataCacheProvider<Handle> m_cache;
	private final Handle m_handle;
	private final ByteBufferAllocator m_byteAllocator;
	private final ByteBufferReference[] m_buffers;
	/**
	 * How many blocks m_buffers holds; the newest one is still being written.
	 */
	private int m_accumulated;
	private byte[] m_bytes;
	private int m_offset;
	private int m_end;
	private boolean m_isValid;
	/**
	 * Records that the final flush happened, so later end-of-stream reads or close add nothing; a
	 * partial flush resets it.
	 */
	private boolean m_isComplete;
	
	private static final int BLOCK_SIZE = 4096;
	/**
	 * Caps held data at 16 × 4096 = 65536 bytes before the blocks must be flushed.
	 */
	private static final int ALLOCATION_BLOCK = 16;
	
	/**
	 * Wraps the given stream so that what is read is also written to the cache.
	 */
	public DataCacheStream(DataCacheProvider<Handle> cache, Handle handle, InputStream stream, ByteArrayReference toCache) {
		super(stream);
		
		m_cache = cache;
		m_handle = handle;
		m_byteAllocator = m_cache.getByteBufferAllocator();
		// A null handle means no copying, so no block array is created.
		m_isValid = (m_handle != null);
		if (m_isValid) {
			m_buffers = new ByteBufferReference[ALLOCATION_BLOCK];
			allocate();
			
			// Copies already-loaded bytes into blocks first, one 4096-byte slice at a time; 9000
			// bytes become 4096, 4096 and 808.
			int length = (toCache != null) ? toCache.getLength() : 0;
			if (length > 0) {
				assert toCache != null : "If null, then length would have been zero.";
				byte[] array = toCache.getArray();
				int offset = toCache.getOffset();
				int read = 0;
				while (read < length) {
					int available = Math.min(length - read, BLOCK_SIZE);
					System.arraycopy(array, offset, m_bytes, m_offset, available);
					offset += available;
					read += available;
					// A new block follows only a full slice, so 8192 bytes leave a third, empty
					// block behind.
					if (available == BLOCK_SIZE) {
						allocate();
					}
					else {
						// The fill mark advances from the block's own offset, where the copy
						// above began.
						m_offset += available;
					}
				}
			}
		}
		else {
			m_buffers = null;
		}
	}
	
	public int read() throws IOException {
		int value = super.read();
		// On end of stream the remaining blocks go to the provider as the final flush.
		if (value < 0) {
			flush(true);
		}
		else if (m_isValid) {
			m_bytes[m_offset] = (byte) value;
			m_offset += 1;
			if (m_offset == m_end) {
				buffer();
			}
		}
		return value;
	}
	
	public int read(byte[] buffer) throws IOException {
		int read = super.read(buffer);
		if (read < 0) {
			flush(true);
		}
		else if (m_isValid) {
			int available = m_end - m_offset;
			// More bytes arrived than fit: finish the current block, then continue in new blocks;
			// 10 free and 4200 read give 10, then 4096, then 94.
			if (available < read) {
				System.arraycopy(buffer, 0, m_bytes, m_offset, available);
				m_offset += available;
				allocate();
				int written = read - available;
				while (written > 0) {
					available = Math.min(written, m_end - m_offset);
					System.arraycopy(buffer, read - written, m_bytes, m_offset, available);
					m_offset += available;
					written -= available;
					if (m_offset == m_end) {
						allocate();
					}
				}
			}
			else {
				System.arraycopy(buffer, 0, m_bytes, m_offset, read);
				m_offset += read;
			}
		}
		return read;
	}
	
	public int read(byte[] buffer, int position, int length) throws IOException {
		int read = super.read(buffer, position, length);
		if (read < 0) {
			flush(true);
		}
		else if (m_isValid) {
			int available = m_end - m_offset;
			if (available < read) {
				System.arraycopy(buffer, position, m_bytes, m_offset, available);
				m_offset += available;
				allocate();
				int written = read - available;
				while (written > 0) {
					available = Math.min(written, m_end - m_offset);
					System.arraycopy(buffer, position + read - written, m_bytes, m_offset, available);
					m_offset += available;
					written -= available;
					if (m_offset == m_end) {
						allocate();
					}
				}
			}
			else {
				System.arraycopy(buffer, position, m_bytes, m_offset, read);
				m_offset += read;
			}
		}
		return read;
	}
	
	public void close() throws IOException {
		// Flush precedes handle release; the finally blocks make sure the handle is released and
		// the wrapped stream is closed even when flushing throws.
		try {
			try {
				flush(true);
			}
			finally {
				m_cache.release(m_handle, true);
			}
		}
		finally {
			super.close();
		}
	}

	protected void invalidateImpl() {
		// Gives the blocks back to the allocator unflushed, then releases and invalidates the
		// handle; m_isValid is cleared first so this happens only once.
		if (m_isValid) {
			m_isValid = false;
			for (int i=0; i<m_accumulated; ++i) {
				m_byteAllocator.release(m_buffers[i]);
				m_buffers[i] = null;
			}
			m_accumulated = 0;
			m_cache.release(m_handle, true);
			m_cache.invalidate(m_handle);
		}
	}

	private void buffer() {
		if (m_accumulated == m_buffers.length) {
			flush(false);
		}
		allocate();
	}
	
	private void allocate() {
		// Once all 16 entries hold blocks, they are flushed to the provider before the next block
		// is acquired.
		if (m_accumulated == m_buffers.length) {
			flush(false);
		}
		ByteBufferReference buffer = m_byteAllocator.acquire(BLOCK_SIZE);
		m_buffers[m_accumulated] = buffer;
		m_accumulated += 1;
		m_bytes = buffer.getArray();
		m_offset = buffer.getOffset();
		m_end = m_offset + BLOCK_SIZE;
	}
	
	private void flush(boolean isComplete) {
		if (!isComplete || !m_isComplete) {
			m_isComplete = isComplete;
			for(int i=0; i<m_accumulated; ++i) {
				ByteBufferReference buffer = m_buffers[i];
				// Earlier blocks are always full; the last reports its written length, so 4200
				// bytes flush as 4096 and 104.
				int available = (i + 1 == m_accumulated) ? m_offset - buffer.getOffset() : BLOCK_SIZE;
				m_cache.flush(m_handle, buffer, available);
				buffer.release();
			}
			m_accumulated = 0;
		}
	}
}
