/*
 * Builds a map from URI keys to URLPrioritizedList values from the callbacks of its SemtexParser
 * base, using the state number each callback receives. In state 1 an element start saves its value
 * attribute in m_currentURI and returns a new list, and the matching end stores its currentEntity
 * under that key in m_resultMap. In state 2 text is added to the list passed as currentEntity,
 * joining fragments in m_buffer until the last one arrives. States 0 and 2 create nothing at
 * element start, and any other state throws RuntimeException.
 */
package com.drabenix.xquery.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.semtex.SemtexParser;
import com.drabenix.xquery.QueryRuntime;

import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

public class URIMapParser extends SemtexParser {
    private final UnsyncStringBuffer buffer = new UnsyncStringBuffer();
    /**
     * Set only by setup, so setup must have run before a state-1 element reaches
     * startElementAction.
     */
    private QName QNAME_VALUE;
    private CharArraySequence m_sequence;
    protected Map m_resultMap;
    /**
     * Holds the key between a state-1 element start and its end, then is reset to null.
     */
    protected CharArrayReference m_currentURI;
    protected QueryRuntime m_queryRuntime;
    protected UnsyncStringBuffer m_buffer;

    private static final int[] START_STATE = new int[] { 2, 0 };

    public static final int[][] STATE_MACHINE = new int[][] {
        { -1, -1, -1, -1, -1 },
        { -1, -1, -1, -1, -1 },
        { -1, -1, -1, 1, -1 },
        { -1, -1, -1, -1, 2 },
        { -1, -1, -1, -1, -1 }
    };

    public URIMapParser() {
        super();
        init();
    }

    public URIMapParser(ParserContext context) {
        super(context);
        init();
    }

    public URIMapParser(InputStream in) {
        super(in);
        init();
    }

    public URIMapParser(InputStream in, ParserContext context) {
        super(in, context);
        init();
    }

    public URIMapParser(Reader reader) {
        super(reader);
        init();
    }

    public URIMapParser(Reader reader, ParserContext context) {
        super(reader, context);
        init();
    }

    private void init() {
        m_sequence = new CharArraySequence();
    }

    protected int[] getStartStates() {
        return START_STATE;
    }

    protected int[][] getStateMachine() {
        return STATE_MACHINE;
    }

    protected Object startElementAction(QName elementName,
            CharArrayReference prefix, Attributes attrs,
            boolean emptyElement, int currentState,
            Object parentEntity) throws Exception
    {
        URLPrioritizedList uris;
        switch (currentState) {
        case 0:
        case 2: {
            uris = null;
            break;
        }
        case 1: {
            m_currentURI = attrs.getValue(QNAME_VALUE).copy(true);
            uris = new URLPrioritizedList();
            break;
        }
        default:
            throw new RuntimeException();
        }
        return uris;
    }

    protected void endElementAction(CharArrayReference prefix, QName endElementName,
            int currentState, Object inputValue, Object currentEntity)
            throws Exception {
        switch (currentState) {
        case 0:
        case 2: {
            break;
        }
        case 1: {
            // If the map already holds an equal key, its entry is replaced, as Map.put does.
            m_resultMap.put(m_currentURI, currentEntity);
            m_currentURI = null;
            break;
        }
        default:
            throw new RuntimeException();
        }
    }

    protected void textAction(char[] ch, int offset, int length, boolean lastFragment,
            int currentState, Object currentEntity, Object prevEntity)
            throws Exception {
        switch (currentState) {
        case 0:
        case 1: {
            break;
        }
        case 2: {
            if (lastFragment) {
                URLPrioritizedList uris = (URLPrioritizedList)currentEntity;
                if (m_buffer.length() > 0) {
                    m_buffer.append(ch, offset, length);
                    uris.addURL(m_buffer.copy(true));
                    m_buffer.clear();
                }
                else uris.addURL(new CharString(ch, offset, length));
            }
            else m_buffer.append(ch, offset, length);
            break;
        }
        default:
            throw new RuntimeException();
        }
    }

    protected void setup() {
        // Each name goes through getQName, but only the value QName is kept, for the attribute
        // lookup in startElementAction.
        getQName(null, new CharString("*"));
        getQName(null, new CharString("uris"));
        getQName(null, new CharString("uri"));
        getQName(null, new CharString("url"));
        QNAME_VALUE = getQName(null, new CharString("value"));
    }

    /**
     * Only this constructor sets m_resultMap and m_buffer, which endElementAction in state 1 and
     * textAction in state 2 use.
     */
    public URIMapParser(QueryRuntime queryRuntime, Map resultMap) {
        m_queryRuntime = queryRuntime;
        m_resultMap = resultMap;
        m_buffer = new UnsyncStringBuffer();
    }

}
