package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.dynamic.TypeUtility;
import com.drabenix.xquery.error.TypeException;

import java.io.IOException;
import java.io.Writer;

/**
 * This represents a type name that is looked up in the in-scope schemas when resolved.
 *
 */
public class UnresolvedType implements ResolvableItemType {
   private final QueryRuntime m_queryRuntime;
   private final QName m_name;

   /**
    * Creates a new instance of this class.
    *
    * @param queryRuntime runtime providing the in-scope schemas.
    * @param name qualified name of the type to look up.
    */
   public UnresolvedType(QueryRuntime queryRuntime, QName name) {
      assert queryRuntime != null: "UnresolvedType(): queryRuntime is null.";
      assert name != null: "UnresolvedType(): name is null.";
      m_queryRuntime = queryRuntime;
      m_name = name;
   }

   /**
    * {@inheritDoc}
    */
   public ItemType resolve() throws TLException {
      ItemType type;
      SchemaComponent schemaType = m_queryRuntime.getInScopeSchemas().getType(m_name);
      if (schemaType == null) {
         // Unlike the unresolved element, an unknown type here is thrown, not reported.
         throw TypeException.unknownType(m_name.toString());
      }

      // The type is either a complex or an atomic one.
      if (schemaType.getClassId() == 3) {
         type = new ComplexType(schemaType);
      } else {
         int basicType = schemaType.getBasicType();
         // Here fixed means there is no base or the basic type differs from the base's, the reverse of the
         // refined-type test, and only otherwise is a user type created.
         boolean fixedType = schemaType.getBase() == null || basicType != schemaType.getBase().getBasicType();
         type = fixedType ? BaseAtomicType.getBaseAtomicType(basicType) : (ItemType) new UserAtomicType(schemaType);
      }
      return type;
   }
   /**
    * {@inheritDoc}
    */
   public boolean isNode() {
      // This performs no null check, so calling it for a type name that is not in scope fails.
      SchemaComponent schemaType = m_queryRuntime.getInScopeSchemas().getType(m_name);
      return schemaType.getClassId() == 3;
   }

   /**
    * {@inheritDoc}
    */
   public final void writeLexicalForm(QueryRuntime queryRuntime, Writer writer, boolean clarkForm) throws IOException {
      TypeUtility.writeTypeLexical(m_name, writer);
   }

   /**
    * {@inheritDoc}
    */
   public void writeLexicalForm(QueryRuntime queryRuntime, Writer writer) throws IOException {
      writeLexicalForm(queryRuntime, writer, false);
   }
}
