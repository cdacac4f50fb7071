/*
 * Models a document node in the filter's node tree. It holds the document URI, an optional XML
 * declaration, an optional document type declaration, a completeness flag and an optional array of
 * properties. store and storeDecls write the node and its declarations to an OutputSequence. The
 * two declarations live in private nested holders; each holder keeps its own references to the
 * supplied character data and releases them when doRelease calls its release method. attach,
 * setName and setValue throw UnsupportedOperationException. Equality depends only on the document
 * URI.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.Property;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.ItemType;

import java.util.Iterator;

public class Document
  extends Node
{
  /**
   * May be null; equals and toString read it, and setDocumentURI releases the current one before
   * replacing it.
   */
  private CharArrayReference m_documentURI;
  private XMLDeclaration     m_xmlDeclaration;
  private DocTypeDeclaration m_docTypeDeclaration;
  /**
   * Starts false and changes only through setIsComplete.
   */
  private boolean            m_isComplete;
  
  /**
   * Filled only by associate; while null, getProperty yields an empty result and getProperties
   * returns PropertyAccessor.NO_PROPERTIES.
   */
  private Property[] m_properties;


  public Document( NodeId nodeId,
                   int simpleNodeId,
                   int counter,
                   CharArrayReference documentURI )
  {
    super( null, nodeId, simpleNodeId, counter );
    m_documentURI = documentURI;
    m_isComplete  = false;
  }


  /**
   * The same code 9 is passed to NodeKind.attach in getNodeKind, so both kinds of node-type query
   * agree.
   */
  public final int getNodeType()
  {
    return 9;
  }


  public final void store( CachedStorageState state, OutputSequence target, int mode )
    throws TLException
  {
    // Mode 0 writes the full document: the document start through storeDocument, then the XML
    // declaration, then the document type declaration, each only if set. Any other mode only
    // identifies the document to the target by its URI and writes no declarations.
    if (mode == 0)
    {
      target.storeDocument( m_documentURI, this );
      if (m_xmlDeclaration != null)
      {
        m_xmlDeclaration.store( target );
      }
      if (m_docTypeDeclaration != null)
      {
        m_docTypeDeclaration.store( target );
      }
    }
    else
    {
      target.identify( m_documentURI, this );
    }
  }


  public TypedValue attach( TypedValue typedValue )
    throws TLException
  {
    throw new UnsupportedOperationException( "Document::attach" );
  }


  public void getName( XSQName qName )
    throws TLException
  {
    // A document has no name, so the caller's qName is emptied rather than filled.
    qName.makeEmpty();
  }

  public void getNodeKind( XSString xsString )
  {
    assert xsString != null : "Document::getNodeKind(): xsString is null.";
    NodeKind.attach( 9, xsString );
  }

  public void doRelease()
  {
    // Inherited resources are released first; each holder is then released and nulled, so a
    // repeated call skips it.
    super.doRelease();
    if (m_xmlDeclaration != null)
    {
      m_xmlDeclaration.release();
      m_xmlDeclaration = null;
    }
    if (m_docTypeDeclaration != null)
    {
      m_docTypeDeclaration.release();
      m_docTypeDeclaration = null;
    }
  }


  //***************************************************************************
  // Accessor functions:
  //***************************************************************************
  public final boolean isComplete()
  {
    return m_isComplete;
  }

  public final void setIsComplete( boolean isComplete )
  {
    m_isComplete = isComplete;
  }

  public final void setName( QName qName )
  {
    throw new UnsupportedOperationException( "Document::setName()" );
  }

  public final void setValue( TypedValue typedValue )
  {
    throw new UnsupportedOperationException( "Document::setValue" );
  }

  public final int getDepth()
  {
    // Returns -1, one below the 0 that DocumentType reports.
    return -1;
  }

  public final ItemType getItemType( int index )
  {
    // The index is ignored; every index yields the same document-node type.
    return com.drabenix.xquery.compile.types.Document.DOCUMENT_NODE;
  }

  public boolean isAtomizationRoot()
  {
    return true;
  }

  public final SchemaComponent getAtomizedType()
  {
    // Reports untyped atomic whatever the content of the document.
    return BasicTypes.XDT_UNTYPED_ATOMIC;
  }

  //***************************************************************************
  // Serialization
  //***************************************************************************
  public void serialize( UnsyncStringBuffer target, boolean indent )
  {
  }


  //***************************************************************************
  // Equality
  //***************************************************************************
  public boolean equals( Object other )
  {
    // Two documents are equal when both URIs are null, or when both are non-null and equal by
    // CharArrayReference.equals. Node ids and declarations are not compared, so separate Document
    // objects with equal URIs compare equal.
    boolean isEqual = false;
    if (other instanceof Document)
    {
      Document otherDocument = (Document)other;
      if (m_documentURI == null)
      {
        isEqual = (otherDocument.m_documentURI == null );
      }
      else
      {
        isEqual =
          (otherDocument.m_documentURI != null && m_documentURI.equals( otherDocument.m_documentURI ));
      }
    }
    return isEqual;
  }



  public String toString()
  {
    // With no URI this yields "document{ null } [" followed by the node id and "]".
    return "document{ " + m_documentURI + " } [" + getNodeId() + "]";
  }


  public void getProperty( TypedValue result, QName propertyURI )
    throws TLException
  {
    // Cleared first, so the caller gets an empty value when there are no properties or none
    // matches.
    result.makeEmpty();
    if (m_properties != null) 
    {
      for (int i=0;i<m_properties.length;i++) 
      {
        // Names are compared with ==, so only the identical QName instance matches and an equal
        // but separate QName is passed over. The first match wins and later entries with the same
        // name are never consulted.
        if (propertyURI == m_properties[i].getName()) {
          m_properties[i].getProperty( result, propertyURI );
          return;
        }
      }
    }
  }

  public Iterator<PropertyDefinition> getProperties()
  {
    Iterator<PropertyDefinition> result
      = (m_properties != null) ? new ArrayIterator( m_properties )
                               : PropertyAccessor.NO_PROPERTIES;
    return result;
  }


  //***************************************************************************
  // Methods:
  //***************************************************************************

  public final void storeDecls( QueryRuntime runtime,
                                OutputSequence target )
      throws TLException
  {
    // Writes only the two declarations, in the same order as store does in mode 0, without the
    // document start.
    if (m_xmlDeclaration != null)
    {
      m_xmlDeclaration.store( target );
    }
    if (m_docTypeDeclaration != null)
    {
      m_docTypeDeclaration.store( target );
    }
  }

  public CharArrayReference getDocumentURI() {
    return m_documentURI;
  }

  public void setDocumentURI( CharArrayReference documentURI ) {
    // The old URI is released before the new one is stored as given. From then on this document
    // owns the new reference and releases it when another URI is set.
    if( m_documentURI != null ) {
      m_documentURI.release();
    }
    m_documentURI = documentURI;
  }


  public CharArrayReference getOwnerDocumentURI()
  {
    // Returns the same reference as getDocumentURI.
    return m_documentURI;
  }
  

  public final void setXMLDeclaration( CharArrayReference version,
                                       CharArrayReference encoding,
                                       CharArrayReference standalone,
                                       CharArrayReference original )
  {
    // An earlier declaration is released before it is replaced, so after repeated calls only the
    // last call's values remain.
    if (m_xmlDeclaration != null)
    {
      m_xmlDeclaration.release();
      m_xmlDeclaration = null;
    }
    m_xmlDeclaration = new XMLDeclaration( version,
                                           encoding,
                                           standalone,
                                           original );
  }


  public final void setDocTypeDeclaration( CharArrayReference name,
                                           CharArrayReference externalId,
                                           CharArrayReference internalSubset,
                                           DocTypeMarkup markup )
  {
    // Only the first call creates the declaration. Each later call appends its internal subset to
    // the existing declarations and ignores its name, externalId and markup arguments.
    if (m_docTypeDeclaration != null)
    {
      m_docTypeDeclaration.addInternalSubset( internalSubset );
    }
    else
    {
      m_docTypeDeclaration = new DocTypeDeclaration( name,
                                                     externalId,
                                                     internalSubset,
                                                     markup );

    }
  }
  
  public final Document copyDocument( )  
  {
    // No new object is made: reference() is called on this instance and the same instance is
    // returned, so every caller shares one Document.
    reference();
    return this;
  }
  

  public final void associate( Property[] properties )
  {
    // The array is kept as passed, not copied here, so later changes to its elements show through
    // getProperty and getProperties.
    m_properties = properties;
  }



  private static final class DocTypeDeclaration
  {
    /**
     * Stored as passed, shared with the caller, and left untouched by release.
     */
    private final DocTypeMarkup m_docTypeMarkup;
    private       CharArrayReference m_name;
    private       CharArrayReference m_externalId;
    private       CharArrayReference m_declarations;
    /**
     * Starts false. The first addInternalSubset call sets it and replaces m_declarations with an
     * UnsyncStringBuffer, and later calls keep appending to that same buffer.
     */
    private       boolean     m_isBuffered;


    public DocTypeDeclaration( CharArrayReference name,
                               CharArrayReference externalId,
                               CharArrayReference declarations,
                               DocTypeMarkup docTypeMarkup )
    {
      // Each non-null argument is stored as the result of its copy(true); release later releases
      // these stored references, not the caller's arguments.
      m_name         = (name != null) ? name.copy( true ) : null;
      m_externalId   = (externalId != null) ? externalId.copy( true ) : null;
      m_declarations = (declarations != null) ? declarations.copy( true ) : null;
      m_docTypeMarkup = docTypeMarkup;
    }


    public final DocTypeDeclaration copy()
    {
      return new DocTypeDeclaration( m_name, m_externalId, m_declarations, m_docTypeMarkup );
    }


    public final void addInternalSubset( CharArrayReference declarations )
    {
      if (!m_isBuffered)
      {
        // Example: with existing declarations A, a call with subset B builds a buffer holding A
        // and then appends B; a later call with C appends to that buffer, giving A, B, C in order.
        m_declarations = new UnsyncStringBuffer().append( m_declarations );
        m_isBuffered = true;
      }
      ((UnsyncStringBuffer)m_declarations).append( declarations );
    }


     public final void store( OutputSequence target )
       throws TLException
     {
       // The counter is fixed at 0 and the last flag at true, whereas DocumentType.store passes
       // its own counter and completeness flag.
       target.storeDocTypeDeclaration( 0,
                                       m_name,
                                       m_externalId,
                                       m_declarations,
                                       m_docTypeMarkup,
                                       true );
     }

    public final void release()
    {
      // Each reference is nulled after release, so a second call does nothing.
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
  }
  
    
  private static final class XMLDeclaration
  {
    private CharArrayReference m_version;
    private CharArrayReference m_encoding;
    private CharArrayReference m_standalone;
    private CharArrayReference m_original;


    private XMLDeclaration( CharArrayReference version,
                            CharArrayReference encoding,
                            CharArrayReference standalone,
                            CharArrayReference original )
    {
      // Same storage rule as DocTypeDeclaration: each non-null part is kept as its copy(true)
      // result and released in release.
      m_version    = (version != null) ? version.copy( true ) : null;
      m_encoding   = (encoding != null) ? encoding.copy( true ) : null;
      m_standalone = (standalone != null) ? standalone.copy( true ) : null;
      m_original   = (original != null) ? original.copy( true ) : null;
    }


    public final XMLDeclaration copy()
    {
      return new XMLDeclaration( m_version, m_encoding, m_standalone, m_original );
    }


    public final void store( OutputSequence target )
      throws TLException
    {
      // Always passes counter 0; null parts are passed through as null.
      target.storeXMLDeclaration( 0,
                                  m_version,
                                  m_encoding,
                                  m_standalone,
                                  m_original );
    }

    public final void release()
    {
      if (m_version != null)
      {
        m_version.release();
        m_version = null;
      }
      if (m_encoding != null)
      {
        m_encoding.release();
        m_encoding = null;
      }
      if (m_standalone != null)
      {
        m_standalone.release();
        m_standalone = null;
      }
      if (m_original != null)
      {
        m_original.release();
        m_original = null;
      }
    }
  }
  
}
