/*
 * Models the document-node() kind test, which may wrap an element test that constrains the
 * document element. The wrapped test starts out as a resolvable type. It must be resolved before
 * getElement, getBuiltInType, isBaseOf, getUniqueId or determineCommonality cast it to Element.
 * matches works in reverse: it asks the target type whether the target is a base of this document
 * test. The shared DOCUMENT_NODE instance is the unconstrained test.
 */
package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.Writer;

/**
 * There are three possible combinations of document-node()
 *  1. document-node(element(x))
 *  2. document-node(schema-element(t))
 *  3. document-node()
 */
public class Document extends KindTest
{
	public static final Document DOCUMENT_NODE = new Document();

	/**
	 * Null for plain document-node(). resolve replaces it in place with its resolved form, so the
	 * same object moves from unresolved to resolved.
	 */
	private ResolvableItemType m_element;

	private static final CharArrayReference DOCUMENT = new CharString("document-node");


	public Document()
	{
		m_element = null;
	}


	public Document(ResolvableItemType element)
	{
		assert element != null : "Document(): unresolved is null.";
		this.m_element = element;
	}


	@Override
	public ItemType resolve() throws TLException
	{
		// Resolution changes this instance and returns it, so every holder of the object sees the
		// resolved element.
		m_element = (m_element != null ? m_element.resolve() : null);
		return this;
	}


	public Element getElement()
	{
		return (Element) m_element;
	}


	@Override
	public int getBasicType()
	{
		return 4;
	}


	@Override
	public final ItemType fnDataItemType(QueryRuntime runtime, CharSequence query)
	{
		return BaseAtomicType.XDT_UNTYPED_ATOMIC;
	}


	@Override
	public ItemType getBuiltInType()
	{
		if (m_element != null)
		{
			// Maps the element test to its built-in form. If that yields the same element object,
			// this document test is reused; otherwise a new document test wraps the built-in
			// element.
			Element element = (Element) ((ItemType) m_element).getBuiltInType();
			return (m_element == element ? this : new Document(element));
		}
		return this;
	}


	@Override
	public int getNodeType()
	{
		return 9;
	}


	@Override
	public boolean matches(ItemType itemType, boolean matchStrict)
	{
		assert itemType != null : "ItemType::matches: itemType is null.";
		return itemType.isBaseOf(this, matchStrict);
	}


	@Override
	protected boolean isBaseOf(ItemType itemType, boolean matchStrict)
	{
		assert itemType != null : "ItemType::isDerivedFrom: itemType is null.";
		// Only another document test can pass here; the cast below relies on this node type code
		// coming from a Document.
		if (itemType.getNodeType() == 9)
		{
			Document document = (Document) itemType;
			// Without an element constraint this test accepts any document test, including one
			// that has an element.
			if (m_element == null)
			{
				return true;
			}
			// With a constraint, the other document must also carry an element, and that element
			// must derive from this one. So document-node() does not match
			// document-node(element(x)).
			return (document.m_element != null && ((Element) document.m_element).isDerivedFrom((Element) m_element, matchStrict));
		}
		return false;
	}


	@Override
	public void writeLexicalForm(QueryRuntime runtime, Writer writer, boolean clarkForm) throws IOException
	{
		writer.write(DOCUMENT.getArray(), DOCUMENT.getOffset(), DOCUMENT.getLength());
		writer.write('(');
		if (m_element != null)
		{
			m_element.writeLexicalForm(runtime, writer, clarkForm);
		}
		writer.write(')');
	}


	@Override
	public void writeLexicalForm(QueryRuntime runtime, Writer writer) throws IOException
	{
		writeLexicalForm(runtime, writer, false);
	}


	@Override
	public final long getUniqueId(QueryRuntime runtime)
	{
		if (m_element != null)
		{
			assert m_element instanceof Element : "Document::getUniqueId(): m_element is not properly resolved.";
			Element element = (Element) m_element;
			QName name = element.getNodeName();
			SchemaComponent componet = element.getTypeComponent();
			// The id combines this node kind with the element's name id and type id, using 0 for a
			// missing name or type. Document tests over equal element names and types therefore
			// get equal ids.
			return ItemTypeFactory.createUniqueId(9, (name != null ? name.getUniqueId() : 0),
					(componet != null ? componet.getUniqueId() : 0));
		}
		return ItemTypeFactory.createUniqueId(9, 0, 0);
	}


	@Override
	protected final KindTest determineCommonality(KindTest itemType)
	{
		Document documentType = (Document) itemType;
		// When both sides have an element, the common element test is computed, and the existing
		// object on either side is returned if the common test is that side's element. Otherwise a
		// new wrapper is created. If either side is unconstrained, the result is plain
		// document-node().
		if (m_element != null && documentType.m_element != null)
		{
			Element elementA = (Element) m_element;
			Element elementB = (Element) documentType.m_element;
			Element common = (Element) elementA.determineCommonality(elementB);
			if (common == elementA)
			{
				return this;
			}
			if (common == elementB)
			{
				return documentType;
			}
			return new Document(common);
		}
		return DOCUMENT_NODE;
	}
	
	
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		// The debug text uses the word document, unlike the document-node keyword that
		// writeLexicalForm writes.
		buffer.append("document(");
		if (m_element != null)
		{
			buffer.append(m_element.toString());
		}
		buffer.append(")");
		return buffer.toString();
	}

}
