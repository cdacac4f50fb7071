/*
 * Handles zip archives within the compound-stream framework: it reports the zip content type and
 * builds the ZipInputStream that the base class reads entries from. The stream is built for random
 * access or for sequential reading, depending on the options.
 */
package com.drabenix.xquery.streaming.parser.zip;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.RandomAccessInputStream;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;

import java.io.InputStream;

public class ZipParser extends CompoundStreamParser {

	public ZipParser(final QueryRuntime runtime, final CharArrayReference name) throws TLException {
		this(runtime, name, null);
	}
	public ZipParser(final QueryRuntime runtime, final CharArrayReference name, final CharArrayReference model) throws TLException {
		super(runtime, name, getTreatAsContentType(model));
	}

	@Override
	public CharArrayReference getContentType() {
		return ContentType.APPLICATION_ZIP;
	}

	@Override
	protected ZipInputStream newInputStream(InputStream inputStream, StreamingParserOptions options) {
		// When the options report random access, the stream is cast to RandomAccessInputStream, so
		// the caller must supply one or the cast throws ClassCastException.
		if(options.isRandomAccessCapable()){
			return new ZipInputStream((RandomAccessInputStream)inputStream, true);
		}else{
			return new ZipInputStream(inputStream);
		}
	}

}
