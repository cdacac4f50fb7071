/*
 * Models a document type declaration node. It holds a name, an optional external identifier, an
 * optional block of declarations, a markup object and a completeness flag. store identifies the
 * node to the target and then writes the declaration with this node's counter and completeness.
 * serialize appends a textual form to a buffer, and doRelease releases the three character
 * references. attach, getName, getItemType, setName and setValue throw
 * UnsupportedOperationException.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.ItemType;

import java.util.Objects;

public class DocumentType
  extends Node
{
  /**
   * Held as passed and compared in equals; doRelease does not release it.
   */
  private DocTypeMarkup m_markup;
  private CharArrayReference m_name;
  private CharArrayReference m_externalId;
  private CharArrayReference m_declarations;
  private boolean m_isComplete;

  public DocumentType( NodeId nodeId,
                       int simpleNodeId,
                       int counter,
                       CharArrayReference name,
                       CharArrayReference externalId,
                       CharArrayReference declarations,
                       DocTypeMarkup markup,
                       boolean isComplete )
  {
    // The three character references are stored without copying and become owned by this node,
    // which releases them in doRelease.
    super( null, nodeId, simpleNodeId, counter );
    m_name = name;
    m_externalId = externalId;
    m_declarations = declarations;
    m_markup = markup;
    m_isComplete = isComplete;
  }

  public final int getNodeType()
  {
    return 10;
  }


  public final void store( CachedStorageState state, OutputSequence target, int mode )
  throws TLException
  {
    // Identification always comes before the declaration is written; the mode argument is not
    // consulted.
    identify( state, target );
    target.storeDocTypeDeclaration( m_counter,
                                    m_name,
                                    m_externalId,
                                    m_declarations,
                                    m_markup,
                                    m_isComplete );
  }


  public TypedValue attach( TypedValue typedValue )
    throws TLException
  {
    throw new UnsupportedOperationException( "DocumentType::attach()" );
  }

  public final SchemaComponent getAtomizedType()
  {
    return BasicTypes.XS_STRING;
  }

  public void getName( XSQName qName )
    throws TLException
  {
    throw new UnsupportedOperationException( "DocumentType::getName()" );
  }

  public void getNodeKind( XSString xsString )
  {
    assert xsString != null : "DocumentType::getNodeKind(): xsString is null.";
    // Uses the same code 10 that getNodeType returns.
    NodeKind.attach( 10, xsString );
  }

  public void doRelease()
  {
    super.doRelease();
    // Inherited resources go first; each reference is then released and nulled, so a repeated call
    // skips it.
    if (m_name != null)
    {
      m_name.release();
      m_name = null;
    }
    if (m_externalId != null)
    {
      m_externalId.release();
      m_externalId = null;
    }
    if (m_declarations != null)
    {
      m_declarations.release();
      m_declarations = null;
    }
  }

  //*****************************************************************************
  // Accessor functions:
  //*****************************************************************************
  public final boolean isComplete()
  {
    return m_isComplete;
  }

  public final int getDepth()
  {
    return 0;
  }

  public final ItemType getItemType( int index )
  {
    throw new UnsupportedOperationException( "DocumentType::getItemType()" );
  }

  public final void setIsComplete( boolean isComplete )
  {
    m_isComplete = isComplete;
  }


  public final void setName( QName qName )
  {
    throw new UnsupportedOperationException( "DocumentType::setName()" );
  }

  public final void setValue( TypedValue typedValue )
  {
    throw new UnsupportedOperationException( "DocumentType::setValue()" );
  }



  //*****************************************************************************
  // Serialization:
  //*****************************************************************************
  public void serialize( UnsyncStringBuffer target, boolean indent )
  {
    // With indent false this writes "<!DOCTYPE ", the name, a space and the external identifier
    // when present, and " [" when declarations exist. With indent true only the declarations and
    // the closing are written.
    if (!indent)
    {
      target.append( "<!DOCTYPE " );
      target.append( m_name );
      if (m_externalId != null)
      {
        target.append( ' ' );
        target.append( m_externalId );
      }
      if (m_declarations != null)
      {
        target.append( " [" );
      }
    }
    if (m_declarations != null)
    {
      target.append( m_declarations );
    }
    // The closing is written only when the node is complete, so an incomplete node leaves the
    // declaration open. Example: name root, no external identifier, declarations X, complete and
    // indent false give "<!DOCTYPE root [X]>"; without declarations the result is "<!DOCTYPE
    // root>".
    if (isComplete())
    {
      if (m_declarations != null)
      {
        target.append( "]>" );
      }
      else
      {
        target.append( '>' );
      }
    }
  }

  //*****************************************************************************
  // Equality:
  //*****************************************************************************
  public boolean equals( Object other )
  {
    boolean result = false;
    if (other instanceof DocumentType)
    {
      DocumentType otherType = (DocumentType)other;
      // Name and markup are compared with their own equals, while external identifier and
      // declarations use Objects.equals, so two nulls match there. Counter, node id and
      // completeness are not compared.
      result = m_name.equals( otherType.m_name ) &&
             Objects.equals( m_externalId, otherType.m_externalId ) &&
             Objects.equals( m_declarations, otherType.m_declarations ) &&
             m_markup.equals( otherType.m_markup );
    }
    return result;
  }

}
