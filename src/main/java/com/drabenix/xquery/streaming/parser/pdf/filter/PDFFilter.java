/*
 * Base type for PDF stream decoders: each subclass fixes its type code through the constructor, is
 * compares a code against it, and decode writes the decoded bytes of one stream to the output,
 * given that stream's parameter dictionary.
 */
package com.drabenix.xquery.streaming.parser.pdf.filter;

import com.drabenix.xquery.streaming.parser.pdf.PDFDictionary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class PDFFilter {
	protected PDFFilter(int type) {
		m_type = type;
	}

	/**
	 * The test is exact equality, not a bit test, so a value combining several of the flag
	 * constants never matches.
	 */
	public boolean is(int type) {
		return type == m_type;
	}

	public abstract void decode(InputStream inputStream, OutputStream ouputStrem, PDFDictionary parms) throws IOException;

	protected int m_type;

	public static final int TYPE_ASCIIHEXDECODE    = 0;           // AHx                (Default)
	public static final int TYPE_ASCII85DECODE     = 1;           // A85
	public static final int TYPE_LZWDECODE         = 1 << 1;      // LZW
	public static final int TYPE_FLATDECODE        = 1 << 2;      // Fl                 (Default)
	public static final int TYPE_RUNLENGTHDECODE   = 1 << 3;      // RL
	public static final int TYPE_CCITTFAXDECODE    = 1 << 4;      // CCF
	public static final int TYPE_JBIG2DECODE       = 1 << 5;      // JBIG2
	public static final int TYPE_DCTDECODE         = 1 << 6;      // DCT
	public static final int TYPE_JPXDECODE         = 1 << 7;      // JPX
	public static final int TYPE_CRYPT             = 1 << 8;      // Crypt              (Default)
}
