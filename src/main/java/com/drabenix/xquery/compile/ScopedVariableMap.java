package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.prolog.PrologVariable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ScopedVariableMap - A stack implementation of an array-of-linked-lists.
 * This class will sparsely populate the linked lists.
 */
public class ScopedVariableMap
{
    private ScopedVariableMap.Entry[] m_entries;
    private final List<PrologVariable> m_unresolvedGlobals;
    private int m_scope;
    private int m_externalCount;

    private final static int DEFAULT_INITIAL_SIZE = 64;


    /**
     * Return the number of external variable definitions.
     *
     * @return the number of external variable definitions.
     */
    public final int getExternalCount()
    {
        return m_externalCount;
    }

    
    /**
     * Increments current scope.
     */
    public final void enterNewScope()
    {
        m_scope++;
    }


    /**
     * Decrements current scope.
     */
    public final void exitNewScope()
    {
        // Scopes must be entered and exited in pairs; nothing stops the scope from going below
        // zero.
        m_scope--;
    }

    
    /**
     * ScopedVariableMap constructor.
     */
    public ScopedVariableMap()
    {
        m_entries = new ScopedVariableMap.Entry[DEFAULT_INITIAL_SIZE];

        m_unresolvedGlobals = new ArrayList<PrologVariable>();
    }


    /**
     * Bind a prolog variable.
     *
     * @param variable the prolog variable definition.
     */
    public final void bind(PrologVariable variable)
    {
        // Prolog variables are only queued here; they are entered into the map when
        // resolvePrologVariables calls resolveAndBind on each.
        m_unresolvedGlobals.add(variable);
        
        if (variable.isExternal())
        {
            m_externalCount++;
        }
    }


    /**
     * Static resolve and bind the variables in this parse scope (prolog).
     *
     * @exception TLException on an exception.
     */
    public final void resolvePrologVariables() throws TLException
    {
        if(!m_unresolvedGlobals.isEmpty())
        {
          for (Iterator<PrologVariable> iter = m_unresolvedGlobals.iterator(); iter.hasNext();)
          {
            PrologVariable argument = iter.next();
            argument.resolveAndBind();
          }
        }
    }


    /**
     * Bind an internal variable for the given name and sequence.
     *
     * @param name the variable name.
     * @param sequence the variable's expression.
     */
    void bind(QName name, Sequence sequence)
    {
        bind(new InternalVariable(name, sequence));
    }


    /**
     * Bind a variable.
     *
     * @param variable variable.
     */
    public void bind(Variable variable)
    {
        assert variable != null : "ScopedVariableMap::bind(): variable is null.";
        
        // The variable's unique id is used directly as the array index; each id heads its own
        // chain of bindings.
        int uniqueId = variable.getName().getUniqueId();

        // Must grow array to fit elements.
        if (uniqueId >= m_entries.length)
        {
            int resize = m_entries.length + DEFAULT_INITIAL_SIZE;
            if (uniqueId >= resize)
            {
                resize = uniqueId + 1;
            }

            Entry[] entries = new Entry[resize];
            System.arraycopy(m_entries, 0, entries, 0, m_entries.length);
            m_entries = entries;
        }

        // Push the new entry onto the head of the list for this id,
        // keeping any earlier bindings of the same variable.
        if (m_entries[uniqueId] != null)
        {        
            // New bindings go at the head so the innermost binding is found first and an unbind
            // restores the one it shadowed.
            Entry entry = new Entry(variable, m_scope);
            entry.m_next = m_entries[uniqueId];
            m_entries[uniqueId] = entry;
        }
        else
        {
            m_entries[uniqueId] = new Entry(variable, m_scope);
        }
    }


    /**
     * Unbind the variable. Unbinding conditions are asserted.
     *
     * @param name the variable's name.
     */
    public void unbind(QName name)
    {
        assert name != null : "ScopedVariableMap::unbind(): name is null.";

        int uniqueId = name.getUniqueId();

        // Unbind must match an earlier bind of the same name, in reverse order; it only pops the
        // head and does not check the scope. An id past the array end throws
        // ArrayIndexOutOfBoundsException.
        assert m_entries[uniqueId] != null : "ScopedVariableMap::unbind(): no variable bound.";

        Entry next = m_entries[uniqueId].m_next;

        m_entries[uniqueId].m_next = null;
        m_entries[uniqueId] = next;
    }


    /**
     * Return the binding of the variable.
     *
     * @param name the variable's name.
     *
     * @return if bound the variable's access expression, otherwise null.
     */
    public Variable getBinding(QName name)
    {
        assert name != null : "ScopedVariableMap::getBinding(): name is null.";

        int id = name.getUniqueId();

        Entry entry;

        if (m_scope > 0)
        {
            // An id outside the array yields null rather than an exception, since ids beyond any
            // bound variable are never stored.
            entry = (id >= 0 && id < m_entries.length) ? m_entries[id] : null;

            // Skip entries bound in other nested scopes; the first entry
            // at the current scope or at scope '0' is the binding.
            while((entry != null)
                    && (entry.m_scope > 0)
                    && (entry.m_scope != m_scope))
            {
                entry = entry.m_next;
            }
        }
        else
        {
            // At the outermost scope the head entry is the binding.
            entry = (id >= 0 && id < m_entries.length) ? m_entries[id] : null;
        }

        return (entry != null) ? entry.m_expression : null;
    }


    /**
     * Method getBindings.
     *
     * @param name qualified name of the variable.
     *
     * @return Iterator
     */
    public final Iterator<PrologVariable> getBindings(QName name)
    {
        assert name != null : "ScopedVariableMap::getBinding(): name is null.";

        int id = name.getUniqueId();

        // Unlike getBinding, a negative id is not guarded here and would throw.
        Entry head = (id < m_entries.length) ? m_entries[id] : null;
        return new EntryIterator(head);
    }


    /**
     * A variable iterator is not strictly an entry iterator, but
     * a linked list iterator.
     */
    private final static class EntryIterator implements Iterator
    {
        protected Entry m_entry;

        EntryIterator(Entry entry)
        {
            m_entry = entry;
        }

        public boolean hasNext()
            { return (m_entry != null); }

        public Object next()
        {
            Object value = null;

            if (m_entry != null)
            {
                value = m_entry.m_expression;
                m_entry = m_entry.m_next;
            }

            return value;
        }

        /**
         * Removal is a no-op; the chain can only be changed through bind and unbind.
         */
        public void remove() {}
    }


    /**
     * Returns an iterator over all the global variables.
     *
     * @return global variables iterator.
     */
    public Iterator<PrologVariable> globalsIterator()
    {
        return m_unresolvedGlobals.iterator();
    }


    /**
     * Clear out the un-resolved globals.
     */
    public void clearGlobals()
    {
        m_unresolvedGlobals.clear();
    }


    /**
     * The entry class.
     */
    private final static class Entry
    {
        // The variable value. To be bound.
        private Variable m_expression;

        // The next entry.
        private Entry m_next;

        // The scope level at which this entry was bound.
        private int m_scope;

        private Entry(Variable variable, int scope)
        {
            m_expression = variable;
            m_next = null;
            m_scope = scope;
        }


        // For debug.

        public String toString()
        {
            return ((m_next == null) ? "Last " : "") + m_expression.getName().toString();
        }
    }
}
