package com.drabenix.xml.parser.semtex;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an XML vocabulary through a state machine. Subclasses register the element and attribute
 * names in {@link #setup()} with {@link #getQName}; the n-th name registered is column n + 1 of
 * the state machine (column 0 stands for every other name). The root element gets the action
 * <code>getStartStates()[1]</code> and its children are looked up in row
 * <code>getStartStates()[0]</code>; the children of any other element are looked up in the row
 * of that element's column. A cell holds the action of the child, or -1 when the child is not
 * allowed: then {@link #illegalTransition} is called and the child is skipped with its content.
 * The object an element's start action returns is handed to its children's actions.
 * <p>
 * The parser is an output sequence: it reads a stream given to its constructor with
 * {@link #parse()}, or any events stored into it. A start action may {@link #retarget} the content
 * of its element to another output sequence.
 */
public abstract class SemtexParser extends AbstractOutputSequence
{
    /**
     * An element being read.
     */
    private static final class Frame
    {
        final QName m_name;
        final CharArrayReference m_prefix;
        final int m_depth;
        final int m_action;              // -1 for a skipped element.
        final int m_row;                 // The row its children are looked up in.
        final Object m_tag;              // The parent's result.
        Object m_result;                 // What the start action returned.

        Frame(QName name, CharArrayReference prefix, int depth, int action, int row, Object tag)
        {
            m_name = name;
            m_prefix = prefix;
            m_depth = depth;
            m_action = action;
            m_row = row;
            m_tag = tag;
        }
    }

    private final ParserContext m_parserContext;        // May be null.
    private final InputStream m_inputStream;            // The stream parse() reads, or null.
    private final Reader m_reader;                      // The stream parse() reads, or null.
    private final QNameTable m_nameTable;
    private final List<QName> m_names;                  // Registered names; index + 1 is the column.
    private final List<Frame> m_frames;                 // Open elements, innermost last.
    private Frame m_pending;                            // Element whose attributes are being stored.
    /**
     * Attributes of the pending element; set to null once its start action has run.
     */
    private Attributes m_attributes;
    /**
     * The isEmpty flag as reported for the pending element.
     */
    private boolean m_isPendingEmpty;
    private boolean m_isStartingEmpty;                  // Whether the element being started is empty.
    private OutputSequence m_target;                    // Where the content is forwarded, or null.
    private int m_targetDepth;                          // Depth of the element whose content it gets.
    private boolean m_isTargetCompleted;                // Whether the target is completed at that end.

    protected SemtexParser()
    {
        this(null, null, null);
    }

    protected SemtexParser(ParserContext parserContext)
    {
        this(null, null, parserContext);
    }

    protected SemtexParser(InputStream inputStream)
    {
        this(inputStream, null, null);
    }

    protected SemtexParser(InputStream inputStream, ParserContext parserContext)
    {
        this(inputStream, null, parserContext);
    }

    protected SemtexParser(Reader reader)
    {
        this(null, reader, null);
    }

    protected SemtexParser(Reader reader, ParserContext parserContext)
    {
        this(null, reader, parserContext);
    }

    private SemtexParser(InputStream inputStream, Reader reader, ParserContext parserContext)
    {
        m_inputStream = inputStream;
        m_reader = reader;
        m_parserContext = parserContext;
        // Uses the context's name table when it has one, else a private table.
        m_nameTable = parserContext != null && parserContext.getNameTable() != null ? parserContext.getNameTable()
                                                                                    : new QNameTable();
        m_names = new ArrayList<QName>();
        m_frames = new ArrayList<Frame>();
        // setup() runs last, once getQName can use m_nameTable and m_names. It runs from this
        // constructor, before any subclass field initializer or constructor body, so it must not
        // rely on subclass state.
        setup();
    }

    /**
     * Returns the root's row and the root's action.
     */
    protected abstract int[] getStartStates();

    /**
     * Returns the state machine: rows by parent element, columns by child element.
     */
    protected abstract int[][] getStateMachine();

    /**
     * Registers the names of the vocabulary, in column order.
     */
    protected abstract void setup();

    /**
     * Called at an element's start, once its attributes are known.
     *
     * @param tag  What the parent's start action returned (null for the root).
     * @return What the children's actions are given.
     */
    protected abstract Object startElementAction(QName name, CharArrayReference prefix, Attributes attributes,
                                                 boolean isEmpty, int action, Object tag) throws Exception;

    /**
     * Called at an element's end.
     *
     * @param tag  What the parent's start action returned.
     * @param result  What this element's start action returned.
     */
    protected abstract void endElementAction(CharArrayReference prefix, QName name, int action, Object tag,
                                             Object result) throws Exception;

    /**
     * Called with (a part of) the text of an element.
     *
     * @param isComplete  False if more of the same text follows.
     */
    protected abstract void textAction(char[] text, int offset, int length, boolean isComplete, int action,
                                       Object tag, Object result) throws Exception;

    /**
     * Called when an element is not allowed where it is; the element is then skipped.
     */
    protected void illegalTransition(QName name, QName parentName) throws Exception
    {
    }

    /**
     * Forwards the content of the element being started to the target, until that element ends or
     * this is called with null.
     */
    protected final void retarget(OutputSequence target) throws TLException
    {
        retarget(target, false, false);
    }

    /**
     * Forwards the content of the element being started to the target (null stops forwarding).
     *
     * @param includeElement  Whether the target first gets the element itself, with its attributes.
     * @param completeAtEnd  Whether the target is completed when the element ends.
     */
    protected final void retarget(OutputSequence target, boolean includeElement, boolean completeAtEnd)
        throws TLException
    {
        // Any earlier forwarding is dropped first, so a null target just stops forwarding.
        m_target = null;
        if (target == null)
            return;
        assert !m_frames.isEmpty() : "SemtexParser::retarget(): no element is open.";
        final Frame frame = m_frames.get(m_frames.size() - 1);
        if (includeElement)
         {
            // The element is sent with node id 0 and no annotation, because Frame keeps neither.
            // m_attributes is cleared once the start action returns, so attributes are sent only
            // when this runs inside startElementAction.
            target.storeElement(0, frame.m_prefix, frame.m_name, frame.m_depth, null, m_isStartingEmpty);
            if (m_attributes != null)
                m_attributes.store(target, 1);
         }
        m_target = target;
        // Forwarding ends when this element or an outer one is closed in closeAtDepth.
        m_targetDepth = frame.m_depth;
        m_isTargetCompleted = completeAtEnd;
    }

    /**
     * Reports a fatal error to the context; throws it unless the context absorbs it.
     */
    protected void fatal(TLException exception) throws TLException
    {
        report(1, exception);
    }

    /**
     * Reports an error to the context; throws it unless the context absorbs it.
     */
    protected void error(TLException exception) throws TLException
    {
        report(2, exception);
    }

    private void report(int level, TLException exception) throws TLException
    {
        // Without a context every report throws. A context whose addMessage returns true absorbs
        // the report and parsing goes on.
        if (m_parserContext == null || !m_parserContext.addMessage(level, exception))
            throw exception;
    }

    /**
     * Registers a name and returns it; the n-th name registered is column n + 1.
     */
    protected final QName getQName(CharArrayReference namespaceURI, CharArrayReference localName)
    {
        // getColumn uses indexOf, so a name registered twice always maps to its first column, and
        // its later column is never reached.
        final QName name = m_nameTable.get(namespaceURI, localName);
        m_names.add(name);
        return name;
    }

    /**
     * Reads the stream given to the constructor.
     */
    public void parse() throws TLException, IOException
    {
        // A reader takes precedence over the input stream; the context is also set on the parser
        // in both cases.
        final XMLParser parser = m_reader != null ? new XMLParser(this, m_reader)
                                                  : new XMLParser(this, m_inputStream, m_parserContext);
        parser.setParserContext(m_parserContext);
        parser.parse();
    }

    public QNameTable getNameTable()
    {
        return m_nameTable;
    }

    public void storeDocument(CharArrayReference baseURI, PropertyAccessor accessor) throws TLException
    {
        // A new document ends any elements still open.
        closeAtDepth(Integer.MIN_VALUE);
    }

    public void endDocument() throws TLException
    {
        closeAtDepth(Integer.MIN_VALUE);
    }

    public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation annotation, boolean isEmpty) throws TLException
    {
        // isForwarding first starts the pending element, whose start action may call retarget, so
        // this event already goes to that target.
        if (isForwarding(depth))
         {
            m_target.storeElement(nodeId, prefix, name, depth, annotation, isEmpty);
            return;
         }
        final Frame parent = m_frames.isEmpty() ? null : m_frames.get(m_frames.size() - 1);
        final Frame frame;
        // The root gets the start row and action. Under a skipped element every descendant is
        // skipped too, without a table lookup or an illegalTransition call.
        if (parent == null)
            frame = new Frame(name, copy(prefix), depth, getStartStates()[1], getStartStates()[0], null);
        else if (parent.m_action < 0)
            frame = new Frame(name, null, depth, -1, 0, null);
        else
         {
            // Unregistered names get column 0. A row shorter than the column counts as -1, so rows
            // need only reach their last allowed column. With three names, the row {-1, 5} allows
            // only the first name, with action 5.
            final int column = getColumn(name);
            final int[] row = getStateMachine()[parent.m_row];
            final int action = column < row.length ? row[column] : -1;
            if (action < 0)
                invoke(() -> illegalTransition(name, parent.m_name));
            // The child's column becomes the row for its own children, so the table needs a row
            // for every column that can have children. A skipped child still gets a frame, so its
            // content and end are matched and dropped.
            frame = new Frame(name, copy(prefix), depth, action, column, parent.m_result);
         }
        m_frames.add(frame);
        // Only allowed elements collect attributes. Their start action is deferred to the next
        // content event, so that all attributes are in by then.
        if (frame.m_action >= 0)
         {
            m_pending = frame;
            m_attributes = new Attributes(depth + 1);
            m_isPendingEmpty = isEmpty;
         }
    }

    public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                               TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException
    {
        // A pending element's attributes are collected as copies rather than forwarded. Otherwise
        // they go only to a target; the value must not be null while an element is pending.
        if (m_pending != null)
            m_attributes.add(copy(prefix), name, value.copy(true));
        else if (m_target != null)
            m_target.storeAttribute(nodeId, prefix, name, value, depth, annotation, markup, complete);
    }

    public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
                               AttributeMarkup markup, boolean complete) throws TLException
    {
        // A pending element's namespace declarations are dropped, even when a target is set.
        if (m_pending == null && m_target != null)
            m_target.storeNamespace(nodeId, prefix, uri, depth, markup, complete);
    }

    public void storeBinary(int nodeId, CharArrayReference contentType, byte[] buffer, int offset, int length,
                            int depth, boolean complete) throws TLException
    {
        if (isForwarding(depth))
            m_target.storeBinary(nodeId, contentType, buffer, offset, length, depth, complete);
    }

    public void storeText(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        // Unless forwarded, text, CDATA and white space all reach textAction alike.
        if (isForwarding(depth))
            m_target.storeText(nodeId, value, depth, complete);
        else
            text(value, complete);
    }

    public void storeCData(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        if (isForwarding(depth))
            m_target.storeCData(nodeId, value, depth, complete);
        else
            text(value, complete);
    }

    public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        if (isForwarding(depth))
            m_target.storeWhiteSpace(nodeId, value, depth, complete);
        else
            text(value, complete);
    }

    public void storeComment(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        // Comments, processing instructions and binaries only go to a target; even when dropped,
        // they still close elements.
        if (isForwarding(depth))
            m_target.storeComment(nodeId, value, depth, complete);
    }

    public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
                        CharArrayReference separator, boolean complete) throws TLException
    {
        if (isForwarding(depth))
            m_target.storePI(nodeId, target, value, depth, separator, complete);
    }

    /**
     * Ends every open element.
     */
    public void setComplete() throws TLException
    {
        closeAtDepth(Integer.MIN_VALUE);
    }

    /**
     * Closes what the event at the depth ends; returns whether the event goes to the target.
     */
    private boolean isForwarding(int depth) throws TLException
    {
        closeAtDepth(depth);
        return m_target != null;
    }

    private void text(CharArrayReference value, boolean complete) throws TLException
    {
        // Text outside every element is dropped.
        if (m_frames.isEmpty())
            return;
        final Frame frame = m_frames.get(m_frames.size() - 1);
        // Text inside a skipped element is dropped.
        if (frame.m_action >= 0)
            invoke(() -> textAction(value.getArray(), value.getOffset(), value.getLength(), complete, frame.m_action,
                                    frame.m_tag, frame.m_result));
    }

    /**
     * Starts the pending element, then ends the open elements at the depth or deeper.
     */
    private void closeAtDepth(int depth) throws TLException
    {
        if (m_pending != null)
         {
            final Frame frame = m_pending;
            m_pending = null;
            // An element reported empty is still started as not empty if the next event is deeper
            // than it. For example, a pending element at depth 2 followed by text at depth 3 is
            // started with isEmpty false.
            final boolean isEmpty = m_isPendingEmpty && depth <= frame.m_depth;
            // Kept for retarget, which may be called from the start action.
            m_isStartingEmpty = isEmpty;
            // The result is stored in the frame, where its children's actions and its own end
            // action receive it.
            invoke(() -> frame.m_result = startElementAction(frame.m_name, frame.m_prefix, m_attributes, isEmpty,
                                                            frame.m_action, frame.m_tag));
            // Cleared after the start action, so later attributes cannot reach it.
            m_attributes = null;
         }
        // An event at depth d ends the open elements at depth d or deeper, and Integer.MIN_VALUE
        // ends them all. With elements open at depths 1, 2 and 3, an event at depth 2 ends the
        // last two.
        while (!m_frames.isEmpty() && m_frames.get(m_frames.size() - 1).m_depth >= depth)
         {
            final Frame frame = m_frames.remove(m_frames.size() - 1);
            // The target is released, and completed if asked, before this element's end action
            // runs.
            if (m_target != null && frame.m_depth <= m_targetDepth)
             {
                final OutputSequence target = m_target;
                m_target = null;
                if (m_isTargetCompleted)
                    target.setComplete();
             }
            // Skipped elements get no end action.
            if (frame.m_action >= 0)
                invoke(() -> endElementAction(frame.m_prefix, frame.m_name, frame.m_action, frame.m_tag,
                                              frame.m_result));
         }
    }

    private int getColumn(QName name)
    {
        // indexOf gives -1 for an unregistered name, so such a name falls into column 0.
        return m_names.indexOf(name) + 1;
    }

    private static CharArrayReference copy(CharArrayReference prefix)
    {
        return prefix != null ? prefix.copy(true) : null;
    }

    private interface Action
    {
        void run() throws Exception;
    }

    /**
     * Runs an action, passing TLExceptions on and wrapping any other exception.
     */
    private static void invoke(Action action) throws TLException
    {
        // The actions may throw any Exception, while the store methods declare only TLException;
        // checked exceptions are wrapped for that reason.
        try
         {
            action.run();
         }
        catch (TLException | RuntimeException e)
         {
            throw e;
         }
        catch (Exception e)
         {
            throw new TLException(e);
         }
    }
}
