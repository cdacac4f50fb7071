/*
 * Resolves one type-name step of a refinement chain to a schema type, and writes it back as
 * type(name). The first successful resolve caches the qualified name from the static context;
 * later calls only repeat the schema lookup.
 */
package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.compile.StaticContext;

import java.io.IOException;
import java.io.Writer;

/**
 * This represents a type name used in a refinement chain.
 */
public class TypeContext extends SchemaContext {
   private final XSQName m_typeName;
   private QName m_resolvedName;

   /**
    * Creates a new instance of this class.
    *
    * @param typeName local symbol.
    */
   public TypeContext(XSQName typeName) {
      m_typeName = typeName;
   }

   /**
    * {@inheritDoc}
    */
   public final SchemaComponent resolve(StaticContext staticContext, ValidationDocument schema, SchemaComponent context) throws TLException {
      // Only a global lookup is supported, so the context component must be null.
      assert context == null: "TypeContext::resolve(): types can only be resolved in a global context.";

      if (m_resolvedName == null) {
         // A null result is not cached, so each later call tries to resolve the name again.
         m_resolvedName = staticContext.resolve(m_typeName, true);
      }
      return m_resolvedName != null ? schema.getType(m_resolvedName) : null;
   }

   /**
    * {@inheritDoc}
    */
   public final void writeLexicalForm(Writer writer) throws IOException {
      writer.write("type(");
      // Writes the name's characters as stored, not the resolved qualified name.
      writer.write(m_typeName.getArray(), m_typeName.getOffset(), m_typeName.getLength());
      writer.write(')');
   }
}
