package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.error.TypeException;

/**
 * This represents an element type whose declaration will be looked up in the
 * dynamic context. The purpose is to "auto-generate" the best matching type by
 * looking up the element definition at runtime.
 *
 */
public class UnresolvedElement extends Element {
   private final QueryRuntime m_queryRuntime;

   /**
    * Creates a new instance of this class.
    *
    * @param queryRuntime dynamic context to perform the name resolution.
    * @param elementName landmark of the element declaration
    */
   public UnresolvedElement(QueryRuntime queryRuntime, QName elementName) {
      super(elementName, BasicTypes.XS_ANY_TYPE);
      assert queryRuntime != null: "UnresolvedElement(): queryRuntime is null.";
      m_queryRuntime = queryRuntime;
   }

   /**
    * {@inheritDoc}
    */
   public ItemType resolve() throws TLException {
      com.drabenix.validation.Element element = m_queryRuntime.getInScopeSchemas().getElement(getNodeName(), null);
      if (element == null) {
         // An unknown element is reported through the runtime, and this instance is still returned
         // with its type left as xs:anyType.
         m_queryRuntime.error(TypeException.unknownElement(getNodeName().toString()));
      } else {
         // Resolution changes this instance in place, so all holders of it see the looked-up type.
         m_type = element.getBase();
      }
      return this;
   }
}
