/*
 * Writer wrapper that escapes each character for a JSON string literal before passing it on. Every
 * write and append overload runs each character through encode. The array, String and CharSequence
 * overloads pass unchanged runs through in one call and insert escape sequences between them.
 */
package com.drabenix.xquery.serialize.json;

import com.drabenix.util.io.DelegatingWriter;

import java.io.IOException;
import java.io.Writer;

public class LiteralWriter extends DelegatingWriter
{
	private final char m_quote;

	/**
	 * @param delegate
	 * @param quoteChar
	 */
	public LiteralWriter(Writer delegate, char quoteChar)
	{
		super(delegate);
		m_quote = quoteChar;
	}

	/**
	 * @param c
	 * @throws IOException  
	 */
	@Override
	public void write(int c) throws IOException
	{ 
		// A single char is written as its escape sequence when encode returns one, otherwise
		// unchanged.
		String encoding = encode((char) c);
		if (encoding != null)
			super.write(encoding);
		else 
			super.write(c);
	}

	/**
	 * @param chars
	 * @throws IOException 
	 */
	@Override
	public void write(char[] chars) throws IOException
	{
		write(chars, 0, chars.length);
	}

	/**
	 * @param chars
	 * @param offset
	 * @param length
	 * @throws IOException 
	 */
	@Override
	public void write(char[] chars, int offset, int length) throws IOException
	{
		// pending marks the start of the unescaped run not yet written; for "a\"b" it writes `a`,
		// then `\"`, then the trailing `b`.
		int pending = offset;
		int limit = offset + length;
		for (int i = offset; i < limit; i++)
		{
			String encoding = encode(chars[i]);
			if (encoding != null)
			{
				// The run before an escaped character is flushed first, so output order matches
				// input order.
				if (pending < i)
					super.write(chars, pending, i-pending);
				pending = i+1;
				super.write(encoding);
			}
		}
		if (pending < limit)
			super.write(chars, pending, limit-pending);
	}

	/** 
	 * @param string
	 * @throws IOException 
	 */
	@Override
	public void write(String string) throws IOException
	{
		write(string, 0, string.length());
	}

	/** 
	 * @param string
	 * @param offset
	 * @param length
	 * @throws IOException
	 */
	@Override
	public void write(String string, int offset, int length) throws IOException
	{
		int pending = offset;
		int limit = offset + length;
		for (int i = offset; i < limit; i++)
		{
			String encoding = encode(string.charAt(i));
			if (encoding != null)
			{
				if (pending < i)
					super.write(string, pending, i-pending);
				pending = i+1;
				super.write(encoding);
			}
		}
		if (pending < limit)
			super.write(string, pending, limit-pending);
	}

	@Override
	public Writer append(CharSequence csq) throws IOException
	{
		return append(csq, 0, csq.length());
	}

	@Override
	public Writer append(CharSequence csq, int start, int end) throws IOException
	{
		int pending = start;
		for (int i = start; i < end; i++)
		{
			String encoding = encode(csq.charAt(i));
			if (encoding != null)
			{
				if (pending < i)
					super.append(csq, pending, i);
				pending = i+1;
				super.write(encoding);
			}
		}
		if (pending < end)
			super.append(csq, pending, end);
		return this;
	}

	@Override
	public Writer append(char c) throws IOException {
		write(c);
		return this;
	}

	// returns the escape sequence for c, or null if c is written as is
	private String encode(char c)
	{
		String result;
		switch (c) 
		{
		case 9: 
			result = "\\t";
			break;
		case 10: 
			result = "\\n";
			break;
		case 13: 
			result = "\\r";
			break;
		case 8: 
			result = "\\b";
			break;
		case 12: 
			result = "\\f";
			break;
		case 34: 
			result = c == m_quote ? "\\\"" : null;
			break;
		case 39: 
			result = c == m_quote ? "\\\'" : null;
			break;
		case 92: 
			result = "\\\\";
			break;
		default: 
			result = (c >= 32 && c <= 0x7F) ? null : "\\u" + pad(Integer.toHexString(c));
			break;
		}
		return result;
	}

	/**  
	 * @param hexString
	 */
	private String pad(String hexString)
	{
		StringBuilder builder = new StringBuilder();
		// Adds zeros up to four digits; a char's hex form is never longer than four, so longer
		// strings need no case.
		switch (hexString.length())
		{
		case 1:
			builder.append("000");
			break;
		case 2:
			builder.append("00");
			break;
		case 3:
			builder.append("0");
			break;
		default:
			break;
		}
		builder.append(hexString);
		return builder.toString();
	}
}
