/*
 * Turns a stream of XML-style events (elements, attributes, text, comments and processing
 * instructions) into one JSON object per document on a Writer, optionally wrapped in a JSONP
 * callback call. Each element gets a JSONState from getUserObject, and endElement returns to the
 * parent state it is given. Those state flags decide whether content becomes object members, array
 * items, bare values or escaped XML inside a string. Processing instructions with target "json"
 * switch these modes. Opening braces and array headers are deferred: storeElementImpl only records
 * them, and checkOpenObject writes them when the next event arrives. begin writes the document's
 * opening on first content, and setCompleteImpl closes it and resets for the next document.
 */
package com.drabenix.xquery.serialize.json;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.NullIterator;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.NullOutputStream;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.io.StackOutputSequence;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

public class JSONSerializer
extends StackOutputSequence<JSONState>
{
	/**
	 * Used to parse processing-instruction attributes and to resolve prefixed names in
	 * resolveQName.
	 */
	private final QueryRuntime m_queryRuntime;

	private final Writer m_writer;

	/**
	 * True once begin has written the opening '{' (and callback) for the current document;
	 * setCompleteImpl only writes the closing when this is set.
	 */
	private boolean m_begin;
	/**
	 * True between chunks of an unfinished string or comment, so later chunks skip the comma,
	 * member name and opening quote.
	 */
	private boolean m_streaming;
	/**
	 * State of the element being written; falls back to m_root when an element with no parent
	 * state ends.
	 */
	private JSONState m_state;
	private JSONState m_root;
	/**
	 * Set when a ']' is owed; closeArray writes it and clears the flag.
	 */
	private boolean m_closeArray;

	/**
	 * Collects processing-instruction data across chunks until the complete chunk arrives.
	 */
	private final UnsyncStringBuffer m_buffer;
	private OutputSequenceSerializer m_xmlSerializer;
	/**
	 * Depth at which xml-direct mode began, subtracted so the embedded XML serializer sees depths
	 * relative to that element.
	 */
	private int m_xmlDepth;
	/**
	 * Escapes everything written through it as JSON string content; the embedded XML serializer
	 * writes through it too, so XML markup lands escaped inside a JSON string.
	 */
	private final LiteralWriter m_literal;
	/**
	 * Validated and written only in begin, so a change takes effect at the next document.
	 */
	private CharArrayReference m_jsonpCallback;
	/**
	 * Whether the latest array instruction ran at depth zero; endElement uses it to decide if the
	 * root state still owes a ']'.
	 */
	private boolean m_rootArray;
	/**
	 * Set when a member name was written and its '{' deferred; getUserObject moves it onto the
	 * next state created.
	 */
	private boolean m_inOpenObject;
	/**
	 * Array whose `"name":[` header is still unwritten; checkOpenObject writes it and clears this
	 * field.
	 */
	private QName m_openArray;
	/**
	 * Whether the deferred array header needs a leading comma because earlier members exist.
	 */
	private boolean m_openArrayIsSubsequent;

	/**
	 * @param queryRuntime
	 * @param writer
	 */
	public JSONSerializer(QueryRuntime queryRuntime, Writer writer)
	{
		m_queryRuntime = queryRuntime;
		m_writer = writer;

		// The quote is '"', so double quotes inside values are escaped and single quotes pass as
		// is.
		m_literal = new LiteralWriter(m_writer, '"');
		m_buffer = new UnsyncStringBuffer();
		m_state = m_root = new JSONState();
	}

	@Override
	public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference namespaceURI, int depth, AttributeMarkup attributeMarkup, boolean complete) throws TLException 
	{
		// In JSON mode namespace declarations produce no output.
		if (m_state.m_asXML)
			getSerializer().storeNamespace(nodeId, prefix, namespaceURI, depth-m_xmlDepth, attributeMarkup, complete);
	}

	@Override
	public void storeAttribute(int nodeId, CharArrayReference prefix, QName qName, CharArrayReference value, int depth, 
			TypeAnnotation typeAnnotation, AttributeMarkup attributeMarkup, boolean complete) throws TLException 
	{
		begin();
		// Passing true means that inside an array with an element name, an attribute does not yet
		// write the pending array header; it only marks the header as needing a comma.
		checkOpenObject(true);
		try
		{
			if (m_state.m_asXML)
				getSerializer().storeAttribute(nodeId, prefix, qName, value, depth-m_xmlDepth, typeAnnotation, attributeMarkup, complete);
			else
			{
				if (!m_streaming)
				{
					// Each attribute becomes a member named by its local name, with the prefix
					// dropped; the second attribute raises the count to 2 and gets a comma, as in
					// `"id":"7","k":"x"`.
					if (++m_state.m_objects > 1)
						m_writer.write(',');
					m_writer.write('"');
					write(qName.getLocalName());
					m_writer.write('"');
					m_writer.write(':');
					m_writer.write('"');
				}
				write(value);
				if (complete)
					m_writer.write('"');
			}
		}
		catch (TLIOException e)
		{
			// Rethrows the TLException carried by the I/O wrapper instead of wrapping it again.
			throw (TLException) e.getTLException();
		}
		catch (IOException e)
		{
			throw new TLException(e);
		}
		// A call with complete true ends the literal, so the next call starts a new member; false
		// means further chunks of the same string follow.
		m_streaming = !complete;
	}		

	/**
	 * @param qName
	 * @param parentState
	 */
	public JSONState getUserObject(QName qName, JSONState parentState)
	{
		// A passed state object is reset and reused, otherwise a new one is made; either way it
		// takes its name and inherited modes from the current state before becoming current.
		m_state = (parentState != null ? parentState.reset() : new JSONState()).inherit(qName, m_state);
		// The deferred brace moves to the new state, so checkOpenObject writes it for that state
		// and the same state's endElement writes the matching '}'.
		if (m_inOpenObject)
		{
			m_state.m_inOpenObject = true;
			m_inOpenObject = false;
		}
		return m_state;
	}

	@Override
	protected void endElement(QName qName, JSONState parentState) throws TLException 
	{
		// Any deferred array header or brace is written before closing, so an opener and its
		// closer always pair up.
		checkOpenObject(false);
		try
		{
			if (m_state.m_asXML)
			{
				// Only the element that entered xml-direct mode (its parent is not in XML mode)
				// ends the embedded serializer, closes the JSON string and closes any owed array,
				// using the parent to close that parent's open item brace first.
				if (parentState == null || !parentState.m_asXML)
				{
					getSerializer().setComplete();
					m_writer.write("\"");
					closeArray(parentState);
				}
			}
			else if (m_closeArray)
				closeArray(null);
			if ((m_state.m_asArray || m_state.m_objects > 0 || m_state.m_closeObject) && m_state.m_closeObject)
			{
				m_state.m_closeObject = false;
				m_writer.write('}');
			}
		}
		catch (TLIOException e)
		{
			throw (TLException) e.getTLException();
		}
		catch (IOException e)
		{
			throw new TLException(e);
		}
		// With no parent the root state is used again, so its member count decides the comma; at the
		// root, an array closes only if the array instruction ran at depth zero and no other name
		// has closed it since.
		m_state = parentState != null ? parentState : m_root;
		m_closeArray = m_state.m_asArray && (parentState != null || m_rootArray);
	}

	@Override
	public void storeElementImpl(int nodeId, CharArrayReference prefix, QName qName, int depth, ElementAnnotation elementAnnotation, boolean isEmpty) throws TLException 
	{
		begin();
		checkOpenObject(false);
		// In XML mode elements go to the embedded serializer at relative depth.
		if (m_state.m_asXML)
			getSerializer().storeElement(nodeId, prefix, qName, depth-m_xmlDepth, elementAnnotation, isEmpty);
		else if (m_state.m_asArray)
		{
			// A new element means the array continues or ends here, so no ']' is owed yet.
			m_closeArray = false;
			// The first item only records the header for checkOpenObject; it counts as one member
			// of the enclosing object for comma purposes.
			if (m_state.m_arrayName == null)
			{
				m_state.m_arrayName = qName;
				m_openArray = qName;
				// the array is a member: it gets its comma after any earlier member, empty or not
				m_openArrayIsSubsequent = m_state.m_objects++ > 0;
				// Without an element name each item gets its own object braces; with one, that
				// named inner element supplies them.
				m_inOpenObject = m_state.m_arrayElementName == null;
			}
			else if (m_state.m_arrayName != qName)
			{
				// A name other than the array's ends the array and starts a new member, so items
				// a, a, b give `"a":[{...},{...}],"b":{...}` and the state leaves array mode.
				try
				{
					m_writer.write(']');
					m_writer.write(',');
					m_writer.write('\"');
					write(qName.getLocalName());
					m_writer.write('\"');
					m_writer.write(':');
					m_inOpenObject = true;
				}
				catch (TLIOException e)
				{
					throw (TLException) e.getTLException();
				}
				catch (IOException e)
				{
					throw new TLException(e);
				}
				m_state.m_arrayName = null;
				m_state.m_asArray = false;
			}
			else
			{
				try
				{
					// Another item with the array's name gets a comma before its braces.
					m_writer.write(',');
					// with an element name that element, not this one, is the array's object
					m_inOpenObject = m_state.m_arrayElementName == null;
				}
				catch (TLIOException e)
				{
					throw (TLException) e.getTLException();
				}
				catch (IOException e)
				{
					throw new TLException(e);
				}	
			}
		}
		else
		{
			try
			{				
				// Outside arrays each element is a member of the current object and gets a comma
				// after the first.
				if (++m_state.m_objects > 1)
					m_writer.write(',');
				// The element named by the array instruction's element attribute is written
				// without a member name, as just an object item of the array.
				boolean containerAsValue = m_state.m_arrayElementName != null && m_state.m_arrayElementName.equals(qName);
				// In value mode neither a name nor braces are written, so content appears bare.
				if (!m_state.m_asValue && !containerAsValue )
				{
					m_writer.write('\"');
					write(qName.getLocalName());
					m_writer.write('\"');
					m_writer.write(':');
					m_inOpenObject = true;
				}
				else if (containerAsValue)
					m_inOpenObject =true;
			}
			catch (TLIOException e)
			{
				throw (TLException) e.getTLException();
			}
			catch (IOException e)
			{
				throw new TLException(e);
			}	
		}
	}

	@Override
	public void storeTextImpl(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException 
	{
		begin();
		checkOpenObject(false);
		try
		{
			if (m_state.m_asXML)
				getSerializer().storeText(nodeId, value, depth-m_xmlDepth, complete);
			else
			{
				// Only the first chunk of a text counts as a member and can take a comma.
				if (!m_streaming && ++m_state.m_objects > 1)
					m_writer.write(',');
				// In value mode text is a bare string; otherwise it becomes the member "value", as
				// in `"value":"hi"`.
				if (!m_streaming)
				{
					if (m_state.m_asValue)
						m_writer.write('"');
					else
						m_writer.write("\"value\":\"");
				}
				write(value);
				if (complete)
					m_writer.write('"');
			}
		}
		catch (TLIOException e)
		{
			throw (TLException) e.getTLException();
		}
		catch (IOException e)
		{
			throw new TLException(e);
		}
		m_streaming = !complete;
	}

	@Override
	protected void storeCommentImpl(int nodeId, CharArrayReference text, int depth, boolean complete) throws TLException 
	{
		try
		{
			if (m_state.m_asXML)
			{
				// In XML mode the comment goes to the embedded serializer, escaped into the
				// current string.
				m_writer.flush();
				getSerializer().storeComment(nodeId, text, depth-m_xmlDepth, complete);
			}
			else
			{
				if (!m_streaming)
				{
					m_writer.write('/');
					m_writer.write('*');
				}
				// A slash that could end the comment, after a star or at a chunk start, gets a
				// space before it.
				char[] chars = text.getArray();
				int start = text.getOffset();
				int limit = start + text.getLength();
				for (int i = start; i < limit; i++)
				{
					if (chars[i] == '/' && (i == start || chars[i-1] == '*'))
						m_writer.write(' ');
					m_writer.write(chars[i]);
				}
				if (complete)
				{
					m_writer.write('*');
					m_writer.write('/');
				}
			}
		}
		catch (TLIOException e)
		{
			throw (TLException) e.getTLException();
		}
		catch (IOException e)
		{
			throw new TLException(e);
		}
		m_streaming = !complete;
	}

	@Override
	protected void storePIImpl(int nodeId, CharArrayReference target, CharArrayReference data, int depth, CharArrayReference separator, boolean complete) throws TLException 
	{
		// Data of all chunks is gathered first; the buffer is cleared after each complete
		// instruction.
		m_buffer.append(data);
		if (complete)
		{
			// Instructions with any other target produce no output.
			if (target.equals("json"))
			{
				CharArrayReference name = m_buffer;
				Iterator<?> attributes = NullIterator.getInstance();
				// The first space splits the instruction name from its attributes; a space at
				// index 0 leaves the whole buffer as the name.
				int index = m_buffer.indexOf(' ');
				if (index > 0)
				{
					name = m_buffer.getSubSequence(0, index);
					attributes = Attributes.parse(m_queryRuntime, m_buffer.getSubSequence(index, m_buffer.length()));
				}

				if (name.equals("xml-direct"))
				{
					// TODO:
					// should we start at any depth?
					// what about attributes?
					if (!m_state.m_asXML)
					{
						// Entering xml-direct writes a "value" member whose string holds the
						// escaped XML until the element that began it ends.
						m_xmlDepth = depth;
						m_state.m_asXML = true;
						checkOpenObject(false);
						try
						{
							if (++m_state.m_objects > 1)
								m_writer.write(',');
							m_writer.write("\"value\":\"");
						}
						catch (TLIOException e)
						{
							throw (TLException) e.getTLException();
						}
						catch (IOException e)
						{
							throw new TLException(e);
						}
					}
				}
				else if (name.equals("array"))
				{
					try
					{
						// A new array instruction first closes any array still owed.
						closeArray(null);
					}
					catch (IOException e)
					{
						throw new TLException(e);
					}
					m_rootArray = depth == 0;
					m_state.m_asArray = true;
					// Clearing the name makes the next element start a fresh array header.
					m_state.m_arrayName = null;
					while (attributes.hasNext())
					{
						Attributes.Attribute attribute = (Attributes.Attribute) attributes.next();
						if (attribute.getName().getLocalName().equals("element"))
						{
							// TODO:
							// should we resolve the namespace prefix at runtime and     
							// how can we handle name spaces implicitly?
							// e.g. <?json array element="ns:foo"?> 
							//		{bar:{ns:[{...}]}} 
							//      {ns:[{bar:{...}}]}
							//      ...?  
							m_state.m_arrayElementName = resolveQName(attribute.getValue());
						}
					}
				}
				else if (name.equals("value"))
				{
					// Value mode cancels the current state's deferred brace, so the element's
					// content is written without braces.
					m_state.m_inOpenObject = false;
					m_state.m_asValue = true;
				}
			}
			m_buffer.clear();
		}
	}

	@Override
	public void setCompleteImpl() throws TLException {
		// Writes any deferred header or brace so the final closers match.
		checkOpenObject(false);
		// Nothing is closed if nothing was written; the callback's ')' follows the '}' only when a
		// callback is set.
		if (m_begin)
		{
			try
			{
				closeArray(null);
				m_writer.write('}');
				if (m_jsonpCallback != null)
					m_writer.write(')');
			}
			catch (TLIOException e)
			{
				throw (TLException) e.getTLException();
			}
			catch (IOException e)
			{
				throw new TLException(e);
			}
		}
		// the next document starts afresh
		m_begin = false;
		m_state = m_root = new JSONState();
		try
		{
			m_writer.flush();
		}
		catch (TLIOException e)
		{
			throw (TLException) e.getTLException();
		}
		catch (IOException e)
		{
			throw new TLException(e);
		}
	}

	/**
	 * @param callback
	 */
	public final JSONSerializer setCallback(String callback)
	{
		// A String is wrapped so both setters store the same kind of value; null turns the
		// callback off.
		m_jsonpCallback = callback != null ? new CharString(callback) : null;
		return this;
	}

	/**
	 * @param callback
	 */
	public final JSONSerializer setCallback(CharArrayReference callback)
	{
		m_jsonpCallback = callback;
		return this;
	}

	/**
	 * @param value
	 * @throws IOException 
	 */
	private void write(CharArrayReference value) throws IOException
	{
		m_literal.write(value.getArray(), value.getOffset(), value.getLength());
	}

	/**
	 * @throws TLException 
	 */
	private void begin() throws TLException 
	{
		if (!m_begin)
		{
			m_begin = true;
			try
			{
				if (m_jsonpCallback != null)
				{
					// The name is checked before any output, so an invalid name ends the document
					// with a TLException wrapping an IOException and nothing is written.
					if (!isCallbackName(m_jsonpCallback))
						throw new IOException("invalid JSONP callback name");
					m_writer.write(m_jsonpCallback.getArray(), m_jsonpCallback.getOffset(), m_jsonpCallback.getLength());
					m_writer.write('(');
				}
				m_writer.write("{");
			}
			catch (TLIOException e)
			{
				throw (TLException) e.getTLException();
			}
			catch (IOException e)
			{
				throw new TLException(e);
			}
		}
	}

	/**
	 * @param name
	 * @return true if name is a dotted sequence of identifiers
	 */
	private static boolean isCallbackName(CharArrayReference name)
	{
		char[] chars = name.getArray();
		int limit = name.getOffset() + name.getLength();
		// start is true while an identifier start is expected, at the beginning and after each
		// dot.
		boolean start = true;
		for (int i = name.getOffset(); i < limit; i++)
		{
			char c = chars[i];
			// A dot is accepted only after an identifier part; in "a..b" the second dot meets
			// start true and fails the identifier-start check.
			if (c == '.' && !start)
			{
				start = true;
				continue;
			}
			if (start ? !Character.isJavaIdentifierStart(c) : (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)))
				return false;
			start = false;
		}
		// An empty name or one ending in a dot leaves start true and is rejected.
		return !start;
	}

	/**
	 * @param inAttribute 
	 * @throws TLException 
	 */
	private void checkOpenObject(boolean inAttribute) throws TLException 
	{
		if (m_openArray != null)
		{
			// Attributes of an array with an element name do not open the header, as those
			// attributes come before the named element that holds the items.
			if (m_state.m_arrayElementName != null && inAttribute)
				m_openArrayIsSubsequent = true;
			else
			{
				try
				{
					if (m_openArrayIsSubsequent)
					{
						m_writer.write(',');
						m_openArrayIsSubsequent = false;
					}
					m_writer.write('"');
					write(m_openArray.getLocalName());
					m_writer.write('"');
					m_writer.write(':');
					m_writer.write('[');
					// Member counting restarts for the array's items.
					m_state.m_objects = 0;
				}
				catch (TLIOException e)
				{
					throw (TLException) e.getTLException();
				}
				catch (IOException e)
				{
					throw new TLException(e);
				}
				finally
				{
					// The header is cleared even if writing failed, so it is never written twice.
					m_openArray = null;
				}
			}
		}

		// Writes a deferred '{' for the current state and marks that state to write '}' at its
		// end.
		if (m_state != null && m_state.m_inOpenObject)
		{
			try
			{
				m_writer.write('{');
			}
			catch (TLIOException e)
			{
				throw (TLException) e.getTLException();
			}
			catch (IOException e)
			{
				throw new TLException(e);
			}
			finally
			{
				m_state.m_closeObject = true;
				m_state.m_inOpenObject = false;
			}
		}
	}

	private OutputSequenceSerializer getSerializer()
	{
		// Created on first use; byte output goes to the NullOutputStream instance and character
		// output to m_literal, so XML reaches the JSON string escaped.
		if (m_xmlSerializer == null)
			m_xmlSerializer = new OutputSequenceSerializer(NullOutputStream.getInstance(), m_literal);
		return m_xmlSerializer;
	}

	/**
	 * @param parentState
	 * @throws IOException 
	 */
	private void closeArray(JSONState parentState) throws IOException
	{
		if (m_closeArray)
		{
			m_closeArray = false;
			// An item object still open in the parent is closed before the array, giving `}]`.
			if (parentState != null && parentState.m_closeObject)
			{
				parentState.m_closeObject = false;
				m_writer.write('}');
			}
			m_writer.write(']');
		}
	}

	/**
	 * @param arg
	 */
	private QName resolveQName(CharArrayReference arg) 
	{
		CharArrayReference prefix = null;
		CharArrayReference localName = arg;
		int colon = arg.indexOf(':');
		// Only a colon after at least one character splits a prefix; a leading colon leaves the
		// whole value as local name with a null prefix.
		if (colon > 0 )
		{
			prefix = arg.getSubSequence(0, colon);
			localName = arg.getSubSequence(colon+1, arg.length());
		}
		// The prefix, or null when absent, is looked up in the runtime's prefix mapping, and the
		// name table builds the QName from namespace and local name.
		CharArrayReference namespace = m_queryRuntime.getPrefixMapping().get(prefix);
		return m_queryRuntime.getNameTable().get(namespace, localName);
	}
}
