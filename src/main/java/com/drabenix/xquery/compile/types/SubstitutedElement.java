package com.drabenix.xquery.compile.types;

import com.drabenix.util.BitVector;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.SubstitutionGroup;
import com.drabenix.xquery.QueryRuntime;

import java.util.Iterator;

/**
 * This represents an element and the set of its substitutions.
 */
public class SubstitutedElement extends Element {
   private final QNameTable m_nameTable;
   private final BitVector m_substitutions;
   private final com.drabenix.validation.Element m_element;

   /**
    * Creates a new instance of this class.
    *
    * @param nameTable used to resolve qualified names.
    * @param element schema component to create the type from.
    * @param substitutions Iterator of the in-scope substitutions.
    */
   public SubstitutedElement(QNameTable nameTable, com.drabenix.validation.Element element, Iterator substitutions) {
      super(element.getName(), element.getBase());

      assert nameTable != null: "SubstitutedElement(): nameTable is null." ;
      assert substitutions != null: "SubstitutedElement(): substitutions is null." ;
      assert substitutions.hasNext(): "SubstitutedElement(): substitutions is empty." ;

      m_nameTable = nameTable;
      m_element = element;

      m_substitutions = new BitVector();
      // The head element's own name is stored alongside its substitutes, so a test for the
      // declared name also succeeds.
      m_substitutions.set(element.getName().getUniqueId());
      while(substitutions.hasNext()) {
         m_substitutions.set(((SubstitutionGroup.Substitution) substitutions.next()).getName().getUniqueId());
      }
   }

   /**
    * {@inheritDoc}
    */
   public final long getUniqueId(QueryRuntime queryRuntime) {
      return ItemTypeFactory.createUniqueId(1, m_element.getName().getUniqueId(), m_element.getUniqueId()); 
   }

   /**
    * {@inheritDoc}
    */
   public boolean isDerivedFrom(ItemType other, boolean allowDerivation) {
      assert other != null: "Element::isDerivedFrom: otherItemType is null.";

      // item() and node() accept every element, so no name or type test is needed for them.
      boolean result = other==Item.ITEM || other==SimpleNode.NODE;
      if (!result) {
         if (other.getNodeType()==1) {
            // The specified element must contain the test element type and if present, it must be the same type or a super type.
            Element that = (Element) other;
            QName elementName = that.getNodeName();
            assert elementName != null || allowDerivation;
            // A null element name acts as a wildcard. When both sides carry a type, this type must
            // equal or derive from the other's; when either type is missing, the test holds only
            // if this element has no type.
            result = (elementName==null || containsElementName(elementName)) && (m_type!=null && that.m_type!=null ?
                  m_type.isDerivedFrom(that.m_type) || that.m_type==m_type :
                  m_type==null);
         } else if (!other.isNode()) {
            // Atomic or other non-node types decide through their own isBaseOf; other node kinds
            // stay false.
            result = other.isBaseOf(this, allowDerivation);
         }
      }
      return result;
   }

   /**
    * {@inheritDoc}
    */
   public boolean containsSubstitutions() {
      return true;
   }

   /**
    * Test if a given element name is included in the substitutions.
    * 
    * @param name element qualified name to check
    * @return true if, and only if, the element name is in the substitutions.
    */
   public final boolean containsElementName(QName name) {
      assert name != null: "SubstitutedElement::containsElementName(): name is null.";

      boolean matchNamespace = name.isAnyNamespace();
      boolean matchLocalName = name.isAnyLocalName();
      // A fully wildcarded name matches every member without scanning the set.
      if (matchNamespace && matchLocalName) {
         return true;
      }
      if (!(matchNamespace || matchLocalName)) {
         // A name with no wildcard part needs only one bit lookup by its unique id.
         return m_substitutions.test(name.getUniqueId());
      }
      BitVector.Iterator it = m_substitutions.iterator();
      // The loop stops when the iterator returns a negative index, which marks the end of the set
      // bits.
      for(int index = it.next(); index>=0; index = it.next()) {
         QName substitution = m_nameTable.get(index);
         if (name.matches(substitution)) {
            return true;
         }
      }
      return false;
   }
}
