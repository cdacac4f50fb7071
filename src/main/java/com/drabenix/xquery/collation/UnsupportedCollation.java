/*
 * Stands in for a collation URI that no registered collation matches; Collation.getInstance builds
 * one when its lookup by URI returns null. Every operation first reports an invalid-collation-URI
 * static error through the stored runtime. If that call returns instead of throwing, the operation
 * computes its answer with the codepoint collation, so the caller still gets a usable value. With
 * AbstractQueryRuntime, error logs at level 2, which throws, so the fallback is not reached there.
 */
package com.drabenix.xquery.collation;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.StaticException;

/**
 * This UnsupportedCollation is a collation issued
 * when a collation is invoked that is not supported
 * by the query processor.  This object issues an error
 * whenever an operation on the collation is invoked.
 */
public class UnsupportedCollation extends Collation
{
    /**
     * The unresolved URI, reported in each error message and returned by getURI.
     */
    private final CharArrayReference m_uri;
    /**
     * Runtime used to raise the error on every operation; whether execution continues depends on
     * its error method.
     */
    private final QueryRuntime m_queryRuntime;
    
    /**
     * @param runtime The runtime.  This is used to issue errors.
     * @param uri The URI of the unsupported collation.
     */
    public UnsupportedCollation( QueryRuntime runtime, CharArrayReference uri )
    {
        // Holds what copy(true) returns, not the caller's reference.
        m_uri = uri.copy( true );
        m_queryRuntime = runtime;
    }
    
    
    /**
     * @see Collation#hashCode(CharArrayReference)
     */
    public int hashCode( CharArrayReference string ) throws TLException
    {
        // Report first, then fall back: the codepoint hash is only computed when the runtime's
        // error call does not throw.
        m_queryRuntime.error( StaticException.invalidCollationUri( m_uri.toString() ) );
        return CodepointCollation.getInstance().hashCode( string );
    }


    /**
     * @see Collation#getURI()
     */
    public CharArrayReference getURI()
    {
        // Returns the unresolved URI without raising an error, unlike every other operation here,
        // so the URI can still be read for messages.
        return m_uri;
    }


    /**
     * @see Collation#startsWith(CharArrayReference,CharArrayReference)
     */
    public boolean startsWith( CharArrayReference string, CharArrayReference substring ) throws TLException
    {
        m_queryRuntime.error( StaticException.invalidCollationUri( m_uri.toString() ) );
        return CodepointCollation.getInstance().startsWith( string, substring );
    }


    /**
     * @see Collation#endsWith(CharArrayReference,CharArrayReference)
     */
    public boolean endsWith( CharArrayReference string, CharArrayReference substring ) throws TLException
    {
        m_queryRuntime.error( StaticException.invalidCollationUri( m_uri.toString() ) );
        return CodepointCollation.getInstance().endsWith( string, substring );
    }


    /**
     * @see Collation#contains(CharArrayReference,CharArrayReference)
     */
    public boolean contains( CharArrayReference string, CharArrayReference substring ) throws TLException
    {
        m_queryRuntime.error( StaticException.invalidCollationUri( m_uri.toString() ) );
        return CodepointCollation.getInstance().contains( string, substring );
    }


    /**
     * @see Collation#equals(char,char)
     */
    public boolean equals( char c1, char c2 ) throws TLException
    {
        m_queryRuntime.error( StaticException.invalidCollationUri( m_uri.toString() ) );
        return CodepointCollation.getInstance().equals( c1, c2 );
    }


    /**
     * @see Collation#equals(CharArrayReference,CharArrayReference)
     */
    public boolean equals( CharArrayReference string1, CharArrayReference string2 ) throws TLException
    {
        m_queryRuntime.error( StaticException.invalidCollationUri( m_uri.toString() ) );
        return CodepointCollation.getInstance().equals( string1, string2 );
    }


    /**
     * @see Collation#compare(CharArrayReference,CharArrayReference)
     */
    public int compare( CharArrayReference string1, CharArrayReference string2 ) throws TLException
    {
        m_queryRuntime.error( StaticException.invalidCollationUri( m_uri.toString() ) );
        return CodepointCollation.getInstance().compare( string1, string2 );
    }


    /**
     * @see Collation#indexOf(int[],CharArrayReference,CharArrayReference)
     */
    public void indexOf( int[] indices, CharArrayReference string, CharArrayReference substring ) throws TLException
    {
        m_queryRuntime.error( StaticException.invalidCollationUri( m_uri.toString() ) );
        // The indices array is filled by the codepoint collation, under the same sizing rule the
        // caller owes Collation.indexOf.
        CodepointCollation.getInstance().indexOf( indices, string, substring );
    }
}
