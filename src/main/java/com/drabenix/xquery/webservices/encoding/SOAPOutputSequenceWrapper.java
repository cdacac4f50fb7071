package com.drabenix.xquery.webservices.encoding;

import com.drabenix.util.io.Base64Encoder;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.framework.OutputSequenceWrapper;

/**
 * Output sequence wrapper for SOAP serializers.  See the base class documentation for
 * the use of this wrapper
 */
public class SOAPOutputSequenceWrapper
	extends OutputSequenceWrapper
{
	/**
	 * Creates a new wrapper that converts binary data into char data in BASE64 encoding.
	 *
     * @param stream A stream to wrap.
     * @param ignoreErrors A flag.
     * @param runtime The QueryRuntime.
     */
    public SOAPOutputSequenceWrapper(OutputSequence stream, boolean ignoreErrors, QueryRuntime runtime)
	{
		// Binary values are written as Base64 text.
		super(stream, new Base64Encoder(), ignoreErrors, runtime);
	}
}
