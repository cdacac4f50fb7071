package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.AbstractQualifiedType;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.SimpleNodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;

public class EncodedConstantSequence 
    extends AbstractInputSequence 
	implements Iterable {
	
	public static final ClassInfo CLASS = new ClassInfo(EncodedConstantSequence.class);
    public static final MethodInfo NEW_INSTANCE = new MethodInfo(CLASS, "newInstance",
            new Class[]{int.class, String[].class}, InputSequence.class);
    
	// The current typed value of the sequence
	private TypedValue m_typedValue;

	private final String[] m_encoded;
	
	// The offset within m_encoded[m_index] of the next typed value
	private int m_offset;
	
	// The index of the string within m_encoded that holds the next value
	private int m_index;
	
	private boolean m_isEmpty;

	// Every time we encounter a QualifiedType instance, it will need a UnsyncStringBuffer
	// to populate.  This single instance will be used above and beyond all those
	// temporary QualifiedType instances when we can be assured that the values in those
	// QualifiedType instances are merely temporary stores.
	private UnsyncStringBuffer m_namespace;
	
	private EncodedConstantSequence(int defaultType, String[] encoded) {
		m_typedValue = TypedValueFactory.typedValueFor(defaultType);
		m_encoded = encoded;
	}

	public final boolean hasNext() {
		// hasNext() only reports whether strings remain; it does not check that m_offset has data
		// left in the current string.
		return !m_isEmpty && (m_index < m_encoded.length);
	}

	public final boolean next() {
		boolean result = true;
		if (m_index < m_encoded.length) {
			
			// The typed value currently held is reused when the next value
			// has the same type; otherwise a new one of the right type is obtained.
			String current = m_encoded[m_index];
			char nextType = current.charAt(m_offset);
			
			// The type id is stored as a single char before each value; a new typed value is made
			// only when it differs from the current one.
			if (nextType != m_typedValue.getTypeId()) {
				m_typedValue = TypedValueFactory.typedValueFor(nextType);
			}
			
			int length = current.charAt(++m_offset);		
			m_typedValue.attach(current, ++m_offset, length);
			m_offset += length;
			
			// For each QualifiedType instance, e.g., QName, we will see a character
			// representing whether the next character section, delimited by self-encoded
			// length, is a namespace or not.  If not, then this value, represented by
			// 0xFFFF indicates no namespace is being sent.
			if (m_typedValue.isQualified()) {
				UnsyncStringBuffer namespace;
				char nextChar = current.charAt(m_offset);
				
				// 0xFFFF marks "no namespace" and takes one char. Otherwise the char is the
				// namespace length, followed by that many chars, so the offset moves by length +
				// 1.
				if (nextChar == 0xFFFF) {
					++m_offset;
					namespace = null;
				} else {
					// A single buffer is reused for every namespace, so a namespace set on an
					// earlier value is overwritten by the next qualified value.
					if (m_namespace == null) {
						m_namespace = new UnsyncStringBuffer(nextChar);
					} else {
						m_namespace.clear();
					}
					
					namespace = m_namespace.append(current, m_offset + 1, nextChar);
					m_offset += nextChar + 1;
				}
				
				((AbstractQualifiedType) m_typedValue).setNamespaceURI(namespace);
			}
			
			// The offset must land exactly on the end of the string; only then does the index move
			// to the next string and the offset reset to 0.
			if (m_offset == current.length()) {
				++m_index;
				m_offset = 0;
			}
		} else {
			m_typedValue.makeEmpty();
			m_isEmpty = true;
			result = false;
		}
		
		return result;
	}
	
	public boolean isEmpty() {
		return m_isEmpty;
	}

	public final TypedValue getTypedValue() {
		return m_typedValue;
	}

	public final void storeAll(OutputSequence os, int maxDepth) throws TLException {
		m_typedValue.canonicalize();
		if (maxDepth > 0){
			os.storeText(1, m_typedValue, maxDepth, true);
		} else {
			os.storeTypedValue(m_typedValue);
		}
	}

	public final void reset() {
		// No big surprise; this resets the iterator to the beginning of the sequence
		m_index = 0;
		m_offset = 0;
		m_isEmpty = false;
	}

	public final ItemType getItemType() {
		return BaseAtomicType.getBaseAtomicType(m_typedValue.getTypeId());
	}

	public static InputSequence newInstance(int defaultType, String encoded[]) {
		return new EncodedConstantSequence(defaultType, encoded);
	}

	public void useIteration(boolean canUseIteration) throws TLException{
		// iteration is not used by this sequence
	}

	public NodeIterator getIterator() {
		// The iterator copies the current position so that nextNode can tell whether the sequence
		// has advanced since the last call.
		return new EncodedConstantSequenceNodeIterator(m_index, m_offset);
	}
	
	private final class EncodedConstantSequenceNodeIterator implements NodeIterator {
		private int m_currentIndex;
		private int m_currentOffset;
		private SimpleNodeId m_position;
		
		private EncodedConstantSequenceNodeIterator(int index, int offset) {
			m_currentIndex = index;
			m_currentOffset = offset;
			m_position = new SimpleNodeId(0);
		}
		
		public final boolean nextNode(OutputSequence outputSequence) throws TLException {
			boolean result = false;
			
		    // At position (0,0) next() has not been called yet, so the iterator emits nothing.
		    if (m_index != 0 || m_offset != 0) {
    			// Reset iterator location to that of the sequence.
	    		if (m_currentIndex != m_index || m_currentOffset != m_offset) {
		    		m_currentIndex = m_index;
			    	m_currentOffset = m_offset;
    				m_position.setIndex(0);
	    		}
					
			    // Each position of the sequence emits at most one value; the index becomes 1 after
			    // storing it.
			    if (m_position.getIndex() == 0) {
    				outputSequence.storeTypedValue(m_typedValue);
	    			m_position.setIndex(1);
		    		result = true;
			    }
            }
				
			return result;
		}
		
		public NodeId getPosition() {
			return m_position;
		}

		public final void resetSequence() {
			m_position.setIndex(0);

			m_currentOffset = m_offset;
			m_currentIndex = m_index;
		}
	}
}
