/*
 * Keeps a stack of StaticContext objects tied to one thread, where a child stack reads its
 * parent's contexts until it first pushes. The first push from a child, or any push from a
 * different thread, replaces the shared stack with a fresh one, so the child never pushes onto the
 * parent's stack. When pop empties the child's own stack it falls back to the parent's stack and
 * thread. A root stack instead drops both to null, which getSize and isEmpty treat as empty.
 */
package com.drabenix.xquery.compile;

import com.drabenix.util.Stack;

public class StaticContextStack
    {
    StaticContextStack()
        {
        m_parentStaticContextStack = null;
        m_thread = Thread.currentThread();
        m_staticContexts = new Stack();
        }

    StaticContextStack(StaticContextStack parentStaticContextStack)
        {
        m_parentStaticContextStack = parentStaticContextStack;
        m_thread = m_parentStaticContextStack.m_thread;
        m_staticContexts = parentStaticContextStack.m_staticContexts;
        }
    
    void push(StaticContext staticContext)
        {
        // A null context still causes the switch to a fresh stack but pushes nothing.
        if (Thread.currentThread() != m_thread
            || (m_parentStaticContextStack != null && m_staticContexts == m_parentStaticContextStack.m_staticContexts))
            {
            m_thread = Thread.currentThread();
            m_staticContexts = new Stack();
            }
        if (staticContext != null)
            {
            m_staticContexts.push(staticContext);
            }
        }

    StaticContext pop()
        {
        assert m_parentStaticContextStack == null || m_staticContexts != m_parentStaticContextStack.m_staticContexts
            : "StaticContext::pop(): Attempt by child to pop parent's context.";
        StaticContext staticContext = (StaticContext)m_staticContexts.pop();
        if (m_staticContexts.getSize() == 0)
            {
            if (m_parentStaticContextStack == null)
                {
                m_thread = null;
                m_staticContexts = null;
                }
            else
                {
                m_thread = m_parentStaticContextStack.m_thread;
                m_staticContexts = m_parentStaticContextStack.m_staticContexts;
                }
            }
        return staticContext;
        }
    
    int getSize()
        {
        return m_staticContexts != null ? m_staticContexts.getSize() : 0;
        }
    
    boolean isEmpty()
        {
        return m_staticContexts == null || m_staticContexts.isEmpty();
        }
    
     StaticContext peek()
        {
        return (StaticContext)m_staticContexts.peek();
        }
    
     StaticContextStack m_parentStaticContextStack;
     Stack m_staticContexts;
     Thread m_thread;
    }
