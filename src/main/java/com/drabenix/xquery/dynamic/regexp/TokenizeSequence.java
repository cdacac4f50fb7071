/*
 * Splits a string into successive substrings separated by regular-expression matches and exposes
 * each piece as an xs:string item of a value sequence. Generated code builds it with the boolean
 * flag, binds the pattern with associate and the input with target, then iterates with hasNext and
 * next. nextToken holds the whole scan, with m_offset as the shared cursor and m_result as the
 * current token. end drops the input, so target must be called again before a new iteration.
 */
package com.drabenix.xquery.dynamic.regexp;

public class TokenizeSequence extends com.drabenix.xquery.dynamic.AbstractValueSequence
{
	// Fields: regular match state, regular expression, result, input, input length,
	//   start position, end position, offset.
	private final com.drabenix.util.regexp.RegularMatchState m_regularMatchState = new com.drabenix.util.regexp.RegularMatchState ();
	private com.drabenix.util.regexp.RegularExpression m_regularExpression;
	private final com.drabenix.xml.types.XSString m_result = new com.drabenix.xml.types.XSString ();
	private com.drabenix.util.CharArrayReference m_input;
	private int m_length;
	private int m_start;
	private int m_end;
	private int m_offset;
	private final boolean m_isNov2003;

	/**
	 * Codegen descriptors that let generated code refer to the boolean constructor and to
	 * associate and target.
	 */
	public final static com.drabenix.xquery.codegen.ClassInfo CLASS
	  = new com.drabenix.xquery.codegen.ClassInfo (TokenizeSequence.class);

	public final static com.drabenix.xquery.codegen.ConstructorInfo CONSTRUCTOR
	  = new com.drabenix.xquery.codegen.ConstructorInfo (CLASS, boolean.class);

	public final static com.drabenix.xquery.codegen.MethodInfo ASSOCIATE
	  = new com.drabenix.xquery.codegen.MethodInfo (CLASS, "associate",
	    com.drabenix.util.regexp.RegularExpression.class, void.class);

	public final static com.drabenix.xquery.codegen.MethodInfo TARGET
	  = new com.drabenix.xquery.codegen.MethodInfo (CLASS, "target",
	    com.drabenix.xml.types.TypedValue.class, void.class);

	public TokenizeSequence (boolean isNov2003_ )
	{
		super ();

		m_isNov2003 = isNov2003_;
	}

	public final boolean isEmpty ()
	{
		return m_result.isEmpty ();
	}

	public final com.drabenix.xquery.compile.types.ItemType getItemType ()
	{
		return com.drabenix.xquery.compile.types.BaseAtomicType.XS_STRING;
	}

	public final void includeMetaNode (final int nodeType_, final int localNameId_)
	{
		// Only a zero local-name id is accepted, so no path step can be applied to the tokens.
		assert localNameId_ == 0 :
		  "TokenizeSequence:;includeMetaNode(): paths not allowed.";
	}

	public final void start ()
	{
		m_result.makeEmpty ();
	}

	public final boolean hasNext ()
	{
		assert m_input != null : "TokenizeSequence::hasNext(): no input bound.";

		// Passing false only tests for a further token and leaves the cursor and result untouched,
		// so hasNext may be called repeatedly before next.
		return nextToken (false);
	}

	public final boolean next ()
	{
		m_result.release ();

		boolean isNext = false;

		if (nextToken (true))
		{
			isNext = true;
			m_result.attach (m_input.getSubSequence (m_start, m_end));
		}

		return isNext;
	}

	public final void storeAll (final com.drabenix.xml.io.OutputSequence output_,
	    int specPaths_) throws com.drabenix.error.TLException
	{
		if (specPaths_ > 0)
		{
			// Only the current token is stored: as text at offset 1 when paths are requested,
			// otherwise as a typed value.
			output_.storeText (1, m_result, specPaths_, true);
		}
		else
		{
			output_.storeTypedValue (m_result);
		}
	}

	public final void end ()
	{
		m_result.release ();
		m_input = null;
	}

	public final com.drabenix.xml.types.TypedValue getTypedValue ()
	{
		return m_result;
	}

	protected final void resetImpl ()
	{
		m_result.release ();
		m_start = -1;
		m_end = -1;
		m_offset = 0;
	}

	public final void target (final com.drabenix.xml.types.TypedValue input_)
	{
		assert input_ != null : "TokenizeSequence::target(); input is null.";

		m_length = input_.length ();
		// Empty input is replaced by the shared null reference; nextToken never matches against it
		// because the offset-below-length test fails first.
		m_input = input_.isEmpty ()
		  ? com.drabenix.util.CharArrayReference.NULL_REFERENCE : input_;

		// With the Nov2003 flag an empty input yields one empty token: offset 0 is not below
		// length 0 but is within it, so nextToken emits 0..0. Without the flag an empty input
		// starts at offset 1, past the end, and yields no tokens.
		if (m_isNov2003)
		{
			m_start = -1;
			m_end = -1;
			m_offset = 0;
		}
		else if (m_length == 0)
		{
			m_start = 0;
			m_end = 0;
			m_offset = 1;
		}
		else
		{
			m_start = -1;
			m_end = -1;
			m_offset = 0;
		}

		m_result.release ();
	}

	public final void associate (final com.drabenix.util.regexp.RegularExpression regExp_)
	{
		assert regExp_ != null
		  : "TokenizeSequence::associate(): regularExpression is null.";

		m_regularExpression = regExp_;
	}

	private boolean nextToken (final boolean isGenOutput_)
	{
		// Worked example, input "a,b" with pattern ",": from offset 0 the match spans 1..2, giving
		// token 0..1 "a" and offset 2. From 2 there is no match, so the tail 2..3 "b" is emitted
		// and offset becomes 4, after which both tests fail. Input "a," gives "a" and then an
		// empty tail token 2..2.
		boolean isNext = m_offset < m_length
		  && m_regularExpression.matchSubString (
		    m_regularMatchState, m_input, m_offset, m_length);

		if (isNext)
		{
			if (isGenOutput_)
			{
				m_start = m_offset;
				m_end = m_regularMatchState.getStartIndex ();
				m_offset =  m_regularMatchState.getEndIndex ();
			}
		}
		else
		{
			// The last token runs from the cursor to the end; moving the offset to length+1 makes
			// every later call return false.
			isNext = m_offset <= m_length;
			if (isNext && isGenOutput_)
			{
				m_start = m_offset;
				m_end = m_length;
				m_offset =  m_length + 1;
			}
		}

		return isNext;
	}
}
