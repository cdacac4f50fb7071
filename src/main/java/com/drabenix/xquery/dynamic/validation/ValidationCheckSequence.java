/*
 * Validating output sequence for a validate expression that also checks the shape of its operand.
 * The stream must hold one document node or one counted top-level element. Any other leading item
 * raises a type error naming that kind together with the expression's lexical text.
 * m_isCheckRequired stays true until the first item arrives, and the two seen flags let a second
 * root or an empty stream be caught, the latter in setComplete. Instances come only from
 * newInstance, which may return a plain or implicit validating sequence instead.
 */
package com.drabenix.xquery.dynamic.validation;

public class ValidationCheckSequence extends com.drabenix.xml.io.ValidatingOutputSequence
{
	private final com.drabenix.xquery.QueryRuntime m_queryRuntime;
	/**
	 * Text of the validate expression, used only in error messages.
	 */
	private final String m_lexical;
	/**
	 * True until the first item is stored; non-element kinds are errors only while it is true,
	 * since afterwards they are content of the root.
	 */
	private boolean m_isCheckRequired;
	private boolean m_wasRootElementSeen;
	private boolean m_wasRootItemSeen;

	public final static com.drabenix.xquery.codegen.ClassInfo CLASS
	  = new com.drabenix.xquery.codegen.ClassInfo (ValidationCheckSequence.class);

	/**
	 * Descriptor that lets generated code call newInstance with the runtime, lexical text, options
	 * and implicit flag.
	 */
	public final static com.drabenix.xquery.codegen.MethodInfo NEW_INSTANCE
	  = new com.drabenix.xquery.codegen.MethodInfo (CLASS, "newInstance",
	      new Class[] { com.drabenix.xquery.QueryRuntime.class, String.class, int.class, boolean.class },
	      com.drabenix.xml.io.OutputSequence.class);

	private ValidationCheckSequence (final com.drabenix.xquery.QueryRuntime queryRuntime_,
	    final String lexical_, com.drabenix.validation.ValidationDocument schema_,
	    final com.drabenix.xml.io.OutputSequence output_, final int options_)
	{
		super (queryRuntime_, schema_, output_, options_);

		m_queryRuntime = queryRuntime_;
		m_lexical = lexical_;
		m_isCheckRequired = true;
	}

	public void reset ()
	{
		super.reset ();
		// All root-tracking flags are cleared here, so a reused sequence checks its next operand afresh.
		m_isCheckRequired = true;
		m_wasRootElementSeen = false;
		m_wasRootItemSeen = false;
	}

	public void storeDocument (
	    final com.drabenix.util.CharArrayReference name_, final com.drabenix.xml.io.PropertyAccessor properties_)
			throws com.drabenix.error.TLException
	{
		// A document node is allowed only as the first item; a document arriving after any earlier
		// item is reported.
		if (!m_isCheckRequired)
		{
			m_queryRuntime.error (
			    com.drabenix.xquery.error.TypeException.validateExpressionTypeError (m_lexical,
				    com.drabenix.xquery.common.NodeKind.DOCUMENT_NODE.toString ()));
		}
		super.storeDocument (name_, properties_);
		m_isCheckRequired = false;
		m_wasRootItemSeen = true;
	}

	public void storeAttribute (final int offset_, final com.drabenix.util.CharArrayReference prefix_,
	    final com.drabenix.util.xml.QName name_, final com.drabenix.util.CharArrayReference value_, final int specified_,
	    final com.drabenix.validation.TypeAnnotation typeAnnote_,
	    final com.drabenix.xml.parser.markup.AttributeMarkup markup_, final boolean isXMLID_) throws com.drabenix.error.TLException
	{
		if (m_isCheckRequired)
		{
			// Clearing the flag before reporting means a bad leading item is reported at most
			// once, and if the error call returns the item is still passed on to the validator.
			m_isCheckRequired = false;
			m_queryRuntime.error (
			    com.drabenix.xquery.error.TypeException.validateExpressionTypeError (m_lexical,
				    com.drabenix.xquery.common.NodeKind.ATTRIBUTE.toString ()));
		}
		super.storeAttribute (offset_, prefix_, name_, value_, specified_,
		  typeAnnote_, markup_, isXMLID_);
	}

	public void storeBinary (final int encoding_, final com.drabenix.util.CharArrayReference base64_,
	    final byte [] bytes_, final int start_, final int length_, final int lineLength_,
	    final boolean isContinuous_) throws com.drabenix.error.TLException
	{
		if (m_isCheckRequired)
		{
			m_isCheckRequired = false;
			m_queryRuntime.error (
			    com.drabenix.xquery.error.TypeException.validateExpressionTypeError (m_lexical,
				    com.drabenix.xquery.common.NodeKind.BINARY.toString ()));
		}
		super.storeBinary (encoding_, base64_, bytes_, start_, length_, lineLength_, isContinuous_);
	}

	public void storeCData (final int offset_, final com.drabenix.util.CharArrayReference content_,
	    final int contentLength_, final boolean isContinuous_) throws com.drabenix.error.TLException
	{
		if (m_isCheckRequired)
		{
			m_isCheckRequired = false;
			m_queryRuntime.error (
			    com.drabenix.xquery.error.TypeException.validateExpressionTypeError (m_lexical,
				    com.drabenix.xquery.common.NodeKind.CDATA.toString ()));
		}
		super.storeCData (offset_, content_, contentLength_, isContinuous_);
	}

	public void storeComment (final int offset_, final com.drabenix.util.CharArrayReference comment_,
	    final int contentLength_, final boolean isContinuous_) throws com.drabenix.error.TLException
	{
		if (m_isCheckRequired)
		{
			m_isCheckRequired = false;
			m_queryRuntime.error (
			    com.drabenix.xquery.error.TypeException.validateExpressionTypeError (m_lexical,
				    com.drabenix.xquery.common.NodeKind.COMMENT.toString ()));
		}
		super.storeComment (offset_, comment_, contentLength_, isContinuous_);
	}

	public void storeElement (final int offset_, final com.drabenix.util.CharArrayReference name_,
	    final com.drabenix.util.xml.QName qName_, final int namespaceCount_,
	    final com.drabenix.validation.ElementAnnotation typeAnnotation_, final boolean isContinuous_) throws com.drabenix.error.TLException
	{
		// Only element calls with a namespaceCount_ of zero take part in the root check. For
		// example, after storeDocument the first such element passes and sets
		// m_wasRootElementSeen, and a later one, with checking already off, is reported as an
		// element error.
		if (namespaceCount_ == 0)
		{
			if (!m_isCheckRequired && m_wasRootElementSeen)
			{
				m_queryRuntime.error (
				    com.drabenix.xquery.error.TypeException.validateExpressionTypeError (m_lexical,
					    com.drabenix.xquery.common.NodeKind.ELEMENT.toString ()));
			}
			m_wasRootElementSeen = true;
			m_wasRootItemSeen = true;
		}
		super.storeElement (offset_, name_, qName_, namespaceCount_, typeAnnotation_, isContinuous_);
		// After any element the first-item check is off, so following attributes, text and other
		// content are accepted.
		m_isCheckRequired = false;
	}

	public void storePI (final int offset_, final com.drabenix.util.CharArrayReference target_,
	    final com.drabenix.util.CharArrayReference data_, final int dataLength_,
	    final com.drabenix.util.CharArrayReference base_, final boolean isContinuous_) throws com.drabenix.error.TLException
	{
		if (m_isCheckRequired)
		{
			m_isCheckRequired = false;
			m_queryRuntime.error (
			    com.drabenix.xquery.error.TypeException.validateExpressionTypeError (m_lexical,
				    com.drabenix.xquery.common.NodeKind.PROCESSING_INSTRUCTION.toString ()));
		}
		super.storePI (offset_, target_, data_, dataLength_, base_, isContinuous_);
	}

	public void storeText (final int offset_, final com.drabenix.util.CharArrayReference value_,
	    final int valueLength_, final boolean isContinuous_) throws com.drabenix.error.TLException
	{
		if (m_isCheckRequired)
		{
			m_isCheckRequired = false;
			m_queryRuntime.error (
			    com.drabenix.xquery.error.TypeException.validateExpressionTypeError (m_lexical,
				    com.drabenix.xquery.common.NodeKind.TEXT.toString ()));
		}
		super.storeText (offset_, value_, valueLength_, isContinuous_);
	}

	public void storeTypedValue (final com.drabenix.xml.types.TypedValue typedValue_)
			throws com.drabenix.error.TLException
	{
		if (m_isCheckRequired)
		{
			m_isCheckRequired = false;
			m_queryRuntime.error (
			    com.drabenix.xquery.error.TypeException.validateExpressionTypeError (m_lexical,
				    com.drabenix.util.xml.NodeTypes.NAMES[16]));
		}
		super.storeTypedValue (typedValue_);
	}

	public void setComplete () throws com.drabenix.error.TLException
	{
		// The superclass completes first. Only then is a stream that stored neither a document nor
		// a counted element reported as empty-sequence(), which can also follow a rejected leading
		// attribute or text if those errors returned.
		super.setComplete ();

		if (!m_wasRootItemSeen)
		{
			m_queryRuntime.error (
			    com.drabenix.xquery.error.TypeException.validateExpressionTypeError (m_lexical,
				    "empty-sequence()"));
		}
	}

	public static com.drabenix.xml.io.OutputSequence newInstance (
	    final com.drabenix.xquery.QueryRuntime queryRuntime_, final String lexical_,
	    final int options_, final boolean forceImplicit_)
	{
		// forceImplicit_ takes precedence: an implicit validating sequence is returned, with no
		// operand checks.
		if (forceImplicit_)
		{
			return new com.drabenix.validation.implicit.ImplicitValidationSequence (
			  queryRuntime_, com.drabenix.xml.parser.semtex.NullOutputSequence.getInstance (), options_);
		}
		else if (com.drabenix.xquery.XQueryVersion.isSpecification (queryRuntime_,
		           "Nov2003") || com.drabenix.validation.facets.simple.XSDBoolean.parse (queryRuntime_.getOption (
			         com.drabenix.xquery.XQueryOptions.VALIDATE_ANY), false))
		{
			// For the Nov2003 specification, or when the VALIDATE_ANY option parses as true (false
			// being the parse default), a plain validating sequence on the in-scope schemas runs
			// without shape checks.
			return new com.drabenix.xml.io.ValidatingOutputSequence (queryRuntime_,
			  queryRuntime_.getInScopeSchemas (), com.drabenix.xml.parser.semtex.NullOutputSequence.getInstance (),
			  options_);
		}
		else
		{
			// Otherwise the checking subclass is used; in all three cases validated output goes to
			// the null sequence.
			return new ValidationCheckSequence (queryRuntime_, lexical_,
			  queryRuntime_.getInScopeSchemas (), com.drabenix.xml.parser.semtex.NullOutputSequence.getInstance (),
			  options_);
		}
	}
}
