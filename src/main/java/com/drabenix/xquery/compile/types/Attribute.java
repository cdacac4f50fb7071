package com.drabenix.xquery.compile.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;

/*
   Representation for 'attribute' type.
   Can be used in different manners:
    a) attribute()                   // No attribute name present and no datatype present
    b) attribute(attrName)           // Attribute name present, no datatype present
    c) attribute(*, datatype)        // No attribute name present, with datatype
    d) attribute(attrName, datatype) // Attribute name present, with datatype
*/
public class Attribute extends KindTest
{
   public static final Attribute ATTRIBUTE = new Attribute();

   private QName m_nodeName;
   private AtomicType m_atomicType;

   private static final CharArrayReference ATTRIBUTE_LITERAL = new CharString("attribute");

   /** Constructs an attribute type that matches all attributes. */
   public Attribute() {
      // The default type is the untyped-atomic constant. isBaseOf treats that object as a
      // wildcard, so the no-argument form matches every attribute.
      m_atomicType = BaseAtomicType.XDT_UNTYPED_ATOMIC;
   }

   /** Constructs an attribute type from the specified arguments. */
   public Attribute(QName nodeName, int atomicTypeCode) {
      this(nodeName, BaseAtomicType.getBaseAtomicType(atomicTypeCode));
   }

   /** Constructs an atribute type from the specified arguments. */
   public Attribute(QName nodeName, AtomicType atomicType) {
      m_nodeName = nodeName;
      m_atomicType = atomicType;
   }

   /**
    * Returns the built-in type (if any) from which this type is
    * derived, or the type itself if it is not user-defined.
    */
   public ItemType getBuiltInType()
   {
      // A user-defined content type is replaced by its built-in base in a new Attribute with the
      // same name. Otherwise this instance is returned unchanged.
      return m_atomicType.isUserDefined() ? new Attribute(getNodeName(), (AtomicType) m_atomicType.getBuiltInType()) : this;
   }

   /**
    * Returns the nearest XML-Schema type (if any) from which this type is
    * derived, or the type itself if it is not defined by XML-Schema.
    */
   public ItemType getNearestXMLSchemaType(int flags)
   {
      assert flags == 0;
      ItemType nearestSchemaType = m_atomicType.getNearestXMLSchemaType(flags);
      // A new Attribute is created only when the nearest schema type is a different object from
      // the current one.
      return m_atomicType != nearestSchemaType ? new Attribute(m_nodeName, (AtomicType) nearestSchemaType) : this;
   }

   /** {@inheritDoc} */
   public final long getUniqueId(QueryRuntime runtime)
   {
      // Kind code 2 is combined with the name and type ids. A missing name or type contributes 0
      // instead of throwing.
      return ItemTypeFactory.createUniqueId(2,
                                            (m_nodeName != null) ? m_nodeName.getUniqueId() : 0,
                                            (m_atomicType != null) ? m_atomicType.getTypeComponent().getUniqueId() : 0);
   }

   /** {@inheritDoc} */
   public SchemaComponent getTypeComponent()
   {
      return m_atomicType.getTypeComponent();
   }

   /** {@inheritDoc} */
   public final com.drabenix.util.xml.QName getComponentName() { return m_nodeName; }

   /**
    * Returns the schema-definition of the type associated with
    * this attribute definition.
    * @return the schema-definition of the associated type.
    */
   public final SchemaComponent getType()
   {
      return m_atomicType.getSchemaComponent();
   }

   /** {@inheritDoc} */
   public boolean isUserDefined()
   {
      return m_atomicType.isUserDefined();
   }

   /**{@inheritDoc}*/
   protected final KindTest determineCommonality(KindTest kindTest)
   {
      Attribute attr = (Attribute) kindTest;

      // The first branch covers the case where this test has no name, or both names match. Only
      // the atomic types are widened then, to this type, the other's type, or their lowest common
      // ancestor, and this name is kept.
      if  (m_nodeName == null || (attr.m_nodeName != null && m_nodeName.matches(attr.m_nodeName))) {
         if (attr.m_atomicType == m_atomicType || attr.m_atomicType.isDerivedFrom(m_atomicType, true)) {
            return this;
         } else if (m_atomicType.isDerivedFrom(attr.m_atomicType, true)) {
            return new Attribute(m_nodeName, attr.m_atomicType);
         } else {
            return new Attribute(m_nodeName, (AtomicType) m_atomicType.lowestCommonAncestor(attr.m_atomicType));
         }
      } else if (attr.m_nodeName != null && !attr.m_nodeName.matches(m_nodeName)) {
         // Differently named attributes: use the common atomic type
         AtomicType type;
         if (attr.m_atomicType == m_atomicType || m_atomicType.isDerivedFrom(attr.m_atomicType, true))
            type = attr.m_atomicType;
         else if (attr.m_atomicType.isDerivedFrom(m_atomicType, true))
            type = m_atomicType;
         else
           type = (AtomicType) m_atomicType.lowestCommonAncestor(attr.m_atomicType);
         // Return common attribute node wild-card
         return new Attribute(null, type);
      } else if (attr.m_atomicType == m_atomicType || m_atomicType.isDerivedFrom(attr.m_atomicType, true)) {
         return attr;
      } else if (attr.m_atomicType.isDerivedFrom(m_atomicType, true)) {
         return new Attribute(attr.m_nodeName, m_atomicType);
      } else {
         return new Attribute(attr.m_nodeName, (AtomicType) m_atomicType.lowestCommonAncestor(attr.m_atomicType));
      }
   }

   /** {@inheritDoc} */
   public QName getNodeName() { return m_nodeName; }

   /** {@inheritDoc} */
   public final ItemType fnDataItemType(QueryRuntime runtime, CharSequence childTraversal)
   {
      return m_atomicType;
   }

   /**{@inheritDoc}*/
   public QName getTypeName()
   {
      return m_atomicType.getTypeName();
   }

   /**{@inheritDoc}*/
   public int getNodeType()
   {
      return 2;
   }

   /**{@inheritDoc}*/
   protected boolean isBaseOf(ItemType itemType, boolean isStrict)
   {
      assert itemType != null : "Attribute::isBaseOf(): itemType is null.";
      boolean result = false;
      // Only attribute item types can qualify; any other node or atomic type yields false.
      if (itemType.getNodeType() == 2) {
         assert itemType instanceof Attribute : "Attribute::isBaseOf(): base node type is attribute but node is not an attribute.";
         Attribute otherAttr = (Attribute) itemType;
         // Process based on 4 cases
         if (m_nodeName == null && m_atomicType == BaseAtomicType.XDT_UNTYPED_ATOMIC)       // attribute()          | attribute(*) | attribute(*,*)
            result = true;
         else if (m_nodeName != null && m_atomicType == BaseAtomicType.XDT_UNTYPED_ATOMIC) // attribute(attrName) | attribute(attrName, *)
            result = (otherAttr.m_nodeName != null && m_nodeName.matches(otherAttr.m_nodeName));
         else if (m_nodeName != null)                                                      // attribute(attrName, atomicType)
            result = (otherAttr.m_nodeName != null && m_nodeName.matches(otherAttr.m_nodeName)) &&
                     otherAttr.m_atomicType.isDerivedFrom(m_atomicType, true);
         else                                                                              // attribute(*, atomicType)
            result = otherAttr.m_atomicType.isDerivedFrom(m_atomicType, true);
      }
      return result;
   }

   /**{@inheritDoc}*/
   public boolean matches(ItemType itemType, boolean isStrict)
   {
      // Match to same node type or to the internal atomic type
      return itemType.isBaseOf(this, isStrict) || itemType.isBaseOf(m_atomicType, isStrict);
   }

   /**{@inheritDoc}*/
   public boolean isDerivedFrom(ItemType itemType, boolean isStrict)
   {
      // Derived from any type that is a base of this attribute type
      return itemType.isBaseOf(this, isStrict);
   }

   /**{@inheritDoc}*/
   public int getBasicType()
   {
      int basicType = m_atomicType.getBasicType();
      // Basic type 2 of the content is reported as 4 for the attribute; every other code passes
      // through unchanged.
      return basicType == 2 ? 4 : basicType;
   }

   /** {@inheritDoc} */
   public void writeLexicalForm(QueryRuntime runtime, java.io.Writer sink, boolean clarkForm) throws java.io.IOException
   {
       // attribute( <name> [, <type> ] )
       sink.write(ATTRIBUTE_LITERAL.getArray(), ATTRIBUTE_LITERAL.getOffset(), ATTRIBUTE_LITERAL.getLength());
       sink.write('(');
       // Add on name
       if (m_nodeName != null) {
           CharArrayReference name = m_nodeName.getClarkForm();
           sink.write(name.getArray(), name.getOffset(), name.getLength());
           // Add on content type
           if (m_atomicType != null) {
               sink.write(',');
               m_atomicType.writeLexicalForm(runtime, sink, clarkForm);
           }
       } else if (m_atomicType != null) {
           sink.write('*');    // No name: wildcard
           sink.write(',');
           m_atomicType.writeLexicalForm(runtime, sink, clarkForm);
       }
       sink.write(')');
   }

   /** {@inheritDoc} */
   public void writeLexicalForm(QueryRuntime runtime, java.io.Writer sink) throws java.io.IOException
   {
       writeLexicalForm(runtime, sink, false);
   }

   /**
    * Determines whether or not the specified attribute-type matches this type.
    * @param type the type to match to this type
    * @return true if the type matches; false otherwise
    */
   public boolean equals(Attribute type)
   {
      // Both the node names and the atomic types must be equal.
      return ((m_nodeName == null) ? type.m_nodeName == null : m_nodeName.equals(type.m_nodeName)) &&
            ((m_atomicType == type.m_atomicType) ||
            (m_atomicType != null && type.m_atomicType != null &&
             m_atomicType.equals(type.m_atomicType)));
   }

   /**{@inheritDoc}*/
   public boolean equals(Object obj)
   {
      return obj instanceof Attribute && equals((Attribute) obj);
   }

   /**{@inheritDoc}*/
   public String toString()
   {
      StringBuffer result = new StringBuffer();
      result.append("attribute(");
      // Only the type is printed, never the name. A null type throws here, unlike
      // writeLexicalForm, which handles it.
      result.append(m_atomicType.toString());
      result.append(")");
      return result.toString();
   }
}
