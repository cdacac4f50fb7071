/*
 * Receives the items of a SOAP array as output sequence events and, on setComplete, writes one
 * array element into the target. That element carries namespace declarations, xsi:type, an
 * optional soapenc:arrayType and one item element per item. Atomic values are kept as their text;
 * node events are recorded as closures that replay them with fresh node ids and shifted depths.
 * Call newInstance first (it resets the names and the items), then target, then the store calls,
 * then setComplete, which empties the items so the instance can be reused.
 */
package com.drabenix.xquery.webservices.soap;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ComplexType;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.module.custom.RedirectOutputSequence;
import com.drabenix.xquery.webservices.SOAPArrayType;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a SOAP-encoded array element from the items redirected into it: each atomic value
 * becomes an item element holding its text, each node is copied into an item element. The
 * items are kept until the array is complete, since soapenc:arrayType states their count.
 */
public class SOAPArraySequence extends AbstractOutputSequence implements RedirectOutputSequence {
	public static final ClassInfo CLASS = new ClassInfo(SOAPArraySequence.class);

	/** newInstance(sequence or null, dynamic context, array name or null, item name or null, type id). */
	public static final MethodInfo NEW_INSTANCE = new MethodInfo(CLASS, "newInstance",
		new Class[] { SOAPArraySequence.class, DynamicContext.class, TypedValue.class, TypedValue.class, int.class },
		SOAPArraySequence.class);

	/**
	 * Default local name of the item elements, in no namespace.
	 */
	private static final CharArrayReference ITEM = new CharString("item");
	/**
	 * Local part of the xsi:type value written on the array element.
	 */
	private static final CharArrayReference ARRAY = new CharString("Array");
	private static final CharArrayReference ARRAY_TYPE = new CharString("arrayType");
	private static final CharArrayReference TYPE = new CharString("type");
	/**
	 * Prefix declared for an element type outside the XML Schema namespace.
	 */
	private static final CharArrayReference ITEM_TYPE_PREFIX = new CharString("ns1");

	private final QNameTable m_names;
	private QName m_name;
	private QName m_itemName;
	private QName m_elementType;
	private OutputSequence m_target;
	/**
	 * Depth at which the array element is written; items and their content go one and two levels
	 * below it.
	 */
	private int m_targetDepth;
	/** Per item: a CharArrayReference (atomic value) or a list of recorded node events. */
	private final List<Object> m_items = new ArrayList<Object>();

	private SOAPArraySequence(QNameTable names) {
		m_names = names;
	}

	public static SOAPArraySequence newInstance(SOAPArraySequence sequence, DynamicContext context,
			TypedValue name, TypedValue item, int typeId) {
		// A passed-in instance is reused and keeps the name table it was created with.
		if (sequence == null)
			sequence = new SOAPArraySequence(context.getNameTable());
		// typeId indexes the in-scope schemas; the entry must be a ComplexType or the cast fails.
		ComplexType type = (ComplexType) context.getInScopeSchemas().get(typeId);
		SOAPArrayType arrayType = SOAPArrayConstructor.getArrayType(type);
		// A missing or empty name argument falls back to the type's name; a missing or empty item
		// name falls back to an unqualified item.
		sequence.m_name = (name instanceof XSQName && !name.isEmpty()) ? ((XSQName) name).getName(sequence.m_names)
			: type.getName();
		sequence.m_itemName = (item instanceof XSQName && !item.isEmpty()) ? ((XSQName) item).getName(sequence.m_names)
			: sequence.m_names.get(null, ITEM);
		sequence.m_elementType = (arrayType != null) ? arrayType.getElementType() : null;
		// Items left over from an earlier use are dropped.
		sequence.m_items.clear();
		return sequence;
	}

	public void target(OutputSequence output, int depth) throws TLException {
		m_target = output;
		m_targetDepth = depth;
	}

	public void storeTypedValue(TypedValue value) throws TLException {
		// Each atomic value is an item of its own, stored as its text.
		m_items.add(new CharString(value.toString()));
	}

	public void storeElement(int nodeId, final CharArrayReference prefix, final QName name, final int depth,
			final ElementAnnotation annotation, final boolean isEmpty) throws TLException {
		// Only the relative depth is captured; the annotation is not replayed, and the node id is
		// replaced at replay.
		record(depth, (out, id, base) -> out.storeElement(id, prefix, name, base + depth, null, isEmpty));
	}

	public void storeAttribute(int nodeId, final CharArrayReference prefix, final QName name,
			CharArrayReference value, final int depth, TypeAnnotation annotation,
			AttributeMarkup markup, final boolean complete) throws TLException {
		// Replay happens only in setComplete, after this call has returned, so the closure holds a
		// copy of the value made now.
		final CharArrayReference copy = value.copy(true);
		record(depth, (out, id, base) -> out.storeAttribute(id, prefix, name, copy, base + depth, null, null, complete));
	}

	public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, final int depth,
			AttributeMarkup markup, final boolean complete) throws TLException {
		final CharArrayReference p = (prefix == null) ? null : prefix.copy(true);
		final CharArrayReference u = uri.copy(true);
		record(depth, (out, id, base) -> out.storeNamespace(id, p, u, base + depth, null, complete));
	}

	public void storeText(int nodeId, CharArrayReference value, final int depth, final boolean complete)
		throws TLException {
		final CharArrayReference copy = value.copy(true);
		record(depth, (out, id, base) -> out.storeText(id, copy, base + depth, complete));
	}

	/** Writes the array element with its items into the target. */
	public void setComplete() throws TLException {
		// Node ids restart at 1 for each array and rise by one for each written event.
		int id = 0;
		int depth = m_targetDepth;
		CharArrayReference encoding = Namespaces.WSDL_SOAPENC_URI;
		// The array element is marked empty only when no item was stored.
		m_target.storeElement(++id, null, m_name, depth, null, m_items.isEmpty());
		m_target.storeNamespace(++id, Namespaces.WSDL_SOAPENC_PREFIX, encoding, depth + 1, null, true);
		m_target.storeNamespace(++id, Namespaces.XSI_PREFIX, Namespaces.XSI_URI, depth + 1, null, true);
		m_target.storeAttribute(++id, Namespaces.XSI_PREFIX, m_names.get(Namespaces.XSI_URI, TYPE),
				new CharString(Namespaces.WSDL_SOAPENC_PREFIX + ":" + ARRAY), depth + 1, null, null, true);
		if (m_elementType != null) {
			// An element type in the XML Schema namespace uses XS_PREFIX and any other type uses
			// ns1. For example, a type Point in urn:geo with 2 items declares ns1 for urn:geo and
			// gives arrayType ns1:Point[2]; a type with no namespace gives Point[2] and declares
			// nothing.
			CharArrayReference typePrefix = Namespaces.XS_URI.equals(m_elementType.getNamespaceURI()) ? Namespaces.XS_PREFIX
				: ITEM_TYPE_PREFIX;
			if (m_elementType.getNamespaceURI() != null)
				m_target.storeNamespace(++id, typePrefix, m_elementType.getNamespaceURI(), depth + 1, null, true);
			m_target.storeAttribute(++id, Namespaces.WSDL_SOAPENC_PREFIX, m_names.get(encoding, ARRAY_TYPE),
				new CharString((m_elementType.getNamespaceURI() != null ? typePrefix + ":" : "")
						+ m_elementType.getLocalName() + "[" + m_items.size() + "]"),
				depth + 1, null, null, true);
		}
		// Every item gets an element one level below the array; its atomic text or recorded events
		// go two levels below, and each event adds its own recorded depth.
		for (Object item : m_items) {
			m_target.storeElement(++id, null, m_itemName, depth + 1, null, false);
			if (item instanceof CharArrayReference) {
				m_target.storeText(++id, (CharArrayReference) item, depth + 2, true);
			} else {
				for (Object event : (List<?>) item)
					((Event) event).store(m_target, ++id, depth + 2);
			}
		}
		// Clearing here lets the same instance take the next array.
		m_items.clear();
	}

	/** Adds a node event to the current item; an event at depth 0 starts a new item. */
	@SuppressWarnings("unchecked")
	private void record(int depth, Event event) {
		// A new node item starts at each depth-0 event, when nothing is stored yet, or when the
		// last item is atomic; deeper events join the last node item. For example, storeElement at
		// 0, then storeText at 1, then storeElement at 0 gives two items, with the text inside the
		// first.
		if (depth == 0 || m_items.isEmpty() || !(m_items.get(m_items.size() - 1) instanceof List))
			m_items.add(new ArrayList<Event>());
		((List<Event>) m_items.get(m_items.size() - 1)).add(event);
	}

	/** One recorded node event, replayed under an item element. */
	private interface Event {
		/**
		 * depth is the base level under the item element; each recorded event adds the depth it
		 * was stored at.
		 */
		void store(OutputSequence out, int nodeId, int depth) throws TLException;
	}
}
