package com.drabenix.xquery.join.hash;

import com.drabenix.error.TLException;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.AbstractInputSequenceDecorator;
import com.drabenix.xquery.io.InputSequence;

/**
 * Supports nested iteration over a sequence of InputSequence's that are used a join predicate.
 */
public class NestedInputSequence
extends AbstractInputSequenceDecorator {

	/**
	 * List of InputSequences present.
	 */
	private InputSequence[]	m_inputSequences = EMPTY;
	
	/**
	 * Number of elements in list.
	 */
	private int	m_count ;
	
	/**
	 * The current element.
	 */
	private int	m_current ;

	/**
	 * Empty array of InputSequences.  This is used instead of null so there's no need to keep testing.
	 */
	private static final InputSequence[] EMPTY = new InputSequence[0];
	
	/**
	 * Reference to the NestedInputSequence class.
	 */
	public static final ClassInfo CLASS = new ClassInfo(NestedInputSequence.class);

	/**
	 * Reference to aggregate(InputSequence, NestedInputSequence) method.
	 */
	public static final MethodInfo AGGREGATE =
		new MethodInfo(
			CLASS,
			"aggregate",
			new Class[] { InputSequence.class, NestedInputSequence.class },
			NestedInputSequence.class);

	/**
	 * Creates a NestedInputSequence.
	 */
	private NestedInputSequence() {
		;
	}

	public final boolean next()
		throws TLException
	{
		boolean next = true ;

		/*
		 * Advance the sequences from the outermost to the innermost; an exhausted sequence
		 * moves the iteration back to the one enclosing it.
		 */
		while (next && (m_current < m_count)) {
			
			// Advancing an inner sequence succeeded, so the next one inward is tried; reaching
			// past the last one means a full combination is ready.
			if (m_inputSequences[m_current].next()) {
				
				// m_current becomes m_count only after the innermost sequence advanced, which is
				// the point at which a tuple is complete.
				if (++m_current == m_count) {
					
					// The last cursor was at the end, so we lower m_current to the last entry.
					m_current--;
					break ;
				}
			} else {
				
				// This input sequence is exhausted; time to propagate to the enclosing one.
				if (m_current == 0) {
					
					next = false ;
				} else {
					
					// Stepping outward resets the exhausted inner sequence; it is
					// advanced again only after its enclosing one moves on.
					m_inputSequences[m_current].reset();
					m_current-- ;
				}
			}
		}
		
		return next ;
	}

	public final void reset()
			throws TLException
		{
			// Starting again from index 0 makes the next call advance the outermost sequence
			// first.
			m_current = 0 ;
			for (int i = 0 ; i < m_count ; i++) {
				
				m_inputSequences[i].reset();
			}
		}

	/**
	 * Adds the passed InputSequence to the passed NestedInputSequence, creating one if necessary.
	 * 
	 * @param source The InputSequence to be added.
	 * @param nested The NestedInputSequence to add to, or null.
	 * @return The NestedInputSequence the source was added to.
	 */
	public static NestedInputSequence aggregate(InputSequence source, NestedInputSequence nested) {

		if (nested == null) {
			
			// A null argument starts a new aggregate, so the first call in a chain may pass null.
			nested = new NestedInputSequence();
		}
		
		return nested.add(source) ;
	}

	private NestedInputSequence add(InputSequence inputSequence) {
		
		if (m_count == m_inputSequences.length) {
			
			// The array grows by four slots at a time, so from the empty start the capacity goes
			// 0, 4, 8 and so on.
			InputSequence[] tmp = new InputSequence[m_count + 4];
			System.arraycopy(m_inputSequences, 0, tmp, 0, m_count);
			m_inputSequences = tmp ;
		}
		
		m_inputSequences[m_count] = inputSequence ;

		// Make this the decorated sequence so that other calls are delegated to it.
		m_inputSequence = inputSequence ;
		
		m_count++ ;
		return this ;
	}
}
