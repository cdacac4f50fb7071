package com.drabenix.xquery.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.io.AbstractInputSequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.NodeIterator;
import com.drabenix.xquery.io.accessor.DocumentURIAccessor;

/**
 * Represents a sequence of values that can be accessed more than once.
 */
public abstract class CacheSequence extends AbstractInputSequence implements InputSequence, com.drabenix.xquery.io.Iterable {

	protected final String m_lexical;
	protected final QueryRuntime m_queryRuntime;
	protected final CacheDescriptor m_cacheDescriptor;
	protected final int m_identifier;
	protected final CacheSequence m_parent;

	protected int m_position;
	protected int m_positionInContext;
	protected CacheEntry m_currentEntry;
	protected int m_entryIndex;
	protected final UniqueId m_id;
	private DocumentURIAccessor m_documentURIAccessor;

	/** Static meta-class for population. */
	public static final ClassInfo CLASS = new ClassInfo(CacheSequence.class);

	/** Static meta-method for population. */
	public static final MethodInfo SET_TYPE = new MethodInfo(CLASS, "setType", int.class, void.class);

    /**
     * Initializes the cache sequence.
     * @param descriptor The characteristics of the data cache to be utilized.
     * @param cacheIdentifier The unique identifier with which to generate the cacheName for the data.
     */
    public CacheSequence(String lexical, QueryRuntime queryRuntime, CacheDescriptor descriptor, int cacheIdentifier) {
		this(lexical, queryRuntime, descriptor, cacheIdentifier, null);
	}

	/**
	 * A nested sequence reads its entries through the parent: with a parent, next() follows the
	 * parent's current entry and never advances m_entryIndex itself; without one, it walks the
	 * descriptor's entries by index.
	 */
	public CacheSequence(String lexical, QueryRuntime queryRuntime, CacheDescriptor descriptor, int cacheIdentifier, CacheSequence parent) {
		super();
		assert queryRuntime != null;
		assert descriptor != null;
		m_lexical = lexical;
		m_id = new UniqueId();
		m_queryRuntime = queryRuntime;
		m_cacheDescriptor = descriptor;
		m_identifier = cacheIdentifier;
		m_parent = parent;

		m_position = 0;
		// -1 means no entry is selected yet, so the first next() asks the descriptor for entry 0.
		m_entryIndex = -1;
	}


	public String toString() {
		return m_lexical + " - " + m_identifier + "/" + hashCode();
	}

	public int getDepth() {
		return m_currentEntry.getDepth();
	}

	public final void useIteration(boolean useIteration) {
		//ignored...once cached, this can be iterated if that is the desired output.
	}

	public final NodeIterator getIterator() {
		return new CacheIterator();
	}

    public final boolean isEmpty() {
    	// Position 0 is not treated as empty here; only a missing entry or a negative position is.
    	return m_currentEntry == null || m_position < 0;
    }

    /** @see com.drabenix.xquery.io.InputSequence#getProperty(com.drabenix.xml.types.TypedValue, com.drabenix.util.xml.QName) */
	public final void getProperty(TypedValue result, QName name) {
		assert result != null;
		result.makeEmpty();
	}

	/** @see com.drabenix.xquery.io.InputSequence#getDocumentURI(com.drabenix.xml.types.XSString) */
	public final void getDocumentURI(XSString docuri) throws TLException {
		if (m_currentEntry != null) {
			if (m_documentURIAccessor == null) {
				m_documentURIAccessor = new DocumentURIAccessor();
			}
			m_documentURIAccessor.bind(docuri);
			// The accessor fills docuri as storeNext writes into it; the -1 offset asks for the
			// content from the start.
			m_currentEntry.storeNext(m_queryRuntime, m_documentURIAccessor, 0, m_position, -1);
		}
		else {
			docuri.makeEmpty();
		}
	}

    /** @see com.drabenix.xquery.io.InputSequence#getNodeKind(com.drabenix.xml.types.XSString) */
    public final void getNodeKind(XSString nodeType) throws TLException {
		assert nodeType != null;
		if (m_currentEntry != null) {
			// Node queries pass m_position - 2, so the entry's node lookups are offset by two from
			// the sequence position this class keeps.
			m_currentEntry.getNodeKind(nodeType, m_position - 2);
		}
		else {
			nodeType.makeEmpty();
		}
    }

    /** @see com.drabenix.xquery.io.InputSequence#getNodeName(com.drabenix.xml.types.XSQName) */
    public final void getNodeName(XSQName nodeName) throws TLException {
		assert nodeName != null;
		if (m_currentEntry != null) {
			m_currentEntry.getNodeName(m_queryRuntime, nodeName, m_position - 2);
		}
		else {
			nodeName.makeEmpty();
		}
	}

	public final ItemType getItemType() {
		return m_currentEntry != null ? m_currentEntry.getItemType(m_queryRuntime, m_position - 2) : null;
	}

	/** @see com.drabenix.xquery.io.InputSequence#create(String, int, int, boolean) */
	public void create(String typeNamespace, int typeLocalName, int baseType, boolean nillable) {
		throw new UnsupportedOperationException("CacheSequence::create");
	}

	/** @see com.drabenix.xquery.io.InputSequence#includeMetaNode(int, int) */
	public final void includeMetaNode(int skipped, int level) {
		throw new UnsupportedOperationException("CacheSequence::includeMetaNode");
	}

	/**
	 * Each input mode maps to one of two navigation subclasses that take this sequence as parent;
	 * any other mode fails the assertion and, with assertions off, returns null.
	 */
	public final InputSequence load(String lexical, int identification, int inputMode, boolean needDocument, boolean isRecursive) {
		switch(inputMode) {
			case 0:
			case 4:
			case 7:
			case 9:
			case 11:
				return new NavAllCacheSequence(lexical, m_queryRuntime, m_cacheDescriptor, identification, this);
			case 1:
			case 3:
			case 5:
			case 6:
			case 8:
			case 10:
				return new NavContentCacheSequence(lexical, m_queryRuntime, m_cacheDescriptor, identification, this, inputMode, 1);
			default:
				assert false : "unsupported input mode.";
				return null;
		}
	}

	/** {@inheritDoc} */
	// does nothing
	public final void start() {
	}

	/** {@inheritDoc} */
	public boolean hasNext() {
        // A child looks ahead in the parent's current entry, while a root looks ahead in its own.
        CacheEntry current = m_parent == null ? this.m_currentEntry : this.m_parent.m_currentEntry;
        int nextLocation = current != null ? current.next(m_identifier, m_parent, current == this.m_currentEntry ? m_position : 0, true, m_id) : -1;
        // Only a root sequence may look into the following entries (past any holding no item of its
        // own); a child stops at the end of the parent's entry.
        CacheEntry next;
        for (int i = this.m_entryIndex + 1; nextLocation < 0 && m_parent == null && (next = m_cacheDescriptor.getEntry(i)) != null; i++) {
        	nextLocation = next.next(m_identifier, m_parent, 0, false, m_id);
        }
		// A location of 0 counts as no next item, matching next(), which also treats only positive
		// positions as found.
		return nextLocation > 0 ? true : false;
	}

    /** {@inheritDoc} */
    public boolean next() {
		if (m_parent != null) {
			CacheEntry ctx = m_parent.m_currentEntry;
			// When the parent has moved to another entry, the child restarts at position 0 inside
			// it, so its context position counts from 1 again.
			if (ctx != this.m_currentEntry) {
				this.m_currentEntry = ctx;
				m_positionInContext = 0;
				m_position = 0;
			}
		}

        int nextLocation = m_currentEntry != null ? m_currentEntry.next(m_identifier, m_parent, m_position, false, m_id) : -1;
        // When the current entry runs out, the root moves on through the entries, each searched from
        // position 0, until one holds an item of its own. A null entry leaves the position at -1, so
        // the sequence reports empty.
        while (nextLocation < 0 && m_parent == null && (m_currentEntry = m_cacheDescriptor.getEntry(++m_entryIndex)) != null) {
        	nextLocation = m_currentEntry.next(m_identifier, m_parent, 0, false, m_id);
        }
        m_position = nextLocation;

        boolean foundNext = m_position > 0 ? true : false;
        if (foundNext) {
        	assert m_currentEntry != null;
        	// The unique id is refreshed only on a successful step, so it keeps describing the
        	// last item found.
        	m_id.copyNodeIdLocal();
        	m_positionInContext += 1;
        }
        return foundNext;
    }
	/** {@inheritDoc} */
	public void end() {
		reset();
	}

	/** {@inheritDoc} */
	public TypedValue getTypedValue() throws TLException {
		throw new UnsupportedOperationException("CacheSequence::getTypedValue");
	}


	/** {@inheritDoc} */
	public UniqueId getUniqueId() {
		return m_id;
	}

	/** {@inheritDoc} */
	public void setType(int nodeTypeValue) {
		// override in subclasses that do support matching on more than anyType and anyAtomicType
	}

	/**
	 * Moves the position back to the start of the sequence for a new pass.
	 */
	public final void reset() {
		// A root rewinds to before its first entry; a child realigns with whatever entry its
		// parent is on now.
		if (m_parent == null) {
			m_entryIndex = -1;
			m_currentEntry = null;
		}
		else {
			m_entryIndex = m_parent.m_entryIndex;
			m_currentEntry = m_parent.m_currentEntry;
		}
	    m_position = 0;
		m_positionInContext = 0;
	}

	//this is for shadowing only...no one else should be calling this
	public final CacheEntry shadow() {
		// Throws if no entry is current, since m_currentEntry is dereferenced without a check.
		return m_currentEntry.shadow(m_position, m_identifier);
	}
    
    /**
     * Replays the content of the item the sequence is currently on. The iterator restarts by
     * itself whenever the sequence's entry or position changes.
     */
    private final class CacheIterator implements NodeIterator {
    	
    	private CacheEntry m_cacheEntry;
    	private int m_sequencePosition = -1;
    	private int m_contentOffset;
    	private boolean m_isExhausted;
    	
    	/** {@inheritDoc} */
        public final boolean nextNode(OutputSequence output) throws TLException {
        	if ((m_cacheEntry != m_currentEntry) || (m_sequencePosition != m_position)) {
        		//cache the positions as they were in the cache when the iterator started.
        		m_cacheEntry = m_currentEntry;
        		m_sequencePosition = m_position;
        		m_contentOffset = -1;
        		// Position 0 means the sequence has not stepped onto an item, so there is nothing
        		// to replay.
        		m_isExhausted = ((m_currentEntry == null) || (m_position == 0));
        	}
        	if (!m_isExhausted) {
        		// storeNext returns the offset to resume from; a negative value marks the end of
        		// this item's content.
        		m_contentOffset = m_currentEntry.storeNext(m_queryRuntime, output, 0, m_position, m_contentOffset);
        		if (m_contentOffset >= 0) {
            		return true;
        		}
	    		m_isExhausted = true;
        	}
        	return false;
		}
    	
    	/** {@inheritDoc} */
        public final NodeId getPosition() throws TLException {
			return m_currentEntry.getNodeId();
		}
		
		/** {@inheritDoc} */
		public final void resetSequence() {
			// -1 never equals a real position, so the next nextNode call reinitialises from the
			// sequence's current state.
			m_sequencePosition = -1;
		}
    }

}
