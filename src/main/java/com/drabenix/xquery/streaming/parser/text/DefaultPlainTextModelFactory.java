/*
 * Supplies the shared pass-through DefaultPlainTextModel as a plain text model factory. It reports
 * that it handles general text, with priority Integer.MAX_VALUE and at most 4 inspected bytes, and
 * it opens its Reader through the inherited default method using the byte-order encoding. Only the
 * single INSTANCE exists, since the constructor is private.
 */
package com.drabenix.xquery.streaming.parser.text;

import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * DefaultPlainTextModelFactory creates instances of {@link DefaultPlainTextModel}.
 */
public class DefaultPlainTextModelFactory extends PlainTextModelFactory {
	
	private static final DefaultPlainTextModelFactory INSTANCE = new DefaultPlainTextModelFactory();
	
	private DefaultPlainTextModelFactory() {}
	
	@Override
	public int getMaximumInspectedBytes() {
		return 4;
	}
	
	@Override
	public TextModel newInstance(final QueryRuntime query, final Object payload) {
		// Each call returns the same shared model and ignores query and payload, which works
		// because that model keeps no per-document state.
		return DefaultPlainTextModel.getInstance();
	}
	
	@Override
	protected int getPriority() {
		return Integer.MAX_VALUE;
	}
	
	@Override
	protected boolean handlesGeneralText() {
		return true;
	}
	
	@Override
	protected Reader apply(final QueryRuntime query, final PropertyAccessor property, final PushbackInputStream input, final String byteOrderEncoding, final Object [] payload) throws IOException {
		return getReaderByDefaultMethod(property, byteOrderEncoding, input);
	}
	
	public static DefaultPlainTextModelFactory getInstance() {
		return INSTANCE;
	}
}
