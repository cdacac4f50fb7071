package com.drabenix.xquery.streaming.parser.pdf.filter;

import com.drabenix.xquery.streaming.parser.pdf.PDFDictionary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;

/**
 * This implemenation will be used to handle PDF pages decoded by flate.
 */
public class PDFFlatDecodeFilter extends PDFFilter {
	PDFFlatDecodeFilter ( ) {
		super(PDFFilter.TYPE_FLATDECODE);
	}

	@Override
	public void decode(
		InputStream inputStream, OutputStream outputStream,
		PDFDictionary parms
	) throws IOException {
		assert inputStream != null  : "PDFFlatDecodeFilter::decode(): inputStream is null.";
		assert outputStream != null : "PDFFlatDecodeFilter::decode(): outputStream is null.";

		// There may be some parameters to be referred to. However,
		// it is not implemented now.
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		int offset = 0;

		// Reads until the inflater reports end of stream; the decode parameters are ignored, so no
		// predictor is applied to the inflated bytes.
		InputStream  zipInputStream = new InflaterInputStream(inputStream);
		while ((offset = zipInputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, offset);
		}
		// Flushes but does not close either stream; the caller keeps ownership of both.
		outputStream.flush();
	}

	private static final int DEFAULT_BUFFER_SIZE = 4096;
}
