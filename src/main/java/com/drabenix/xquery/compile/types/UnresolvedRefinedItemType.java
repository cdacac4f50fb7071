package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.error.TypeException;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

/**
 * This is a concrete implementation of <code>UnresolvedItemType</code> using a
 * refinement chain produced by the parser.
 *
 */

public class UnresolvedRefinedItemType extends UnresolvedItemType {
   protected List m_refinement;

   /**
    * Creates a new instance of this class.
    *
    * @param nodeType determines the specific ItemType class to create.
    * @param structuralType symbol of the structural base type.
    * @param refinement refinement chain list.
    */
   public UnresolvedRefinedItemType(int nodeType, XSQName structuralType, List refinement) {
      super(nodeType, structuralType);
      assert refinement != null && refinement.size() > 0: "UnresolvedItemType(): refinement is empty.";
      m_refinement = refinement;
   }

   /**
    * {@inheritDoc}
    */
   public ItemType resolve() throws TLException {
      StaticContext sc = StaticContext.getInstance();
      SchemaComponent type = SchemaContext.resolveContext(sc, m_refinement.iterator());

      ItemType resolved = null;
      if (type==null) {
         // After the error is reported, null is returned.
         sc.error(TypeException.unknownType(m_refinement.toString()));
      } else {
         switch(type.getClassId()) {
         case 4:
            // The type is fixed when it shares its basic type with its base, that is, when it does
            // not move to a new basic type.
            boolean fixedType = type.getBase()!=null && type.getBasicType()==type.getBase().getBasicType();
            resolved = new BaseAtomicType(type, fixedType);
            break;

         case 1:
            resolved = new Element(type.getName(), type.getBase());
            break;

         case 3:
            resolved = new ComplexType(type);
            break;

         // Any other component class leaves the result null without reporting an error.
         default:
         }
      }

      return resolved;
   }

   /**
    * {@inheritDoc}
    */
   public final void writeLexicalForm(QueryRuntime runtime, Writer writer, boolean clarkForm) throws IOException {
      super.writeLexicalForm(runtime, writer, clarkForm);
      // Each refinement step is appended after the base form, in chain order.
      if (m_refinement != null) {
         for(Iterator it = m_refinement.iterator(); it.hasNext(); ) {
            SchemaContext scontext = (SchemaContext) it.next();
            scontext.writeLexicalForm(writer);
         }
      }
   }
}
