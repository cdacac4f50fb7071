package com.drabenix.xquery.dom;

import com.drabenix.error.TLException;
import com.drabenix.xml.parser.dom.DOMDelegate;
import com.drabenix.xquery.io.InputSequence;

import java.util.Iterator;

/**
 * Implementation of java.util.Iterator over the items of an InputSequence.
 */
public class DOMIterator implements Iterator
{

    /*
    ** private fields
    */
    
    // the input sequence from which the XDM instances are returned
    private InputSequence m_inputSequence;
    
    // receives the rendered current item as a DOM document
    private final DOMDelegate m_domDelegate = new DOMDelegate();
    
    /*
    ** public interface
    */
    
    /**
     * @return true, if the underlying input sequence has more XDM instances, 
     *         otherwise false
     */
    public boolean hasNext()
    {
        assert m_inputSequence != null 
                  : "DOMIterator::hasNext(): m_inputSequence is null.";
        
        try
        {
            return m_inputSequence.hasNext();
        }
        catch (TLException exception)
        {
            // Iterator methods cannot throw checked exceptions
            throw new RuntimeException(exception);
        }
    }

    /**
     * @return the next XDM instance rendered as a DOM document, or null if
     *         there is no next
     */
    public Object next()
    {
        assert m_inputSequence != null 
              : "DOMIterator::next(): m_inputSequence is null.";
        
        try
        {
            // When the sequence is exhausted this returns null instead of throwing
            // NoSuchElementException.
            if (m_inputSequence.next()) 
            {
                m_inputSequence.storeAll(m_domDelegate, 0);
                // Output mode 0 is passed to the renderer; the returned document comes from the
                // delegate, which is reused for every item.
                return m_domDelegate.getDocument();
            }
            else return null;
        }
        catch (TLException exception)
        {
            // Iterator methods cannot throw checked exceptions
            throw new RuntimeException(exception);
        }
    }

    /**
     * Not provided
     * 
     * @throws UnsupportedOperationException always
     */
    public void remove()
    {
        throw new UnsupportedOperationException("remove()");
    }

    /**
     * Sets the underlying input sequence of the iterator.
     */
    public final void target(InputSequence inputSequence)
    {
        // target() must be called before hasNext() or next().
        assert inputSequence != null 
                  : "DOMIterator::target(): inputSequence is null.";
        m_inputSequence = inputSequence;
    }
}
