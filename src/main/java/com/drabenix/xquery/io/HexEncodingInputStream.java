/*
 * Wraps a byte stream and presents it as upper-case hexadecimal text, two coded bytes for each raw
 * byte. codeMore refills the coded buffer from raw bytes held in the inherited fields.
 */
package com.drabenix.xquery.io;

import java.io.IOException;
import java.io.InputStream;

public class HexEncodingInputStream extends AbstractCoderInputStream {

    /**
     * Upper-case hex digits, indexed by the value of a 4-bit nibble.
     */
    private static final byte[] HEX_LOOKUP = {
          '0', '1', '2', '3'
        , '4', '5', '6', '7'
        , '8', '9', 'A', 'B'
        , 'C', 'D', 'E', 'F'};

    private static final int BYTES_PER_CODED = 2;
    private static final int BYTES_PER_RAW = 1;
    private static final int QUANTA_PER_CHUNK = 4 * 1024;

	public HexEncodingInputStream(InputStream source) {
		super();
		m_inputStream = source;
        initialize(BYTES_PER_RAW, BYTES_PER_CODED, QUANTA_PER_CHUNK);
	}
	
	public int available() throws IOException {
		return super.available() + (BYTES_PER_CODED * m_inputStream.available());
	}
	
	protected boolean codeMore() throws IOException {
		boolean result = m_rawEnd != m_lastRawIndex || readMore();
		
		if (result) {
			int xferIndex = -1;
			
			while (m_lastRawIndex < m_rawEnd) {
			    int next = nextRaw();
			    // High nibble first: a raw value of 0x3C gives '3' and then 'C'. Because xferIndex
			    // starts at -1, writes begin at index 0 and coded receives the last index written.
			    m_coded[++xferIndex] = HEX_LOOKUP[next >> 4];
			    m_coded[++xferIndex] = HEX_LOOKUP[next & 0x0F];
			}
			
			coded(xferIndex);
		}
		
		return result;
	}
	
	
}
