package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSNCName;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.NodeIterator;
import com.drabenix.xquery.io.RawOutputSequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Implements the function fn:in-scope-prefixes. */
public class InScopePrefixesSequence extends AbstractOutputSequence implements InputSequence, com.drabenix.xquery.io.Iterable {
	/** The list of (prefix) in scope. */
	protected List<XSString> m_prefixes;
	
	/** Current index into m_prefixes. */
	protected int m_prefixesX = -1;
	
	/** Increments each time this sequence is reset. */
	private int m_resetCount;
	
	/** Also records the element's own namespace binding. */
	public void storeElement(int nodeId, CharArrayReference prefix, QName qName, int depth, ElementAnnotation annotation, boolean isEmpty) throws TLException {
		CharArrayReference uri = qName.getNamespaceURI();
		if (uri != null) {
			// The element's own binding is stored as a namespace, one level deeper than the
			// element.
			storeNamespace(nodeId, prefix, uri, depth + 1, null, true);
		}
	}
	
	public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth, AttributeMarkup markup, boolean complete) {
		if (complete) {
			if (m_prefixes == null) {
				m_prefixes = new ArrayList<XSString>();
			}
			XSString newPrefix = null;
			// An empty URI undeclares the prefix, so its latest entry is removed rather than a new
			// one added; a null prefix matches the stored no-prefix entry, which has length zero.
			if (uri.length() == 0) {				
				for (int i = m_prefixes.size() - 1; i >= 0; --i) {
					CharArrayReference prefixInList = m_prefixes.get(i);
					if (prefix != null ? prefix.equals(prefixInList) : prefixInList.length() == 0) {
						m_prefixes.remove(i);
						break;
					}
				}
			} else if (prefix == null) {	// If this is the no-prefix prefix, and there is a namespace URI...
				// The no-prefix binding is stored as a zero-length xs:string, not as an NCName.
				newPrefix = new XSString(CharArrayReference.NULL_REFERENCE);
			} else {	// Must be a namespace prefix, made up of NCNames.
				newPrefix = new XSNCName(prefix);
			}
			// A prefix bound more than once is listed only once, in the order it was first seen.
			if (newPrefix != null && !m_prefixes.contains(newPrefix)) {
				m_prefixes.add(newPrefix);
			}
		}
	}
	
	// From InputSequence:
	
	/** This sequence is not atomic. */
	public final boolean isAtomic() {
		return false;
	}

	/** Irrelevant, always operates in iterator mode. */
	public void useIteration(boolean useIteration) {}
	
	/** Returns an iterator that generates the in-scope prefixes. */
	public NodeIterator getIterator() {
		return new NodeIterator() {
			// The iterator remembers the reset count at creation, so a later reset() on the
			// sequence makes it resynchronise with the shared index.
			private int m_reset = m_resetCount;
			private int m_index = -1;
			
			public boolean nextNode(OutputSequence output) throws TLException {
				if (m_reset < m_resetCount) {
					// After a reset the iterator rewinds to the start and records the reset.
					m_reset = m_resetCount;
					m_index = -1;
				}
				boolean result = false;
				// Each call emits at most the item at the shared index m_prefixesX; the iterator
				// never advances that index itself.
				if (m_index < m_prefixesX) {
					result = true;
					m_index = m_prefixesX;
					output.storeTypedValue(getTypedValue());
				}
				return result;
			}

			public NodeId getPosition() {
				return null;
			}

			public void resetSequence() {
				m_index = -1;
			}
		};
	}
	
	/** No properties for an iterator. */
	public Iterator<PropertyDefinition> getProperties() {
		return PropertyAccessor.NO_PROPERTIES;
	}
	
	/** {@inheritDoc} */
	public final void getProperty(TypedValue result, QName propertyId) {
		assert result != null;
		result.makeEmpty();	// We don't have any properties to handle.
	}
	
	/** Returns true if there are no more prefixes to get. */
	public final boolean isEmpty() {
		// Also true before the first next(), if no prefix was ever stored.
		return m_prefixes == null || m_prefixesX >= m_prefixes.size();
	}
	
	/** Unsupported. */
	public void getDocumentURI(XSString result) throws TLException {
		throw new UnsupportedOperationException();
	}
	
	/** Unsupported. */
	public void getNodeKind(XSString result) throws TLException {
		throw new UnsupportedOperationException();
	}
	
	/** Unsupported. */
	public void getNodeName(XSQName result) throws TLException {
		throw new UnsupportedOperationException();
	}
	
	/** Returns the item type: xs:string. */
	public ItemType getItemType() throws TLException {
		return BaseAtomicType.XS_STRING;
	}
	
	/** Unsupported. */
	public int getDepth() {
		throw new UnsupportedOperationException();
	}

	/** Not necessary for iterator. */
	public void create(String baseUri, int minImplicitDepth, int maxImplicitDepth, boolean doHash) throws TLException {
		// Intentionally empty.
	}
	
	/** Not necessary for iterator. */
	public void includeMetaNode(int count, int size) {
		// Intentionally empty.
	}
	
	/** Sub-sequences unsupported. */
	public InputSequence load(String incomingName, int size, int options, boolean toReparent, boolean isExternal) throws TLException {
		throw new UnsupportedOperationException();
	}
	
	/** Not necessary for iterator. */
	public void start() throws TLException {
		// Intentionally empty.
	}

	/** Returns true if there are more in-scope prefixes. */
	public boolean hasNext() throws TLException {
		return m_prefixes != null && m_prefixesX + 1 < m_prefixes.size();
	}

	/** Moves on to the next in-scope prefix, if possible. */
	public boolean next() throws TLException {
		// The index is advanced even when it runs past the end, so isEmpty() reports true
		// afterwards.
		return m_prefixes != null && ++m_prefixesX < m_prefixes.size();
	}

	/** Stores the remaining prefixes into the output. */
	public void storeAll(OutputSequence output, int namespaceCount) throws TLException {
		int prefixSize = m_prefixes == null ? 0 : m_prefixes.size();
		// Starts after the current index, so prefixes already consumed through next() are not
		// emitted again.
		while (++m_prefixesX < prefixSize) {
			assert m_prefixes != null;
			output.storeTypedValue(m_prefixes.get(m_prefixesX));
		}
	}

	/** Binary representation unsupported. */
	public void storeAsBinary(RawOutputSequence output) throws TLException {
		throw new UnsupportedOperationException();
	}
	
	/** Not necessary for iterator. */
	public void end() throws TLException {
		// Intentionally empty.
	}
	
	/** Moves the iterator back to the starting position. */
	public void reset() {
		++m_resetCount;
		// The reset count is raised first so iterators handed out earlier notice the rewind.
		m_prefixesX = -1;
	}
	
	/** Returns the current in-scope prefix. */
	public TypedValue getTypedValue() {
		// Valid only after next() has returned true; at index -1 or past the end the list lookup
		// throws.
		return m_prefixes.get(m_prefixesX);
	}
	
	/** Irrelevant, this is an iterator. */
	public UniqueId getUniqueId() throws TLException {
		return null;
	}

	/** Not necessary for iterator. */
	public Object discover(QName uri, QName name) {
		return null;
	}
}
