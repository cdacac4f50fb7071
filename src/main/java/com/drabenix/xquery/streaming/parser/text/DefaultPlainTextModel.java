package com.drabenix.xquery.streaming.parser.text;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * DefaultPlainTextModel is a simple, no-op TextModel that simply passes the provided data on to the listener as it
 * arrives.
 */
public class DefaultPlainTextModel implements TextModel {
	
	/**
	 * Shared by all callers, which works because the model keeps no state.
	 */
	private static final DefaultPlainTextModel INSTANCE = new DefaultPlainTextModel();
	
	private DefaultPlainTextModel() {}
	
	public void begin() { /* unnecessary */ }
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drabenix.xquery.streaming.parser.text.TextModel#process(com.drabenix.xquery.streaming.parser.text.TextModel.
	 * TextListener, com.drabenix.util.CharArrayReference, boolean)
	 */
	public void process(final TextModel.TextListener listener, final CharArrayReference data, final boolean last)
		throws TLException {
		// Every chunk goes straight through, without paragraph or word events.
		listener.text(data, last);
	}
	
	public boolean usesNestedItems() {
		return false;
	}
	
	public void hint(final TextModel.Hint hint) { /* no-op */ }
	
	public static DefaultPlainTextModel getInstance() {
		return INSTANCE;
	}
}
