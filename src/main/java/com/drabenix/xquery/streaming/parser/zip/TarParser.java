/*
 * Handles tar archives within the compound-stream framework: it reports the tar content type and
 * wraps the incoming stream in a TarInputStream that the base class walks entry by entry. The
 * short constructor passes a null model through getTreatAsContentType.
 */
package com.drabenix.xquery.streaming.parser.zip;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;

import java.io.InputStream;

public class TarParser extends CompoundStreamParser {

	public TarParser(final QueryRuntime runtime, final CharArrayReference name) throws TLException {
		this(runtime, name, null);
	}
	public TarParser(final QueryRuntime runtime, final CharArrayReference name, final CharArrayReference model) throws TLException {
		super(runtime, name, getTreatAsContentType(model));
	}

	@Override
	public CharArrayReference getContentType() {
		return ContentType.APPLICATION_X_TAR;
	}

	@Override
	protected CompoundInputStream newInputStream(final InputStream inputStream, final StreamingParserOptions options) {
		// The options are not used because tar entries are always read in sequence.
		return new TarInputStream(inputStream);
	}

}
