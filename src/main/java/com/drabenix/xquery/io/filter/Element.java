/*
 * Represents one element node in a linked node sequence, holding its prefix, qualified name,
 * relative depth, nil flag and an optional schema annotation. The annotation supplies the schema
 * type and property set. Property lookups try the element's own property set first and then fall
 * back to the inherited lookup. store rebuilds an annotation in the shared storage state and
 * writes the element at an absolute depth. The nodes reached through next() are scanned for
 * attributes and namespaces, which come before the first child; several inherited mutators are
 * unsupported and throw.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.Property;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.io.PropertySet;
import com.drabenix.xml.types.AbstractQualifiedType;
import com.drabenix.xml.types.AtomicList;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;

import java.util.Iterator;

public class Element extends Node {

    private CharArrayReference m_prefix;
    private QName m_name;
    /**
     * Depth relative to the stored root; store adds rootDepth to it, and child compares it against
     * the next node's depth.
     */
    private int m_depth;
    /**
     * Taken from the annotation's schema type; null makes the element untyped in hasListType,
     * store, getItemType and getAtomizedType.
     */
    private SchemaComponent m_type;
    /**
     * When set, serialize closes the tag with "/>" and isEmpty reports true.
     */
    private boolean m_isNil;

	/**
	 * Annotation value (if any).
	 */
	private AbstractQualifiedType m_annotationValue;

	/**
	 * The full type annotation (if any).
	 */
	private ElementAnnotation m_typeAnnotation;

    /**
     * Same as m_typeAnnotation.getPropertySet().
     */
    private PropertySet m_propertySet;

    public Element(Node root,
                   NodeId nodeId,
                   int simpleNodeId,
                   int counter,
                   CharArrayReference prefix,
                   QName qName,
                   int depth,
                   ElementAnnotation typeAnnotation,
                   boolean nil) {
        super(root, nodeId, simpleNodeId, counter);

        m_prefix = prefix;
        m_name = qName;
        m_depth = depth;
        m_isNil = nil;

        // With a null annotation the type, annotation and property set all stay null, so the
        // element is untyped.
        if (typeAnnotation != null) {
            m_typeAnnotation = typeAnnotation;
            m_type = typeAnnotation.getSchemaType();
            m_propertySet = typeAnnotation.getPropertySet();
        }
    }

    public Element(Element src) {
        this(src.m_root, src.getNodeId(), src.getSimpleNodeId(), src.getCounter(),
             src.m_prefix, src.m_name, src.m_depth,
             src.m_typeAnnotation, src.m_isNil);
        // NOTE that the constructor above ignores annotation values.
        m_type = src.m_type;
    }

    @Override
    public boolean hasListType() {
        return (m_type != null) && m_type.isListType();
    }

    @Override
    public AtomicList getAtomicList() {
        assert hasListType() : "This should only be called on known lists.";
        // The cast relies on the annotation's typed value being an AtomicList whenever the schema
        // type is a list type.
        return (AtomicList) m_typeAnnotation.getTypedValue();
    }

    @Override
    public void getProperty(TypedValue value, QName name)
        throws TLException {
        if (m_propertySet != null) {
            m_propertySet.getProperty(value, name);
            // An empty result means the set has no such property, so the lookup falls through to
            // the inherited one.
            if (!value.isEmpty()) {
                return;
            }
        }
        super.getProperty(value, name);
    }

    @Override
    public Iterator<PropertyDefinition> getProperties() {
        if (m_propertySet != null) {
            return m_propertySet.getProperties();
        }
        // Without its own property set, the element lists the root's properties.
        if (getRoot() != null) {
            return getRoot().getProperties();
        }
        return PropertyAccessor.NO_PROPERTIES;
    }

    @Override
    public final int getNodeType() {
        return 1;
    }

    @Override
    public void store(CachedStorageState state, OutputSequence output, int rootDepth)
        throws TLException {
        ElementAnnotation annotation = null;
        if (m_type != null) {
            // The state's annotation object is reused across calls, so it is reset first to drop
            // any type, value or set left by an earlier store; an untyped element passes null
            // instead.
            annotation = state.getAnnotation();
            annotation.reset();
            annotation.setSchemaType(m_type);
            if (m_annotationValue != null) {
                annotation.setTypedValue(m_annotationValue);
            }
            if (m_propertySet != null) {
                annotation.setPropertySet(m_propertySet);
            }
        }
        identify(state, output);
        // The depth written is absolute: with rootDepth 3 and m_depth 2 the element is stored at
        // depth 5.
        output.storeElement(m_counter, m_prefix, m_name, rootDepth + m_depth,
                            annotation, m_isNil);
    }

    /**
     * Not supported for elements.
     */
    @Override
    public TypedValue attach(TypedValue value) throws TLException {
        throw new UnsupportedOperationException("Element::attach");
    }

	/**
	 * @param name receives the element's name and prefix
	 */
	@Override
	public void getName(XSQName name) throws TLException {
		assert(name!=null): "Element::getName(): xsQName is null.";
		assert(m_name!=null):  "Element::getName(): m_name is null.";
		assert(m_name.getLocalName()!=null): "Element::getName(): local name is null.";
		name.attach(m_name);
		if (m_prefix!=null) {
			name.setPrefix(m_prefix);
		}
	}

	@Override
	public void getNodeKind(XSString target) {
		assert(target!=null): "Element::getNodeKind(): xsString is null.";
		NodeKind.attach(1, target);
	}

	/**
	 * @param buffer
	 * @param forcePopulate
	 */
	@Override
	public void serialize(UnsyncStringBuffer buffer, boolean forcePopulate) {
		// Only the start tag is written, e.g. prefix x, local name a and nil set give "<x:a/>";
		// without the nil flag the result is "<x:a>".
		assert(!forcePopulate):  "No such thing as a chunk of an element.";
		buffer.append('<');
		if (m_prefix!=null) {
			buffer.append(m_prefix);
			buffer.append(':');
		}
		buffer.append(getName().getLocalName());
		buffer.append(m_isNil ? "/>" : ">");
	}

	@Override
	public void doRelease() {
		super.doRelease();
		// The reference is nulled after release so the null check stops it being released a second
		// time.
		if (m_prefix!=null) {
			m_prefix.release();
			m_prefix = null;
		}
	}

	@Override
	public final boolean isComplete() {
		return true;
	}

	@Override
	public final void setIsComplete(boolean isCompleted) {
		throw new UnsupportedOperationException("Element::setIsComplete()");
	}

	@Override
	public final void setName(QName name) {
		// The prefix is bound to the old namespace: a name in another namespace goes without it.
		if (m_prefix != null && !name.equalsNamespaceURI(m_name)) {
			m_prefix.release();
			m_prefix = null;
		}
		m_name = name;
	}

	@Override
	public final void setValue(TypedValue typedValue) {
		throw new UnsupportedOperationException("Element::setValue");
	}

	@Override
	public final int getDepth() {
		return m_depth;
	}

    @Override
    public final ItemType getItemType(int index) {
        ItemType itemType;
        if (m_type != null) {
            // The index is ignored; an element without a schema type is described with the untyped
            // base type.
            itemType = new com.drabenix.xquery.compile.types.Element(m_name, m_type);
        } else {
            itemType = new com.drabenix.xquery.compile.types.Element(m_name,
															     BaseAtomicType.XDT_UNTYPED);
        }
        return itemType;
    }

	@Override
	public boolean isAtomizationRoot() {
		return true;
	}

	@Override
	public final SchemaComponent getAtomizedType() {
		SchemaComponent type = (m_type != null) ? m_type : BasicTypes.XDT_UNTYPED_ATOMIC;

		// A typed element whose basic type counts as untyped still atomizes to untypedAtomic, the
		// same as an element with no type.
		if (m_type != null && AnalysisTools.isUntyped(m_type.getBasicType())) {
			type = BasicTypes.XDT_UNTYPED_ATOMIC;
		}
		return type;
	}

	@Override
	public void mergeProperty(QName name, TypedValue value) {
        // The first merge creates the set and attaches it to the annotation, so both refer to one
        // set and later merges reach both.
        assert(m_typeAnnotation != null);

        if (m_propertySet == null) {
            m_propertySet = new PropertySet(new Property(name, value));
            // The first property introduces the property set.
            m_typeAnnotation.setPropertySet(m_propertySet);
        } else {
            m_propertySet.merge(name, value);
        }
    }

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("element ");
		buffer.append(m_name.getClarkForm());
		buffer.append(" [");
		buffer.append(m_counter);
		buffer.append("-");
		// An extent of Integer.MAX_VALUE leaves the end open: counter 10 with extent 5 prints
		// "10-15", and with MAX_VALUE it prints "10-".
		if (m_extent != Integer.MAX_VALUE) {
			buffer.append(m_counter + m_extent);
		}
		buffer.append(",");
		buffer.append(m_depth);
		buffer.append(",");
		buffer.append(m_isRecursive);
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * @param other
	 */
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof Element) {
			Element element = (Element) other;
			// Name and type are compared by reference, so two elements match only when they share
			// the same QName and schema component instances; prefix and counter are not compared.
			result = m_depth==element.m_depth &&
					 m_name==element.m_name &&
					 m_type==element.m_type &&
					 m_isNil==element.m_isNil;
		}
		return result;
	}

	/**
	 * Return the attribute with this name, if present.
	 * Must be called with an intern'ed QName.
	 *
	 * @param qname
	 * @return matching attribute
	 */
	public final Attribute getAttribute(QName qname) {
		Attribute attribute = null;
		Node node = next();
		while (node != null) {
			switch (node.getNodeType()) {
			case 2:
				Attribute candidate = (Attribute) node;
				// Identity comparison, which is why the QName passed in must be the intern'ed
				// instance.
				if (candidate.getQName() == qname) {
					attribute = candidate;
					// Clearing node ends the loop with the match found.
					node = null;
				} else {
					node = node.next();
				}
				break;
			case 13:
				node = node.next();
				break;
			default:
				/*
				 * Attributes and namespaces come first,
				 * so stop at the first node of any other kind.
				 */
				node = null;
				break;
			}
		}
		return attribute;
	}

	public final Node child() {
		Node candidate = next();
		while (candidate != null) {
			int kind = candidate.getNodeType();
			switch(kind) {
			case 2:
				// If the node kind is an attribute, just continue to the next sibling.
				candidate = candidate.next();
				break;
			case 13:
				// If the node kind is a namespace, just continue to the next sibling.
				candidate = candidate.next();
				break;
			default:
				// This is the child.
				candidate = candidate.getDepth() > getDepth()
					? candidate
					: null;
				return candidate;
			}
		}
		return null;
	}

	public XSQName getName() {
		// A new XSQName is built on every call, and its prefix may be null.
		return new XSQName(m_prefix, m_name.getLocalName());
	}

	public final boolean isEmpty() {
		return m_isNil;
	}

	public final void markAsNonEmpty() {
		// Clearing the nil flag makes serialize emit ">" instead of "/>".
		m_isNil = false;
	}

	public final void markAsEmpty() {
		m_isNil = true;
	}

	public final void setTypeAnnotation(ElementAnnotation annotation) {
        assert(annotation != null);
		m_typeAnnotation = annotation;
		// The type and property set are replaced together, so any set created earlier by
		// mergeProperty is dropped in favour of the new annotation's.
		m_type = annotation.getSchemaType();
		m_propertySet = annotation.getPropertySet();
	}

    public final void setAnnotationValue(final AbstractQualifiedType value) {
        // Only store reads this value, and only when the element also has a schema type.
        m_annotationValue = value;
    }

    public QName getQName() {
		return m_name;
	}

	public CharArrayReference getPrefix() {
		return m_prefix;
	}

	public TypeAnnotation getTypeAnnotation() {
		return m_typeAnnotation;
	}

}
