/*
 * Immutable record of one lexer state transition: whether to push a state and which one, whether
 * to pop, the next state, and an m_xDefault flag.
 */
package com.drabenix.xquery.language;

public class Transition {

    public final boolean m_push;
    public final boolean m_xDefault;
    public final int m_pushState;
    public final boolean m_pop;
    public final int m_nextState;

    public Transition( boolean pushOperation, boolean xDefault, int pushState, boolean popOperation, int nextState )
    {
        m_push = pushOperation;
        m_xDefault = xDefault;
        m_pushState = pushState;
        m_pop = popOperation;
        m_nextState = nextState;
    }

}
