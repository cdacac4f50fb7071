/*
 * Built-in net module that resolves host names to IP address text, and dotted IPv4 addresses back
 * to host names, through java.net.InetAddress. get-host-by-name receives the query runtime as its
 * context. begin gives each get-host-by-address call its own context holding the runtime, the
 * expression text and a four-byte buffer that the address parser fills. Both functions make the
 * result empty on empty input, and they report failures to the runtime before returning an empty
 * result.
 */
package com.drabenix.xquery.module.builtin.net;

import com.drabenix.error.TLException;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.module.BuiltInModule;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * <p>the "net" module
 *
 */
public class NetFunctions extends BuiltInModule
{
	/**
	 * Per-call state that begin creates for get-host-by-address; m_expression is quoted in
	 * argument errors.
	 */
	private static final class GetHostByAddressContext
	{
		public GetHostByAddressContext(QueryRuntime queryRuntime, String expression)
		{
			m_queryRuntime = queryRuntime;
			m_expression = expression;
			m_address = new byte[4];
		}

		private final QueryRuntime m_queryRuntime;
		private final String m_expression;
		private final byte[] m_address;
	}

	private NetFunctions()
	{
		super(MODULE_URI, NetFunctions.class.getResourceAsStream("xquery_modules_net.xml"));
		register("get-host-by-name", BuiltInModule.QUERY_RUNTIME_FACTORY);
	}

	public Object begin(QueryRuntime queryRuntime, String expression, QName name)
		throws TLException
	{
		Object result;
		if(name.getLocalName().equals("get-host-by-address"))
		{
			result = new GetHostByAddressContext(queryRuntime, expression);
		}
		else
		{
			result = super.begin(queryRuntime, expression, name);
		}
		return result;
	}

	public static NetFunctions getInstance()
	{
		return INSTANCE;
	}

	public static XSString getHostByName(Object queryRuntime, XSString result, XSString hostName)
		throws TLException
	{
		assert queryRuntime instanceof QueryRuntime;
		assert result != null;
		assert hostName != null;
		if(hostName.isEmpty())
		{
			result.makeEmpty();
		}
		else
		{
			String host = hostName.toString();
			try
			{
				// An unresolvable name raises UnknownHostException, which is reported as an
				// unknown-host error instead of propagating.
				InetAddress address = InetAddress.getByName(host);
				result.attach(address.getHostAddress());
			}
			catch(UnknownHostException e)
			{
				((QueryRuntime) queryRuntime).error(QueryIOException.unknownHost(host));
				result.makeEmpty();
			}
		}
		return result;
	}

	public static XSString getHostByAddress(Object context, XSString result, XSString address)
		throws TLException
	{
		assert context instanceof GetHostByAddressContext;
		assert result != null;
		assert address != null;
		if(address.isEmpty())
		{
			result.makeEmpty();
		}
		else
		{
			GetHostByAddressContext gc = (GetHostByAddressContext) context;
			// parse the dotted-decimal octets into the context's address buffer
			boolean valid = true;
			int i = 0;
			int o = 0;
			int n = 0;
			int l = address.length();
			while(valid && i < l)
			{
				char c = address.charAt(i);
				if(c == '.')
				{
					if(i > o && n < 3)
					{
						int b = SimpleIntParser.parseInt(address, o, i - o);
						if(b <= 0xFF)
						{
							// The cast keeps the low eight bits, so 200 is stored as -56 and
							// InetAddress reads it back as octet 200.
							gc.m_address[n] = (byte) b;
							++n;
							o = i + 1;
						}
						else
						{
							valid = false;
						}
					}
					else
					{
						valid = false;
					}
				}
				else if(!CharacterClasses.isDecimalDigit(c))
				{
					valid = false;
				}
				++i;
			}
			// Parses the digits after the last dot into slot n; an empty last octet is invalid.
			valid = valid && o < l;
			if(valid)
			{
				int b = SimpleIntParser.parseInt(address, o, l - o);
				if(b <= 0xFF)
				{
					gc.m_address[n] = (byte) b;
				}
				else
				{
					valid = false;
				}
			}
			if(!valid)
			{
				gc.m_queryRuntime.error(
					DynamicException.argumentError(
						address.toString(),
						gc.m_expression,
						"xs:string",
						"regexp: \\d{1,3}(\\.\\d{1,3}){0,3}"));
				result.makeEmpty();
			}
			else
			{
				try
				{
					InetAddress add = InetAddress.getByAddress(gc.m_address);
					// getHostName performs a reverse lookup and returns the address text itself
					// when no name is found.
					result.attach(add.getHostName());
				}
				catch(UnknownHostException e)
				{
					// Should never be reached...
					gc.m_queryRuntime.error(QueryIOException.unknownHost(address.toString()));
					result.makeEmpty();
				}
			}
		}
		return result;
	}

	private static final NetFunctions INSTANCE = new NetFunctions();
	private static final String MODULE_URI = "xquery:modules:net";
}
