package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.types.TypedValue;

import java.util.ArrayList;
import java.util.List;

/**
 * An output sequence that keeps a stack of the open elements, each with an object of the
 * subclass's, and tells the subclass when an element ends. The objects are kept per stack level
 * and offered again for reuse to the next element at that level.
 *
 * @param <T>  The type of the objects kept with the elements.
 */
public abstract class StackOutputSequence<T> extends AbstractOutputSequence
{
    /**
     * m_names and m_depths always have the same size; index i of each describes the same open
     * element.
     */
    private final List<QName> m_names;        // Names of the open elements.
    private final List<Integer> m_depths;     // Depths of the open elements.
    /**
     * Never shrinks, so its size is the deepest level reached so far.
     */
    private final List<T> m_objects;          // Object of each stack level, kept for reuse.

    protected StackOutputSequence()
    {
        m_names = new ArrayList<QName>();
        m_depths = new ArrayList<Integer>();
        m_objects = new ArrayList<T>();
    }

    /**
     * Returns the object to keep with an element that starts.
     *
     * @param recycled  The object an earlier element at the same level had, or null.
     */
    protected abstract T getUserObject(QName name, T recycled);

    /**
     * Called when an element ends.
     *
     * @param parentObject  The object of the element's parent, or null at the top.
     */
    protected abstract void endElement(QName name, T parentObject) throws TLException;

    protected abstract void storeElementImpl(int nodeId, CharArrayReference prefix, QName name, int depth,
                                             ElementAnnotation annotation, boolean isEmpty) throws TLException;

    protected abstract void storeTextImpl(int nodeId, CharArrayReference value, int depth, boolean complete)
        throws TLException;

    protected abstract void storeCommentImpl(int nodeId, CharArrayReference value, int depth, boolean complete)
        throws TLException;

    protected abstract void storePIImpl(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
                                        CharArrayReference separator, boolean complete) throws TLException;

    protected abstract void setCompleteImpl() throws TLException;

    public final void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                                   ElementAnnotation annotation, boolean isEmpty) throws TLException
    {
        // A new element first ends any open element at its depth or deeper, so a sibling ends its
        // predecessor before it starts.
        closeAtDepth(depth);
        storeElementImpl(nodeId, prefix, name, depth, annotation, isEmpty);
        // Taken before the push, so top-level elements are at level 0.
        final int level = m_names.size();
        // Example: after <a><b/></a><c><d/></c>, d is offered the object b had, and c the one a
        // had.
        final T object = getUserObject(name, level < m_objects.size() ? m_objects.get(level) : null);
        if (level < m_objects.size())
            m_objects.set(level, object);
        else
            m_objects.add(object);
        m_names.add(name);
        m_depths.add(Integer.valueOf(depth));
    }

    public final void storeText(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        closeAtDepth(depth);
        storeTextImpl(nodeId, value, depth, complete);
    }

    /**
     * A CDATA section is stored as text.
     */
    public final void storeCData(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        // Routed through storeText so that closing happens once and subclasses see CDATA as text.
        storeText(nodeId, value, depth, complete);
    }

    public final void storeComment(int nodeId, CharArrayReference value, int depth, boolean complete)
        throws TLException
    {
        closeAtDepth(depth);
        storeCommentImpl(nodeId, value, depth, complete);
    }

    public final void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
                              CharArrayReference separator, boolean complete) throws TLException
    {
        closeAtDepth(depth);
        storePIImpl(nodeId, target, value, depth, separator, complete);
    }

    /**
     * White space between elements is dropped.
     */
    public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        // Whitespace is dropped, but it still ends the open elements at its depth.
        closeAtDepth(depth);
    }

    /**
     * An atomic value is stored as text at the top.
     */
    public void storeTypedValue(TypedValue value) throws TLException
    {
        // Depth 0 ends every open element at depth 0 or deeper before the value is written.
        storeText(-1, value, 0, true);
    }

    public void endDocument() throws TLException
    {
        closeAtDepth(0);
    }

    /**
     * Ends all open elements, then completes.
     */
    public final void setComplete() throws TLException
    {
        // Integer.MIN_VALUE is below every depth, so every open element ends before completion.
        closeAtDepth(Integer.MIN_VALUE);
        setCompleteImpl();
    }

    /**
     * Ends the open elements at the depth or deeper.
     */
    private void closeAtDepth(int depth) throws TLException
    {
        // Pops from the top while the innermost element is at the given depth or deeper; this
        // relies on depths increasing up the stack.
        while (!m_depths.isEmpty() && m_depths.get(m_depths.size() - 1).intValue() >= depth)
         {
            final int level = m_names.size() - 1;
            m_depths.remove(level);
            final QName name = m_names.remove(level);
            // The parent's object is still at level - 1, because m_objects keeps its entries after
            // elements end.
            endElement(name, level > 0 ? m_objects.get(level - 1) : null);
         }
    }
}
