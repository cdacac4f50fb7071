package com.drabenix.xquery.streaming.parser.fastinfoset;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.streaming.parser.fastinfoset.alphabet.NumericAlphabet;
import com.drabenix.xquery.streaming.parser.fastinfoset.alphabet.RestrictedAlphabet;
import com.drabenix.xquery.streaming.parser.fastinfoset.encoding.Base64EncodingAlgorithm;
import com.drabenix.xquery.streaming.parser.fastinfoset.encoding.BooleanEncodingAlgorithm;
import com.drabenix.xquery.streaming.parser.fastinfoset.encoding.CDATAEncodingAlgorithm;
import com.drabenix.xquery.streaming.parser.fastinfoset.encoding.DoubleEncodingAlgorithm;
import com.drabenix.xquery.streaming.parser.fastinfoset.encoding.EncodingAlgorithm;
import com.drabenix.xquery.streaming.parser.fastinfoset.encoding.FloatEncodingAlgorithm;
import com.drabenix.xquery.streaming.parser.fastinfoset.encoding.HexadecimalEncodingAlgorithm;
import com.drabenix.xquery.streaming.parser.fastinfoset.encoding.IntEncodingAlgorithm;
import com.drabenix.xquery.streaming.parser.fastinfoset.encoding.LongEncodingAlgorithm;
import com.drabenix.xquery.streaming.parser.fastinfoset.encoding.ShortEncodingAlgorithm;
import com.drabenix.xquery.streaming.parser.fastinfoset.encoding.UUIDEncodingAlgorithm;
import com.drabenix.xquery.streaming.parser.fastinfoset.textiterator.TextIterator;

import java.util.ArrayList;

/**
 * Represents an entire vocabulary table
 */
public class Vocabulary {
	/**
	 * Holds one parse's vocabulary. Every table reserves index 0, so indexes from the encoded
	 * stream are used directly as list positions.
	 */
	public static final int VALUE_NOT_FOUND = -1;
	
	/*
	 * Vocabulary Categories
	 */
	public static final int PREFIX_CATEGORY = 1;
	public static final int NAMESPACE_NAME_CATEGORY = 2;
	public static final int LOCAL_NAME_CATEGORY = 3;
	public static final int OTHER_NCNAME_CATEGORY = 4;
	public static final int OTHER_URI_CATEGORY = 5;
	public static final int ATTRIBUTE_VALUE_CATEGORY = 6;
	public static final int CONTENT_CHARACTER_CHUNK_CATEGORY = 7;
	public static final int OTHER_STRING_CATEGORY = 8;

	/*
	 * Name Entry Types
	 */
	public static final int ELEMENT_NAME_ENTRY = 1;
	public static final int ATTRIBUTE_NAME_ENTRY = 2;
	
	private CharArrayReference m_externalVocabularyURI;

	//  Primary Vocabulary Table Storage
	private final DynamicStringTable m_prefixTable = new DynamicStringTable();
	private final DynamicStringTable m_namespaceNameTable = new DynamicStringTable();
	private final DynamicStringTable m_localNameTable = new DynamicStringTable();
	private final DynamicStringTable m_otherNCNameTable = new DynamicStringTable();
	private final DynamicStringTable m_otherURITable = new DynamicStringTable();
	private final DynamicTextIteratorTable m_attributeValueTable = new DynamicTextIteratorTable();
	private final DynamicTextIteratorTable m_contentCharacterChunkTable = new DynamicTextIteratorTable();
	private final DynamicTextIteratorTable m_otherStringTable = new DynamicTextIteratorTable();
	/**
	 * Index 0 holds null, so entry indexes begin at 1. Unlike the string tables, these have no
	 * size cap.
	 */
	private final ArrayList m_elementNameEntryTable;
	private final ArrayList m_attributeNameEntryTable;

	// Non-Primary Tables
	
	// These tables are not dynamically built as they are assumed to be static
	private final ArrayList m_encodingAlgorithmTable;
	private final ArrayList m_restrictedAlphabetTable;
	
	public Vocabulary() {
		// Primary table initialization.  Dynamic tables are initialized as datastructures,
		// but object entries are empty.		
		m_prefixTable.add(Namespaces.XML_PREFIX);
		m_namespaceNameTable.add(Namespaces.XML_URI);		
		this.m_elementNameEntryTable = new ArrayList();		
		this.m_attributeNameEntryTable = new ArrayList();

		m_elementNameEntryTable.add(null);
		m_attributeNameEntryTable.add(null);

		// Initialize non-primary tables
		m_encodingAlgorithmTable = new ArrayList();
		// This placeholder keeps algorithm N at list index N. Removing it or reordering the adds
		// would shift every algorithm lookup.
		m_encodingAlgorithmTable.add(null);
		m_encodingAlgorithmTable.add(1, new HexadecimalEncodingAlgorithm());
		m_encodingAlgorithmTable.add(2, new Base64EncodingAlgorithm());
		m_encodingAlgorithmTable.add(3, new ShortEncodingAlgorithm());
		m_encodingAlgorithmTable.add(4, new IntEncodingAlgorithm());
		m_encodingAlgorithmTable.add(5, new LongEncodingAlgorithm());
		m_encodingAlgorithmTable.add(6, new BooleanEncodingAlgorithm());
		m_encodingAlgorithmTable.add(7, new FloatEncodingAlgorithm());
		m_encodingAlgorithmTable.add(8, new DoubleEncodingAlgorithm());
		m_encodingAlgorithmTable.add(9, new UUIDEncodingAlgorithm());
		m_encodingAlgorithmTable.add(10, new CDATAEncodingAlgorithm());
		
		m_restrictedAlphabetTable = new ArrayList();
		// The placeholder keeps NumericAlphabet at index 1.
		m_restrictedAlphabetTable.add(null);
		m_restrictedAlphabetTable.add(new NumericAlphabet());
	}
	
	/**
	 * Non-static inner class, because toCharArrayReference reads the enclosing Vocabulary's
	 * tables. Indexes are stored unresolved, so they must still be valid in those tables when the
	 * text is built.
	 */
	public class NameEntry {
		private final int m_prefixIndex;
		private final int m_namespaceIndex;
		private final int m_localNameIndex;
		
		public NameEntry(int prefixIndex, int namespaceNameIndex, int localNameIndex) {
			// Prefix and namespace may each be -1 meaning "absent", but a local name is required.
			if (localNameIndex == -1) {
				throw new IllegalArgumentException ("NameEntries must include a localNameIndex");
			}
			m_prefixIndex = prefixIndex;
			m_namespaceIndex = namespaceNameIndex;
			m_localNameIndex = localNameIndex;
		}
		
		public int getPrefixIndex() {
			return m_prefixIndex;
		}
		
		public int getNamespaceIndex() {
			return m_namespaceIndex;
		}
		
		public int getLocalNameIndex() {
			return m_localNameIndex;
		}
		
		/**
		 * The output is the qualified name: the prefix and the local name joined by ':'. For
		 * example, prefix 1 (xml) and local name "lang" give "xml:lang". The namespace name is
		 * not part of the text.
		 */
		public CharArrayReference toCharArrayReference() {
			UnsyncStringBuffer result = new UnsyncStringBuffer();
			if (m_prefixIndex != -1) {
				result.append(m_prefixTable.get(m_prefixIndex));
				result.append(':');
			}
	
			result.append(m_localNameTable.get(m_localNameIndex));
			
			return result;
		}
	}
	
	/** 
	 * Return a predefined item based on the category.  The index must point to a valid item in the 
	 * Vocabulary table.
	 */
	public CharArrayReference getBasedOnCategory(int index, int category) {
		// Covers only the five string tables. The text-iterator categories (6 to 8) throw here,
		// and go through getTextIteratorBasedOnCategory instead.
		CharArrayReference result;
		switch (category) {
			case PREFIX_CATEGORY : {
				result = getPrefix(index);
				break;
			}
			case NAMESPACE_NAME_CATEGORY : {
				result = getNamespaceName(index);
				break;
			}
			case LOCAL_NAME_CATEGORY : {
				result = getLocalName(index);
				break;
			}
			case OTHER_NCNAME_CATEGORY : {
				result = getOtherNCName(index);
				break;
			}
			case OTHER_URI_CATEGORY : {
				result = getOtherURI(index);
				break;
			}
			default : {
				throw new IllegalArgumentException("Invalid category : " + category);
			}
		}
		
		return result;
	}
		
	/** 
	 * Add a value to the Vocabulary Table based on the tables category see addPrefix, etc. below.
	 * @return The index of the added value.  If the table is full, -1 will be returned.
	 */	
	public int addBasedOnCategory(CharArrayReference value, int category) {
		// A table that is full returns -1 rather than throwing, so callers must check the result.
		int result;
		switch (category) {
			case PREFIX_CATEGORY : {
				result = addPrefix(value);
				break;
			}
			case NAMESPACE_NAME_CATEGORY : {
				result = addNamespaceName(value);
				break;
			}
			case LOCAL_NAME_CATEGORY : {
				result = addLocalName(value);
				break;
			}
			case OTHER_NCNAME_CATEGORY : {
				result = addOtherNCName(value);
				break;
			}
			case OTHER_URI_CATEGORY : {
				result = addOtherURI(value);
				break;
			}
			default : {
				throw new IllegalArgumentException("Invalid category : " + category);
			}
		}
		
		return result;
	}

	/** 
	 * Return a TextIterator based on the category.  The index must point to a valid item in the 
	 * Vocabulary table.
	 */	
	public TextIterator getTextIteratorBasedOnCategory(int index, int category) {
		// Only categories 6, 7 and 8 are accepted. An index of -1 yields null.
		TextIterator result;
		switch (category) {
			case ATTRIBUTE_VALUE_CATEGORY : {
				result = getAttributeValue(index);
				break;
			}
			case CONTENT_CHARACTER_CHUNK_CATEGORY : {
				result = getContentCharacterChunk(index);
				break;
			}
			case OTHER_STRING_CATEGORY : {
				result = getOtherString(index);
				break;
			}
			default : {
				throw new IllegalArgumentException("Invalid category : " + category);
			}
		}
		
		return result;
	}

	/** 
	 * Add a TextIterator to the Vocabulary Table based on the tables category see 
	 * addAttributeValue, etc. below.
	 * @return The index of the added value.  If the table is full, -1 will be returned.
	 */		
	public int addTextIteratorBasedOnCategory(TextIterator value, int category) {
		int result;
		switch (category) {
			case ATTRIBUTE_VALUE_CATEGORY : {
				result = addAttributeValue(value);
				break;
			}
			case CONTENT_CHARACTER_CHUNK_CATEGORY : {
				result = addContentCharacterChunk(value);
				break;
			}
			case OTHER_STRING_CATEGORY : {
				result = addOtherString(value);
				break;
			}
			default : {
				throw new IllegalArgumentException("Invalid category : " + category);
			}
		}
		
		return result;
	}
	
	/** 
	 * Add a name entry value to the Vocabulary Table.
	 * @param type The type of the entry based on the type of the name this entry will be used with.
	 * @return The index of the added value.
	 */	
	public int addNameEntry(int prefixIndex, int namespaceNameIndex, int localNameIndex, int type) {
		// Name entries are never refused for size. An invalid localNameIndex throws from the
		// NameEntry constructor.
		int result;
		switch (type) {
			case ELEMENT_NAME_ENTRY : {
				result = addElementNameEntry(prefixIndex, namespaceNameIndex, localNameIndex);
				break;
			}
			case ATTRIBUTE_NAME_ENTRY : {
				result = addAttributeNameEntry(prefixIndex, namespaceNameIndex, localNameIndex);
				break;
			}
			default : {
				throw new IllegalArgumentException("Invalid type of name entry : " + type);
			}
			
		}
		return result;
	}

	public int addElementNameEntry(int prefixIndex, int namespaceNameIndex, int localNameIndex) {
		m_elementNameEntryTable.add(new NameEntry(prefixIndex, namespaceNameIndex, localNameIndex));
		return m_elementNameEntryTable.size() - 1;
	}

	public int addAttributeNameEntry(int prefixIndex, int namespaceNameIndex, int localNameIndex) {
		m_attributeNameEntryTable.add(new NameEntry(prefixIndex, namespaceNameIndex, localNameIndex));
		return m_attributeNameEntryTable.size() - 1;
	}
	
	/** 
	 * Gets the name entry value from the Vocabulary Table
	 * @param type The type of the entry based on the type of the name this entry will be used with.
	 * @return The entry at the specified index.  If the index is out of bounds, an exception will
	 * be thrown.
	 */	
	public NameEntry getNameEntry(int index, int type) {
		NameEntry result;
		switch (type) {
			case ELEMENT_NAME_ENTRY : {
				// Index 0 returns the null placeholder rather than throwing.
				result = (NameEntry)m_elementNameEntryTable.get(index);
				break;
			}
			case ATTRIBUTE_NAME_ENTRY : {
				result = (NameEntry)m_attributeNameEntryTable.get(index);
				break;
			}
			default : {
				throw new IllegalArgumentException("Invalid type of name entry : " + type);
			}
			
		}
		return result;
	}	
	
	/** 
	 * Add a Prefix to the Vocabulary Table
	 * @return The index of the added value.  If the table is full, -1 will be returned.
	 */
	public int addPrefix(CharArrayReference value) {
		return m_prefixTable.add(value);
	}

	/** 
	 * Get a Prefix from the Vocabulary Table
	 * @return The value at the specified index.  If the index is out of bounds, an exception 
	 * will be thrown.
	 */	
	public CharArrayReference getPrefix(int index) {
		return m_prefixTable.get(index);
	}

	/** 
	 * Add a Namespace Name to the Vocabulary Table
	 * @return The index of the added value.  If the table is full, -1 will be returned.
	 */
	public int addNamespaceName(CharArrayReference value) {
		return m_namespaceNameTable.add(value);
	}

	/** 
	 * Get a Namespace Name from the Vocabulary Table
	 * @return The value at the specified index.  If the index is out of bounds, an exception 
	 * will be thrown.
	 */
	public CharArrayReference getNamespaceName(int index) {
		return m_namespaceNameTable.get(index);
	}

	/** 
	 * Add a Local Name to the Vocabulary Table
	 * @return The index of the added value.  If the table is full, -1 will be returned.
	 */	
	public int addLocalName(CharArrayReference value) {
		return m_localNameTable.add(value);
	}

	/** 
	 * Get a Local Name from the Vocabulary Table
	 * @return The value at the specified index.  If the index is out of bounds, an exception 
	 * will be thrown.
	 */
	public CharArrayReference getLocalName(int index) {
		return m_localNameTable.get(index);
	}

	/** 
	 * Add a Other NC Name to the Vocabulary Table
	 * @return The index of the added value.  If the table is full, -1 will be returned.
	 */
	public int addOtherNCName(CharArrayReference value) {
		return m_otherNCNameTable.add(value);
	}

	/** 
	 * Get a Other NC Name from the Vocabulary Table
	 * @return The value at the specified index.  If the index is out of bounds, an exception 
	 * will be thrown.
	 */	
	public CharArrayReference getOtherNCName(int index) {
		return m_otherNCNameTable.get(index);
	}	

	/** 
	 * Add a Other URI to the Vocabulary Table
	 * @return The index of the added value.  If the table is full, -1 will be returned.
	 */
	public int addOtherURI(CharArrayReference value) {
		return m_otherURITable.add(value);
	}

	/** 
	 * Get a Other URI from the Vocabulary Table
	 * @return The value at the specified index.  If the index is out of bounds, an exception 
	 * will be thrown.
	 */	
	public CharArrayReference getOtherURI(int index) {
		return m_otherURITable.get(index);
	}		
	
	/** 
	 * Add a Attribute Value to the Vocabulary Table
	 * @return The index of the added value.  If the table is full, -1 will be returned.
	 */
	public int addAttributeValue(TextIterator value) {
		return m_attributeValueTable.add(value);
	}

	/** 
	 * Get a Attribute Value from the Vocabulary Table
	 * @return The value at the specified index.  If the index is out of bounds, an exception 
	 * will be thrown.
	 */	
	public TextIterator getAttributeValue(int index) {
		return m_attributeValueTable.get(index);
	}
	
	/** 
	 * Add a Content Character Chunk to the Vocabulary Table
	 * @return The index of the added value.  If the table is full, -1 will be returned.
	 */
	public int addContentCharacterChunk(TextIterator value) {
		return m_contentCharacterChunkTable.add(value);
	}

	/** 
	 * Get a Content Character Chunk from the Vocabulary Table
	 * @return The value at the specified index.  If the index is out of bounds, an exception 
	 * will be thrown.
	 */	
	public TextIterator getContentCharacterChunk(int index) {
		return m_contentCharacterChunkTable.get(index);
	}
	
	/** 
	 * Add a Other String to the Vocabulary Table
	 * @return The index of the added value.  If the table is full, -1 will be returned.
	 */
	public int addOtherString(TextIterator value) {
		return m_otherStringTable.add(value);
	}

	/** 
	 * Get a Other String from the Vocabulary Table
	 * @return The value at the specified index.  If the index is out of bounds, an exception 
	 * will be thrown.
	 */	
	public TextIterator getOtherString(int index) {
		return m_otherStringTable.get(index);
	}		
	
	/**
	 * Get an EncodingAlgorithm from the Vocabulary Table
	 * @return The EncodingAlgorithm at the specified index.  If the index is out of bounds, an 
	 * exception will be thrown.
	 */
	public EncodingAlgorithm getEncodingAlgorithm(int index) {
		// Index 0 returns null. Indexes above 10 throw.
		return (EncodingAlgorithm)m_encodingAlgorithmTable.get(index);
	}

	/**
	 * Get a RestrictedAlphabet from the Vocabulary Table
	 * @return The RestrictedAlphabet at the specified index.  If the index is out of bounds, 
	 * an exception will be thrown.
	 */	
	public RestrictedAlphabet getRestrictedAlphabet(int index) {
		return (RestrictedAlphabet)m_restrictedAlphabetTable.get(index);
	}

	public CharArrayReference getExternalVocabularyURI() {
		return m_externalVocabularyURI;
	}

	/**
	 * Takes no copy of the reference and does no checking.
	 */
	public void setExternalVocablurayURI(CharArrayReference vocabURI) {
		m_externalVocabularyURI = vocabURI;
	}
}
