/*
 * Defines a document metadata property whose value is read through the base PropertyDefinition
 * using the basic type of an ItemType. If the ItemType is user-defined, each value read is also
 * annotated with that type's component.
 */
package com.drabenix.xquery.metadata;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.compile.types.ItemType;

/**
 * <p>Represents a metadata property for a document.</p>
 */
public final class DocumentPropertyDefinition extends PropertyDefinition {

   /**
    * 
    * @param name
    * @param type
    */
   public DocumentPropertyDefinition(QName name, ItemType type) {
      // The superclass receives only the basic type; the full ItemType is kept separately for
      // annotation and for getItemType.
      super(name, type.getBasicType());
      m_type = type;
   }
   
   /**
    * @see com.drabenix.xml.io.PropertyDefinition#getProperty(com.drabenix.xml.io.PropertyAccessor)
    */
   public final TypedValue getProperty(PropertyAccessor accessor) throws TLException {
      TypedValue value = super.getProperty(accessor);
      
      // Inject the user supplied type
      if (m_type.isUserDefined()) {
         // Without this annotation, a value of a user-defined type would carry only its basic
         // type.
         value.annotate(m_type.getTypeComponent());
      }
      
      return value;
   }
   
   /**
    * @return ItemType
    */
   public final ItemType getItemType() { return m_type; }
   
   private final ItemType m_type;

}
