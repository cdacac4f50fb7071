package com.drabenix.xquery.streaming.parser;

import com.drabenix.error.TLException;
import com.drabenix.xml.parser.io.CharacterIterator;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;
import java.io.Reader;

/**
 * This implementation of the CharacterIterator interface works
 * off of a Reader. It keeps up to OVERRUN previously read
 * characters in front of the newly read data.
 */
public class TextIterator implements CharacterIterator {

	/**
	 * The Reader that characters are read from.
	 */
	private Reader m_reader;
	
	/**
	 * The buffer that characters to return are held in. It is sized
	 * to the passed in size for reads plus OVERRUN.
	 */
	private char[] m_scanBuffer;
	
	/**
	 * The offset into the buffer of where the next character to return
	 * is located.
	 */
	private int m_offset;
	
	/**
	 * The end of the valid characters in the buffer.  This is set to
	 * the number of characters read plus OVERRUN after m_reader.read
	 * has been called.
	 */
	private int m_count;

	/**
	 * This is the maximum look-behind kept across refills. peek distance and backup after a refill
	 * depend on it.
	 */
	private final static int OVERRUN = 16;

	
	/**
	 * This constructor will create an iterator on top of the specified
	 * reader.
	 * 
	 * @param reader The reader to create the iterator on
	 * @param pipeBufferSize The size of the buffer to used.
	 */
	public TextIterator(Reader reader, int pipeBufferSize ) {
		
		super();
		
		m_reader = reader;
		m_scanBuffer = new char[pipeBufferSize + OVERRUN];
		
	}
	
	/**
	 * @see com.drabenix.xml.parser.io.CharacterIterator#hasNext()
	 */
	public boolean hasNext() {
		
		// After end of stream, read returns -1, which sets m_count to OVERRUN-1, so reads may
		// still be attempted again.
		if (m_count >= 0) {

			if (m_offset >= m_count) {
				
				safeUpdate();
				
			}
			
		}
		
		return m_offset < m_count;
		
	}

	
	/**
	 * @see com.drabenix.xml.parser.io.CharacterIterator#next()
	 */
	public char next() throws TLException {
		
		if (m_offset >= m_count) {
			
			update();
			
		}
		
		// 0xFFFF, a Unicode noncharacter, is returned once input is exhausted.
		char result = (char) 0xFFFF;
		
		if (m_offset < m_count) {
			
			result = m_scanBuffer[m_offset];
			m_offset++;
			
		}
		
		return result;
		
	}

	
	/**
	 * @see com.drabenix.xml.parser.io.CharacterIterator#peek(int)
	 */
	public int peek(int distance) throws TLException {
		assert (distance <= OVERRUN);
		
		if ((m_offset + distance) >= m_count) {
			
			int remaining = Math.max(0, m_count - m_offset);
			update();
			// Offset is pulled back over the characters not yet consumed, which update keeps
			// in front of the new data.
			m_offset -= remaining;
			
		}
		
		int result = -1;
		
		if ((m_offset + distance) < m_count) {
			
			result = m_scanBuffer[m_offset + distance];
			
		}
		
		return result;
		
	}

	
	/**
	 * @see com.drabenix.xml.parser.io.CharacterIterator#backup()
	 */
	public void backup() {
		
		assert(m_offset > 0);
		m_offset--;
		
	}
	
	
	private void update() throws TLException {
		
		// Since we are using an overrun system, move the last
		// characters in front of the new data.
		if (m_count > 0) {
			
			// Up to OVERRUN of the most recent characters are kept, and they end right at index
			// OVERRUN. With m_count 40, chars 24..39 move to 0..15.
			int length = Math.min (m_count - OVERRUN, OVERRUN);
			if (length > 0) {
				System.arraycopy(m_scanBuffer, m_count - length, m_scanBuffer, OVERRUN - length, length);
			}
			
		}
		
		try {
			
			// read new data and reset
			m_count = m_reader.read(m_scanBuffer, OVERRUN, m_scanBuffer.length - OVERRUN) + OVERRUN;
			m_offset = OVERRUN;
			
		} catch (IOException ioe) {

			throw QueryIOException.streamError(ioe);			
			
		}
		
	}
	
	
	private void safeUpdate() {
		
		try {
			
			update();
			
		} catch (TLException tle) {
			
			// ignored; hasNext reports no more characters in this case
			
		}
		
	}
	
}
