package com.drabenix.xquery.streaming.parser;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.streaming.Parser;

import java.util.Collections;
import java.util.Iterator;

/**
 * Base of the single-document parsers: not composite, not iterative, and without properties of
 * its own.
 */
public abstract class AbstractParser implements Parser {
	/**
	 * Not reusable unless a parser says so: a new one is made for each stream.
	 */
	public boolean isReusable() {
		return false;
	}

	/**
	 * A parser answering true must also implement CompositeParser, because AutoParser casts on
	 * this flag.
	 */
	public boolean isComposite() {
		return false;
	}

	public boolean isIterative() {
		return false;
	}

	/**
	 * A parser without properties leaves every value empty.
	 */
	public void getProperty(TypedValue value, QName property) throws TLException {
		value.makeEmpty();
	}

	public Iterator<PropertyDefinition> getProperties() {
		// The iterator is empty, matching getProperty(), which leaves values empty.
		return Collections.emptyIterator();
	}
}
