package com.drabenix.xquery.compile.types;

import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.AnalysisToolsNov2003;
import com.drabenix.xquery.compile.AnalysisToolsNov2005;
import com.drabenix.xquery.dynamic.TypeUtility;
import com.drabenix.xquery.internal.BaseContext;

/**
 * Base class for atomic types.
 */
public abstract class AtomicType extends ItemType
{
   // Attributes
   protected SchemaComponent m_type;
   protected boolean m_isUserDefined;

   /** Constructs a new atomic type. */
   protected AtomicType(SchemaComponent type, boolean isUserDefined)
   {
      m_type = type;
      m_isUserDefined = isUserDefined;
   }

   /** {@inheritDoc} */
   public final QName getNodeName() { return null; }

   /** {@inheritDoc} */
   public final QName getComponentName() { return m_type.getName(); }

   /** {@inheritDoc} */
   public SchemaComponent getTypeComponent()
   {
      return m_type;
   }

   /** {@inheritDoc} */
   public boolean isType() { return true; }

   /**{@inheritDoc}*/
   public final SchemaComponent getSchemaComponent()
   {
      return m_type;
   }

   /** Determines whether or not the specified type matches this type. */
   public boolean equals(AtomicType type)
   {
      return type.m_type.equals(m_type);
   }

   /** {@inheritDoc} */
   public final long getUniqueId(QueryRuntime runtime)
   {
      return m_type.getUniqueId();
   }

   /**{@inheritDoc}*/
   public final QName getTypeName()
   {
      return m_type.getName();
   }

   /**{@inheritDoc}*/
   public final int getNodeType()
   {
      // Every atomic type reports node type 16; isBaseOf in this class and in Attribute tests this
      // code, with 1 for element and 2 for attribute.
      return 16;
   }

   /**{@inheritDoc}*/
   public final boolean isNode() { return false; }

   /**{@inheritDoc}*/
   public final int getBasicType()
   {
      return m_type.getBasicType();
   }

   /**{@inheritDoc}*/
   protected boolean isBaseOf(ItemType itemType, boolean isStrict)
   {
      boolean result = false;
      if (!itemType.isNode()) {
         // Any non-node item type is assumed to be an AtomicType here, and the cast fails
         // otherwise.
         AtomicType atomicType = (AtomicType) itemType;
         result = atomicType.m_type.isDerivedFrom(m_type);
      } else if (itemType.getNodeType() == 1) {
         Element elemType = (Element) itemType;
         result = elemType.getType().isDerivedFrom(m_type);
      }
      return result;
   }

   /**{@inheritDoc}*/
   public boolean matches(ItemType itemType, boolean isStrict)
   {
      // Item.ITEM matches everything; otherwise the check is delegated to the candidate's isBaseOf
      // with this type as the argument.
      return (itemType == Item.ITEM) || itemType.isBaseOf(this, isStrict);
   }

   /**{@inheritDoc}*/
   public final boolean isDerivedFrom(ItemType type, boolean isStrict)
   {
      return type == Item.ITEM ||
             (!type.isNode() && m_type.isDerivedFrom(((AtomicType) type).m_type));
   }

   /**{@inheritDoc}*/
   public boolean isPromotableTo(ItemType itemType, boolean isStrict)
   {
      return !itemType.isNode() && isPromotionSupported(m_type.getBasicType(), itemType.getBasicType(), isStrict);
   }

   /**{@inheritDoc}*/
   public ItemType lowestCommonAncestor(ItemType type)
   {
      int basicType = type.getBasicType();
      // A complex second type widens the result to Item.ITEM. Otherwise the lowest common basic
      // type is mapped back to its built-in atomic type.
      return AnalysisTools.isComplexDataType(basicType) ?
                Item.ITEM :
                BaseAtomicType.getBaseAtomicType(AnalysisToolsNov2005.lowestCommonAncestor(m_type.getBasicType(), basicType));
   }

   /** {@inheritDoc} */
   public void writeLexicalForm(QueryRuntime runtime, java.io.Writer sink, boolean clarkForm) throws java.io.IOException
   {
      if (clarkForm) {
         TypeUtility.writeTypeLexicalClarkForm(m_type.getName(), sink);
      } else {
         TypeUtility.writeTypeLexical(runtime, m_type.getName(), sink);
      }
   }

   /** {@inheritDoc} */
   public void writeLexicalForm(QueryRuntime runtime, java.io.Writer sink) throws java.io.IOException
   {
      CharArrayReference prefix = runtime.getPrefixMapping().resolveReverse(m_type.getName().getNamespaceURI(), true);
      CharArrayReference localName = m_type.getName().getLocalName();
      // An empty or missing prefix writes only the local name, with no colon.
      if (prefix != null && prefix.length() > 0) {
         sink.write(prefix.getArray(), prefix.getOffset(), prefix.getLength());
         sink.write(':');
      }
      sink.write(localName.getArray(), localName.getOffset(), localName.getLength());
   }

   /** {@inheritDoc} */
   public final boolean isUserDefined() { return m_isUserDefined; }

   /**{@inheritDoc}*/
   public boolean equals(Object obj)
   {
      return obj instanceof AtomicType && equals((AtomicType) obj);
   }

   /**{@inheritDoc}*/
   public String toString()
   {
      UnsyncStringBuffer unsyncStringBuffer = new UnsyncStringBuffer();
      try {
         writeLexicalForm(BaseContext.getContext(), unsyncStringBuffer, false);
      } catch (java.io.IOException e) {
         // The buffer writer is not expected to throw, so the exception is only checked by the
         // assert.
         assert false;
      }
      return unsyncStringBuffer.toString();
   }

   /**
    * Promotion table.  There are 64 bits per set of built-in types.
    **/
   private static final int BITS_PER_DATATYPE_SPACE = 6; // 2^6 = 64 bits
   /**
    * 4096 bits, indexed as (targetType << 6) | sourceType. For example, source 10 to target 48 is
    * bit 48*64+10 = 3082. Both type codes must stay below 64.
    */
   private static final BitVector PROMOTION_TABLE = new BitVector(1 << 12);

   // Initializes promotion table
   static {
      final int count = DataTypes.NAMES.length;
      // Check to make sure that the number of built-in data types is less
      // than 64 -- otherwise, you need to modify the bits per datatype space
      assert count <= (1 << BITS_PER_DATATYPE_SPACE)
               : "More than 64 built-in data types -- need to modify the bit-space for this structure!";
      // Every built-in type is promotable to the basic types 1 to 5
      for (int i = 0; i<count; i++) {
         // Sets the bits for target i and sources 1 to 5, so every basic type 1 to 5 is marked
         // promotable to each built-in type i.
         PROMOTION_TABLE.set((i << BITS_PER_DATATYPE_SPACE) | 1);
         PROMOTION_TABLE.set((i << BITS_PER_DATATYPE_SPACE) | 2);
         PROMOTION_TABLE.set((i << BITS_PER_DATATYPE_SPACE) | 4);
         PROMOTION_TABLE.set((i << BITS_PER_DATATYPE_SPACE) | 5);
         PROMOTION_TABLE.set((i << BITS_PER_DATATYPE_SPACE) | 3);
      }
      // Entry for ((basicType == X) && (upType == Y)) = PROMOTION_TABLE[(Y << BITS_PER_DATATYPE_SPACE) | X]
      for (int i = 0; i < count; i++) {
         for (int j = 0; j < count; j++) {
            // Every type is promotable to itself and to the types it derives from
            if (i == j || AnalysisToolsNov2005.subClassOf(i, j))
               PROMOTION_TABLE.set((j << BITS_PER_DATATYPE_SPACE) | i);
            // Subtypes of type 17 are also promotable to types 18 and 22
            if (AnalysisToolsNov2005.subClassOf(i, 17)) {
               PROMOTION_TABLE.set((18 << BITS_PER_DATATYPE_SPACE) | i);
               PROMOTION_TABLE.set((22 << BITS_PER_DATATYPE_SPACE) | i);
            }
         }
      }
      // Add remaining sets
      PROMOTION_TABLE.set((18 << BITS_PER_DATATYPE_SPACE) | 22);
      // Extra pair: source 10 may be promoted to target 48. isPromotionSupported turns this off in
      // strict mode.
      PROMOTION_TABLE.set((48 << BITS_PER_DATATYPE_SPACE) | 10);
   }

   // Determines whether or not the specified type is promotable to the specified 'targetBasicType'
   private static boolean isPromotionSupported(int basicType, int targetBasicType, boolean isStrict)
   {
      // In strict mode, type 10 is not promotable to subclasses of type 48
      if (isStrict && basicType == 10 && AnalysisToolsNov2003.subClassOf(targetBasicType, 48))
         return false;
      else
         return PROMOTION_TABLE.test((/*upType = */ targetBasicType << BITS_PER_DATATYPE_SPACE) | /*basicType = */ basicType);
   }
}
