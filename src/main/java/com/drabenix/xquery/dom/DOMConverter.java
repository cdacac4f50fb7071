package com.drabenix.xquery.dom;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncByteBuffer;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * DOMConverter builds a DOM representation of the query results.
 * The DOM Level 2 org.w3c.dom interfaces are used.
 */
public class DOMConverter
	extends AbstractOutputSequence
{
	/**
	 * These descriptors let generated code construct this converter and call reset, getSingleNode,
	 * getAtomicValue and getNodes.
	 */
	public static final ClassInfo CLASS;
	private static final DocumentBuilder DOCUMENT_BUILDER;
	private static final Document DOCUMENT;

	/**
	 * the constructor
	 */
	public static final ConstructorInfo CONSTRUCTOR;

	/**
	 * the reset method
	 */
	public static final MethodInfo RESET;

	/**
	 * the getSingleNode method
	 */
	public static final MethodInfo GET_SINGLE_NODE;

	/**
	 * the getAtomicValue method
	 */
	public static final MethodInfo GET_ATOMIC_VALUE;

	/**
	 * the getNodes method
	 */
	public static final MethodInfo GET_NODES;

	/**
	 * initialize the document builder and the MethodInfo constants used for
	 * this class
	 */
	static
	{
		DocumentBuilder db = null;
		try
		{
			db = DocumentBuilderFactory
				.newInstance().newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			// With assertions disabled, db stays null, and the newDocument() call below throws
			// during class initialization.
			assert false : "DOMConverter(): " + e.getMessage();
		}
		DOCUMENT_BUILDER = db;
		// This shared document is the factory for nodes created outside any stored document. Those
		// nodes are owned by it rather than by a result document.
		DOCUMENT = DOCUMENT_BUILDER.newDocument();

		CLASS = new ClassInfo(DOMConverter.class);
		CONSTRUCTOR = new ConstructorInfo(CLASS, QueryRuntime.class);
		RESET = new MethodInfo(CLASS, "reset", void.class);
		GET_SINGLE_NODE = new MethodInfo(CLASS, "getSingleNode", Node.class);
		GET_ATOMIC_VALUE = new MethodInfo(CLASS, "getAtomicValue",
			new Class[]{Node.class, TypedValue.class}, void.class);
		GET_NODES = new MethodInfo(CLASS, "getNodes", Iterator.class);
	}

	/**
	 * constructs a DOMConverter
	 */
	public DOMConverter(QueryRuntime queryRuntime)
	{
		assert queryRuntime != null : "DOMConverter(): queryRuntime is null.";
		m_queryRuntime = queryRuntime;
		m_list = new ArrayList<>();
		// A depth of -1 means no element is open. closeElements then does nothing for any depth of
		// 0 or more.
		m_depth = -1;
		m_stringBuffer = new UnsyncStringBuffer();
	}

	/**
	 * extends the AbstractOutputSequence class, returns the name table of
	 * the query runtime
	 */
	public final QNameTable getNameTable()
	{
		return m_queryRuntime.getNameTable();
	}

	/**
	 * extends the AbstractOutputSequence class, see that class' documentation
	 */
	public final void storeDocument(
		CharArrayReference baseURI, PropertyAccessor propertyAccessor)
	{
		m_document = DOCUMENT_BUILDER.newDocument();
		m_list.add(m_document);
	}

	/**
	 * extends the AbstractOutputSequence class, see that class' documentation
	 */
	public final void storeNamespace(
		int nodeID, CharArrayReference prefix, CharArrayReference uri,
		int depth, AttributeMarkup markup, boolean complete)
	{
		// Closing elements down to this depth first makes m_element the parent of the incoming
		// node.
		closeElements(depth);
		String name = "xmlns";
		if (prefix != null)
		{
			name = new UnsyncStringBuffer().append("xmlns:")
				.append(prefix).toString();
		}
		// Namespace declarations are written as plain attributes on the current element, never
		// through setAttributeNS.
		m_element.setAttribute(name, uri.toString());
	}

	/**
	 * extends the AbstractOutputSequence class, see that class' documentation
	 */
	public final void storeAttribute(
		int nodeID, CharArrayReference prefix, QName name,
		CharArrayReference data, int depth, TypeAnnotation annotation,
		AttributeMarkup markup, boolean complete)
	{
		closeElements(depth);
		// Partial chunks are collected in m_stringBuffer until the chunk with complete=true
		// arrives. A non-empty buffer means earlier pieces are pending.
		if (!complete)
		{
			m_stringBuffer.append(data);
		}
		else
		{
			boolean buffered = m_stringBuffer.length() > 0;
			if (buffered)
			{
				m_stringBuffer.append(data);
			}
			if (depth == 0)
			{
				// A top-level attribute gets its value from the buffer or the data (AttributeNode
				// copies it into a String), and the buffer is then cleared.
				m_list.add(new AttributeNode(prefix, name, (buffered)
					? m_stringBuffer
					: data));
				if (buffered)
				{
					m_stringBuffer.clear();
				}
			}
			else
			{
				// The value must be turned into a String before clearing, because clearing resets
				// the shared buffer.
				String value = (buffered)
					? m_stringBuffer.toString()
					: data.toString();
				if (buffered)
				{
					m_stringBuffer.clear();
				}
				// A missing namespace is passed as "", not null.
				m_element.setAttributeNS(
					(name.getNamespaceURI() != null)
						? name.getNamespaceURI().toString(): "",
					buildQualifiedName(prefix, name.getLocalName()), value);
			}
		}
	}

	/**
	 * extends the AbstractOutputSequence class, see that class' documentation
	 */
	public final void storeBinary(
		int nodeID, CharArrayReference subtype, byte[] data,
		int offset, int length, int depth, boolean complete)
	{
		closeElements(depth);
		if (m_byteBuffer == null)
		{
			m_byteBuffer = new UnsyncByteBuffer();
		}
		m_byteBuffer.append(data, offset, length);
		if (complete)
		{
			if (depth == 0)
			{
				// The buffer is copied before being cleared below, so each node keeps its own
				// bytes.
				m_list.add(new BinaryNode(
					(subtype != null) ? subtype.toString() : null,
					m_byteBuffer.copy(true)));
			}
			else
			{
				assert (m_element != null) :
					"DOMConverter::storeBinary(): no parent element.";
				m_element.appendChild(new BinaryNode(m_element,
					(subtype != null) ? subtype.toString() : null,
					m_byteBuffer.copy(true)));
			}
			if (m_byteBuffer != null)
			{
				m_byteBuffer.clear();
			}
		}
	}

	/**
	 * extends the AbstractOutputSequence class, see that class' documentation
	 */
	public final void storeCData(
		int nodeID, CharArrayReference value, int depth, boolean complete)
	{
		closeElements(depth);
		if (!complete)
		{
			m_stringBuffer.append(value);
		}
		else
		{
			String data = null;
			if (m_stringBuffer.length() > 0)
			{
				m_stringBuffer.append(value);
				data = m_stringBuffer.toString();
				m_stringBuffer.clear();
			}
			else
			{
				data = value.toString();
			}
			// Nodes are created by the current result document if there is one, else by the shared
			// one. This keeps ownership consistent with where they are appended.
			Document document = (m_document != null) ? m_document : DOCUMENT;
			CDATASection cdata = document.createCDATASection(data);
			if (depth == 0)
			{
				m_list.add(cdata);
			}
			else
			{
				assert (m_element != null) :
					"DOMConverter::storeCData(): no parent element.";
				m_element.appendChild(cdata);
			}
		}
	}

	/**
	 * extends the AbstractOutputSequence class, see that class' documentation
	 */
	public final void storeComment(
		int nodeID, CharArrayReference comment, int depth, boolean complete)
	{
		closeElements(depth);
		if (!complete)
		{
			m_stringBuffer.append(comment);
		}
		else
		{
			String data = null;
			if (m_stringBuffer.length() > 0)
			{
				m_stringBuffer.append(comment);
				data = m_stringBuffer.toString();
				m_stringBuffer.clear();
			}
			else
			{
				data = comment.toString();
			}
			Document document = (m_document != null) ? m_document : DOCUMENT;
			Comment domComment = document.createComment(data);
			if (depth == 0)
			{
				m_list.add(domComment);
			}
			else
			{
				assert (m_element != null) :
					"DOMConverter::storeComment(): no parent element.";
				m_element.appendChild(domComment);
			}
		}
	}

	/**
	 * extends the AbstractOutputSequence class, see that class' documentation
	 */
	public final void storeElement(
		int nodeID, CharArrayReference prefix, QName name, int depth,
		ElementAnnotation annotation, boolean complete)
	{
		closeElements(depth);
		// The depth is recorded before the element is attached, so that later nodes at depth+1
		// become its children.
		m_depth = depth;

		String namespaceURI = (name.getNamespaceURI() != null)
			? name.getNamespaceURI().toString() : null;
		String qname = (prefix != null)
			? buildQualifiedName(prefix, name.getLocalName())
			: name.getLocalName().toString();
		Document document = (m_document != null) ? m_document : DOCUMENT;
		Element domElement = document.createElementNS(namespaceURI, qname);
		if (depth == 0)
		{
			// A top-level element inside a stored document becomes that document's root rather
			// than a separate result item.
			if (m_document != null)
			{
				m_document.appendChild(domElement);
			}
			else
			{
				m_list.add(domElement);
			}
		}
		else
		{
			m_element.appendChild(domElement);
		}

		m_element = domElement;
	}

	/**
	 * extends the AbstractOutputSequence class, see that class' documentation
	 */
	public final void storePI(
		int nodeID, CharArrayReference target, CharArrayReference data,
		int depth, CharArrayReference separator, boolean complete)
	{
		closeElements(depth);
		if (!complete)
		{
			m_stringBuffer.append(data);
		}
		else
		{
			String pidata = null;
			if (m_stringBuffer.length() > 0)
			{
				m_stringBuffer.append(data);
				pidata = m_stringBuffer.toString();
				m_stringBuffer.clear();
			}
			else
			{
				pidata = data.toString();
			}
			Document document = (m_document != null) ? m_document : DOCUMENT;
			ProcessingInstruction pi = document.createProcessingInstruction(
				target.toString(), pidata);
			if (depth == 0)
			{
				m_list.add(pi);
			}
			else
			{
				assert (m_element != null) :
					"DOMConverter::storePI(): no parent element.";
				m_element.appendChild(pi);
			}
		}
	}

	/**
	 * extends the AbstractOutputSequence class, see that class' documentation
	 */
	public final void storeText(
		int nodeID, CharArrayReference value, int depth, boolean complete)
	{
		closeElements(depth);
		if (!complete)
		{
			m_stringBuffer.append(value);
		}
		else
		{
			String data = null;
			if (m_stringBuffer.length() > 0)
			{
				m_stringBuffer.append(value);
				data = m_stringBuffer.toString();
				m_stringBuffer.clear();
			}
			else
			{
				data = value.toString();
			}
			Document document = (m_document != null) ? m_document : DOCUMENT;
			Text text = document.createTextNode(data);
			if (depth == 0)
			{
				m_list.add(text);
			}
			else
			{
				assert (m_element != null) :
					"DOMConverter::storeText(): no parent element.";
				m_element.appendChild(text);
			}
		}
	}

	/**
	 * extends the AbstractOutputSequence class, see that class' documentation
	 */
	public final void storeTypedValue(TypedValue value)
	{
		// -1 closes every open element and the current document, so atomic values always sit at
		// the top level.
		closeElements(-1);
		m_list.add(new AtomicValue(value));
	}

	/**
	 * extends the AbstractOutputSequence class, see that class' documentation
	 */
	public final void setComplete()
	{
		closeElements(-1);
	}

	/**
	 * returns null if there is no result.  Otherwise, returns the generated
	 * result as a DOM node
	 */
	public final Node getSingleNode()
	{
		// A null result means an empty sequence.
		assert m_list.size() < 2 :
			"DOMConverter::getSingleNode(): more than one node.";
		return (m_list.isEmpty()) ? null : m_list.get(0);
	}

	/**
	 * returns the result DOM nodes in an Iterator
	 */
	public final Iterator<Node> getNodes()
	{
		return m_list.iterator();
	}

	/**
	 * sets the value of the supplied TypedValue to the value of the node
	 */
	public static void getAtomicValue(Node node, TypedValue typedValue)
	{
		assert typedValue != null :
			"DOMConverter::getAtomicValue(): typedValue is null.";
		if (node != null)
		{
			// Binary nodes throw DOMException here, and elements and documents return a null value
			// under standard DOM rules.
			typedValue.attach(node.getNodeValue());
		}
		else
		{
			typedValue.makeEmpty();
		}
	}

	/**
	 * resets the object for re-use
	 */
	public final void reset()
	{
		m_document = null;
		m_element = null;
		m_list.clear();
		m_depth = -1;
		m_stringBuffer.clear();
		if (m_byteBuffer != null)
		{
			m_byteBuffer.clear();
		}
	}

	/**
	 * closes elements down to the parameter depth
	 */
	private void closeElements(int depth)
	{
		// Each pass closes one level. For example, with m_depth=2 and depth=1, it climbs to the
		// parent, and m_depth becomes 0 and then stops. Closing level 0 drops the element, and
		// going below 0 drops the document.
		while (depth <= m_depth)
		{
			if (m_depth > 0)
			{
				assert (m_element != null) :
					"DOMConverter::closeElements(): no parent element.";
				// The cast holds because depth>0 elements are always appended to an Element.
				m_element = (Element) m_element.getParentNode();
			}
			else if (m_depth == 0)
			{
				assert (m_element != null) :
					"DOMConverter::closeElements(): no parent element.";
				m_element = null;
			}
			else
			{
				m_document = null;
			}
			m_depth--;
		}
	}

	/**
	 * builds a qualified name
	 */
	private String buildQualifiedName(
		CharArrayReference prefix, CharArrayReference localName)
	{
		assert localName != null :
			"DOMConverter::buildQualifiedName(): localName is null.";
		String result = null;
		if (prefix != null)
		{
			// This borrows m_stringBuffer and clears it. Callers must not have pending partial
			// text in it, or that text would be lost.
			m_stringBuffer.append(prefix).append(':').append(localName);
			result = m_stringBuffer.toString();
			m_stringBuffer.clear();
		}
		else
		{
			result = localName.toString();
		}
		return result;
	}

	/**
	 * the query runtime from which the name table can be retrieved
	 */
	private final QueryRuntime m_queryRuntime;

	/**
	 * holds DOM Nodes during building of result
	 */
	private final List<Node> m_list;

	/**
	 * a document in the list
	 */
	private Document m_document;

	/**
	 * the current element
	 */
	private Element m_element;

	/**
	 * the current depth of the current element
	 */
	private int m_depth;

	/**
	 * the string buffer
	 */
	private final UnsyncStringBuffer m_stringBuffer;

	/**
	 * the byte buffer
	 */
	private UnsyncByteBuffer m_byteBuffer;
}
