package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.error.XQueryUpdateException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * Supports atomization of source candidates for updates.
 */
public class UpdateAtomizeSequence extends AbstractOutputSequence
{
	// class data ---------------------------------------------------------------

    public static final ClassInfo CLASS = new ClassInfo(UpdateAtomizeSequence.class);

	/**
	 * The parameterized constructor method signatures.
	 */
	public static final ConstructorInfo CONSTRUCTOR =
			new ConstructorInfo(CLASS, QueryRuntime.class);

	/**
	 * Code generation uses this signature to fetch the atomized result.
	 */
	public static final MethodInfo GET_TYPED_VALUE =
		new MethodInfo(CLASS, "getTypedValue", TypedValue.class);


	// member data --------------------------------------------------------------

	private final QueryRuntime m_queryRuntime;
	
	/**
	 * Collects the text of all atomized items until setComplete().
	 */
	private final UnsyncStringBuffer m_buffer;

	/**
	 * Reused result object. Each setComplete() overwrites it, so callers must read it before the
	 * next use.
	 */
	private final XSString m_result;
	
	/**
	 * Number of items collected so far. It decides whether a separator is added and whether the
	 * result is empty.
	 */
	private int m_count;

	/**
	 * Set after the first error is reported and cleared by setComplete(), so that invalid content
	 * is reported only once per use.
	 */
	private boolean m_isInError;

	// constructors -------------------------------------------------------------

	/**
	 * The interface constructor.
	 */
	public UpdateAtomizeSequence(QueryRuntime queryRuntime)
	{
		this.m_queryRuntime = queryRuntime;
		this.m_buffer = new UnsyncStringBuffer();
		this.m_result = new XSString();
	}

	// template methods ---------------------------------------------------------

	/** Stores text summary of node.
	 */
	public final void storeText(
		int nodeId,
		CharArrayReference text,
		int depth,
		boolean complete)
	{
		// Text is appended with no separator, so adjacent text nodes join. For example "ab"
		// followed by "c" gives "abc".
		m_buffer.append(text);
		++m_count;
	}

	/** Stores typed value.
	 *
	 * The canonical form of the value is appended to the buffer,
	 * separated by a space from any earlier content.
	 */
	public final void storeTypedValue(TypedValue value)
	{
		if (m_count > 0)
		{
			// Typed values are separated by a space. For example 1 then 2 gives "1 2".
			m_buffer.append(' ');
		}
		value.canonicalize();
		m_buffer.append(value);
		++m_count;
	}

	/** Completes the result from the collected content.
	 */
	public final void setComplete()
	{
		if (m_count > 0)
		{
			// The result takes the buffer's content before the buffer is cleared for the next use.
			m_result.attach(m_buffer);
			m_buffer.clear();
			m_count = 0;
		}
		else
		{
			// With no items collected, the result is the empty value, not an empty string.
			m_result.makeEmpty();
		}
		m_isInError = false; // report content errors again in the next use
	}

	// unsupported interface calls onInvalidContent -----------------------------

	public void storeDocument(
		CharArrayReference documentUri,
		PropertyAccessor accessor)
		throws TLException
	{
		onInvalidContent("document-node(" + documentUri + ")");
	}

	/**
	 * Does nothing.
	 */
	public void storeNamespace(
		int nodeId,
		CharArrayReference namespacePrefix,
		CharArrayReference namespaceUri, 
		int depth,
		AttributeMarkup markup,
		boolean complete)
		throws TLException
	{
		// do nothing (is already invalid)
	}

	/**
	 * Attributes cannot be used as replacement values here and are reported as an error.
	 */
	public void storeAttribute(
		int nodeId,
		CharArrayReference namespacePrefix, 
		QName name,
		CharArrayReference value,
		int depth,
		TypeAnnotation attributeAnnotation,
		AttributeMarkup markup,
		boolean complete)
		throws TLException
	{
		onInvalidContent("attribute(" + name.getClarkForm() + ")");
	}

	/**
	 * Binary content is not allowed in an atomized update value.
	 */
	public void storeBinary(
		int nodeId,
		CharArrayReference contentType,
		byte[] buffer,
		int offset,
		int length,
		int depth,
		boolean complete)
		throws TLException
	{
		onInvalidContent("binary()");
	}

	/**
	 * CDATA is counted as text and is joined with no separator.
	 */
	public void storeCData(
		int nodeId,
		CharArrayReference text,
		int depth,
		boolean complete)
		throws TLException
	{
		// CDATA is treated as text
		storeText(nodeId, text, depth, complete);
	}

	/**
	 * Comments are rejected here like other non-text nodes.
	 */
	public void storeComment(
		int nodeId,
		CharArrayReference text,
		int depth,
		boolean complete)
		throws TLException
	{
		onInvalidContent("comment()");
	}

	/**
	 * Elements are rejected, so only text and typed values can form the result.
	 */
	public void storeElement(
		int nodeId,
		CharArrayReference namespacePrefix,
		QName name,
		int depth,
		ElementAnnotation elementAnnotation,
		boolean isEmpty)
		throws TLException
	{
		onInvalidContent("element(" + name.getClarkForm() + ")");
	}

	/**
	 * Processing instructions are rejected.
	 */
	public void storePI(
		int nodeId,
		CharArrayReference target,
		CharArrayReference value,
		int depth,
		CharArrayReference delimiter,
		boolean complete)
		throws TLException
	{
		onInvalidContent("processing-instruction(" + target + ")");
	}

	// public interface ---------------------------------------------------------

	public final TypedValue getTypedValue()
	{
		return m_result;
	}
	
	/** Reports invalid content once.
	 */
	private void onInvalidContent(String itemTypeName)
		throws TLException
	{
		if (!m_isInError)
		{
			// Errors go to the query runtime, which decides whether evaluation stops.
			m_queryRuntime.error(
				XQueryUpdateException.updateContentInvalid(itemTypeName));
			m_isInError = true;
		}
	}
}
