package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.NullIterator;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.Item;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.framework.ExternalVariableFactory;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSource;
import com.drabenix.xquery.io.InputSourceSequence;
import com.drabenix.xquery.io.InputSourceStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The standalone query context used by abstract query engines in standalone environments.
 */
public class StandaloneQueryContext extends AbstractQueryContext {
    // Protected member data.
    protected CharArrayReference m_baseURI;
    protected List<ExternalVariable> m_bindings; // of ExternalVariable
    protected InputSource[] m_streams;
    protected int m_streamCount;
    private final Queriable m_implicitContext;

    /**
     * Default buffer size for holding streams.
     * @constant
     */
    protected static final int DEFAULT_BUFFER_SIZE = 4;


    // Public interface.
    // Constructors.
    /**
     * Default constructor.
     */
    public StandaloneQueryContext() {
        // The cast picks the CharArrayReference overload, since a bare null would match the String
        // one as well.
        this((CharArrayReference)null, null);
    }

    /**
     * Constructor.
     * @param baseURI
     *            The base URI to use as an absolute namespace.
     */
    public StandaloneQueryContext(CharArrayReference baseURI) {
        this(baseURI, null);
    }

    /**
     * Constructor
     * @param implicitContext
     *            The implicit context in effect for this query context.
     */
    public StandaloneQueryContext(Queriable implicitContext) {
        this((CharArrayReference)null, implicitContext);
    }

    /**
     * Constructor
     * @param baseURI
     *            The base URI to use as an absolute namespace.
     * @param implicitContext
     *            The implicit context in effect for this query context.
     */
    public StandaloneQueryContext(String baseURI, Queriable implicitContext) {
        m_baseURI = baseURI != null ? new CharString(baseURI) : null;
        m_bindings = null;
        m_streams = null;
        m_streamCount = 0;
        m_implicitContext = implicitContext;
    }

    /**
     * Constructor
     * @param baseURI
     *            The base URI to use as an absolute namespace.
     * @param implicitContext
     *            The implicit context in effect for this query context.
     * @param it
     *           The external variables to be bound.
     */
    public StandaloneQueryContext(String baseURI, Queriable implicitContext, Iterator<ExternalVariable> it) {
        m_baseURI = baseURI != null ? new CharString(baseURI) : null;
        // Bindings are copied from the iterator straight away, so later changes to its source are
        // not seen.
        m_bindings = it != null ? new ArrayList<ExternalVariable>() : null;
        m_streams = null;
        m_streamCount = 0;
        m_implicitContext = implicitContext;
        if (it != null) {
            while (it.hasNext()) {
                m_bindings.add(it.next());
            }
        }
    }

    /**
     * Constructor
     * @param baseURI
     *            The base URI to use as an absolute namespace.
     * @param implicitContext
     *            The implicit context in effect for this query context.
     */
    public StandaloneQueryContext(CharArrayReference baseURI, Queriable implicitContext) {
        m_baseURI = baseURI;
        m_bindings = null;
        m_streams = null;
        m_streamCount = 0;
        m_implicitContext = implicitContext;
    }

    /** @see com.drabenix.xquery.QueryContext#getBaseURI */
    public CharArrayReference getBaseURI() throws TLException {
        return m_baseURI;
    }
    
    public boolean log(int category, String message) {
        // Returns false for categories 1 and 2 and true for every other category.
        return category != 2 && category != 1;
    }
    
    public boolean log(int category, CharArrayReference message) {
        return category != 2 && category != 1;
    }

    public boolean log(int category, TLMessageEnabled message) {
        return category != 2 && category != 1;
    }

    public Iterator<ExternalVariable> getBindings() {
        if (m_bindings != null)
            return m_bindings.iterator();
        else
            return NullIterator.getInstance();
    }

    public InputSource getStream(int streamHandle) 
        throws IOException {
        // Slots below m_streamCount can still be null when ids were set out of order, so that is
        // checked as well.
        if (streamHandle >= 0 && streamHandle < m_streamCount && m_streams[streamHandle] != null)
            return m_streams[streamHandle];
        else
            throw new IOException("No stream defined at index " + streamHandle);
    }

    public int getStreamCount() {
        return m_streamCount;
    }

    public Queriable getImplicitContext(QueryRuntime runtime) {
        return m_implicitContext;
    }

    /**
     * Sets the bindings for the query context.
     * @param var
     *            The bindings in the query context.
     * @param type
     *            The type of the binding.
     * @param value
     *            May be either a CharSequence, ItemSource, ResultSource or Source.
     */
    public void bind(String var, String type, Object value) {
        // The value is stored as its string form; null stays null.
        getExternalVariables().add(ExternalVariableFactory.create(var, type,
                value != null ? value.toString() : null));
    }

    /**
     * Sets the bindings for the query context.
     * @param var
     *            The bindings in the query context.
     * @param type
     *            The type of the binding.
     * @param values
     *            May be either a CharSequence, ItemSource, ResultSource or Source.
     */
    public void bind(String var, String type, Object[] values) {
        UnsyncStringBuffer sb = new UnsyncStringBuffer();
        if (values != null) {
            for (int i = 0; i < values.length; ++i) {
                // Values are joined with '\0' separators; e.g. {"a","b"} becomes "a\0b" once the
                // trailing separator is dropped. A null element throws NullPointerException.
                sb.append(values[i].toString());
                sb.append('\0');
            }
        }
        // Removes the trailing separator; null or empty values bind the empty sequence.
        if (sb.length() > 0) {
            sb.deleteLastChar();
        }
        getExternalVariables().add(ExternalVariableFactory.create(var, type,
                values != null && values.length > 0 ? sb.toString() : null));
    }

    public void bind(QName var, SequenceType sequenceType, Item value,
            boolean destroyAfterUse) {
        getExternalVariables().add(ExternalVariableFactory.create(var, sequenceType, value, destroyAfterUse));
    }

    public void setUserStream(int id, InputStream stream) {
        setInputSource(id, new InputSourceStream(stream));
    }

    public void setUserSequence(int id, InputSequence sequence) {
        setInputSource(id, new InputSourceSequence(sequence));
    }

    private void setInputSource(int id, InputSource source) {
        assert id >= 0 : "StandaloneQueryContext::setInputSource(): index is negative.";
        if (m_streams == null) {
            // Sized to hold id; e.g. id 9 allocates 10 slots, and id 0 allocates 4.
            m_streams = new InputSource[Math.max(DEFAULT_BUFFER_SIZE, id + 1)];
        }
        else if (m_streams.length <= id) {
            // Grows by at least DEFAULT_BUFFER_SIZE so that adding ids one by one does not copy
            // the array every time.
            InputSource[] temp = new InputSource[Math.max(m_streams.length + DEFAULT_BUFFER_SIZE,
                    id + 1)];
            // Copying m_streamCount entries is enough, because no slot at or above the count has
            // been set.
            System.arraycopy(m_streams, 0, temp, 0, m_streamCount);
            m_streams = temp;
        }
        m_streams[id] = source;
        // The count is the highest id plus one, not the number of sources set.
        m_streamCount = Math.max(m_streamCount, id + 1);
    }

    private List<ExternalVariable> getExternalVariables() {
        // Created on first bind, so a context with no bindings keeps m_bindings null.
        if (m_bindings == null) {
            m_bindings = new ArrayList<ExternalVariable>();
        }
        return m_bindings;
    }
}
