/*
 * Serializes a stream of document events into HTML text on an output stream. Each store method
 * writes its event's markup through one writer. Start tags are left open, and closeElements ends
 * them when the next non-attribute event arrives: it chooses '>' or the empty-element end, then
 * writes end tags for elements at or below the new event's depth. A stack keeps, for each open
 * element, the flags in force before it opened plus the prefix and local name for its end tag.
 * Element and attribute names are checked once against the configured HTML version, and the
 * results are cached by unique id. setComplete closes every open element and flushes.
 */
package com.drabenix.xquery.serialize;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.exception.ApplicationException;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.XML;
import com.drabenix.util.xml.XMLEncoder;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.Namespaces;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class HTMLOutput
extends AbstractOutputSequence
{
protected OutputStream m_outputStream;
protected Writer m_writer;
/**
 * Holds four entries per open element, pushed in this order: the empty and no-escape flags in
 * force before it opened, then its prefix and local name. Both name entries are null when no end
 * tag is due. closeElements pops them in reverse.
 */
protected Stack<Object> m_stack;
/**
 * True while an attribute, namespace, CDATA section, comment or PI has arrived in chunks and is
 * not yet complete, so later chunks skip the opening markup.
 */
protected boolean m_streaming;
/**
 * Depth of the innermost open element. closeElements decrements it once per element closed, so
 * closing a depth-0 element leaves it at -1.
 */
protected int m_depth;
/**
 * Pending start tag: null when none is open. TRUE ends it with '>'. FALSE ends it with the
 * empty-element end, or with '>' when the element is an HTML empty element.
 */
protected Boolean m_closeLastElement;
private final HTMLVersion m_htmlVersion;
private final HTMLSerializationOptions m_htmlSerializationOptions;
/**
 * Characters held for a boolean attribute. On the complete call, storeAttribute puts them ahead of
 * the value and then clears the buffer.
 */
private final UnsyncStringBuffer m_buffer;
/**
 * Unique ids of element names already checked. m_emptyElements, m_noEscapeContent and
 * m_startAndEndTagElements cache the results under the same id.
 */
private BitVector m_profiled;
/**
 * Same scheme for attribute names, with the results in m_booleanAttrs and m_uriAttrs.
 */
private BitVector m_profiledAttrs;
private BitVector m_emptyElements;
private BitVector m_noEscapeContent;
private BitVector m_booleanAttrs;
private BitVector m_uriAttrs;
private BitVector m_startAndEndTagElements;
/**
 * Flags of the current element or attribute, set by profile and profileAttr. The element flags are
 * restored from m_stack when an element closes.
 */
private boolean m_isEmptyElement;
private boolean m_useStartAndEndTags;
private boolean m_isNotEscapingContent;
private boolean m_isBooleanAttribute;
private boolean m_isURIAttribute;
/**
 * Written by encodeContentValue as named entities. Each is at most 200, so it falls in that
 * method's named-entity branch.
 */
private static final char NBSP='\u00a0';
private static final char COPY='\u00a9';
private static final char RAQUO='\u00bb';
//---------------------------------------------------------------------------
//---------------------------------------------------------------------------
/**
 * 
 * 
 * Creates a new <code>HTMLOutput</code> instance.
 * 
 *
 **/
public HTMLOutput (OutputStream outputStream, HTMLSerializationOptions htmlSerializationOptions)
throws UnsupportedEncodingException
{
super();
m_outputStream=outputStream;
// The encoding from the options names the charset, so an unknown name throws
// UnsupportedEncodingException here.
m_writer=new OutputStreamWriter (m_outputStream, htmlSerializationOptions.getEncoding());
m_htmlVersion=htmlSerializationOptions.getHTMLVersion();
m_htmlSerializationOptions=htmlSerializationOptions;
m_buffer=new UnsyncStringBuffer();
m_profiled=new BitVector();
m_profiledAttrs=new BitVector();
m_emptyElements=new BitVector();
m_noEscapeContent=new BitVector();
m_booleanAttrs=new BitVector();
m_uriAttrs=new BitVector();
m_startAndEndTagElements=new BitVector();
m_stack=new Stack();
// reset clears m_stack, so the stack must exist before this call.
reset();
}
//---------------------------------------------------------------------------
/**
 * Stores a document.
 *
 * @param accessor a <code>PropertyAccessor</code> value 
 *
 * @exception TLException if an error occurs 
 **/
public void storeDocument (CharArrayReference documentURI,
														PropertyAccessor accessor)
throws TLException
{
try
	{
	// A DOCTYPE is written only when the options give a public identifier. For example, public P
	// and system S give <!DOCTYPE html PUBLIC "P" "S">.
	String publicDoctypeIdentifier=m_htmlSerializationOptions.getPublicDoctypeIdentifier();
	if (publicDoctypeIdentifier!=null) // add DOCTYPE DECLARATION
		{
		m_writer.write ("<!DOCTYPE html PUBLIC \"");
		m_writer.write (publicDoctypeIdentifier);
		String systemDoctypeIdentifier=m_htmlSerializationOptions.getSystemDoctypeIdentifier();
		if (systemDoctypeIdentifier!=null) { m_writer.write ("\" \""); m_writer.write (systemDoctypeIdentifier); }
		m_writer.write ("\">\n");
		}
	}
catch (IOException ie)
	{
	handleIOException (ie);
	}
}
//---------------------------------------------------------------------------

public void storeDocTypeDeclaration (int pos, CharArrayReference rootName, CharArrayReference externalSubset, CharArrayReference internalSubset, DocTypeMarkup markup, boolean complete)
throws TLException
{
if (m_htmlSerializationOptions.getPublicDoctypeIdentifier()!=null) return; // write a HTML DOCTYPE declaration instead
try
	{
	// With markup, the recorded whitespace around each part is replayed so the declaration keeps
	// its input layout. Each whitespace reference is dereferenced by write, so none may be null.
	if (markup!=null)
		{
		CharArrayReference whiteSpaceBeforeName=markup.getWhiteSpaceBeforeName();
		CharArrayReference whiteSpaceBeforeMarkup=markup.getWhiteSpaceBeforeMarkup();
		CharArrayReference whiteSpaceBeforeExternalId=markup.getWhiteSpaceBeforeExternalId();
		CharArrayReference whiteSpaceBeforeClosingtag=markup.getWhiteSpaceBeforeClosingtag();
		m_writer.write ("<!DOCTYPE");
		write (m_writer, whiteSpaceBeforeName);
		write (m_writer, rootName);
		write (m_writer, whiteSpaceBeforeExternalId);
		if (externalSubset!=null) write (m_writer, externalSubset);
		write (m_writer, whiteSpaceBeforeMarkup);
		if (internalSubset!=null) { m_writer.write('['); write (m_writer, internalSubset); m_writer.write (']'); }
		write (m_writer, whiteSpaceBeforeClosingtag);
		m_writer.write ('>');
		}
	else // no knowledge about markup, print reasonable markup
		{
		// Without markup, single spaces separate the parts. For example, root name html with only
		// an internal subset gives <!DOCTYPE html [subset]>.
		m_writer.write ("<!DOCTYPE");
		m_writer.write (' ');
		write (m_writer, rootName);
		if (externalSubset!=null) { m_writer.write (' '); write (m_writer, externalSubset); }
		if (internalSubset!=null) { m_writer.write (' '); m_writer.write ('['); write (m_writer, internalSubset); m_writer.write (']');  }
		m_writer.write ('>');
		}
	}
catch (IOException ie)
	{
	handleIOException (ie);
	}
}

//---------------------------------------------------------------------------

public void setComplete()
throws TLException
{
// Depth 0 closes every open element, and the null argument clears any pending start tag after
// ending it.
closeElements (0, null);
try
	{
	m_writer.flush();
	}
catch (IOException e)
	{
	handleIOException (e);
	}
// After a root has been closed, m_depth is -1; it stays at its initial 0 when nothing was opened.
// Hence the test is <=0.
assert (m_depth<=0): "OutputSequenceSerializer::setComplete(): m_depth has not been reset.";
assert (m_stack.isEmpty()): "OutputSequenceSerializer::setComplete(): m_stack is not empty.";
assert (!m_streaming): "OutputSequenceSerializer::setComplete(): m_streaming is true.";
}	

//---------------------------------------------------------------------------
/**
 * Stores an attribute.
 *
 * @param prefix the namespace prefix
 * @param name to be serialized.
 * @param value the value of the attribute.
 *
 * @exception TLException if an error occurs 
 **/

public void storeAttribute (int pos, CharArrayReference prefix, QName name, CharArrayReference value, int depth, TypeAnnotation typeAnnotation, AttributeMarkup markup, boolean complete)
throws TLException
{
// Sets m_isBooleanAttribute and m_isURIAttribute for this name before any branch reads them.
profileAttr(name); 
try
	{
	// Boolean attributes are written minimized, as the name only, and only on the complete call.
	// Incomplete calls write nothing.
	if (m_isBooleanAttribute)
		{
		assert(prefix==null && name.getNamespaceURI()==null);
		if (complete) // print the minimized attribute (name only)
			{
			boolean hasBuffered=m_buffer.length()>0;	// check if we have buffered chars
			if (hasBuffered) value=m_buffer.append (value);	// concat chars with cached value
			assert(value.equals(name.getLocalName()));
			// Markup supplies the original whitespace before the name; otherwise a single space
			// separates it.
			if (markup!=null) write (m_writer, markup.getWhiteSpaceBeforeName()); else m_writer.write(' ');
			write (m_writer, name.getLocalName());
			if (hasBuffered) m_buffer.clear();
			}
		}
	else if (markup!=null)
		{
		char quote=markup.getQuoteType();
		// Only the first chunk writes the name, '=' and the opening quote. Later chunks of a
		// streamed value append encoded text only.
		if (!m_streaming)
			{
			write (m_writer, markup.getWhiteSpaceBeforeName());
			if (prefix!=null) { write (m_writer, prefix); m_writer.write(':'); }
			write (m_writer, name.getLocalName());
			write (m_writer, markup.getWhiteSpaceBeforeEquals());
			m_writer.write ('=');
			write (m_writer, markup.getWhiteSpaceAfterEquals());
			m_writer.write (quote);
			}
		// The value is escaped against the quote that wraps it, so a value in single quotes keeps
		// literal double quotes.
		if (quote=='\"') encodeDoubleQuote (m_writer, value, isAmpersandEscaped());
		else encodeSingleQuote (m_writer, value, isAmpersandEscaped());
		// The closing quote waits for the complete chunk.
		if (complete) m_writer.write (quote);
		}
	else
		{
		if (!m_streaming) 
			{
			m_writer.write (' ');
			if (prefix!=null) { write (m_writer, prefix); m_writer.write (':'); }
			write (m_writer, name.getLocalName());
			m_writer.write ('=');
			m_writer.write ('"');
			}
		// Without markup, every attribute is double-quoted.
		encodeDoubleQuote (m_writer, value, isAmpersandEscaped());
		if (complete) m_writer.write ('"');
		}
	}
catch (IOException e)
	{
	handleIOException (e);
	}
// Records whether the next call continues this attribute's value.
m_streaming=!complete;
}

//---------------------------------------------------------------------------

public void storeNamespace (int pos, CharArrayReference prefix, CharArrayReference uri, int depth, AttributeMarkup markup, boolean complete)
throws TLException
{
try
  {
	// A namespace at depth 0 first closes all open elements down to the top level. This step is
	// skipped before any element has been opened.
	if (depth==0 && m_depth!=-1) closeElements (0, null);
	// Namespace URIs always escape '&', whereas URI attributes may leave it as is.
	if (markup!=null)
		{
		char quote=markup.getQuoteType();
		if (!m_streaming)
			{
			write (m_writer, markup.getWhiteSpaceBeforeName());
			// The declaration reads xmlns or xmlns:prefix. For example, prefix svg gives
			// xmlns:svg="...".
			write (m_writer, XML.XMLNS);
			if (prefix!=null) { m_writer.write (':'); write (m_writer, prefix); }
			write (m_writer, markup.getWhiteSpaceBeforeEquals());
			m_writer.write ('=');
			write (m_writer, markup.getWhiteSpaceAfterEquals());
			m_writer.write (quote);
			}
		if (quote=='\"') encodeDoubleQuote (m_writer, uri, true);
		else encodeSingleQuote (m_writer, uri, true);
		if (complete) m_writer.write (quote);
		}
	else
		{
		if (!m_streaming)
			{
			m_writer.write (' ');
			write (m_writer, XML.XMLNS);
			if (prefix!=null) { m_writer.write (':'); write (m_writer, prefix); }
			m_writer.write ('=');
			m_writer.write ('"');
			}
		encodeDoubleQuote (m_writer, uri, true);
		if (complete) m_writer.write ('"');
		}
	}
catch (IOException e)
	{
	handleIOException (e);
	}
m_streaming=!complete;
}

//---------------------------------------------------------------------------

public void storeBinary (int pos, CharArrayReference contentType, byte[] data, int offset, int length, int depth, boolean complete)
throws TLException
{
// Closing open elements first writes any pending '>', so the bytes land after it.
closeElements (depth, null);
try
	{
	// The writer buffers characters, so it is flushed before raw bytes go to the underlying
	// stream. Without the flush, earlier markup could reach the stream after the bytes.
	m_writer.flush();
	m_outputStream.write (data, offset, length);
	}
catch (IOException e)
	{
	handleIOException (e);
	}
}

//---------------------------------------------------------------------------

public void storeCData (int pos, CharArrayReference data, int depth, boolean complete)
throws TLException
{
closeElements (depth, null);
try
	{
	// Inside an element whose content is not escaped, the CDATA text is written raw, without CDATA
	// markers.
	if (m_isNotEscapingContent) write (m_writer, data);
	else
		{
		// Otherwise the opener goes out with the first chunk and the closer with the complete one.
		if (!m_streaming) { write (m_writer, XML.CDATA_OPENER); }
		XMLEncoder.encodeCDATASection (m_writer, data);
		if (complete) { write (m_writer, XML.CDATA_CLOSER); }
		}
	}
catch (IOException e)
	{
	handleIOException (e);
	}
m_streaming=!complete;
}

//---------------------------------------------------------------------------

public void storeComment (int pos, CharArrayReference data, int depth, boolean complete)
throws TLException
{
closeElements (depth, null);
try
	{
	// Writes the opener on the first chunk and the closer on the complete one; m_streaming tracks
	// which chunk this is.
	if (!m_streaming) { write (m_writer, XML.COMMENT_OPENER); }
	XMLEncoder.encodeComment (m_writer, data);
	if (complete) { write (m_writer, XML.COMMENT_CLOSER); }
	}
catch (IOException e)
	{
	handleIOException (e);
	}
m_streaming=!complete;
}

//---------------------------------------------------------------------------

public void storeElement (int pos, CharArrayReference prefix, QName name, int depth, ElementAnnotation elementAnnotation, boolean complete)
throws TLException
{
// Ends the previous pending start tag and closes elements at this depth or deeper. The second
// argument becomes the new pending state: FALSE for an element without content, TRUE for one that
// will have content.
closeElements (depth, complete?Boolean.FALSE:Boolean.TRUE);
// Saves the parent's flags before profile replaces them with this element's.
push();
profile(name);
// Two cases switch the form. A contentless element whose content is unescaped, or that needs both
// tags, is kept open so that an end tag follows. An HTML empty element that expects content is
// treated as complete, so its start tag ends with '>' and no end tag is pushed.
if (complete)
	{
	if (m_isNotEscapingContent || m_useStartAndEndTags) { complete=false; m_closeLastElement=Boolean.TRUE; } 
	}
else if (m_isEmptyElement) { m_closeLastElement=Boolean.FALSE; complete=true; }
// Depth may grow by at most one per element. For example, after an element at depth 2 the next may
// be at depth 3 but not 4.
assert (m_depth+1>=depth): "OutputSequenceSerializer::storeElement - "+name.toString()+" has no parent.";
m_depth=depth;
try
	{
	m_writer.write ('<');
	if (prefix!=null) { write (m_writer, prefix); m_writer.write (':'); }
	write (m_writer, name.getLocalName());
	// Null entries tell closeElements to write no end tag for this element.
	m_stack.push (complete?null:(prefix==null?null:prefix.copy(false)));
	m_stack.push (complete?null:name.getLocalName());
	}
catch (IOException e)
	{
	handleIOException (e);
	}
}


//---------------------------------------------------------------------------

public void storeElement (int pos, CharArrayReference prefix, QName name, int depth, ElementAnnotation elementAnnotation, Attributes attributes, boolean complete)
throws TLException
{
storeElement (pos, prefix, name, depth, elementAnnotation, complete);
// The start tag stays open until a later event closes it, so attributes stored here land inside
// it.
attributes.store (this, pos+1);
}

//---------------------------------------------------------------------------

public void storePI (int pos, CharArrayReference target, CharArrayReference data, int depth, CharArrayReference separator, boolean complete)
throws TLException
{
closeElements (depth, null);
try
	{
	// separator is the text between the target and the data, and it is read only on the first
	// chunk.
	if (!m_streaming)
		{
		assert (separator!=null) : "OutputSequenceSerializer::storePI(): markup is null.";
		write (m_writer, XML.PI_OPENER);
		write (m_writer, target);
		write (m_writer, separator);
		}
	XMLEncoder.encodeProcessingInstruction (m_writer, data);
	// HTML processing instructions end with '>' alone.
	if (complete) m_writer.write ('>');
	}
catch (IOException e)
	{
	handleIOException (e);
	}
m_streaming=!complete;
}

//---------------------------------------------------------------------------
/**
 * Stores a text event.
 *
 * @param data a <code>CharArrayReference</code> value of the text.
 *
 * @exception TLException if an error occurs 
 */
public void storeText (int pos, CharArrayReference data, int depth, boolean complete)
throws TLException
{
assert (data!=null) : "OutputSequenceSerializer::storeText(): data is null.";
closeElements (depth, null);
try
	{
	// Text in an unescaped element goes out raw. Elsewhere, '>' stays literal because
	// escapeGreater is false.
	if (m_isNotEscapingContent) write (m_writer, data);
	else encodeContentValue (m_writer, data, false);
	}
catch (IOException e)
	{
	handleIOException (e);
	}
}

//---------------------------------------------------------------------------

public void storeWhiteSpace (int pos, CharArrayReference data, int depth, boolean complete)
throws TLException
{
closeElements (depth, null);
try
	{
	// Whitespace is written as is, with no escaping.
	write (m_writer, data);
	}
catch (IOException e)
	{
	handleIOException (e);
	}
}

//---------------------------------------------------------------------------

public void storeTypedValue (TypedValue value)
throws TLException
{
// Depth 0 closes every open element before the value is written as complete top-level text.
storeText (-1, value, 0, true);
}
//---------------------------------------------------------------------------
//---------------------------------------------------------------------------
/**
 * Resets this instance.
 *
 **/
public final void reset()
{
// Only the stack is cleared; depth, the pending start tag and the streaming state keep their
// values.
m_stack.clear();
}

//---------------------------------------------------------------------------
/**
 * Flushes the associated stream.
 *
 * @exception TLException if an error occurs 
 **/
public final void flush()
throws TLException
{
try
	{
	m_writer.flush();
	}
catch (IOException io)
	{
	handleIOException (io);
	}
}

//---------------------------------------------------------------------------
/**
 * Creates and returns a new <code>OutputSequenceSerializer</code> instance
 * with UTF-8 encoding and given stream.
 *
 * @param outputStream a <code>OutputStream</code> value
 *
 * @return a <code>OutputSequenceSerializer</code> value
 **/
public static OutputSequenceSerializer newInstanceUTF8 (OutputStream outputStream)
{
OutputSequenceSerializer uninitialized=null;
try
	{
	// Builds an OutputSequenceSerializer, not an HTMLOutput. Every Java platform supports UTF-8,
	// so the catch is not expected to run; if it did with assertions off, null would be returned.
	uninitialized=new OutputSequenceSerializer(outputStream, "UTF-8"); // NOI18N
	}
catch (UnsupportedEncodingException e)
	{
	assert(false) ;
	}
return uninitialized;
}

//---------------------------------------------------------------------------
/**
 * Retargets this instance.
 *
 * @param outputStream an <code>OutputStream</code> value
 * @param encoding a <code>String</code> value
 **/

public final void retarget (OutputStream outputStream, String encoding)
throws UnsupportedEncodingException
{
m_outputStream=outputStream;
// The old writer is not flushed here, so characters it still buffers reach the old stream only if
// flush was called first. The element stack and depth are kept.
m_writer=new OutputStreamWriter (m_outputStream, encoding);
}

//---------------------------------------------------------------------------
/**
 * Handles the specified <code>IOException</code>.
 *
 * @param e an <code>IOException</code> value
 *
 * @exception TLException 
 **/
protected static void handleIOException (IOException e)
throws TLException
{
// Always throws, keeping the IOException as the cause, so nothing after this call in a catch block
// runs.
throw new ApplicationException (e.getMessage(), e);
}

//---------------------------------------------------------------------------
//---------------------------------------------------------------------------
/**
 * Closes the current element (if any) and pops the next element from stack.
 * 
 * @param type the type of the current event.
 * @exception TLException if an error occurs 
 **/
protected void closeElements(int type, Boolean complete) throws TLException
{
try
	{
	// Ends the pending start tag, if any. For example, an HTML empty element marked FALSE still
	// gets '>', while any other contentless element gets the empty-element end.
	if (m_closeLastElement!=null)
		{
		if (m_closeLastElement || m_isEmptyElement) m_writer.write ('>');
		else write (m_writer, XML.EMPTY_ELEMENT_END);
		}
	// The caller's value becomes the new pending state; it is null for every event except
	// storeElement.
	m_closeLastElement=complete;
	// -1 means every element has been closed, so there is nothing to pop.
	if (m_depth==-1) return;
	// Closes each open element whose depth is at least type. For example, with elements open at
	// depths 0, 1 and 2, type 1 closes the depth-2 and then the depth-1 element and leaves m_depth
	// at 0.
	while (!m_stack.isEmpty() && type<=m_depth)
		{
		CharArrayReference name	= (CharArrayReference)m_stack.pop();
		CharArrayReference prefix	= (CharArrayReference)m_stack.pop();
		if (name!=null)
			{
			m_writer.write ('<');
			m_writer.write ('/');
			if (prefix!=null) { write (m_writer, prefix); m_writer.write (':'); }
			write (m_writer, name);
			m_writer.write ('>');
			}
		// Restores the flags the parent had when this element opened, so following text is escaped
		// by the parent's rule.
		m_isNotEscapingContent=(Boolean)m_stack.pop();
		m_isEmptyElement=(Boolean)m_stack.pop();
		m_depth--;
		}
	}
catch (IOException e)
	{
	handleIOException (e);
	}
}

//---------------------------------------------------------------------------

private void profile(QName name)
{
// Results are cached by the name's unique id. The first time a name is seen, the HTML version is
// queried and each answer recorded; later, the bit vectors are read instead.
int n=name.getUniqueId();
if (!m_profiled.test(n))
	{
	m_profiled.set(n);
	// Cleared first, as the cached bits are, so an element in another namespace gets no HTML rule.
	m_isEmptyElement=m_isNotEscapingContent=m_useStartAndEndTags=false;
	CharArrayReference namespace=name.getNamespaceURI();
	// Only names with no namespace or the XHTML namespace get HTML element rules.
	if (namespace==null || namespace.equals(Namespaces.XHTML_URI))
		{
		CharArrayReference localName=name.getLocalName();
		if (m_isEmptyElement=m_htmlVersion.isEmptyElementName (localName)) m_emptyElements.set(n);
		if (m_isNotEscapingContent=m_htmlVersion.isNoEscapeElementName (localName)) m_noEscapeContent.set(n);
		if (m_useStartAndEndTags=m_htmlVersion.isStartAndEndTagElementName (localName)) m_startAndEndTagElements.set(n);
		}
	}
else
	{
	m_isEmptyElement=m_emptyElements.test(n);
	m_isNotEscapingContent=m_noEscapeContent.test(n);
	m_useStartAndEndTags=m_startAndEndTagElements.test(n);
	}
}

//---------------------------------------------------------------------------

private void profileAttr(QName name)
{
int n=name.getUniqueId();
if (!m_profiledAttrs.test(n))
	{
	m_profiledAttrs.set(n);
	m_isBooleanAttribute=false;
	m_isURIAttribute=false;
	CharArrayReference namespace=name.getNamespaceURI();
	// Only attributes with no namespace URI are checked against the HTML version; all others keep
	// both flags false.
	if (namespace==null)
		{
		CharArrayReference localName=name.getLocalName();
		if (m_isBooleanAttribute=m_htmlVersion.isBooleanAttribute (localName)) m_booleanAttrs.set(n);
		if (m_isURIAttribute=m_htmlVersion.isURIAttribute (localName)) m_uriAttrs.set(n);
		}
	}
else
	{
	m_isBooleanAttribute=m_booleanAttrs.test(n);
	m_isURIAttribute=m_uriAttrs.test(n);
	}
}

//---------------------------------------------------------------------------

private void push()
{
// The order matters because closeElements pops the no-escape flag before the empty flag.
m_stack.push (m_isEmptyElement);
m_stack.push (m_isNotEscapingContent);
}

//---------------------------------------------------------------------------
//---------------------------------------------------------------------------

private static void write (Writer writer, CharArrayReference str)
throws IOException
{
// Writes exactly the referenced slice of the backing array.
writer.write (str.getArray(), str.getOffset(), str.getLength());
}

//---------------------------------------------------------------------------

private static void encodeDoubleQuote (Writer writer, CharArrayReference str, boolean escapeAmpersand)
throws IOException
{
// k marks the start of the run not yet written. Plain characters are written as one run when an
// escape or the end is reached.
int start=str.getOffset();
int stop=start+str.getLength();
char[] data=str.getArray();
int k=start;
for (int n=start; n<stop; n++)
	{
	char c=data[n];
	if (c<=60) // only characters up to '<' may need an entity here
		{
		char[] esc=null;
		switch (c)
			{
			case '"': esc=XMLEncoder.ENC_DOUBLE_QUOTE; break;
			// '&' is escaped only when requested and when followed by a character other than '{'.
			// A trailing '&' or '&{' stays literal. For example, a&b becomes a, the encoded
			// ampersand, then b.
			case '&': if (escapeAmpersand && n+1<stop && data[n+1]!='{') esc=XMLEncoder.ENCODED_AMPERSAND; break;
			}
		if (esc!=null)
			{
			if (n>k) writer.write (data, k, n-k);
			k=n+1;
			writer.write (esc, 0, esc.length);
			}
		}
	else if (c>127)
		{
		if (n>k) writer.write (data, k, n-k);
		// Non-ASCII characters become character references. A surrogate pair is joined into one
		// code point in hex: U+1F600 gives the hex prefix, then 1f600 and ';'. Any other character
		// gives its decimal value: é gives the decimal prefix, then 233 and ';'.
		if (XMLEncoder.isStartOfSurrogatePair(c) && n+1<stop)
			{
			k=n+2;
			int unicode=XMLEncoder.composeSurrogateCharacter (c, data[n+1]);
			writer.write (XMLEncoder.UNICODE_HEX_PREFIX);
			writer.write (Integer.toHexString (unicode));
			writer.write (';');
			// Skips the low surrogate already consumed.
			n++;
			}
		else
			{
			k=n+1;
			writer.write (XMLEncoder.UNICODE_PREFIX);
			writer.write (Integer.toString (c));
			writer.write (';');
			}
		}
	}
// Writes the trailing run; an empty run writes nothing.
writer.write (data, k, stop-k);
}

//---------------------------------------------------------------------------

private static void encodeSingleQuote (Writer writer, CharArrayReference str, boolean escapeAmpersand)
throws IOException
{
// Same scheme as encodeDoubleQuote, except that the single quote is escaped and double quotes pass
// through.
int start=str.getOffset();
int stop=start+str.getLength();
char[] data=str.getArray();
int k=start;
for (int n=start; n<stop; n++)
	{
	char c=data[n];
	if (c<=60) // only characters up to '<' may need an entity here
		{
		char[] esc=null;
		switch (c)
			{
			case '\'': esc=XMLEncoder.ENC_SINGLE_QUOTE; break;
			case '&': if (escapeAmpersand && n+1<stop && data[n+1]!='{') esc=XMLEncoder.ENCODED_AMPERSAND; break;
			}
		if (esc!=null)
			{
			if (n>k) writer.write (data, k, n-k);
			k=n+1;
			writer.write (esc, 0, esc.length);
			}
		}
	else if (c>127)
		{
		if (n>k) writer.write (data, k, n-k);
		if (XMLEncoder.isStartOfSurrogatePair(c) && n+1<stop)
			{
			k=n+2;
			int unicode=XMLEncoder.composeSurrogateCharacter (c, data[n+1]);
			writer.write (XMLEncoder.UNICODE_HEX_PREFIX);
			writer.write (Integer.toHexString (unicode));
			writer.write (';');
			n++;
			}
		else
			{
			k=n+1;
			writer.write (XMLEncoder.UNICODE_PREFIX);
			writer.write (Integer.toString (c));
			writer.write (';');
			}
		}
	}
writer.write (data, k, stop-k);
}

//---------------------------------------------------------------------------

private static void encodeContentValue (Writer writer, CharArrayReference str, boolean escapeGreater)
throws IOException
{
// Uses the same run scheme as the attribute encoders, but with named entities for content and no
// quote-specific escape.
int start=str.getOffset();
int stop=start+str.getLength();
char[] data=str.getArray();
int k=start;
for (int n=start; n<stop; n++)
	{
	char c=data[n];
	// Characters up to 200 go through the named-entity switch; 0xA0, 0xA9 and 0xBB also fall in
	// this range and are written as &nbsp;, &copy; and &raquo;. Other characters from 128 to 200
	// match no case and are written unchanged.
	if (c<=200) // characters that may be replaced by a named entity
		{
		String esc=null;
		switch (c)
			{
			// Double quotes are escaped in content as well.
			case '\"': esc="&quot;"; break;
			case '&': esc="&amp;"; break;
			case '<': esc="&lt;"; break;
			case '>': if (escapeGreater) esc="&gt;"; break;
			// ']]>' keeps both brackets and replaces only the '>'. For example, a]]>b writes a]],
			// then the encoded closer, then b, resuming after the '>'.
			case ']': if (n+2<stop && data[n+1]==']' && data[n+2]=='>')
				{
				writer.write (data, k, n-k+2);
				writer.write (XMLEncoder.ENCODED_TAG_CLOSER);
				k=n+3;
				}
				break;
			case NBSP: esc="&nbsp;"; break;
			case COPY: esc="&copy;"; break;
			case RAQUO: esc="&raquo;"; break;
			}
		if (esc!=null)
			{
			if (n>k) writer.write (data, k, n-k);
			k=n+1;
			writer.write (esc);
			}
		}
  else
		{
		// For characters above 200 this test always holds, so each becomes a character reference,
		// with surrogate pairs joined as in the attribute encoders.
		if ((c<127 || c>159) && c>127)
			{
			if (n>k) writer.write (data, k, n-k);
			if (XMLEncoder.isStartOfSurrogatePair(c) && n+1<stop)
				{
				k=n+2;
				int unicode=XMLEncoder.composeSurrogateCharacter (c, data[n+1]);
				writer.write (XMLEncoder.UNICODE_HEX_PREFIX);
				writer.write (Integer.toHexString (unicode));
				writer.write (';');
				n++;
				}
			else
				{
				k=n+1;
				writer.write (XMLEncoder.UNICODE_PREFIX);
				writer.write (Integer.toString (c));
				writer.write (';');
				}
			}
		}
	}
writer.write (data, k, stop-k);
}

private boolean isAmpersandEscaped()
{
// '&' is escaped in every non-URI attribute, and in URI attributes too when the options say URI
// attributes are encoded.
return !m_isURIAttribute || m_htmlSerializationOptions.areURIAttributesEncoded();
}
}
