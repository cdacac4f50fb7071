/*
 * Reads back nodes that were serialized as 16-bit chars across a list of attached char buffers. It
 * either replays them into an OutputSequence or reports a node's kind, name, item type or typed
 * value. An offset table of identifier/packed-position pairs locates records: next() finds a pair
 * and returns a handle just past it, which storeAll, storeNext and shadow use, while getItemType,
 * getNodeKind and getNodeName take the identifier slot index and call position(). Each record
 * opens with a unique-id header holding a document URI, followed by nodes, each led by a type
 * marker whose high bit is a flag, then a node id and kind-specific fields. All read methods share
 * one cursor (buffer index, array, char index and end) that moves to the next buffer at each end;
 * only reference() and release() are synchronized, and the last release frees the buffers.
 */
package com.drabenix.xquery.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.AbstractReader;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xml.types.uniqueids.SimpleUniqueIdFactory;
import com.drabenix.xml.types.uniqueids.UniqueIdFactory;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.AnalysisToolsNov2005;
import com.drabenix.xquery.compile.types.Attribute;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SimpleNode;

import java.io.IOException;

/**
 * Cursor state lives in fields rather than locals, so each read continues from where the previous
 * one stopped; a positioning call such as next() without peeking, storeAll, position or reset has
 * to come first.
 */
public class InMemoryCacheEntry extends AbstractReader implements CacheEntry
{
	public static final int NODE_HEADER_SIZE = 2;

	protected int[] m_offsetTable; // Pairs of node identifier and packed
                                   // buffer/offset position.

	protected CharArrayReference[] m_references;

	/**
	 * Number of slots of m_references in use; buffers are read in index order from 0 to m_count -
	 * 1, and nextReference stops at this bound.
	 */
	protected int m_count;

	/**
	 * Net count of reference() minus release() calls; reaching zero in release() frees every
	 * buffer. An entry made by the copy constructor starts at zero even though it shares the
	 * buffers.
	 */
	protected int m_referenceCount;

	/**
	 * Index into m_references of the buffer that m_array belongs to; it is the high half of a
	 * packed position.
	 */
	protected int m_currentBuffer;

	/**
	 * Absolute index into m_array of the next char to read, not relative to the reference's
	 * offset; the low 16 bits of a packed position are stored here unchanged.
	 */
	protected int m_aryIndex;

	protected char[] m_array;

	/**
	 * Exclusive end of the current buffer's data in m_array, computed as the reference's offset
	 * plus its length; reaching it means the cursor must move to the next buffer.
	 */
	protected int m_end;

	/**
	 * Factory of the node id read last; readNodeId compares against it to decide whether m_nodeId
	 * can be refilled in place or must be created anew.
	 */
	private UniqueIdFactory m_lastUniqueIdFactory;

	/**
	 * Node id of the node last read or peeked; non-lazy reads overwrite this instance in place, so
	 * anyone holding it sees later nodes' ids.
	 */
	protected NodeId m_nodeId;

	/**
	 * True when the last factory change selected SimpleUniqueIdFactory; storeNextNode then passes
	 * the id's index to the output instead of calling identifyNode.
	 */
	private boolean m_isSimpleNodeId;

	/**
	 * Set only by getItemType, from the element or attribute short that storeNextNode adds to
	 * documentOffset.
	 */
	protected int m_depth;

	/**
	 * Identifier returned by getId; reading never consults it.
	 */
	protected int m_uniqueId;

	/**
	 * Reused key that is updated with each node id readNodeId reads, and handed to
	 * OutputSequence.identifyNode for ids that are not simple.
	 */
	protected UniqueId m_currentUniqueId;

	/**
	 * Document URI of the record last parsed by parseUniqueId, held as the entry's own copy;
	 * getDocumentURI and next() pass it on.
	 */
	protected CharArrayReference m_documentURI;

	/**
	 * Char index and end saved by nextReference before it leaves a buffer, so previousBuffer can
	 * step back exactly one buffer.
	 */
	protected int m_previousAryIndex;

	protected int m_previousEnd;

	/**
	 * Snapshot holder that peekNodeId uses to read ahead and then return the cursor; each entry
	 * has its own.
	 */
	protected State m_state;

	/**
	 * Created on first need and reused by getStringExtended to gather chunked strings; results are
	 * copied out of it, because the next call clears it.
	 */
	private UnsyncStringBuffer m_overflowBuffer; 

	/**
	 * Starting capacity of m_references, and also the step by which attach grows it.
	 */
	private static final int INITIAL_SIZE = 2;

	/**
	 * Length prefix meaning a null string; the value one below it marks a chunk that continues in
	 * getStringExtended.
	 */
	private final static int NULL_STRING_LENGTH = 0xFFFF;
	
	/** Pre-allocated annotations for the basic types, indexed by type id */
	private static final ElementAnnotation TYPES[] = new ElementAnnotation[DataTypes.NAMES.length];
	static {
		// Fills TYPES once, with one annotation per basic type id. Slot 0 and any id without a
		// name or basic type stay null, so annotate returns null for them.
		BasicTypes basics = BasicTypes.getInstance();
		for (int i = 1; i < TYPES.length; i++) {
			SchemaComponent td = DataTypes.NAMES[i] != null ? basics.get(i) : null;
			if (td != null) {
				TYPES[i] = new ElementAnnotation();
				TYPES[i].setSchemaType(td);
			}
		}
	}
	
	/**
	 * Copies the URI so the entry owns it. The offset table is left unset, so copyOffsetTable must
	 * run before next, storeAll, storeNext, shadow or position, which all read it; at least one
	 * buffer must be attached before reset.
	 */
	public InMemoryCacheEntry(CharArrayReference documentURI, int uniqueId)
	{
		assert documentURI != null : "InMemoryCacheEntry(): documentURI is null.";
		m_documentURI = documentURI.copy(true);
		m_uniqueId = uniqueId;
		m_references = new CharArrayReference[INITIAL_SIZE];
		m_count = 0;
		m_referenceCount = 0;
		m_state = new State();
		m_currentUniqueId = new UniqueId(documentURI);
	}

	/**
	 * Makes a second reader over the same buffers and offset table, which are shared, not copied,
	 * with its own cursor, State and zero reference count. m_lastUniqueIdFactory and m_nodeId
	 * start null. m_currentUniqueId is the same object in both entries, so ids read by one update
	 * the key seen by the other.
	 */
	public InMemoryCacheEntry(InMemoryCacheEntry entry)
	{
		m_documentURI = entry.m_documentURI;
		m_uniqueId = entry.m_uniqueId;
		m_references = entry.m_references;
		m_count = entry.m_count;
		m_referenceCount = 0;
		m_offsetTable = entry.m_offsetTable;
		m_state = new State();
		m_currentUniqueId = entry.m_currentUniqueId;
	}

	/**
	 * Exposes readShort as a character stream: each call yields one stored char in the range 0 to
	 * 65535, moving to the next buffer as needed, or -1 after the last buffer.
	 */
	public final int read()
	{
		return this.readShort();
	}

	public final int getId()
	{
		return m_uniqueId;
	}

	/**
	 * Synchronized together with release so that concurrent holders keep the count consistent; the
	 * cursor fields are not guarded.
	 */
	public synchronized void reference()
	{
		++m_referenceCount;
	}

	public synchronized void release()
	{
		assert m_referenceCount != 0 : "InMemoryCacheEntry::release(): m_referenceCount already zero.";
		// At zero every buffer is released and m_references becomes null, so the entry cannot be
		// read afterwards.
		if (--m_referenceCount == 0) releaseAll();
	}

	/**
	 * Rewinds the reader to the start of the first buffer.
	 */
	public void reset()
	{
		// Needs at least one attached buffer. Leaves m_nodeId and the document URI as they were.
		m_currentBuffer = 0;
		m_array = m_references[0].getArray();
		m_aryIndex = m_references[0].getOffset();
		m_end = m_aryIndex + m_references[0].getLength();
	}

	/**
	 * Scans the offset table pairs from searchOffset for identifier and returns i + 2, the index
	 * just past the matching pair, or -1 if nothing matches. For example, identifier 7 stored at
	 * index 4 returns 6, and storeAll then reads the packed position from index 5.
	 */
	public int next(int identifier, CacheSequence record, int searchOffset, boolean isPeek, UniqueId currentKey)
	{
		int i = searchOffset;
		if (record != null)
		{
			// With a record, the scan never starts before the record's own position and gives -1
			// on reaching the record's identifier, so only pairs before that boundary can match.
			if (i < record.m_position) i = record.m_position;
			assert i >= 0;
			for (; i < m_offsetTable.length; i += 2)
			{
				int candidate = m_offsetTable[i];
				if (candidate == identifier)
				{
					if (!isPeek)
					{
	                    // Splits the packed position: the high half selects the buffer and the low
	                    // half is the char index in its array, so 0x00030010 gives buffer 3, index
	                    // 16. Parsing the header then leaves the cursor on the node's type marker
	                    // and updates m_documentURI.
	                    int entry = m_offsetTable[i + 1];
	                    m_currentBuffer = entry >> 16;
	                    m_aryIndex = 0xFFFF & entry;
						CharArrayReference reference = m_references[m_currentBuffer];
						m_array = reference.getArray();
						m_end = reference.getOffset() + reference.getLength();
						parseUniqueId();
					}
					// With isPeek set, the cursor was not moved, so the node id is peeked from
					// wherever the cursor stood. In both cases the caller's key receives the id
					// and the current document URI.
					m_nodeId = peekNodeId();
                    currentKey.setUniqueId(m_nodeId);
                    currentKey.setDocumentId(m_documentURI);
					return i + 2;
				}
				else
					if (candidate == record.m_identifier)
						return -1;
			}
			return -1;
		}
		// Without a record, the table from searchOffset to the end is searched with no boundary.
		for (; i < m_offsetTable.length; i += 2)
		{
			if (m_offsetTable[i] == identifier)
			{
				if (!isPeek)
				{
                    int entry = m_offsetTable[i + 1];
                    m_currentBuffer = entry >> 16;
                    m_aryIndex = 0xFFFF & entry;
					CharArrayReference reference = m_references[m_currentBuffer];
					m_array = reference.getArray();
					m_end = reference.getOffset() + reference.getLength();
					parseUniqueId();
				}
				m_nodeId = peekNodeId();
                currentKey.setUniqueId(m_nodeId);
                currentKey.setDocumentId(m_documentURI);
				return i + 2;
			}
		}
		return -1;
	}

	public void storeAll(int offset, int recordHandle, QueryRuntime queryRuntime, OutputSequence outputSequence,
	    int documentOffset) throws TLException
	{
		assert offset >= 0 : "InMemoryCacheEntry::storeAll(): index is out of range.";
		assert recordHandle - 2 >= 0 : "InMemoryCacheEntry::storeAll(): next has not been called on this sequence!";
		assert queryRuntime != null : "InMemoryCacheEntry::storeAll(): queryRuntime is null.";
		assert outputSequence != null : "InMemoryCacheEntry::storeAll(): outputSequence is null.";
        // recordHandle - 1 is the packed-position slot of the pair that next() matched.
        int entry = m_offsetTable[recordHandle - 1];
        m_currentBuffer = entry >> 16;
        m_aryIndex = 0xFFFF & entry;
		CharArrayReference reference = m_references[m_currentBuffer];
		m_array = reference.getArray();
		m_end = reference.getOffset() + reference.getLength();
		// Skips the header without replacing m_documentURI, unlike next().
		skipUniqueId();
		boolean hasStored = false;
		QNameTable nameTable = queryRuntime.getNameTable();
		Boolean transition = null;
		// The || calls nextReference only once the current buffer is used up. The loop ends when
		// all buffers are consumed or when storeNextNode returns null for the end marker, end of
		// data or a top-level typed value.
		while (m_aryIndex != m_end || nextReference())
		{
			transition = storeNextNode(queryRuntime, outputSequence, nameTable, documentOffset);
			if (transition == null) break;
			if (transition.booleanValue())
			{
				hasStored = true;
			}
		}
		// endDocument is emitted once at the end, and only if at least one document node was
		// stored.
		if (hasStored)
		{
			outputSequence.endDocument();
		}
	}

	public final int storeNext(QueryRuntime queryRuntime, OutputSequence outputSequence, int documentOffset,
	    int recordId, int offsetIdentifier) throws TLException
	{
		if (offsetIdentifier < 0)
		{ // A negative position starts from the record's offset table entry.
            int entry = m_offsetTable[recordId - 1];
            m_currentBuffer = entry >> 16;
            m_aryIndex = 0xFFFF & entry;
			CharArrayReference reference = m_references[m_currentBuffer];
			m_array = reference.getArray();
			m_end = reference.getOffset() + reference.getLength();
			skipUniqueId();
		}
		else
		{
            // Resuming sets only the buffer index and char index; m_array and m_end are kept from
            // the previous call, so this path relies on them still describing that buffer, as they
            // do right after the last storeNext.
            m_currentBuffer = offsetIdentifier >> 16;
            m_aryIndex = 0xFFFF & offsetIdentifier;
		}

		QNameTable nameTable = queryRuntime.getNameTable();
		// Stores exactly one node.
		Boolean transition = storeNextNode(queryRuntime, outputSequence, nameTable, documentOffset);
		if (transition != null)
		{
			// & binds tighter than |, so this packs (index & 0xFFFF) | (buffer << 16); buffer 1 at
			// index 40 gives 0x10028. -1 comes back whenever storeNextNode returns null: end of
			// data, the end marker, or a top-level typed value that was just stored.
			return 0xffff & m_aryIndex | (m_currentBuffer << 16);
		}
		else
		{
			return -1;
		}
	}

	public ItemType getItemType(QueryRuntime queryRuntime, int recordId)
	{
		assert queryRuntime != null : "InMemoryCacheEntry::getSequenceType(): queryRuntime is null.";
		assert recordId >= 0 : "InMemoryCacheEntry::getSequenceType(): next has not been called on this sequence!";
		// position() takes the index of the identifier slot, reads the position from the slot
		// after it and parses the header, which also replaces m_documentURI.
		position(recordId);
		int nodeType = readShort();
		ItemType itemType = null;
		// Masking off the flag bit makes both flag states map to the same kind.
		switch (nodeType & ~0x8000)
		{
			case 1:
				readNodeId(false);
				// The element's short after the node id, which storeNextNode treats as a length,
				// is kept here as the depth.
				m_depth = readShort();
				int extendedId = readShort();
				int typeId = readShort();
				QName name = queryRuntime.getNameTable().get(extendedId);
				SchemaComponent type = null;
				// Type id 0 leaves the schema type null.
				if (typeId != 0)
				{
					queryRuntime.getInScopeSchemas().get(typeId);
					type = queryRuntime.getInScopeSchemas().get(typeId);
				}
				itemType = new Element(name, type);
				break;
			case 2:
				readNodeId(false);
				int qNameId = readShort();
				// Attributes keep two strings ahead of the depth and type; both are stepped over
				// without building a reference.
				skipString();
				skipString();
				m_depth = readShort();
				typeId = readShort();
				name = queryRuntime.getNameTable().get(qNameId);
				// Without a type id the attribute is untyped atomic; otherwise the basic type of
				// its schema component picks the atomic type.
				BaseAtomicType atomicType = BaseAtomicType.XDT_UNTYPED_ATOMIC;
				if (typeId != 0)
				{
					queryRuntime.getInScopeSchemas().get(typeId);
					atomicType = BaseAtomicType.getBaseAtomicType(queryRuntime.getInScopeSchemas().get(typeId)
					    .getBasicType());
				}
				itemType = new Attribute(name, atomicType);
				break;
			case 9:
				itemType = new Document();
				break;
			// Typed values are stored as atomic types.
			case 16:
				// A typed value has no node id; the short after the marker is its atomic type id.
				int xsTypedAtomicTypeId = readShort();
				itemType = BaseAtomicType.getBaseAtomicType(xsTypedAtomicTypeId);
				break;
			case 7:
				itemType = SimpleNode.PROCESSING_INSTRUCTION;
				break;
			case 3:
				itemType = SimpleNode.TEXT;
				break;
			case 8:
				itemType = SimpleNode.COMMENT;
				break;
			case 4:
				itemType = SimpleNode.CDATA;
				break;
			case 18:
				readNodeId(false);
				readShort();
				// The base URI is released once Binary has been built from it.
				CharArrayReference baseUri = getString();
				itemType = new Binary( baseUri);
				if (baseUri != null) baseUri.release();
				break;				
			case 32753:
				// The end marker has no item type and is rejected.
				throw new UnsupportedOperationException();
			default:
				assert false : "InMemoryCacheEntry::storeAll(): Unknown marker.";
				break;
		}
		return itemType;
	}

	public TypedValue bind(TypedValue typedValue, boolean isStrict)
	{
		assert typedValue != null : "InMemoryCacheEntry::bind(): typedValue is null.";
		// Reads from the current cursor, so the entry must already be positioned on the node. The
		// result may be a different object from typedValue when the stored type differs.
		return getTypedValue(typedValue, isStrict);
	}

	public void flush()
	{ // Releases every attached buffer.
		// Unlike releaseAll, this keeps m_references allocated and resets m_count, so attach can
		// refill the entry.
		for (int i = 0; i < m_count; i++)
		{
			m_references[i].release();
			m_references[i] = null;
		}
		m_count = 0;
	}

	public final void getDocumentURI(XSString xsString)
	{
		assert xsString != null : "InMemoryCacheEntry::getDocumentURI(): xsString is null.";
		// m_documentURI is replaced on each parseUniqueId, so this reports the URI of the record
		// last positioned.
		if (m_documentURI != null)
		{
			xsString.attach(m_documentURI);
		}
		else
		{
			xsString.makeEmpty();
		}
	}

	public final NodeId getNodeId()
	{
		// Returns the shared instance; later non-lazy reads overwrite it in place.
		return m_nodeId;
	}

	public final void getNodeKind(XSString xsString, int recordId)
	{
		// Only the type marker is peeked, so the cursor stays on it after position() has parsed
		// the header. Kinds without a case leave xsString unchanged.
		position(recordId);
		assert xsString != null : "InMemoryCacheEntry::getNodeKind(): xsString is null.";
		int nodeType = peekShort() & ~0x8000;
		switch (nodeType)
		{
			case 1:
				xsString.attach(NodeKind.ELEMENT);
				break;
			case 2:
				xsString.attach(NodeKind.ATTRIBUTE);
				break;
			case 9:
				xsString.attach(NodeKind.DOCUMENT_NODE);
				break;
			case 3:
				xsString.attach(NodeKind.TEXT);
				break;
			case 8:
				xsString.attach(NodeKind.COMMENT);
				break;
			case 4:
				xsString.attach(NodeKind.CDATA);
				break;
			case 7:
				xsString.attach(NodeKind.PROCESSING_INSTRUCTION);
				break;
			case 18:
				xsString.attach(NodeKind.BINARY);
				break;				
			case 32753:
				xsString.makeEmpty();
				break;
		}
	}

	public final void getNodeName(QueryRuntime queryRuntime, XSQName xsQName, int recordHandle)
	{
		assert queryRuntime != null : "InMemoryCacheEntry::getNodeName(): queryRuntime is null.";
		assert xsQName != null : "InMemoryCacheEntry::getNodeName(): xsString is null.";
		position(recordHandle);
		CharArrayReference name = null;
		int extendedId;
		// offset is half the serialized size of m_nodeId as it stands, which is the id last read
		// or peeked rather than one read here; with no id yet it is 0. The peeks below index from
		// the type marker using this offset.
		int offset = m_nodeId != null ? (m_nodeId.getSerializedSize() >> 1)
		    : 0;
		int nodeType = peekShort() & ~0x8000;
		switch (nodeType)
		{
			case 1:
				try
				{
					// Element: the name id sits at 2 + offset and the prefix string's length char
					// at 4 + offset. An empty or null prefix becomes null, and the local name
					// comes from the name table.
					extendedId = peekShort(1 + offset + 1);
					QName qname = queryRuntime.getNameTable().get(extendedId);
					name = peekString(1 + offset + 1 + 1 + 1);
					xsQName.attach(new XSQName(name == null || name.length() == 0 ? null : name, qname.getLocalName()), qname);
				}
				finally
				{
					// The peeked string is released even if attach throws.
					if (name != null) name.release();
				}
				break;
			case 2:
				try
				{
					// Attribute: the name id is at 1 + offset and the prefix string at 2 + offset,
					// one earlier than for elements.
					extendedId = peekShort(1 + offset);
					QName qname = queryRuntime.getNameTable().get(extendedId);
					name = peekString(1 + offset + 1);
					xsQName.attach(new XSQName(name == null || name.length() == 0 ? null : name, qname.getLocalName()), qname);
				}
				finally
				{
					if (name != null) name.release();
				}
				break;
			case 7:
				// Processing instructions use the string at offset + 2 as their name; it is copied
				// before the peeked reference is released.
				name = peekString(offset + 2);
				xsQName.attach(name.copy(true));
				name.release();
				break;
			case 3:
			case 8:
			case 4:
			case 9:
			case 18:
			case 32753:
				// Kinds with no name, including documents, binary nodes and the end marker, yield
				// an empty name.
				xsQName.makeEmpty();
				break;
		}
	}

	public int getDepth()
	{
		return m_depth;
	}

	public CacheEntry shadow(int recordHandle, int exclusionId)
	{
		int offset = recordHandle - 2; // recordHandle points to the next node
                                       // past the current one.
		assert offset >= 0 : "InMemoryCacheEntry::shadow(): no current node.";
		// If no later pair has an identifier of at most exclusionId, the extent stays
		// Integer.MAX_VALUE.
		int extent = Integer.MAX_VALUE;
		// extent of subtree that must be excluded
		for (int i = offset + 2; i < m_offsetTable.length; i += 2)
		{
			// Stops at the first later identifier not greater than exclusionId, and the extent
			// counts ints from offset. For handle 6 (offset 4), with identifier 4 at index 6 and 2
			// at index 8, exclusionId 3 gives extent 4.
			if (m_offsetTable[i] <= exclusionId)
			{
				extent = i - offset;
				break;
			}
		}
		// The shadow wraps shadowCaster(), which subclasses may override to supply a different
		// base entry.
		return new InMemoryShadowEntry(shadowCaster(), offset, extent);
	}

	public void copyOffsetTable(int[] offsetTable, int count)
	{
		// Copies only the first count ints, which are meant to form whole identifier/position
		// pairs; later changes to the caller's array do not reach this entry.
		m_offsetTable = new int[count];
		System.arraycopy(offsetTable, 0, m_offsetTable, 0, count);
	}

	public void attach(CharArrayReference charArrayReference)
	{
		assert charArrayReference != null : "InMemoryCacheEntry::attach(): charArrayReference is null.";
		// Grows by INITIAL_SIZE each time the array is full: with two buffers attached, a third
		// makes the array length 4.
		if (m_count >= m_references.length)
		{
			CharArrayReference[] temporary = new CharArrayReference[m_count + INITIAL_SIZE];
			System.arraycopy(m_references, 0, temporary, 0, m_count);
			m_references = temporary;
		}
		m_references[m_count] = charArrayReference;
		++m_count;
	}

	private static void release(CharArrayReference charArrayReference)
	{
		// Used in finally blocks, where some strings may not have been read before an exception.
		if (charArrayReference != null) charArrayReference.release();
	}

	protected InMemoryCacheEntry shadowCaster()
	{
		// Returns this entry as the base for shadows; subclasses can return another one.
		return this;
	}

	protected final void releaseAll()
	{
		// Runs when the reference count reaches zero. Afterwards m_references is null, so no read
		// can follow.
		assert m_references != null : "InMemoryCacheEntry::releaseAll(): m_references is null.";
		for (int i = 0; i < m_count; i++)
		{
			assert i < m_references.length && m_references[i] != null : "InMemoryCacheEntry::releaseAll(): index out of range.";
			m_references[i].release();
			m_references[i] = null;
		}
		m_references = null;
	}

	protected boolean nextReference()
	{
		boolean hasNextBuffer = false;
		// m_currentBuffer is incremented even when no buffer follows, which leaves it equal to
		// m_count.
		if (++m_currentBuffer < m_count)
		{
			// Saving the old index and end lets previousBuffer return to exactly this point; only
			// one level is kept.
			m_previousAryIndex = m_aryIndex;
			m_previousEnd = m_end;
			CharArrayReference reference = m_references[m_currentBuffer];
			m_array = reference.getArray();
			// The cursor starts at the reference's offset because m_aryIndex indexes the backing
			// array.
			m_aryIndex = reference.getOffset();
			m_end = reference.getOffset() + reference.getLength();
			hasNextBuffer = true;
		}
		return hasNextBuffer;
	}

	protected boolean previousBuffer()
	{
		boolean hasPreviousBuffer = false;
		// Restores the previous buffer's array along with the index and end saved by the last
		// nextReference, so it can undo only one step.
		if (--m_currentBuffer >= 0)
		{
			m_array = m_references[m_currentBuffer].getArray();
			m_aryIndex = m_previousAryIndex;
			m_end = m_previousEnd;
			hasPreviousBuffer = true;
		}
		return hasPreviousBuffer;
	}

	protected final int readShort()
	{
		// -1 marks the end of the last buffer; stored chars range from 0 to 65535, so the value
		// cannot collide with data.
		if (m_aryIndex == m_end && !nextReference()) return -1;
		return m_array[m_aryIndex++];
	}

	protected final int readInt()
	{
		// Reads two chars, high one first: 0x0001 then 0x0002 gives 65538. Java evaluates the left
		// operand first, which keeps that order.
		return (readShort() << 16) | readShort();
	}

	protected final int peekShort()
	{
		// At a buffer boundary it looks at the first char of the next buffer without moving, or
		// gives -1 if there is none.
		if (m_aryIndex == m_end)
		{
			return (m_currentBuffer + 1 < m_count) ? m_references[m_currentBuffer + 1]
			    .charAt(0) : -1;
		}
		else
		{
			return m_array[m_aryIndex];
		}
	}

	protected final int peekShort(int index)
	{
		// The index may cross into the next buffer only: with m_aryIndex 98, m_end 100 and index
		// 3, it reads charAt(1) of the next buffer. Data more than one buffer ahead is not
		// reached.
		if (m_aryIndex + index >= m_end)
		{
			return (m_currentBuffer + 1 < m_count) ? m_references[m_currentBuffer + 1]
			    .charAt(index - m_end + m_aryIndex) : -1;
		}
		else
		{
			return m_array[m_aryIndex + index];
		}
	}

	protected final int peekInt(int index)
	{
		// Same high-first order as readInt, but the cursor does not move.
		return (peekShort(index) << 16) | peekShort(index + 1);
	}

	private NodeId readNodeId(boolean lazy)
	{
		try
		{
			// A negative id means the data ended, and m_nodeId is then returned unchanged.
			int nodeIdFactoryId = readShort();
			if (nodeIdFactoryId >= 0)
			{
				UniqueIdFactory factory = UniqueIdFactory.lookup(nodeIdFactoryId);
				// With the same factory as last time, a non-lazy read refills the existing NodeId
				// without allocating, while a lazy read creates a new one, so earlier holders of
				// m_nodeId are not affected by it.
				if (factory == m_lastUniqueIdFactory)
				{
					if (lazy)
					{
						m_nodeId = factory.readNodeId(this);
					}
					else
					{
						m_nodeId.read(this); // reuses the current NodeId instance
					}
					m_currentUniqueId.setUniqueId(m_nodeId);
				}
				else
				{
					// A new factory is remembered, m_isSimpleNodeId is recomputed, and the new
					// factory creates a fresh NodeId.
					m_lastUniqueIdFactory = factory;
					m_isSimpleNodeId = factory == SimpleUniqueIdFactory.getInstance();
					m_nodeId = factory.readNodeId(this);
					m_currentUniqueId.setUniqueId(m_nodeId);
				}
			}
			return m_nodeId;
		}
		catch (IOException e)
		{
			// An IOException trips an assertion and yields null.
			assert false;
			return null;
		}
	}

	protected NodeId peekNodeId()
	{
		// Reads ahead and restores only the cursor fields; m_nodeId, the last factory,
		// m_isSimpleNodeId and m_currentUniqueId keep whatever readNodeId set.
		m_state.save();
		NodeId result = m_nodeId;
		// This first short is the node's type marker. 16 marks a typed value, which carries no
		// node id, so the current id is returned instead; otherwise readNodeId reads the factory
		// id and node id that follow.
		int nodeIdFactoryId = readShort();
		if (nodeIdFactoryId >= 0 && nodeIdFactoryId != 16)
		{
			result = readNodeId(true);
		}
		m_state.restore();
		return result;
	}

	protected CharArrayReference getString()
	{
		// Returns null at the end of data or for the null marker. The caller owns a non-null
		// result and releases it.
		if (m_aryIndex == m_end)
		{
			if (!nextReference()) return null;
		}
		int length = m_array[m_aryIndex];
		++m_aryIndex;
		if (length == NULL_STRING_LENGTH) return null;
		// A string wholly inside the buffer is returned as a sub-sequence of that buffer
		// reference, whose bounds are taken relative to the reference's offset.
		if (m_aryIndex + length <= m_end)
		{
			CharArrayReference buffer = m_references[m_currentBuffer];
			int beginIndex = buffer.getOffset();
			CharArrayReference result = buffer.getSubSequence(m_aryIndex - beginIndex,
			    (m_aryIndex + length) - beginIndex);
			m_aryIndex += length;
			return result;
		}
		else
		{
			// A string that crosses buffers is assembled in a new buffer: with 4 chars left and
			// length 10, it appends 4, moves on, then appends 6.
			UnsyncStringBuffer stringBuffer = new UnsyncStringBuffer(length);
			int residual = m_end - m_aryIndex;
			while (length > residual)
			{
				stringBuffer.append(m_array, m_aryIndex, residual);
				length -= residual;
				m_aryIndex += residual;
				nextReference();
				residual = m_end - m_aryIndex;
			}
			stringBuffer.append(m_array, m_aryIndex, length);
			m_aryIndex += length;
			return stringBuffer;
		}
	}

	/**
	 * Reads a string that may be stored as several length-prefixed chunks.
	 */
	protected CharArrayReference getStringExtended()
	{
		if (m_aryIndex == m_end)
		{
			if (!nextReference()) return null;
		}
		int length = m_array[m_aryIndex];
		++m_aryIndex;
		if (length == NULL_STRING_LENGTH) return null;
		// A length of 0xFFFE means a full chunk of that many chars followed by another length
		// char. Chunks are appended until one is shorter than 0xFFFE, so lengths 0xFFFE and then
		// 10 give 65544 chars.
		if (length == (NULL_STRING_LENGTH - 1))
		{
			if (m_overflowBuffer == null)
			{
				// The initial capacity fits two full chunks; because the buffer is reused, the
				// result is copied out before returning.
				m_overflowBuffer = new UnsyncStringBuffer(0x1FFFC);
			}
			else
			{
				m_overflowBuffer.clear();
			}
			while (true)
			{
				int residual = m_end - m_aryIndex;
				int remaining = length;
				while (remaining > 0)
				{
					int n = Math.min(residual, remaining);
					m_overflowBuffer.append(m_array, m_aryIndex, n);
					m_aryIndex += n;
					remaining -= n;
					if (remaining > 0)
					{
						// Moves on only when the chunk continues past this buffer, so a chunk that
						// ends exactly at m_end leaves the cursor there and the following
						// readShort moves on.
						nextReference();
					}
					residual = m_end - m_aryIndex;
				}
				if (length < (NULL_STRING_LENGTH - 1))
				{
					return m_overflowBuffer.copy(true);
				}
				length = readShort();
			}
		}
		// Plain strings take the same two paths as in getString.
		if (m_aryIndex + length <= m_end)
		{
			CharArrayReference buffer = m_references[m_currentBuffer];
			int beginIndex = buffer.getOffset();
			CharArrayReference result = buffer.getSubSequence(m_aryIndex - beginIndex,
			    (m_aryIndex + length) - beginIndex);
			m_aryIndex += length;
			return result;
		}
		else
		{
			UnsyncStringBuffer stringBuffer = new UnsyncStringBuffer(length);
			int residual = m_end - m_aryIndex;
			while (length > residual)
			{
				stringBuffer.append(m_array, m_aryIndex, residual);
				length -= residual;
				m_aryIndex += residual;
				nextReference();
				residual = m_end - m_aryIndex;
			}
			stringBuffer.append(m_array, m_aryIndex, length);
			m_aryIndex += length;
			return stringBuffer;
		}
	}

	protected void skipString()
	{
		if (m_aryIndex == m_end)
		{
			if (!nextReference()) return;
		}
		int length = m_array[m_aryIndex];
		++m_aryIndex;
		// The null marker has no chars after it, so only the length char is consumed.
		if (length == NULL_STRING_LENGTH) return;
		if (m_aryIndex + length > m_end)
		{
			// Advances buffer by buffer. The remaining length is then added to the start index of
			// the new buffer.
			while (m_aryIndex + length > m_end)
			{
				length -= m_end - m_aryIndex;
				m_aryIndex = 0;
				nextReference();
			}
			m_aryIndex += length;
		}
		else
		{
			m_aryIndex += length;
		}
		assert m_aryIndex >= 0 && m_aryIndex <= m_end : "InMemoryCacheEntry::skipString(): m_aryIndex out of bounds.";
	}

	protected CharArrayReference peekString(int skip)
	{
		// This check is against m_end, and it advances the buffer.
		// previousBuffer() later restores the position only on the multi-buffer path.
		if (m_aryIndex + skip >= m_end)
		{
			skip -= (m_end - m_aryIndex);
			nextReference();
		}
		// Reads the length char without consuming anything; beginIndex is the first char after it.
		// For example, m_aryIndex 10 and skip 3 read the length at 13 and the string from 14.
		int length = m_array[m_aryIndex + skip];
		int beginIndex = skip + (m_aryIndex + 1);
		if (length == NULL_STRING_LENGTH) return null;
		if (beginIndex + length <= m_end)
		{
			CharArrayReference buffer = m_references[m_currentBuffer];
			int offset = buffer.getOffset();
			CharArrayReference result = buffer.getSubSequence(beginIndex
			    - offset, (beginIndex + length) - offset);
			return result;
		}
		else
		{
			UnsyncStringBuffer stringBuffer = new UnsyncStringBuffer(length);
			int residual = m_end - beginIndex;
			while (length > residual)
			{
				// Copies the rest of each buffer and continues from the next one's start until the
				// remainder fits.
				stringBuffer.append(m_array, beginIndex, m_end - beginIndex);
				nextReference();
				length -= residual;
				beginIndex = m_aryIndex;
				residual = m_end - beginIndex;
			}
			stringBuffer.append(m_array, beginIndex, length);
			previousBuffer();
			return stringBuffer;
		}
	}

	protected ByteArrayReference getBinary()
	{
		if (m_aryIndex == m_end)
		{
			if (!nextReference()) return null;
		}
		// The header holds the byte count, an int in two chars. Bit 0 marks an odd trailing byte,
		// and header >> 1 is the number of full chars, each holding two bytes, high byte first. For
		// example, a header of 5 means two full chars plus one extra char whose high byte is the
		// fifth byte.
		int header = readInt();
		// The array is sized to the byte count itself, so an odd count leaves room for the
		// trailing byte.
		byte[] buffer = new byte[header];
		int n = 0;
		boolean hasResidual = 1 == (header & 1);
		int length = header >> 1;
		// Chars lying wholly in this buffer are split into two bytes each; otherwise whole buffers
		// are drained first and the remainder is taken from the last one.
		if (m_aryIndex + length <= m_end)
		{
			int end = m_aryIndex + length;
			for (int i = m_aryIndex; i < end; i++)
			{
				buffer[n++] = (byte) (m_array[i] >> 8);
				buffer[n++] = (byte) (m_array[i] & 255);
			}
			m_aryIndex = end;
		}
		else
		{
			while (length > m_end - m_aryIndex)
			{
				length -= m_end - m_aryIndex;
				while (m_aryIndex < m_end)
				{
					buffer[n++] =  (byte) (m_array[m_aryIndex] >> 8);
					buffer[n++] = (byte) (m_array[m_aryIndex] & 255);
					++m_aryIndex;
				}
				nextReference();
			}
			int end = m_aryIndex + length;
			for (int i = m_aryIndex; i < end; i++)
			{
				buffer[n++] = (byte) (m_array[i] >> 8);
				buffer[n++] = (byte) (m_array[i] & 255);
				
			}
			m_aryIndex = end;
		}
		if (hasResidual) 
		{
			// The trailing char may open the next buffer; if there is no next buffer, null is
			// returned and the decoded bytes are dropped.
			if (m_aryIndex == m_end) 
			{
				if (!nextReference()) return null;
			}
			// Only the high byte of the trailing char is used.
			buffer[n] =  (byte) (m_array[m_aryIndex] >> 8);
			++m_aryIndex;
		}
		return new ByteArraySequence(buffer);
	}

	protected void parseUniqueId()
	{
		// The header is two shorts, which are not kept, followed by the document URI string; a
		// null URI becomes NULL_REFERENCE. The entry keeps its own copy, and the reference that
		// was read is released.
		readShort();
		readShort();
		CharArrayReference documentURI = getString();
		if (documentURI == null) documentURI = CharArrayReference.NULL_REFERENCE;
		m_documentURI = documentURI.copy(true);
		documentURI.release();
	}

	protected void skipUniqueId()
	{
		// Same layout as parseUniqueId, stepped over without touching m_documentURI.
		readShort();
		readShort();
		skipString();
	}

	/**
	 * Writes one node to the output. Returns TRUE for a document node, FALSE for other nodes, and
	 * null at the end of data, the end marker or after a top-level typed value.
	 */
	protected Boolean storeNextNode(QueryRuntime queryRuntime, OutputSequence outputSequence, QNameTable nameTable,
	    int documentOffset) throws TLException
	{
		// FALSE for ordinary nodes; only document nodes set TRUE, and only the end marker and
		// top-level typed values set null.
		Boolean transition = Boolean.FALSE;
		int nodeType = readShort();
		// readShort gives -1 once all buffers have been read.
		if (nodeType < 0)
		{
			return null;
		}
		else
		{
			// In most kinds, a cleared high bit sets the last boolean argument to true. Elements
			// read the flag with the opposite polarity.
			switch (nodeType & ~0x8000)
			{
				case 1:
				{
					readNodeId(false);
					int length = readShort();
					int extendedId = readShort();
					int typeId = readShort();
					CharArrayReference baseUri = getString();
					QName name = nameTable.get(extendedId);

					// Simple ids pass their index; other ids pass -1 and are first announced
					// through identifyNode with m_currentUniqueId, which readNodeId has just
					// updated. The same pattern recurs in the cases below.
					int indexValue = -1;
					if (m_isSimpleNodeId)
					{
						indexValue = m_nodeId.getIndex();
					}
					else
					{
						outputSequence.identifyNode(m_currentUniqueId);
					}
					// The short read after the node id is added to documentOffset to place the
					// node.
					outputSequence.storeElement(indexValue, baseUri, name, documentOffset + length,
					    annotate(queryRuntime, typeId), (nodeType & 0x8000) != 0);
					if (baseUri != null) baseUri.release();
					break;
				}
				case 2:
				{
					readNodeId(false);
					int extendedId = readShort();
					CharArrayReference baseUri = getString();
					CharArrayReference value = getString();
					int length = readShort();
					int typeId = readShort();
					// The short after the type id is read and discarded to keep the cursor in
					// step.
					readShort();
					int indexValue = -1;
					if (m_isSimpleNodeId)
					{
						indexValue = m_nodeId.getIndex();
					}
					else
					{
						outputSequence.identifyNode(m_currentUniqueId);
					}
					outputSequence.storeAttribute(indexValue, baseUri, nameTable.get(extendedId), value, documentOffset
					    + length, annotate(queryRuntime, typeId),
					    null, (nodeType & 0x8000) == 0);
					if (baseUri != null) baseUri.release();
					value.release();
					break;
				}
				case 9:
				{
					// A document node reports TRUE so that storeAll emits endDocument; it passes
					// no index and only identifies ids that are not simple.
					transition = Boolean.TRUE;
					readNodeId(false);
					CharArrayReference baseUri = getString();
					if (!m_isSimpleNodeId)
					{
						outputSequence.identifyNode(m_currentUniqueId);
					}
					outputSequence.storeDocument(baseUri);
					if (baseUri != null) baseUri.release();
					break;
				}
				case 0:
				{
					readNodeId(false);
					CharArrayReference version = null;
					CharArrayReference encoding = null;
					CharArrayReference standalone = null;
					CharArrayReference characterSet = null;
					try
					{
						version = getString();
						encoding = getString();
						standalone = getString();
						characterSet = getString();
						// The XML declaration passes index -1 and never calls identifyNode,
						// although it reads a node id.
						outputSequence.storeXMLDeclaration(-1, version, encoding, standalone, characterSet);
					}
					finally
					{
						release(version); // release() tolerates null
						release(encoding);
						release(standalone);
						release(characterSet);
					}
					break;
				}
				case 4:
				{
					readNodeId(false);
					int length = readShort();
					CharArrayReference content = getString();

					int indexValue = -1;
					if (m_isSimpleNodeId)
					{
						indexValue = m_nodeId.getIndex();
					}
					else
					{
						outputSequence.identifyNode(m_currentUniqueId);
					}
					outputSequence.storeCData(indexValue, content, documentOffset + length,
					    (nodeType & 0x8000) == 0);
					content.release();
					break;
				}
				case 3:
				{
					readNodeId(false);
					int length = readShort();
					CharArrayReference content = getString();
					int indexValue = -1;
					if (m_isSimpleNodeId)
					{
						indexValue = m_nodeId.getIndex();
					}
					else
					{
						outputSequence.identifyNode(m_currentUniqueId);
					}
					outputSequence.storeText(indexValue, content, documentOffset + length,
					    (nodeType & 0x8000) == 0);
					content.release();
					break;
				}
				case 32764:
				{
					readNodeId(false);
					int length = readShort();
					CharArrayReference content = getString();
					int indexValue = -1;
					if (m_isSimpleNodeId)
					{
						indexValue = m_nodeId.getIndex();
					}
					else
					{
						outputSequence.identifyNode(m_currentUniqueId);
					}
					// Whitespace is laid out like text but is stored through storeWhiteSpace.
					outputSequence.storeWhiteSpace(indexValue, content, documentOffset + length,
					    (nodeType & 0x8000) == 0);
					content.release();
					break;
				}
				case 8:
				{
					readNodeId(false);
					int length = readShort();
					CharArrayReference content = getString();
					int indexValue = -1;
					if (m_isSimpleNodeId)
					{
						indexValue = m_nodeId.getIndex();
					}
					else
					{
						outputSequence.identifyNode(m_currentUniqueId);
					}
					outputSequence.storeComment(indexValue, content, documentOffset + length,
					    (nodeType & 0x8000) == 0);
					content.release();
					break;
				}
				case 7:
				{
					readNodeId(false);
					int length = readShort();
					CharArrayReference target = getString();
					CharArrayReference data = getString();
					int indexValue = -1;
					if (m_isSimpleNodeId)
					{
						indexValue = m_nodeId.getIndex();
					}
					else
					{
						outputSequence.identifyNode(m_currentUniqueId);
					}
					outputSequence.storePI(indexValue, target, data, documentOffset + length, CharArrayReference.SPACE,
					    (nodeType & 0x8000) == 0);
					data.release();
					target.release();
					break;
				}
				case 10:
				{
					readNodeId(false);
					CharArrayReference rootElementName = null;
					CharArrayReference declarationName = null;
					CharArrayReference declarationData = null;
					try
					{
						rootElementName = getString();
						declarationName = getString();
						declarationData = getString();
						int indexValue = -1;
						if (m_isSimpleNodeId)
						{
							indexValue = m_nodeId.getIndex();
						}
						else
						{
							outputSequence.identifyNode(m_currentUniqueId);
						}
						// The three strings are released in finally even if the store throws.
						outputSequence.storeDocTypeDeclaration(indexValue, rootElementName, declarationName,
						    declarationData, null, (nodeType & 0x8000) == 0);
					}
					finally
					{
						release(rootElementName); // release() tolerates null
						release(declarationName);
						release(declarationData);
					}
					break;
				}
				case 13:
				{
					readNodeId(false);
					CharArrayReference uri = getString();
					CharArrayReference prefix = getString();
					int length = readShort();
					// A trailing short is discarded, as for attributes.
					readShort();
					int indexValue = -1;
					if (m_isSimpleNodeId)
					{
						indexValue = m_nodeId.getIndex();
					}
					else
					{
						outputSequence.identifyNode(m_currentUniqueId);
					}
					outputSequence.storeNamespace(indexValue, uri, prefix, documentOffset + length, null,
					    (nodeType & 0x8000) == 0);
					if (uri != null) uri.release();
					prefix.release();
					break;
				}
				case 18:
				{
					readNodeId(false);
					int length = readShort();
					CharArrayReference baseUri = getString();
					// The binary payload follows the base URI; its array, offset and length are
					// passed along with the stored length short.
					ByteArrayReference binary = getBinary();

					int indexValue = -1;
					if (m_isSimpleNodeId)
					{
						indexValue = m_nodeId.getIndex();
					}
					else
					{
						outputSequence.identifyNode(m_currentUniqueId);
					}
					outputSequence.storeBinary(indexValue, baseUri, binary.getArray(), binary.getOffset(),
                        binary.getLength(), length, (nodeType & 0x8000) == 0);
					if (baseUri != null) baseUri.release();
					break;
				}
				case 32753:
				{
					// The end marker stops storeAll's loop and makes storeNext return -1.
					transition = null;
					break;
				}
				case 16:
				{
					int typeId = readShort();
					CharArrayReference namespaceURI = null;
					if (typeId == 46) namespaceURI = getString(); // QName values carry their namespace URI
					// The value may be chunked, so the extended reader is used.
					CharArrayReference value = getStringExtended();
					TypedValue typedValue = TypedValueFactory.typedValueFor(typeId, value);
					if (namespaceURI != null)
					{
						assert typedValue instanceof XSQName;
						((XSQName) typedValue).setNamespaceURI(namespaceURI);
					}
					// Inside a document (documentOffset above 0) the value is written as text with
					// index 0; at top level it is stored as an item and ends the record.
					if (documentOffset > 0)
					{
						outputSequence.storeText(0, typedValue, documentOffset,
						    (nodeType & 0x8000) == 0);
					}
					else
					{
						outputSequence.storeTypedValue(typedValue);
						transition = null; // a top-level value is the only item of its record
					}
					value.release();
					break;
				}
				default:
				{
					assert false : "InMemoryCacheEntry::storeAll(): Unknown marker.";
				}
			}
			return transition;
		}
	}

	protected TypedValue getTypedValue(TypedValue typedValue, boolean isStrict)
	{
		// Consecutive text-like nodes whose marker has the high bit set are joined into one value;
		// the first marker with the bit clear ends the run.
		int nodeType = readShort();
		boolean isTerminator = (nodeType & 0x8000) == 0;
		// Clearing the bit makes flagged and unflagged markers reach the same case.
		if (!isTerminator) nodeType &= ~0x8000;
		// look for character data
		CharArrayReference charData = CharArrayReference.NULL_REFERENCE;
		CharArrayReference uri = null;
		// The default type id 4 applies to text and CDATA; comments and PIs use 48, and typed
		// values use their stored id.
		int xsTypedAtomicTypeId = 4;
		switch (nodeType)
		{
			case 3:
			{
				readNodeId(false);
				readShort();
				xsTypedAtomicTypeId = 4;
				charData = getStringExtended();
				if (!isTerminator)
				{
					UnsyncStringBuffer buffer = new UnsyncStringBuffer(charData.length()).append(charData);
					// Each following node is read with this case's layout: marker, node id, the
					// length short, then its chunked content.
					while (!isTerminator)
					{
						isTerminator = (readShort() & 0x8000) == 0;
						readNodeId(false);
						readShort();
						charData = getStringExtended();
						buffer.append(charData);
					}
					charData = buffer;
				}
				break;
			}
			case 4:
			{
				readNodeId(false);
				readShort();
				charData = getStringExtended();
				xsTypedAtomicTypeId = 4;
				if (!isTerminator)
				{
					UnsyncStringBuffer buffer = new UnsyncStringBuffer(charData.length()).append(charData);
					while (!isTerminator)
					{
						isTerminator = (readShort() & 0x8000) == 0;
						readNodeId(false);
						readShort();
						charData = getStringExtended();
						buffer.append(charData);
					}
					charData = buffer;
				}
				break;
			}
			case 8:
			{
				readNodeId(false);
				readShort();
				xsTypedAtomicTypeId = 48;
				charData = getStringExtended();
				if (!isTerminator)
				{
					UnsyncStringBuffer buffer = new UnsyncStringBuffer(charData.length()).append(charData);
					while (!isTerminator)
					{
						isTerminator = (readShort() & 0x8000) == 0;
						readNodeId(false);
						readShort();
						charData = getStringExtended();
						buffer.append(charData);
					}
					charData = buffer;
				}
				break;
			}
			case 7:
			{
				readNodeId(false);
				readShort();
				// The PI target is read and released, leaving only the data as the value.
				getString().release(); // skip target
				xsTypedAtomicTypeId = 48;
				charData = getStringExtended();
				if (!isTerminator)
				{
					UnsyncStringBuffer buffer = new UnsyncStringBuffer(charData.length()).append(charData);
					while (!isTerminator)
					{
						isTerminator = (readShort() & 0x8000) == 0;
						readNodeId(false);
						readShort();
						getString().release(); // skip target
						charData = getStringExtended();
						buffer.append(charData);
					}
					charData = buffer;
				}
				break;
			}
			case 16:
			{
				xsTypedAtomicTypeId = readShort(); // type id of the atomic value
				// For type 46 the namespace URI comes first, in the same order storeNextNode reads
				// it.
				if (xsTypedAtomicTypeId == 46) uri = getString();
				charData = getStringExtended();
				break;
			}
			default:
			{
				typedValue = null;
				assert false : "InMemoryCacheEntry::getTypedValue(): Unexpected node type.";
				break;
			}
		}
		typedValue = checkAndBind(typedValue, uri, charData, xsTypedAtomicTypeId, isStrict);
		charData.release();
		return typedValue;
	}

	private static ElementAnnotation annotate(QueryRuntime r, int typeId) {
		ElementAnnotation ann;
		// Ids inside the TYPES table use the shared pre-built annotation, which may be null; other
		// ids get a new annotation whose schema type comes from the in-scope schemas.
		if (typeId >= 0 && typeId < TYPES.length) {
			ann = TYPES[typeId];
		} else {
			ann = new ElementAnnotation();
			SchemaComponent type = r.getInScopeSchemas().get(typeId);
			ann.setSchemaType(type);
		}
		return ann;
	}
	
	private static TypedValue checkAndBind(TypedValue typedValue, CharArrayReference uri, CharArrayReference charData, int xsTypedAtomicTypeId, boolean isStrict)
	{
		int typedValueTypeId = typedValue.getTypeId();
		// When the stored type differs, a new value of the stored type is made and typedValue is
		// not reused. The assertion admits this when isStrict is set, when typedValue has type 4
		// and the stored type is 1, or when the stored type derives from typedValue's.
		if (typedValueTypeId != xsTypedAtomicTypeId)
		{
			assert isStrict || typedValueTypeId == 4 && xsTypedAtomicTypeId == 1
			    || AnalysisToolsNov2005.subClassOf(xsTypedAtomicTypeId, typedValueTypeId);
			typedValue = TypedValueFactory.typedValueFor(xsTypedAtomicTypeId, charData);
		}
		else
		{
			// Matching types reuse the caller's object and attach the chars to it.
			typedValue.attach(charData);
		}
		// This checks the type that was stored, which is the type of the value returned.
		if (xsTypedAtomicTypeId == 46) ((XSQName) typedValue).setNamespaceURI(uri); // URI can be null
		return typedValue;
	}

	private void position(int recordId)
	{
		// recordId is the index of the identifier slot, and the position sits one slot after it.
		// Unlike next(), this always parses the header.
		int offset = m_offsetTable[recordId + 1];
		m_currentBuffer = offset >> 16;
        m_aryIndex = 0xFFFF & offset;
		CharArrayReference reference = m_references[m_currentBuffer];
		m_array = reference.getArray();
		m_end = reference.getOffset() + reference.getLength();
		parseUniqueId();
	}

	/**
	 * Snapshot of the outer entry's cursor fields, including the saved previous-buffer index and
	 * end, so previousBuffer still works after restore(); it holds one snapshot at a time.
	 */
	public class State
	{
		protected int m_savedCurrentBuffer;

		protected int m_savedAryIndex;

		protected char[] m_savedArray;

		protected int m_savedEnd;

		protected int m_savedPreviousAryIndex;

		protected int m_savedPreviousEnd;

		public void save()
		{
			m_savedCurrentBuffer = m_currentBuffer;
			m_savedAryIndex = m_aryIndex;
			m_savedArray = m_array;
			m_savedEnd = m_end;
			m_savedPreviousAryIndex = m_previousAryIndex;
			m_savedPreviousEnd = m_previousEnd;
		}

		public void restore()
		{
			// Puts the cursor back exactly; the node id and factory fields are not part of the
			// snapshot.
			m_currentBuffer = m_savedCurrentBuffer;
			m_aryIndex = m_savedAryIndex;
			m_array = m_savedArray;
			m_end = m_savedEnd;
			m_previousAryIndex = m_savedPreviousAryIndex;
			m_previousEnd = m_savedPreviousEnd;
		}
	}
}
