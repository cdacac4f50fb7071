package com.drabenix.xquery.io;

/**
 * a non-abstract wrapper of the InputSequenceDecorator
 *
 */
public class InputSequenceWrapper 
    extends AbstractInputSequenceDecorator
{
    public InputSequenceWrapper()
    {
    }

    public InputSequenceWrapper( InputSequence sequence )
    {
        super( sequence );
    }
    
    /**
     * Returns the wrapped input sequence.
     * @returns wrapped input sequence.
     */
    public InputSequence getWrapped()
    {
        return getInputSequence();
    }

    /**
     * Sets the wrapped input sequence.
     */
    public void setWrapped( InputSequence sequence )
    {
        // Replaces the delegate directly, so later calls go to the new sequence; null is accepted
        // here but wraps() then fails its assertion.
        this.m_inputSequence = sequence;
    }
    
    /** 
     * Return true if the wrapped sequence is the same as the sequence given as argument
     * @return true if the wrapped sequence is the same as the sequence given as argument
     */
    public boolean wraps( InputSequence sequence )
    {
        assert this.m_inputSequence != null : 
            "InputSequenceWrapper::wraps(): m_delegate is null";
        
        // Compares identity, not equality, so an equal but distinct sequence is not reported as
        // wrapped.
        return this.m_inputSequence == sequence;
    }
}
