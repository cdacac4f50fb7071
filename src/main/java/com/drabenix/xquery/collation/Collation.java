package com.drabenix.xquery.collation;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;

import java.util.HashMap;
import java.util.Map;

/**
 * This is the abstract super class to Collation.  Collations
 * exist to define how strings should be compared for such
 * things as equality, greater/lesser than, contains, startsWith, etc.
 * Collations are identified as a URI string.
 * Collations are registered and accessed as static members.
 */
public abstract class Collation
{
    /**
     * Registry keyed by collation URI or alias. Several keys may map to the same collation, and a
     * later put for an existing key replaces the earlier entry.
     */
    private static final Map<CharArrayReference,Collation> COLLATIONS = new HashMap<CharArrayReference,Collation>();


    /**
     * Retrieve the hash code for this collation, given the
     * parent.
     * 
     * @param string The parent character sequence.
     * @return The hash code.
     * @throws TLException
     */
    public abstract int hashCode(CharArrayReference string) throws TLException;


    /**
     * Returns the URI identifier for the collation.
     * 
     * @return The URI identifier for the collation.
     */
    public abstract CharArrayReference getURI();


    /**
     * Tests to see if a string starts with a particular substring given
     * this collation.
     * 
     * @param string The string.
     * @param substring The substring.
     * @return True if the string starts with the substring, false otherwise.
     * @throws TLException
     */
    public abstract boolean startsWith( CharArrayReference string, CharArrayReference substring ) throws TLException;


    /**
     * Tests to see if a string ends with a particular substring given
     * this collation.
     * 
     * @param string The string.
     * @param substring The substring.
     * @return True if the string ends with the substring, false otherwise.
     * @throws TLException
     */
    public abstract boolean endsWith( CharArrayReference string, CharArrayReference substring ) throws TLException;


    /**
     * Tests to see if a string contains a particular substring given
     * this collation.
     * 
     * @param string The string.
     * @param substring The substring.
     * @return True if the string contains the substring, false otherwise.
     * @throws TLException
     */
    public abstract boolean contains( CharArrayReference string, CharArrayReference substring ) throws TLException;


    /**
     * Determine whether two characters are equal, given
     * this collation.
     * 
     * @param c1 The first character
     * @param c2 The second character
     * @return True if the characters are equal, false otherwise.
     * @throws TLException
     */
    public abstract boolean equals( char c1, char c2 ) throws TLException;


    /**
     * Determine whether two strings are equal, given
     * this collation.
     * 
     * @param string1 The first string
     * @param string2 The second string
     * @return True if string1 is equal to string2, false otherwise.
     * @throws TLException
     */
    public abstract boolean equals( CharArrayReference string1, CharArrayReference string2 ) throws TLException;


    /**
     * Compare two strings given this collation.
     * 
     * @param string1 The first string
     * @param string2 The second string
     * @return A negative number if string1 is less than string2.
     *         Zero if string1 is equal to string2.
     *         A positive number if string1 is greater than string2
     * @throws TLException
     */
    public abstract int compare( CharArrayReference string1, CharArrayReference string2 ) throws TLException;


    /**
     * Find all of the occurrences of a substring in a string, given this collation.
     * The caller is responsible for allocating the indices array, and making sure that it
     * is large enough.
     * 
     * @param indices The array to receive all of the indices.
     * @param string The string to search.
     * @param substring The substring to find.
     * @throws TLException
     */
    public abstract void indexOf( int[] indices, CharArrayReference string, CharArrayReference substring ) throws TLException;


    /**
     * Retrieves a collation instance.
     * 
     * @param runtime The runtime.
     * @return The collation.
     */
    public static Collation getInstance( QueryRuntime runtime )
    {
        // Get the default collation option
        CharArrayReference uri = runtime.getOption( XQueryOptions.DEFAULT_COLLATION );
        
        // If the default collation is undefined, get the default collation
        // defined by the runtime.
        if( uri == null )
            uri = runtime.getXQueryVersion().getDefaultCollation();

        // If the default collation is relative, resolve it through the runtime.
        if( URI.isRelative( uri ) )
        {
            // A relative URI that cannot be resolved is kept as it is, so the lookup below uses
            // the unresolved text instead of failing here.
            try
            {
                URI newUri = new URI( runtime, uri );
                uri = newUri.getURI();
            }
            catch( TLException e )
            {
            }
        }
        
        // May return null when nothing is registered under the URI; unlike the other overloads,
        // this one does not fall back to an UnsupportedCollation.
        return getInstance( uri );
    }
    

    /**
     * Retrieves a collation given its URI.
     *
     * @param uri The URI.
     * @return The collation.
     */
    public static Collation getInstance( CharArrayReference uri )
    {
        return COLLATIONS.get( uri );
    }
    
    
    /**
     * Retrieves a collation given a sequence containing
     * a single string (the collation URI).
     * 
     * @param runtime The runtime. It is caller's responsibility
     *  to pass in a QueryRuntime rather than a StaticContext when
     *  getInstance is being called for a run-time collation lookup.
     * @param sequence The sequence.
     * @return The collation.
     * @throws TLException
     */
    public static Collation getInstance( QueryRuntime runtime, Sequence sequence ) throws TLException
    {
        // An absent or empty collation argument means the default collation from the runtime
        // options or the XQuery version.
        if( sequence == null || sequence.getCount() == 0 )
            return getInstance( runtime );

        // A null result is meaningful: it tells the caller that the URI is only known at run time
        // and must be resolved through getInstance( QueryRuntime, TypedValue ).
        Collation collation = null;

        // Check to see if the sequence is static.
        if( sequence.isStatic() )
        {
            // If it is a static sequence... well it's by definition got a single LiteralExpression inside of it.
            CharArrayReference uri = new URI( runtime, ((LiteralExpression)sequence).getValue() ).getURI();
            
            // Get an instance of the collation.
            collation = getInstance( uri );
            
            // If no collation could be retrieved, return an unsupported collation object.
            if( collation == null )
                collation = new UnsupportedCollation( runtime, uri );

        }
        // Otherwise, the sequence is non-static.  Return null.
        // When this method is called, the caller should
        // recognize this case as an indicator that getInstance( TypedValue... ) should
        // be called instead at run-time.
        else
            collation = null;
        
        // For a static sequence this is never null, because an unknown URI yields an
        // UnsupportedCollation that reports its error when first used.
        return collation;
    }

    
    /**
     * Retrieves a collation given a sequence containing
     * a single string (the collation URI).
     * 
     * @param runtime The runtime. It is caller's responsibility
     *  to pass in a QueryRuntime rather than a StaticContext when
     *  getInstance is being called for a run-time collation lookup.
     * @param uri The URI.
     * @return The collation.
     * @throws TLException
     */
    public static Collation getInstance( QueryRuntime runtime, TypedValue uri ) throws TLException
    {
        // An empty typed value gets the same default-collation fallback as an empty sequence at
        // compile time.
        if( uri == null || uri.isEmpty() )
            return getInstance( runtime );
        // The value is resolved against the runtime before lookup, so relative and absolute
        // spellings of the same collation find the same entry.
        Collation collation = getInstance( new URI( runtime, uri ).getURI() );
        
        // Unknown URIs do not fail here; the error is raised when an operation is invoked on the
        // returned object.
        if( collation == null )
            collation = new UnsupportedCollation( runtime, uri );
        
        // Generated code reaches this method through GET_INSTANCE, so changing its signature
        // requires updating that MethodInfo.
        return collation;
    }

    
    /**
     * Register a collation
     * 
     * @param collation The collation to register.
     */
    public static void register( Collation collation )
    {
        // The check compares the collation object's own hashCode() with the hash codes of the
        // registered URI keys, not of other collations. It runs only when assertions are enabled.
        assert !containsHashCode( collation.hashCode() ) : "An optimization in this scheme depends on the hashes for all collations be to distinct.";
        // The collation is stored under its own URI; registering a second collation with the same
        // URI replaces the first.
        COLLATIONS.put( collation.getURI(), collation );
    }


    /**
     * Register a collation
     * 
     * @param alias The collation alias URI.
     * @param collation The collation to register.
     */
    public static void register( CharArrayReference alias, Collation collation )
    {
        // Aliases skip the hash check and may point at an already registered collation.
        COLLATIONS.put( alias, collation );
    }
    
    
    /**
     * Linear scan over every key; this is acceptable only because it is used by the assertion at
     * registration time.
     */
    private static boolean containsHashCode( int hashCode )
    {
        boolean contains = false;
        for( CharArrayReference alias : COLLATIONS.keySet() )
        {
            if( alias.hashCode() == hashCode )
            {
                contains = true;
                break;
            }
        }
        
        return contains;
    }


    /**
     * Get instance in the generated code.
     */
    public static final ClassInfo CLASS = new ClassInfo( Collation.class );
    /**
     * Reflective handle for generated code; the parameter types must match getInstance(
     * QueryRuntime, TypedValue ) exactly.
     */
    public static final MethodInfo GET_INSTANCE =    
        new MethodInfo( CLASS, "getInstance", new Class[]{ QueryRuntime.class, TypedValue.class }, Collation.class );

    
    /**
     * Hashcode in the generated code.
     */
    public static final MethodInfo HASH_CODE =    
        new MethodInfo( CLASS, "hashCode", CharArrayReference.class, int.class );
}
