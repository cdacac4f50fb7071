/*
 * Reads a byte stream and produces its Base64 encoding. Raw bytes go into the inherited raw
 * buffer, and coded characters go into the inherited coded buffer. codeMore refills the raw buffer
 * through readMore until a whole three-byte quantum is waiting, then encodes every whole quantum
 * into four characters, with a CRLF inserted each time the line countdown runs out. When the
 * source is exhausted, getLastQuantum encodes the one or two trailing bytes with '=' padding.
 */
package com.drabenix.xquery.io;

import java.io.IOException;
import java.io.InputStream;

public class Base64EncodingInputStream extends AbstractCoderInputStream {
  /**
   * Quanta left before the next CRLF. It is decremented once per quantum, and the CRLF goes in
   * front of the quantum that takes it to zero, so starting from 20 the first line holds 19
   * quanta, or 76 characters.
   */
  private int m_crlfCountDown=20;
  //
  // Bytes per unit of char data
  //
  private static final int BYTES_PER_CODED=78;

  //
  // Bytes per unit of byte data
  //
  private static final int BYTES_PER_RAW=57;

  //
  // Bytes in each coded quantum and in each raw quantum
  //
  private static final int BYTES_PER_CODED_QUANTUM=4;
  private static final int BYTES_PER_RAW_QUANTUM=3;

  //
  // Quanta per chunk
  //
  private static final int QUANTA_PER_CHUNK=100;

  //
  // The Base64 alphabet
  //
  private static final byte[] BASE64_LOOKUP={'A','B','C','D','E','F','G','H',
					     'I','J','K','L','M','N','O','P',
					     'Q','R','S','T','U','V','W','X',
					     'Y','Z','a','b','c','d','e','f',
					     'g','h','i','j','k','l','m','n',
					     'o','p','q','r','s','t','u','v',
					     'w','x','y','z','0','1','2','3',
					     '4','5','6','7','8','9','+','/'};

  //
  // Special symbols in the BASE_64 system
  //
  private static final char PAD_CHAR='=';
  private static final char LINEBREAK_1='\r';
  private static final char LINEBREAK_2='\n';

  private static final int QUANTA_PER_LINE=19;
  
  public Base64EncodingInputStream(java.io.InputStream inputStream) {
    super();
    m_inputStream=inputStream;
    // 57 raw bytes are 19 quanta, which code to 76 characters; the two CRLF characters bring that
    // to 78.
    initialize(Base64EncodingInputStream.BYTES_PER_RAW,
               Base64EncodingInputStream.BYTES_PER_CODED,
               Base64EncodingInputStream.QUANTA_PER_CHUNK);
  }

  public int available() throws java.io.IOException {
    // Adds an estimate for unread source bytes at four characters per three bytes, using integer
    // division, so 10 available bytes count as 13. Line breaks and padding are not counted.
    return super.available()+(m_inputStream.available()
	     *Base64EncodingInputStream.BYTES_PER_CODED_QUANTUM)
	     /Base64EncodingInputStream.BYTES_PER_RAW_QUANTUM;
  }

  protected final boolean codeMore() throws java.io.IOException {
    int i;

    // Both indices are inclusive: m_lastRawIndex is the last consumed byte and m_rawEnd the last
    // valid one, so their difference is the number of bytes still waiting.
    while ((m_rawEnd-m_lastRawIndex)
	   <Base64EncodingInputStream.BYTES_PER_RAW_QUANTUM) {
      //
      // Shift m_raw left to the beginning
      //
      for (i=-1; m_lastRawIndex<m_rawEnd;)
        m_raw[++i]=m_raw[++m_lastRawIndex];

      // After the copy, i is the index of the last kept byte. For example, leftovers at 9 and 10
      // move to 0 and 1, so m_rawEnd becomes 1, and readMore then appends from index 2.
      m_rawEnd=i;
      // At end of input the one or two leftover bytes, if any, are padded instead of being encoded
      // here.
      if (!readMore()) {
	m_allDone=true;
        return getLastQuantum();
      }
    }

    for (i=-1; (m_rawEnd-m_lastRawIndex)
		>=Base64EncodingInputStream.BYTES_PER_RAW_QUANTUM;) {
      if (--m_crlfCountDown == 0) {
	m_coded[++i]=Base64EncodingInputStream.LINEBREAK_1;
	m_coded[++i]=Base64EncodingInputStream.LINEBREAK_2;
	m_crlfCountDown=Base64EncodingInputStream.QUANTA_PER_LINE;
      } 
      // The lookups assume nextRaw yields values from 0 to 255, so every index stays within the
      // 64-entry alphabet.
      int m_workInt = nextRaw();
      int m_workInt1 = nextRaw();
      int m_workInt2 = nextRaw();
      // Splits 24 bits into four 6-bit indices. For example, 77, 97 and 110 give 19, 22, 5 and 46,
      // coded as "TWFu".
      m_coded[++i]=Base64EncodingInputStream.BASE64_LOOKUP[m_workInt>>2];
      m_coded[++i]=Base64EncodingInputStream.BASE64_LOOKUP
	           [(m_workInt&3) << 4 | ( (m_workInt1 & 0xF0) >> 4)];
      m_coded[++i]=Base64EncodingInputStream.BASE64_LOOKUP
	           [(m_workInt1&15) << 2 | ( (m_workInt2 & 0xC0) >> 6)];
      m_coded[++i]=Base64EncodingInputStream.BASE64_LOOKUP[m_workInt2&63];
    }

    // i is the index of the last character written, not a count.
    coded(i);
    return true;
  }

  protected boolean readMore() throws java.io.IOException {
    m_lastRawIndex = -1;
    // Appends after the kept leftover bytes; m_rawEnd then advances by the count read, so it
    // relies on the caller's shift.
    int nIn = m_inputStream.read(m_raw, m_rawEnd+1, m_raw.length-m_rawEnd-1);
    // A zero count is raised as an error rather than retried, so codeMore's refill loop cannot
    // spin without progress.
    switch(nIn) {
      case -1: return false;
      case 0:  throw new java.io.IOException();
    }
    m_rawEnd += nIn;
    return true;
  }
  
  private final boolean getLastQuantum() {
    int i=-1;
    int m_workInt, m_workInt1, m_workInt2;

    if (--m_crlfCountDown == 0) {
      m_coded[++i]=Base64EncodingInputStream.LINEBREAK_1;
      m_coded[++i]=Base64EncodingInputStream.LINEBREAK_2;
    }

    // codeMore calls this only with fewer than three bytes waiting, so the default branch is
    // reached only if that precondition breaks.
    switch (m_rawEnd-m_lastRawIndex) {
    case 0:
	return false;
    // One byte gives two characters and two '=' signs; for example, 77 gives "TQ==".
    case 1:
      m_workInt = nextRaw();
      m_coded[++i]=Base64EncodingInputStream.BASE64_LOOKUP[m_workInt>>2];
      m_coded[++i]=Base64EncodingInputStream.BASE64_LOOKUP[(m_workInt&3)<<4];
      m_coded[++i]=Base64EncodingInputStream.PAD_CHAR;
      break;
    // Two bytes give three characters and one '='; for example, 77 and 97 give "TWE=".
    case 2:
      m_workInt1 = nextRaw();
      m_coded[++i]=Base64EncodingInputStream.BASE64_LOOKUP[m_workInt1>>2];
      m_workInt2 = nextRaw();
      m_coded[++i]=Base64EncodingInputStream.BASE64_LOOKUP
	           [(m_workInt1&3) << 4 | ( (m_workInt2 & 0xF0) >> 4)];
      m_coded[++i]=Base64EncodingInputStream.BASE64_LOOKUP[(m_workInt2&15)<<2];
      break;
    default: throw new RuntimeException("Internal Error ");
    }

    m_coded[++i]=Base64EncodingInputStream.PAD_CHAR;

    coded(i);
    return true;
  }
}
