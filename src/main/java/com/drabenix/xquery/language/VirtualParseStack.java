package com.drabenix.xquery.language;

import com.drabenix.util.IntStack;
import com.drabenix.util.Stack;

/**
 * The virtual parse stack contains a pseudo-view of the parse stack
 * for the parser.
 */
public class VirtualParseStack
{
    /** The actual parse stack. */
    private final Stack<Symbol> m_realStack;
    /** The virtual stack. */
    private final IntStack m_virtualStack;
    /** Next position in the actual parse stack to retrieve. */
    private int m_realNext;


    /**
     * Create a virtual parse stack based on the specified real
     * parse stack.
     */
    public VirtualParseStack(Stack<Symbol> s)
    {
        // The real stack is shared, not copied, and is only read from here, starting at position
        // zero and moving one step per refill.
        m_realStack = s;

        m_virtualStack = new IntStack();
        m_realNext = 0;

        // Seeds the virtual stack with the first real entry, so an empty real stack leaves this
        // one empty from the start.
        getFromReal();
    }


    /** Return whether the stack is empty. */
    public final boolean isEmpty()
    {
        return m_virtualStack.isEmpty();
    }


    /** Return the top of this stack's value. */
    public final int getTopOfStack()
    {
        return m_virtualStack.peek();
    }

    /** Pop an item off the stack. */
    public final void pop()
    {
        m_virtualStack.pop();

        // Possibly get another item off of the real stack.
        if (m_virtualStack.isEmpty())
        {
            // Refills one real entry at a time whenever the pushed entries are used up, so isEmpty
            // becomes true only after both stacks are exhausted.
            getFromReal();
        }
    }

    /** Push an item onto the stack. */
    public final void push(int i)
    {
        m_virtualStack.push(i);
    }


    /**
     * Add the next item from the real parse stack to this
     * virtual stack. If no more items exist in the real parse
     * stack, then nothing is done.
     */
    private void getFromReal()
    {
        if (m_realNext < m_realStack.getSize())
        {
            Symbol sym = m_realStack.peek(m_realNext);
            m_realNext++;

            // Only the parse state of each symbol is kept; the symbol itself is not needed for
            // this view.
            m_virtualStack.push(sym.parseState);
        }
    }
}
