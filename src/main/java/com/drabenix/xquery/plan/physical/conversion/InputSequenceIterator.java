/*
 * Adapts a bound InputSequence to java.util.Iterator, converting each item's typed value to a
 * general Java object through ConversionHelper. bind() must be called before hasNext() or next(),
 * and remove() is not supported.
 */
package com.drabenix.xquery.plan.physical.conversion;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.java.ConversionHelper;

import java.util.Iterator;

public class InputSequenceIterator implements Iterator
{
	private InputSequence m_inputSequence;

	public boolean hasNext()
	{
		assert m_inputSequence != null : "InputSequenceIterator::hasNext(): no sequence bound.";
		try {
			return m_inputSequence.hasNext();
		} catch(TLException e) {
			// A failure while checking the sequence is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	public Object next()
	{
		assert m_inputSequence != null : "InputSequenceIterator::next(): no sequence bound.";
		try {
			// An exhausted sequence gives null rather than NoSuchElementException; a failure
			// while reading is rethrown unchecked.
			if(!m_inputSequence.next()) return null;
			// Converts the typed value of the item the sequence has just moved to.
			return ConversionHelper.convertObjectGeneral(m_inputSequence.getTypedValue());
		} catch(TLException e) {
			throw new RuntimeException(e);
		}
	}

	public final void remove()
	{
		throw new UnsupportedOperationException("remove()");
	}

	public final void bind(InputSequence inputSequence)
	{
		assert inputSequence != null : "InputSequenceIterator::bind(): inputSequence is null.";
		// Binding again replaces the sequence, so one iterator can be reused across sequences.
		m_inputSequence = inputSequence;
	}
}
