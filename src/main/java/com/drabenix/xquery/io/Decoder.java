/*
 * Reads a stream in fixed-size units chosen by encoding name: two bytes for UTF-16, four for the
 * UCS4 orders and one otherwise. Each unit's raw bytes are appended to a ByteChain. decode turns
 * the unit currently in the buffer into one char by combining two of its bytes according to the
 * byte order, so it depends on a preceding read having filled the buffer.
 */
package com.drabenix.xquery.io;

import java.io.IOException;
import java.io.InputStream;

class Decoder {
  private final ByteChain m_byteChain;
  private final byte[] m_byteBuffer;
  private final InputStream m_inputStream;
  private final int m_encoding;

  private static final int UTF16_LE=0;
  private static final int UTF16_BE=1;
  private static final int UCS4_2143=2;
  private static final int UCS4_3412=3;
  private static final int UCS4_BE=4;
  private static final int UCS4_LE=5;
  private static final int UTF8=6;


  public Decoder(InputStream inputStream,String encoding) {
    m_inputStream=inputStream;
    m_encoding=getEncoding(encoding);
    m_byteChain=new ByteChain();
    m_byteBuffer=setByteBuffer();
  }

  public boolean read() throws java.io.IOException {
    // Returns true only when a whole unit arrived. A short read still adds its bytes to the chain
    // but reports false, as end of stream does.
    int nbytes=m_inputStream.read(m_byteBuffer);
    if (nbytes!=-1) {
	m_byteChain.addBytes(m_byteBuffer,nbytes);
	return (nbytes==m_byteBuffer.length);
    } else {
	return false;
    }
  }

  public final ByteChain getByteChain() {
    return m_byteChain;
  }

  private static int getEncoding(String encoding) {
    // Any other name, UTF-8 included, maps to single-byte units.
    if (encoding.equals("UTF-16LE")) return UTF16_LE;
    else if (encoding.equals("UTF-16BE")) return UTF16_BE;
    else if (encoding.equals("UCS4-2143")) return UCS4_2143;
    else if (encoding.equals("UCS4-3412")) return UCS4_3412;
    else if (encoding.equals("UCS4-BE")) return UCS4_BE;
    else if (encoding.equals("UCS4-LE")) return UCS4_LE;
    else return UTF8;
  }

  private byte[] setByteBuffer() {
    switch(m_encoding) {
	case UTF16_LE:
	case UTF16_BE: return new byte[2];
	case UCS4_2143:
	case UCS4_3412:
	case UCS4_BE:
	case UCS4_LE:  return new byte[4];
      	case UTF8: return new byte[1];
    }
    return new byte[1];
  }

  public char decode() {
    switch(m_encoding) {
	case UTF16_LE:
	// Only the low 16 bits are kept; for UCS4 little-endian those are bytes 1 and 0, so 0x41 0x00
	// 0x00 0x00 decodes to 'A'.
	case UCS4_LE:  return (char) ((m_byteBuffer[1]<<8)|(m_byteBuffer[0]&0xFF));
	case UTF16_BE: 
	case UCS4_3412: return (char) ((m_byteBuffer[0]<<8)|(m_byteBuffer[1]&0xFF));
	case UCS4_2143: return (char) ((m_byteBuffer[3]<<8)|(m_byteBuffer[2]&0xFF));
	case UCS4_BE: return (char) ((m_byteBuffer[2]<<8)|(m_byteBuffer[3]&0xFF));
    }
    return (char) (m_byteBuffer[0]);
  }

}
