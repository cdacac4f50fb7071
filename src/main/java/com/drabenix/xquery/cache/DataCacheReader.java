/*
 * Copies each character read through the wrapped reader into pooled 4096-char blocks from the
 * provider's char allocator, so the provider receives the whole text. Up to 16 blocks are held,
 * and once every slot is filled they are passed to the provider's flush and released before
 * another block is taken. End of stream or close passes on what remains, and a null handle turns
 * copying off.
 */
package com.drabenix.xquery.cache;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.CharBufferAllocator;

import java.io.IOException;
import java.io.Reader;

public class DataCacheReader<Handle extends CacheHandle> extends CacheReader {
	
	private final DataCacheProvider<Handle> m_cache;
	private final Handle m_handle;
	private final CharBufferAllocator m_charAllocator;
	private final Buffer[] m_buffers;
	/**
	 * Number of blocks held in m_buffers; the last one is the block being filled.
	 */
	private int m_accumulated;
	private char[] m_chars;
	private int m_offset;
	private int m_end;
	private boolean m_isValid;
	/**
	 * Set by a final flush so a repeated end of stream or close passes nothing on again; a partial
	 * flush clears it.
	 */
	private boolean m_isComplete;
	
	private static final int BLOCK_SIZE = 4096;
	/**
	 * At most 16 × 4096 = 65536 chars are held before a forced flush.
	 */
	private static final int ALLOCATION_BLOCK = 16;
	
	/**
	 * Wraps the given reader so that what is read is also written to the cache.
	 */
	public DataCacheReader(DataCacheProvider<Handle> cache, Handle handle, Reader reader, CharArrayReference toCache) {
		super(reader);
		
		m_cache = cache;
		m_handle = handle;
		m_charAllocator = m_cache.getCharBufferAllocator();
		// Without a handle nothing is copied and m_buffers stays null.
		m_isValid = (m_handle != null);
		if (m_isValid) {
			m_buffers = new Buffer[ALLOCATION_BLOCK];
			allocate();
			
			// Seeds the blocks with in-memory content before any read, in 4096-char slices; 10000
			// chars fill 4096, 4096, then 1808 of a third block.
			int length = Strings.lengthOf(toCache);
			if (length > 0) {
				char[] array = toCache.getArray();
				int offset = toCache.getOffset();
				int read = 0;
				while (read < length) {
					int available = Math.min(length - read, BLOCK_SIZE);
					System.arraycopy(array, offset, m_chars, m_offset, available);
					offset += available;
					read += available;
					// Only a full slice takes a new block, so a length that is an exact multiple
					// of 4096 ends on an empty fresh block.
					if (available == BLOCK_SIZE) {
						allocate();
					}
					else {
						// The fill mark is measured from the new block's own offset, where the copy
						// above also writes.
						m_offset += available;
					}
				}
			}
		}
		else {
			m_buffers = null;
		}
	}

	/**
	 * Read a single character.
	 * @return The character read, or -1 if the end of the stream has been reached.
	 */
	public int read() throws IOException {
		int value = super.read();
		// End of stream hands every held block to the provider as the final flush.
		if (value < 0) {
			flush(true);
		}
		else if (m_isValid) {
			m_chars[m_offset] = (char) value;
			m_offset += 1;
			if (m_offset == m_end) {
				buffer();
			}
		}
		return value;
	}
	
	public int read(char[] buffer) throws IOException {
		int read = super.read(buffer);
		if (read < 0) {
			flush(true);
		}
		else if (m_isValid) {
			int available = m_end - m_offset;
			// The chars read overflow the room left: top off the current block, then spread the
			// rest over new blocks; with 100 free and 5000 read that is 100, 4096, then 804.
			if (available < read) {
				System.arraycopy(buffer, 0, m_chars, m_offset, available);
				m_offset += available;
				allocate();
				int written = read - available;
				while (written > 0) {
					available = Math.min(written, m_end - m_offset);
					System.arraycopy(buffer, read - written, m_chars, m_offset, available);
					m_offset += available;
					written -= available;
					if (m_offset == m_end) {
						allocate();
					}
				}
			}
			else {
				System.arraycopy(buffer, 0, m_chars, m_offset, read);
				m_offset += read;
			}
		}
		return read;
	}
	
	public int read(char[] buffer, int position, int length) throws IOException {
		int read = super.read(buffer, position, length);
		if (read < 0) {
			flush(true);
		}
		else if (m_isValid) {
			int available = m_end - m_offset;
			if (available < read) {
				System.arraycopy(buffer, position, m_chars, m_offset, available);
				m_offset += available;
				allocate();
				int written = read - available;
				while (written > 0) {
					available = Math.min(written, m_end - m_offset);
					System.arraycopy(buffer, position + read - written, m_chars, m_offset, available);
					m_offset += available;
					written -= available;
					if (m_offset == m_end) {
						allocate();
					}
				}
			}
			else {
				System.arraycopy(buffer, position, m_chars, m_offset, read);
				m_offset += read;
			}
		}
		return read;
	}
	
	public void close() throws IOException {
		try {
			try {
				// The flush runs before the handle is released, and the nested finally blocks
				// still release the handle and close the wrapped reader if an earlier step throws.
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
		// Returns held blocks to the allocator without passing them to the provider, then releases
		// and invalidates the handle; clearing m_isValid first makes this run once.
		if (m_isValid) {
			m_isValid = false;
			for (int i=0; i<m_accumulated; ++i) {
				m_charAllocator.release(m_buffers[i]);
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
		// With all 16 slots taken, the held blocks go to the provider first, which frees the
		// slots.
		if (m_accumulated == m_buffers.length) {
			flush(false);
		}
		Buffer buffer = m_charAllocator.acquire(BLOCK_SIZE);
		m_buffers[m_accumulated] = buffer;
		m_accumulated += 1;
		m_chars = buffer.getArray();
		m_offset = buffer.getOffset();
		m_end = m_offset + BLOCK_SIZE;
	}
	
	private void flush(boolean isComplete) {
		if (!isComplete || !m_isComplete) {
			m_isComplete = isComplete;
			for(int i=0; i<m_accumulated; ++i) {
				Buffer buffer = m_buffers[i];
				// Every block but the last is full; the last counts only what was written, so 5000
				// chars give 4096 and 904.
				int available = (i + 1 == m_accumulated) ? m_offset - buffer.getOffset() : BLOCK_SIZE;
				m_cache.flush(m_handle, buffer, available);
				buffer.release();
			}
			m_accumulated = 0;
		}
	}
}
