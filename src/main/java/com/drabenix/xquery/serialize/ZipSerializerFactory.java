/*
 * Hands out one shared factory that builds a new ZipSerializer on each call, passing the content
 * type and an empty string.
 */
package com.drabenix.xquery.serialize;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

public class ZipSerializerFactory extends SerializerFactory {
	private final static ZipSerializerFactory INSTANCE = new ZipSerializerFactory() ;
	
	private ZipSerializerFactory() {
		super() ;
	}
	
	@Override
	public final Serializer newSerializer(QueryRuntime engine, CharArrayReference contentType) {
		// The engine argument is not used.
		return new ZipSerializer(contentType, "") ;
	}

	public static ZipSerializerFactory getInstance() {
		return INSTANCE ;
	}

}
