package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.DataTypes;

/**
 * An atomic value of an XML Schema type. The value is held as its lexical form in a character
 * array, attached by reference (never copied unless asked), and parsed into the value fields of
 * the subclass on first use. An empty value stands for the empty sequence.
 */
public abstract class TypedValue implements Item, CharArrayReference
{
	/**
	 * One shared empty array, so m_array is never null, even after makeEmpty or a null attach.
	 */
	private static final char[] NONE = new char[0];

	protected char[] m_array = NONE;
	protected int m_offset;
	protected int m_length;
	/**
	 * A new value is the empty sequence until something is attached.
	 */
	protected boolean m_isEmpty = true;
	/** Set once the lexical form has been parsed; m_isValid tells the outcome. */
	protected boolean m_isParsed;
	protected boolean m_isValid;
	/** Set when the lexical form is known to be the canonical form. */
	protected boolean m_isCanonical;
	/** The user-defined schema type of the value, or null for a built-in type. */
	protected Type m_type;

	/**
	 * Returns the id of the built-in type (an index of DataTypes.NAMES).
	 */
	public abstract int getTypeId();

	/**
	 * Parses a whitespace-processed lexical form into the value fields; false when it is not a
	 * legal lexical form of the type.
	 */
	protected abstract boolean parse(String lexical);

	/**
	 * Returns the canonical lexical form of the parsed value.
	 */
	protected abstract String canonical();

	/**
	 * Sets the value from a value of another type (not a string); false when the casting table
	 * does not allow the cast. A value without an image in this type throws FOCA0002.
	 */
	protected boolean convert(TypedValue source) throws TLException
	{
		// With no override, every cast from another non-string type returns false here, which
		// castValue turns into XPTY0004.
		return false;
	}

	/**
	 * Compares two parsed values of this kind.
	 */
	protected int compareValue(TypedValue other) throws TLException
	{
		throw TypeException.notComparable(getTypeName(), other.getTypeName());
	}

	/**
	 * Applies the whitespace facet of the type to a lexical form (collapse by default).
	 */
	protected String whitespace(String lexical)
	{
		return Lexical.collapse(lexical);
	}

	public final String getTypeName()
	{
		// An id with a null entry in NAMES falls back to the simple class name.
		CharArrayReference name = DataTypes.NAMES[getTypeId()];
		return name == null ? getClass().getSimpleName() : name.toString();
	}

	// ---------------------------------------------------------------- state

	public boolean isEmpty()
	{
		return m_isEmpty;
	}

	/**
	 * m_type and m_isValid are kept. With m_isEmpty set, the next ensureParsed gives false without
	 * calling parse.
	 */
	public void makeEmpty()
	{
		m_array = NONE;
		m_offset = 0;
		m_length = 0;
		m_isEmpty = true;
		m_isParsed = false;
		m_isCanonical = false;
	}

	public void release()
	{
	}

	public void resolveFully()
	{
		ensureParsed();
	}

	/**
	 * Parses the lexical form if that has not been done yet; true when it is valid.
	 */
	public final boolean ensureParsed()
	{
		if (!m_isParsed)
		{
			// Set before parsing, so an invalid form is parsed once and later calls return the
			// stored false.
			m_isParsed = true;
			String s = new String(m_array, m_offset, m_length);
			// An empty value is never valid, and parse is not called for it.
			m_isValid = !m_isEmpty && parse(whitespace(s));
		}
		return m_isValid;
	}

	public void markAsCanonical()
	{
		m_isCanonical = true;
	}

	// ---------------------------------------------------------------- attaching

	public void attach(char[] array, int offset, int length)
	{
		// The array may be null only when the length is 0.
		assert array != null || length == 0 : "TypedValue::attach(): array is null.";
		m_array = array == null ? NONE : array;
		m_offset = offset;
		m_length = length;
		// A zero-length attach gives a non-empty value holding the empty string, which is not the
		// empty sequence.
		m_isEmpty = false;
		m_isParsed = false;
		m_isCanonical = false;
	}

	public void attach(CharArrayReference value)
	{
		// A null reference or an empty TypedValue empties this value. Any other reference is
		// shared, not copied.
		if (value == null || (value instanceof TypedValue && ((TypedValue) value).isEmpty()))
			makeEmpty();
		else
			attach(value.getArray(), value.getOffset(), value.getLength());
	}

	public void attach(String value)
	{
		if (value == null)
			makeEmpty();
		else
			attach(value.toCharArray(), 0, value.length());
	}

	public void attach(String value, int offset, int length)
	{
		attach(value.substring(offset, offset + length));
	}

	/**
	 * Attaches a fresh array of the given length, to be filled by the caller.
	 */
	public void allocate(int length)
	{
		// The array is filled with zeros and the value is unparsed until the caller writes the
		// characters.
		attach(new char[length], 0, length);
	}

	/**
	 * Attaches a string built from the parsed value; it is the canonical form.
	 */
	protected final void attachCanonical(String canonical)
	{
		attach(canonical);
		// These flags are set after attach, which clears them, so parse is never run on the
		// canonical text.
		m_isParsed = true;
		m_isValid = true;
		m_isCanonical = true;
	}

	// ---------------------------------------------------------------- validation and casting

	public boolean validate()
	{
		return !m_isEmpty && ensureParsed();
	}

	public boolean validate(TypeContext context)
	{
		return validate();
	}

	public void annotate(Type type)
	{
		m_type = type;
	}

	public Type getType()
	{
		return m_type;
	}

	/**
	 * Turns the lexical form into the canonical form and returns this value.
	 */
	public TypedValue canonicalize()
	{
		// Empty, already canonical or invalid values are left as they are.
		if (!m_isEmpty && !m_isCanonical && ensureParsed())
			attachCanonical(canonical());
		return this;
	}

	/**
	 * Returns the canonical form as a string (the lexical form when it is not valid).
	 */
	public String asString()
	{
		if (m_isEmpty)
			return "";
		// A value already marked canonical is returned as held, without parsing.
		return !m_isCanonical && ensureParsed() ? canonical() : toString();
	}

	public void castFrom(TypedValue source) throws TLException
	{
		castFrom(null, source, true);
	}

	public void castFrom(TypeContext context, TypedValue source) throws TLException
	{
		castFrom(context, source, true);
	}

	/**
	 * Casts by the rules of XQuery 1.0: the empty value gives the empty value, a string or
	 * untyped value is parsed as a lexical form, a value of this type is copied, and other
	 * types are converted where the casting table allows it. A failure leaves this value empty
	 * and throws FORG0001 (invalid value) or XPTY0004 (cast not allowed). The context resolves
	 * the prefixes of QNames.
	 */
	public void castFrom(TypeContext context, TypedValue source, boolean isLiteral) throws TLException
	{
		// An empty or null source gives the empty value, not an error.
		if (source == null || source.isEmpty())
		{
			makeEmpty();
			return;
		}
		boolean isCast;
		try
		{
			isCast = castValue(source, context, isLiteral);
		}
		catch (TLException e)
		{
			// A TLException from the cast also empties this value, so no half-cast state remains.
			makeEmpty();
			throw e;
		}
		if (!isCast)
		{
			makeEmpty();
			throw TypeException.invalidCast(source.toString(), getTypeName());
		}
	}

	public void castFromNov2003(TypeContext context, TypedValue source) throws TLException
	{
		castFrom(context, source, true);
	}

	public void castFromNov2003(TypeContext context, TypedValue source, boolean isLiteral) throws TLException
	{
		castFrom(context, source, isLiteral);
	}

	public boolean castableFrom(TypedValue source)
	{
		if (source == null || source.isEmpty())
			return true;
		// The probe shares this value's array, and attach only swaps references, so this value
		// does not change. With no context, QName prefixes cannot be resolved.
		TypedValue probe = copyValue(false);
		try
		{
			return probe.castValue(source, null, true);
		}
		catch (TLException e)
		{
			return false;
		}
	}

	public boolean castableFromNov2003(TypedValue source)
	{
		return castableFrom(source);
	}

	protected boolean castValue(TypedValue source, TypeContext context, boolean isLiteral) throws TLException
	{
		// A string-like value on either side goes through text. A string source gives its raw text
		// and any other source its canonical form. The result is stored in canonical form and
		// parsed again to confirm it.
		if (source.isStringLike() || isStringLike())
		{
			attach(source.isStringLike() ? source.toString() : source.asString());
			if (!ensureParsed() || !facetsHold())
				return false;
			attach(canonical());
			m_isCanonical = ensureParsed();
			return true;
		}
		// Same type: the canonical text is copied and the user-defined type annotation is dropped.
		if (getClass().isInstance(source))
		{
			attach(source.asString());
			m_type = null;
			return ensureParsed() && facetsHold();
		}
		// An invalid source returns false, which castFrom reports as FORG0001.
		if (!source.ensureParsed())
			return false;
		// A conversion the type does not allow is XPTY0004, not FORG0001.
		if (!convert(source))
			throw TypeException.castNotAllowed(source.getTypeName(), getTypeName());
		return facetsHold();
	}

	/**
	 * True when the value is within the facets of the type (ranges of the derived integers).
	 */
	protected boolean facetsHold()
	{
		return true;
	}

	/**
	 * True for xs:string and the types derived from it, and for xdt:untypedAtomic.
	 */
	protected boolean isStringLike()
	{
		return false;
	}

	// ---------------------------------------------------------------- comparison

	/**
	 * Compares this value with another by value; an error when the types are not comparable.
	 */
	public int compare(TypedValue other) throws TLException
	{
		assert other != null : "TypedValue::compare(): other is null.";
		// An invalid lexical form on either side counts as not comparable.
		if (!ensureParsed() || !other.ensureParsed())
			throw TypeException.notComparable(getTypeName(), other.getTypeName());
		return compareValue(other);
	}

	public int compareTo(Object other)
	{
		if (other instanceof TypedValue)
		{
			try
			{
				return compare((TypedValue) other);
			}
			catch (TLException e)
			{
				// falls back to the lexical forms
			}
		}
		// Values whose types cannot be compared are ordered by their lexical forms. other must be
		// a TypedValue or a CharSequence, or the cast fails.
		return Strings.compare(this, (CharSequence) other);
	}

	public boolean effectiveBooleanValue() throws TLException
	{
		if (m_isEmpty)
			return false;
		throw TypeException.noEffectiveBooleanValue(getTypeName());
	}

	public boolean equals(Object other)
	{
		if (other == this)
			return true;
		if (!(other instanceof TypedValue))
			return other instanceof CharSequence && Strings.equals(this, (CharSequence) other);
		TypedValue value = (TypedValue) other;
		if (m_isEmpty || value.isEmpty())
			return m_isEmpty && value.isEmpty();
		return compareTo(value) == 0;
	}

	public int hashCode()
	{
		// Hashes the canonical form. The empty value hashes as "".
		return asString().hashCode();
	}

	// ---------------------------------------------------------------- copying

	/**
	 * Returns a new value of the same type holding this value; with forceCopy the characters are
	 * copied, otherwise the new value shares this value's array.
	 */
	public TypedValue copyValue(boolean forceCopy)
	{
		TypedValue copy = newInstance();
		copy.m_type = m_type;
		if (!m_isEmpty)
		{
			if (forceCopy)
				copy.attach(toString());
			else
				copy.attach(m_array, m_offset, m_length);
			// Parse state is not copied, so the copy parses its text again on first use.
			copy.m_isCanonical = m_isCanonical;
		}
		return copy;
	}

	public TypedValue copy(boolean forceCopy)
	{
		return copyValue(forceCopy);
	}

	protected TypedValue newInstance()
	{
		try
		{
			// Every subclass needs a no-argument constructor that can be reached here, or this
			// throws IllegalStateException.
			return getClass().getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- Item

	public boolean isAtomic()
	{
		return true;
	}

	public TypedValue getTypedValue()
	{
		return this;
	}

	public UniqueId getUniqueId()
	{
		return null;
	}

	public boolean isQualified()
	{
		return false;
	}

	public boolean isListType()
	{
		return false;
	}

	// ---------------------------------------------------------------- CharArrayReference

	public int length()
	{
		return m_length;
	}

	public char charAt(int index)
	{
		assert index >= 0 && index < m_length : "TypedValue::charAt(): index out of range.";
		return m_array[m_offset + index];
	}

	public CharSequence subSequence(int start, int end)
	{
		return getSubSequence(start, end);
	}

	public CharArrayReference getSubSequence(int start, int end)
	{
		// The subsequence shares this value's array.
		return new CharArraySequence(m_array, m_offset + start, end - start);
	}

	public Class<?> getElementClass()
	{
		return char.class;
	}

	public char[] getArray()
	{
		return m_array;
	}

	public int getOffset()
	{
		return m_offset;
	}

	public int getLength()
	{
		return m_length;
	}

	public int indexOf(char c)
	{
		return indexOf(c, 0);
	}

	public int indexOf(char c, int fromIndex)
	{
		// A negative fromIndex counts as 0. The result is relative to the start of the value.
		for (int i = Math.max(fromIndex, 0); i < m_length; i++)
			if (m_array[m_offset + i] == c)
				return i;
		return -1;
	}

	public String toString()
	{
		return m_length == 0 ? "" : new String(m_array, m_offset, m_length);
	}
}
