/*
 * Singleton factory whose newSerializer makes a new JSONBridge for the given runtime on each call;
 * the encoding argument is not used.
 */
package com.drabenix.xquery.serialize.json;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.serialize.Serializer;
import com.drabenix.xquery.serialize.SerializerFactory;

public class JSONSerializerFactory extends SerializerFactory
{
	private final static JSONSerializerFactory INSTANCE = new JSONSerializerFactory();

	private JSONSerializerFactory() {}

	/**
	 * @param queryRuntime
	 * @param encoding
	 */
	@Override
	public Serializer newSerializer(QueryRuntime queryRuntime, CharArrayReference encoding) {
		return new JSONBridge(queryRuntime);
	}

	public static JSONSerializerFactory getInstance()
	{
		return INSTANCE;
	}
}
