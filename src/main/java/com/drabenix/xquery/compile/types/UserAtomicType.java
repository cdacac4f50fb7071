package com.drabenix.xquery.compile.types;

import com.drabenix.validation.SchemaComponent;

/**
 * This represents types which are created by derivation from built-in types and
 * additionally restricted.
 *
 */
public class UserAtomicType extends BaseAtomicType {
   /**
    * Creates a new instance of this class.
    *
    * @param type schema atomic definition for this synthetic instance.
    */
   public UserAtomicType(SchemaComponent type) {
      super(type, true);
   }

   /**
    * {@inheritDoc}
    */
   public ItemType getBuiltInType() {
      // The built-in type is found through the component's basic type, not by walking the base
      // chain.
      return BaseAtomicType.getBaseAtomicType(getTypeComponent().getBasicType());
   }
}
