package com.drabenix.xquery.streaming.parser;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.QueryRuntime;

import java.io.InputStream;

/**
 * This parser adds no elements to the output sequence, ever. It is basically a
 * place holder, one that can be inserted between query pipes where nothing will
 * ever be output anyway.
 */
public class NullParser extends AbstractCompositeParser {

	/** This instance is the default that can always be used. */
	private static final NullParser INSTANCE = new NullParser();

	/**
	 * Basic constructor.
	 */
	private NullParser() {

		super();

	}

	@Override()
	public CharArrayReference getContentType() {

		// Content type is NULL_REFERENCE while the document URI is null. Callers should expect
		// either form of "nothing".
		return CharArrayReference.NULL_REFERENCE;

	}

	@Override()
	public CharArrayReference getDocumentURI() {

		return null;

	}

	/**
	 * Returning false from both next and find means parseNext is never reached for a match, and
	 * the output sequence stays empty.
	 */
	@Override()
	public boolean next(QueryRuntime qr, CharArrayReference uri,
			InputStream stream, PropertyAccessor propertyAccessor,
			StreamingParserOptions options, boolean requested) {

		// null parser never matches
		return false;

	}

	@Override()
	public boolean find(QueryRuntime qr, CharArrayReference uri,
			CharArrayReference paths, InputStream stream,
			PropertyAccessor propertyAccessor, StreamingParserOptions options,
			boolean requested) {

		// null parser never matches
		return false;

	}

	@Override()
	public void parseNext(QueryRuntime qr, CharArrayReference uri,
			OutputSequence os, InputStream stream,
			PropertyAccessor propertyAccessor, StreamingParserOptions options) {

		// null parser never does anything
		return;

	}

	/**
	 * Gets a reference to the shared instance of this object.
	 * 
	 * @return The shared instance.
	 */
	public static NullParser getInstance() {

		// The constructor is private and the parser holds no per-use fields, so this single
		// instance can be shared wherever a no-op parser is needed.
		return INSTANCE;

	}
}
