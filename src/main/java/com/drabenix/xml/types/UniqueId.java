package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * The identity of a node: the id (URI) of its document and its node id in the document.
 */
public class UniqueId implements Comparable<UniqueId>
{
	private CharArrayReference m_documentId;
	private NodeId m_nodeId;

	public UniqueId()
	{
		this((CharSequence) null, null);
	}

	public UniqueId(CharSequence documentId)
	{
		this(documentId, null);
	}

	public UniqueId(CharSequence documentId, NodeId nodeId)
	{
		// A null document id becomes NULL_REFERENCE. A CharArrayReference is kept as it is, and
		// any other CharSequence is wrapped.
		setDocumentId(documentId == null || documentId instanceof CharArrayReference ? (CharArrayReference) documentId : new CharString(documentId));
		m_nodeId = nodeId;
	}

	/**
	 * A copy of another id (sharing its document id and node id).
	 */
	public UniqueId(UniqueId other)
	{
		copy(other);
	}

	public CharArrayReference getDocumentId()
	{
		return m_documentId;
	}

	public void setDocumentId(CharArrayReference documentId)
	{
		// m_documentId is never null, so compareTo, hashCode and toString can use it directly.
		m_documentId = documentId == null ? CharArrayReference.NULL_REFERENCE : documentId;
	}

	public NodeId getUniqueId()
	{
		return m_nodeId;
	}

	public void setUniqueId(NodeId nodeId)
	{
		m_nodeId = nodeId;
	}

	/**
	 * Takes the document id and node id of another id (sharing them).
	 */
	public void copy(UniqueId other)
	{
		// Both ids now hold the same node id object until copyNodeIdLocal gives this one its own.
		m_documentId = other.m_documentId;
		m_nodeId = other.m_nodeId;
	}

	/**
	 * Replaces the shared node id by a copy of its own.
	 */
	public void copyNodeIdLocal()
	{
		if (m_nodeId != null)
			m_nodeId = m_nodeId.copy();
	}

	public void clear()
	{
		m_documentId = CharArrayReference.NULL_REFERENCE;
		m_nodeId = null;
	}

	public void release()
	{
	}

	/**
	 * Orders by document id, then by document order.
	 */
	public int compareTo(UniqueId other)
	{
		int c = m_documentId.toString().compareTo(other.m_documentId.toString());
		if (c != 0)
			return c;
		// A missing node id counts as index -1.
		int index = m_nodeId == null ? -1 : m_nodeId.getIndex();
		int otherIndex = other.m_nodeId == null ? -1 : other.m_nodeId.getIndex();
		return Integer.compare(index, otherIndex);
	}

	public boolean equals(Object other)
	{
		return other instanceof UniqueId && compareTo((UniqueId) other) == 0;
	}

	public int hashCode()
	{
		// Uses the same fields as compareTo, so ids that are equal hash alike.
		return m_documentId.toString().hashCode() * 31 + (m_nodeId == null ? -1 : m_nodeId.getIndex());
	}

	public String toString()
	{
		return m_documentId + "#" + m_nodeId;
	}
}
