package com.drabenix.xquery.compile;

import com.drabenix.util.BitVector;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.physical.Provider;

public class InternalVariable extends AbstractVariable implements Variable {

	public InternalVariable(QName name, Sequence boundSequence, boolean isExactlyOneUse) {
		
		this(name, boundSequence, isExactlyOneUse, 0);
	}

	public InternalVariable(QName name, Sequence boundSequence) {

		this(name, boundSequence, false, 0);
	}

	/** Creates an instance of a variable, regardless of the ref count. */
	public InternalVariable(QName name, Sequence boundSequence, boolean isExactlyOneUse, int oldRefCount) {
		
		super(oldRefCount);
		m_name = name;
		m_boundSequence = boundSequence;
		m_isExactlyOne = isExactlyOneUse;
	}

	/** Creates a replacement of <code>original</code> bound to another sequence. */
	protected InternalVariable(InternalVariable original, Sequence boundSequence) {

		// The replacement keeps name, kind, reference count, cached type, flags and forced-inline
		// state; only the bound sequence differs. Flags are copied so changes to one do not reach
		// the other.
		this(original.getName(), boundSequence, original.isExactlyOne(), original.getReferenceCount());
		m_localSequenceType = original.m_localSequenceType;
		m_properties = original.m_properties != null ? original.m_properties.copy() : null;
		m_inline = original.m_inline;
	}

	/* See Variable.getForCurrentScope(). */
	public final Variable getForCurrentScope() {

		// Follows the chain of replacements to the newest one; with no replacement, this variable
		// is returned.
		return m_replacement == null ? this : m_replacement.getForCurrentScope();
	}

	/* See Variable.setProvider(Provider) */
	public void setProvider(Provider p) {
		
		m_provider = p;
	}

	/* See Variable.getProvider(). */
	public Provider getProvider() {
		
		// setProvider must be called before any reference asks for the provider.
		assert m_provider != null : "InternalVariable::getProvider(): " + "m_provider is null.";

		return m_provider;
	}

	/* See Variable.getName(). */
	public QName getName() {
		
		return m_name;
	}

	/* See Variable.isInlineable(). */
	public boolean isInlineable() {
		
		boolean result = false;

		// Property 8 on the bound sequence, or flag 8 on the variable, always prevents inlining. A
		// for variable is inlined only when forced.
		if (m_boundSequence != null && !m_boundSequence.is(8)) {
			// Inline if forced, or if this is a let variable referenced
			// less than twice.
			if ((m_inline || (getReferenceCount() < 2 && !m_isExactlyOne))
					&& (m_properties == null || !m_properties.test(8))) {

				result = true;
			}
		}

		return result;
	}

	/* See Expression.copy(). */
	public Variable copyVariable() {

		// The same instance is shared by all references.
		return this;
	}

	public Sequence getBoundSequence() {

		return m_boundSequence;
	}

	public void forBind(Sequence in) {

		m_isExactlyOne = true;
		m_boundSequence = in;
	}

	public void letBind(Sequence in) {

		m_isExactlyOne = false;
		m_boundSequence = in;
	}

	public boolean isExactlyOne() {

		return m_isExactlyOne;
	}

	public boolean isExternal() {

		return false;
	}

	/* (non-Javadoc)
	 * @see Variable.tell(int)
	 */
	public void tell(int property) {
		
		if (m_properties == null) {

			m_properties = new BitVector();
		}
		m_properties.set(property);
	}

	/* (non-Javadoc)
	 * @see Variable.is(int)
	 */
	public boolean is(int property) {
		
		return m_properties != null && m_properties.test(property);
	}

	/**
	 * For a <i>for</i> variable the type of the bound sequence is narrowed
	 * to exactly one item and cached.
	 * 
	 * @see Variable.getSequenceType()
	 */
	public SequenceType getSequenceType() {
		
		SequenceType sequenceType;
		
		if (m_localSequenceType == null) {
			
			if (m_isExactlyOne) {
				
				sequenceType = getBoundSequence().getSequenceType();
				
				// An empty bound type still yields exactly one item for the loop variable, so
				// ONE_ITEM is used.
				if (sequenceType.isEmpty()) {
					
					sequenceType = ImmutableSequenceType.ONE_ITEM;
					m_localSequenceType = sequenceType;
				}
				else if (sequenceType.getOccurrenceIndicator() != -4) {
					
					// -4: exactly one
					sequenceType = new SequenceType(sequenceType, -4);
					
					// A type already exactly one is not cached and is read again from the bound
					// sequence on each call.
					m_localSequenceType = sequenceType;
				}
			}
			else{
				
				// Let variables are never cached, so they follow changes to the bound sequence.
				sequenceType = getBoundSequence().getSequenceType();				
			}	
		}
		else {

			sequenceType = m_localSequenceType;			
		}
		
		return sequenceType;
	}

	/* See AbstractVariable.replaceWith(Sequence). */
	public final InternalVariable replaceWith(Sequence v) {

		// Passing null drops the replacement, so getForCurrentScope returns this variable again.
		m_replacement = v == null ? null : new InternalVariable(this, v);

		return m_replacement;
	}

	/* Forces inlining of this variable. */
	public final void inline() {

		m_inline = true;
	}

	/* Analysis flags begin */

	public final boolean isDirectlyRestricted() {

		return m_properties != null && m_properties.test(0);
	}

	public final boolean isBaseOfPath() {

		return m_properties != null && m_properties.test(1);
	}

	public final boolean isBaseOfRestrictedPath() {

		return m_properties != null && m_properties.test(2);
	}

	public final boolean isForIterated() {
		
		return m_properties != null && m_properties.test(4);
	}

	/* Analysis flags end */
	
	/**
	 * Setter.
	 * 
	 * @param name
	 *            The name of this variable.
	 */
	protected final void setName(QName name) {
		m_name = name;
	}

	/**
	 * Setter.
	 * 
	 * @param boundSequence
	 *            The expression bound to this variable.
	 */
	protected final void setBoundSequence(Sequence boundSequence) {
		m_boundSequence = boundSequence;
	}

	private QName m_name;

	/** The assignment pertaining to this variable */
	private Sequence m_boundSequence;

	/**
	 * <ul>
	 * <li/><code>true</code> if this is an assignment to an iterator variable;
	 * <li/> <code>false</code> if it is a direct assignment (let).
	 * </ul>
	 */
	private boolean m_isExactlyOne;

	/** Contains a possibly bound Provider or a group of Provider objects. */
	private Provider m_provider;

	/** Defines whether a <i>let</i> variable will be inlined. */
	private boolean m_inline;

	/**
	 * Stores a set of boolean flags with various properties.
	 * @see AbstractVariable
	 */
	private BitVector m_properties;

	/**
	 * @see InternalVariable#getSequenceType()
	 */
	private SequenceType m_localSequenceType;

	/** When set, getForCurrentScope() redirects to it. */
	private InternalVariable m_replacement;
}
