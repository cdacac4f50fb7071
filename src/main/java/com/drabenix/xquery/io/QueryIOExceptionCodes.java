/*
 * Exposes selected error codes as constants by building a throwaway exception through each factory
 * and reading back its code, so each constant follows the string that factory uses; the null and
 * empty arguments only fill parameters.
 */
package com.drabenix.xquery.io;

public interface QueryIOExceptionCodes {
	static public final String UNKNOWN_HOST = QueryIOException.unknownHost("")
			.getCode();
	static public final String URI_NOT_LOADED = QueryIOException
			.uriNotLoaded(null, "").getCode();
	static public final String DOC_UNAVAILABLE = QueryIOException
			.docUnavailable(null, "").getCode();
	static public final String CONNECTION_FAILURE = QueryIOException
			.connectionFailure(null, "").getCode();
	static public final String SOCKET_TIMEOUT = QueryIOException.socketTimeout(
			null, "").getCode();
	static public final String CONTENT_TYPE_NOT_SUPPORTED = QueryIOException
			.contentTypeNotSupported(null, "").getCode();
}
