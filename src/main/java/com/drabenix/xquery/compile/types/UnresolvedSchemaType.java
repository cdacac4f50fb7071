package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.error.TypeException;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

/**
 * This represents a schema element or attribute type declaration used by the parser.
 */
public class UnresolvedSchemaType extends UnresolvedItemType {
   /**
    * Creates a new instance of this class.
    *
    * @param nodeType determines the specific ItemType class to create.
    * @param structuralType symbol of the structural base type.
    */
   public UnresolvedSchemaType(int nodeType, XSQName structuralType) {
      super(nodeType, structuralType);
   }

   /**
    * {@inheritDoc}
    */
   public ItemType resolve() throws TLException {
      assert m_dataType == null: "UnresolvedSchemaType::resolve(): data type is present.";

      StaticContext sc = StaticContext.getInstance();
      if (m_nodeType == 1) {
         // Only the first character is checked, so any name beginning with '*' gives the wildcard
         // element.
         if (m_structuralType.charAt(0) == '*') {
            return new Element();
         }

         QName name = sc.resolve(m_structuralType, true);
         ValidationDocument schema = sc.getInScopeSchemas();
         SchemaComponent decl = schema.getElement(name, null);

         if (decl == null) {
            // Unknown declarations are only reported from the Nov2003 specification on.
            if (!XQueryVersion.isSpecification(sc, "Nov2003")) {
               return new  Element();
            }

            sc.error(TypeException.unknownType(toString()));
            // After reporting, a wildcard declaration stands in so that the substitution lookup
            // below can still proceed.
            decl = new com.drabenix.validation.Element(SchemaDefinition.ANY);
         }

         // For substitutions, return an instance which also tracks the substitution names.
         Iterator it = schema.getSubstitutions(decl.getName());
         // SubstitutedElement asserts a non-empty iterator, so the plain Element is used when
         // there are no substitutions.
         if (it==null || !it.hasNext()) {
            return new Element(name, decl.getBase());
         } else {
            return new SubstitutedElement(sc.getNameTable(), (com.drabenix.validation.Element) decl, it);
         }
      } else {
         assert m_nodeType == 2: "UnresolvedSchemaType::resolve(): not an attribute.";

         if (m_structuralType.charAt(0) == '*') {
            return new Attribute();
         }

         QName name = sc.resolve(m_structuralType, true);
         ValidationDocument schema = sc.getInScopeSchemas();
         SchemaComponent decl = schema.getAttribute(name, null);
         if (decl == null) {
            sc.error(TypeException.unknownType(toString()));
            // An unknown attribute is reported and then degrades to the generic attribute() type.
            return Attribute.ATTRIBUTE;
         }

         return new Attribute(name, ItemTypeFactory.getAtomicType(sc, decl.getBase().getUniqueId()));
      }
   }

   /**
    * {@inheritDoc} Writes the same text as toString().
    */
   public void writeLexicalForm(QueryRuntime runtime, Writer writer, boolean clarkForm) throws IOException {
      writer.write(toString());
   }

   /**
    * {@inheritDoc} Note that the type parts are not qualified: this is a schema
    * type description
    */
   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append(m_nodeType == 1 ? "element(" : "attribute(");
      sb.append(m_structuralType);
      sb.append(")");
      return sb.toString();
   }
}
