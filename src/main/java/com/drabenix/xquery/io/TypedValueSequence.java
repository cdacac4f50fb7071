package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.AbstractValueSequence;

/**
 *  A <code>TypedValueSequence</code> is an input sequence holding
 *  a single typed value. It yields that value as one item unless
 *  the typed value is empty.
 */
public class TypedValueSequence extends AbstractProxySequence implements Iterable {
	
	/**
	 * The single value this sequence yields; replaced by bind, which also restarts the iteration.
	 */
	protected TypedValue m_typedValue;
	
	/**
	 * Iteration state: BEFORE, then AT once the value has been yielded, then AFTER. It only moves
	 * forward until reset or bind.
	 */
	protected int m_iteration;

	/**
	 * Incremented by every bind, including the one in the constructor. Iterators and sub-sequences
	 * compare their saved copy with it to notice that a new value was bound and restart.
	 */
	private int m_itemNo;
		
	private static final int BEFORE		= 0;
	private static final int AT = 1;
	private static final int AFTER		= 2;
	
	public static final ClassInfo CLASS = 
							new ClassInfo( TypedValueSequence.class );
	
	public static final MethodInfo BIND = 
						new MethodInfo( CLASS,
							            "bind",
							            TypedValue.class,
							            InputSequence.class );

	public static final MethodInfo CREATE = 
						new MethodInfo( CLASS,
									    "create",
									    TypedValue.class,
									    TypedValueSequence.class );

	public static final MethodInfo CREATE_BY_TYPE = 
						new MethodInfo( CLASS,
									    "create",
									    int.class,
									    TypedValueSequence.class );
	
	protected TypedValueSequence( TypedValue typedValue ) {
		bind( typedValue );
	}
	
	/**
	 * Empty only after iteration has run past the value, or after next found the value empty. A
	 * fresh sequence is not empty, even if its value is.
	 */
	@Override public final boolean isEmpty() { return m_iteration == AFTER; }
	
	
	
	@Override public final ItemType getItemType() { 
		assert m_typedValue != null : 
			"TypedValueSequence::getSequenceType(): m_typedValue is null."; 
		return BaseAtomicType.getBaseAtomicType( m_typedValue.getTypeId() ); }
	
	
	
	@Override
	public final InputSequence load( String uri,
									 int chunkId,
									 int containedId,
									 boolean shouldAccessInputLog,
									 boolean shouldUseArchive ) {
		if( chunkId == 7 &&
			( containedId == 4 ||
			  containedId == 0 ||
			  containedId == 8 ||
			  containedId == 1 ) ) {
			return new TypedValueSubSequence();
		}
		return EmptySequence.getInstance();
	}
		
	@Override public final boolean hasNext() {
		// True only before the first next, and never for an empty value, so the sequence yields at
		// most one item.
		return ( m_iteration  == BEFORE ) && !( m_typedValue.isEmpty() );
	}
	
	
	
	@Override
	public final boolean next() {
		// next is true only once: the first call moves BEFORE to AT. A second call moves AT to
		// AFTER and returns false, and later calls stay at AFTER.
		switch( m_iteration ) {
			case AT:
				m_iteration++;
				return false;
			
			case AFTER:
				return false;
			
			default:
				m_iteration++;
				// An empty value skips AT and goes straight to AFTER, so isEmpty becomes true
				// without any item having been yielded.
				if( m_typedValue.isEmpty() ) {
					m_iteration++;
					return false;
				}
				return true;
		}
	}
	
	
	
	@Override public TypedValue getTypedValue() {
		assert m_typedValue != null : 
			"TypedValueSequence::getTypedValue(): m_typedValue is null."; 
		return m_typedValue;
	}


	
	@Override
	public final void storeAll( OutputSequence outputSequence, int level ) 
	throws TLException {
		assert m_typedValue != null : 
			"TypedValueSequence::storeAll(): m_typedValue is null.";
		assert outputSequence != null : 
			"TypedValueSequence::storeAll(): outputSequence is null.";
		
		// An empty value writes nothing. Otherwise the value is canonicalized first, then stored
		// as text when level is above zero, or as a typed value at the top level.
		if( !m_typedValue.isEmpty() ) {
			m_typedValue.canonicalize();
			if( level > 0 ) {
				outputSequence.storeText( 
					1, m_typedValue, level, true );
			} else {
				outputSequence.storeTypedValue( m_typedValue );
			}
		}
	}
	
	
	
	@Override
	public final void storeAsBinary( RawOutputSequence outputSequence ) 
	throws TLException {
		storeAll( outputSequence, outputSequence.getDepth() );
	}
	
	
	
	@Override public final void reset() { m_iteration = BEFORE; }
	
	
	
	
	public void useIteration( boolean useIteration ) 
	throws TLException { }
	
	
	
	
	/**
	 * Creates a <code>TypedValueSequence</code> holding the given 
	 * <b>typedValue</b>.
	 *
	 * @param  typedValue The typed value.
	 * 
	 * @return The new TypedValueSequence.
	 */
	public static TypedValueSequence create( TypedValue typedValue ) { 
		return new TypedValueSequence( typedValue ); }
	
	
	
	/**
	 * Creates a <code>TypedValueSequence</code> holding a 
	 * {@link TypedValue} whose typeId is as specified in <b>typeId</b>.
	 *
	 * @param  typeId Type id of the typed value.
	 * 
	 * @return The new TypedValueSequence.
	 */
	public static TypedValueSequence create( int typeId ) { 
		return new TypedValueSequence( TypedValueFactory.typedValueFor( typeId ) ); }
	
	
	
	/**
	 * Binds a {@link TypedValue} <b>typedValue</b> to this sequence and 
	 * resets the iteration, so this <code>InputSequence</code> can be 
	 * used again.
	 *
	 * @param typedValue The bound type value.
	 * 
	 * @return Itself.
	 */
	public final InputSequence bind( TypedValue typedValue ) {
		assert typedValue != null : 
			"TypedValueSequence::bind(): typedValue is null."; 
		
		// The iteration is reset before the value is swapped, so a reused sequence yields the new
		// value from the start.
		m_iteration = BEFORE;
		m_typedValue = typedValue;
		m_itemNo++;
		return this;
	}
	
	public NodeIterator getIterator() {
		return new NodeIterator() {
			
			boolean m_hasBeenOutput = false;
			
			// Remembers which bind this iterator has output for; see nextNode.
			int m_currentItemNo = m_itemNo;
			
			public boolean nextNode( OutputSequence out ) throws TLException {

				// A new value has been bound since the last call.
				if( m_currentItemNo != m_itemNo ) {
					// A later bind makes the iterator output the new value once, even if the old
					// value was already output.
					resetSequence();
					m_currentItemNo = m_itemNo;
				}

				// Yields at most one node per bound value. Unlike next, this does not skip an
				// empty value.
				boolean hasNext = !m_hasBeenOutput;

				if( hasNext ) {
					out.storeTypedValue( m_typedValue );
					m_hasBeenOutput = true;
				}

				return hasNext;
			}

			public NodeId getPosition() {
				return null;
			}

			public void resetSequence() {
				m_hasBeenOutput = false;
			}
		};
	}
	
	
	
	/**
	 * <b>TypedValueSubSequence</b> - 
	 * Sub-sequence of the <b>TypedValueSequence</b>.
	 */
	private final class TypedValueSubSequence extends AbstractValueSequence {
		
		private boolean m_isIterated;

		private boolean m_isPast;

		private int m_localItemNo;
		
		@Override
		public final ItemType getItemType() {
			return TypedValueSequence.this.getItemType();
		}

		@Override
		public final boolean hasNext() {
			checkItemNo();
			// Uses its own flag rather than the outer iteration state, so each sub-sequence
			// iterates the value independently.
			return !m_isIterated && !TypedValueSequence.this.m_typedValue.isEmpty();
		}
				
		@Override
		public final boolean next() {
			checkItemNo();
			// A pass that has run past the value starts again, as a filtered sub-sequence yields its
			// context's items again (an inner for over the same outer item reads the value anew).
			if( m_isPast ) m_isIterated = m_isPast = false;
			if( !m_isIterated && !TypedValueSequence.this.m_typedValue.isEmpty() ) {
				m_isIterated = true;
				return true;
			}
			m_isPast = true;
			return false;
		}		
		
		
		
		@Override
		public final TypedValue getTypedValue() {
			return TypedValueSequence.this.m_typedValue;
		}
		
		@Override 
		public final boolean isEmpty() { 
			checkItemNo();
			// Like the outer isEmpty, true once iteration has run past the value (not while at it);
			// unlike it, also true before iteration when the value is empty.
			return m_isPast || TypedValueSequence.this.m_typedValue.isEmpty(); 
		}
		
		
		
		@Override
		public final void storeAll( OutputSequence outputSequence, int level ) 
		throws TLException {
			TypedValueSequence.this.m_typedValue.canonicalize();
			if( level > 0 ) {
				outputSequence.storeText( 
					0, TypedValueSequence.this.m_typedValue, level, true );
			} else {
				outputSequence.storeTypedValue( TypedValueSequence.this.m_typedValue );
			}
		}
		
		
		
		public final InputSequence load( String uri,
				                         int chunkId,
				                         int containedId,
				                         boolean shouldAccessInputLog ) {
			return new TypedValueSubSequence();
		}
		
		@Override protected void resetImpl() {
			m_isIterated = m_isPast = false;
		}
		
		// Restarts the iteration when a new value has been bound to the outer sequence.
		private void checkItemNo() {
			// Only an increase counts, and the outer counter only grows. A sub-sequence created
			// after some binds restarts once on its first check, which is harmless because its
			// flag is still false.
			if( TypedValueSequence.this.m_itemNo > m_localItemNo ) {
				m_localItemNo = TypedValueSequence.this.m_itemNo;
				m_isIterated = m_isPast = false;
			}
		}
	}
}
