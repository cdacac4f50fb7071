package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.error.TypeException;

import java.io.IOException;
import java.io.Writer;

/**
 * This represents the generic type declaration used by the parser.
 *
 */
public class UnresolvedItemType implements ResolvableItemType {
   protected int m_nodeType;
   protected XSQName m_structuralType;
   protected XSQName m_dataType;
   protected boolean m_isNillable;

   /**
    * Creates a new instance of this class.
    *
    * @param nodeType determines the specific ItemType class to create.
    * @param structuralType symbol of the related structural type.
    */
   public UnresolvedItemType(int nodeType, XSQName structuralType) {
      this(nodeType, structuralType, null, false);
   }

   /**
    * Creates a new instance of this class.
    *
    * @param nodeType determines the specific ItemType class to create.
    * @param structuralType symbol of the related structural type.
    * @param dataType symbol of the related data type.
    */
   public UnresolvedItemType(int nodeType, XSQName structuralType, XSQName dataType) {
      this(nodeType, structuralType, dataType, false);
   }

   /**
    * Creates a new instance of this class.
    *
    * @param nodeType determines the specific ItemType class to create.
    * @param structuralType symbol of the related structural type.
    * @param dataType symbol of the related data type.
    * @param isNillable information passed to the schema-defined element type classes.
    */
   public UnresolvedItemType(int nodeType, XSQName structuralType, XSQName dataType, boolean isNillable) {
      m_nodeType = nodeType;
      m_structuralType = structuralType;
      m_dataType = dataType;
      m_isNillable = isNillable;
   }

   /**
    * {@inheritDoc}
    */
   public void writeLexicalForm(QueryRuntime runtime, Writer writer, boolean clarkForm) throws IOException {
      // This writes only the data type symbol; refined and schema types have none, and write their
      // own parts.
      if (m_dataType != null) writer.write(m_dataType.toString());
   }

   /**
    * {@inheritDoc}
    */
   public void writeLexicalForm(QueryRuntime runtime, Writer writer) throws IOException {
      writeLexicalForm(runtime, writer, false);
   }

   /**
    * {@inheritDoc}
    */
   public ItemType resolve() throws TLException {
      StaticContext sc = StaticContext.getInstance();

      // "*" maps to the wildcard name; namespace resolution takes the element flag only for node
      // type 1.
      QName structuralQName = m_structuralType==null ? null :
            m_structuralType.equals("*") ? SchemaDefinition.ANY :
                  sc.resolve(m_structuralType, m_nodeType==1);

      QName dataQName;
      if (m_dataType==null) {
         switch(m_nodeType) {
         // When no data type is given, node type 2 defaults to xs:anySimpleType, node type 1 to
         // xs:anyType, and every other kind to xs:string.
         case 2: dataQName = BaseAtomicType.XS_ANY_SIMPLE_TYPE.getTypeName(); break;
         case 1: dataQName = BaseAtomicType.XS_ANY_TYPE.getTypeName(); break;
         default:  dataQName = BaseAtomicType.XS_STRING.getTypeName(); break;
         }
      } else {
         dataQName = sc.resolve(m_dataType, true);
      }

      ItemType type = ItemTypeFactory.getItemType(sc, m_nodeType, dataQName, structuralQName);
      // The error is reported to the static context, yet null is still returned, so callers must
      // handle a null result.
      if (type == null) {
         sc.error(TypeException.unknownType(dataQName.toString()));
      }
      return type;
   }

   /**
    * {@inheritDoc}
    */
   public boolean isNode() {
      // Every node type other than 16 is treated as a node.
      return m_nodeType != 16;
   }
}
