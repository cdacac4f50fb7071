/*
 * Drives a composite parser over a stream. next() is asked whether another document follows, and
 * parseNext() parses each one into the output, until next() returns false and end() runs.
 */
package com.drabenix.xquery.streaming.parser;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.CompositeParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the parsers that read a concatenation of documents; parsing the whole stream parses
 * each document in turn.
 */
public abstract class AbstractCompositeParser extends AbstractParser implements CompositeParser {
	@Override
	public boolean isComposite() {
		return true;
	}

	public void parse(QueryRuntime runtime, CharArrayReference documentURI, OutputSequence output, InputStream data,
			PropertyAccessor config, StreamingParserOptions options) throws IOException, TLException {
		// first is true only on the initial next() call; an exception from next() or parseNext()
		// means end() is not called.
		for (boolean first = true; next(runtime, documentURI, data, config, options, first); first = false)
			parseNext(runtime, documentURI, output, data, config, options);
		end();
	}

	public void end() {
	}
}
