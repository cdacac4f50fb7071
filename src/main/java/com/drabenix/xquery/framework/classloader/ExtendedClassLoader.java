package com.drabenix.xquery.framework.classloader;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.dom.AtomicValue;
import com.drabenix.xquery.dom.BinaryNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * This is an extension of the java class loader that allows users to load
 * classes and code explicitly from individual resources, each one held
 * by its own local class loader.
 */
public
class ExtendedClassLoader
    extends ClassLoader
{
    /**
     * Names of shared interfaces that every local loader is given. Classes that cross loader
     * boundaries must be listed here, or each loader would define its own incompatible copy.
     */
    public static final Set<String>       LOCAL_CLASSES       = new HashSet<String>();


    /**
     * Slots set to null by removeResources are reused before the array grows. The array grows by
     * ALLOCATION_BLOCK_SIZE, for example from 4 to 8 slots.
     */
    private ClassResource[]     m_resources         = new ClassResource[ ALLOCATION_BLOCK_SIZE ];
    private int                 m_count;

    /**
     * Maps an identifier to its loader. When verbose mode is on, the value is a DebugClassLoader
     * wrapping a LocalClassLoader, so reads must go through toLocalClassLoader.
     */
    private final Map<CharArrayReference, ClassLoader>       m_localLoaders      = new HashMap<CharArrayReference, ClassLoader>();

    private static final boolean    IS_VERBOSE_MODE;
    private static final int        ALLOCATION_BLOCK_SIZE = 4;

    static
    {
        // WARNING: Include here every abstract classes which are
        //          part of the class loader shared resources.

        LOCAL_CLASSES.add( Node.class.getName());
        LOCAL_CLASSES.add( Element.class.getName());
        LOCAL_CLASSES.add( Attr.class.getName());
        LOCAL_CLASSES.add( Text.class.getName());
        LOCAL_CLASSES.add( Comment.class.getName());
        LOCAL_CLASSES.add( CDATASection.class.getName());
        LOCAL_CLASSES.add( ProcessingInstruction.class.getName());
        LOCAL_CLASSES.add( Document.class.getName());

        LOCAL_CLASSES.add( NodeList.class.getName());
        LOCAL_CLASSES.add( CharacterData.class.getName());
        LOCAL_CLASSES.add( DocumentFragment.class.getName());
        LOCAL_CLASSES.add( DocumentType.class.getName());
        LOCAL_CLASSES.add( DOMException.class.getName());
        LOCAL_CLASSES.add( DOMImplementation.class.getName());
        LOCAL_CLASSES.add( Entity.class.getName());
        LOCAL_CLASSES.add( EntityReference.class.getName());
        LOCAL_CLASSES.add( NamedNodeMap.class.getName());
        LOCAL_CLASSES.add( Notation.class.getName());

        // Include here filer specific interfaces.
        LOCAL_CLASSES.add( BinaryNode.class.getName());
        LOCAL_CLASSES.add( AtomicValue.class.getName());

        // Verbose mode is fixed when the class is loaded; setting the property later has no
        // effect.
        IS_VERBOSE_MODE = System.getProperty( "xquery.loader.verbose" ) != null;
    }


    public
    ExtendedClassLoader()
    {
        // The parent is the loader that loaded this class.
        super( ExtendedClassLoader.class.getClassLoader() );
    }


    /**
     * Loads the class with the specified binary name from this class
     * loader's local loaders only; it will never consult its parent
     * loader. The local loaders are added using <code>addResource</code>.
     *
     * @param       name the binary name of a <tt>Class</tt>
     * @return      the resulting <tt>Class</tt> object
     * @throws      ClassNotFoundException if no local loader can load the class
     */
    public
    Class<?> findClass( final String name )
        throws ClassNotFoundException
    {
        // Loaders are tried in HashMap order, so if two resources define the same class name,
        // which one wins is not defined.
        for( final ClassLoader loader : m_localLoaders.values())
        {
            final LocalClassLoader classLoader = toLocalClassLoader( loader );

            try
            {
                return classLoader.loadClass( name );
            }
            catch( final ClassNotFoundException ex ) {}
        }

        // Reached when there are no local loaders or every one of them failed.
        throw new ClassNotFoundException( name );
    }


    /**
     * Adds a local class resource which will be searched whenever a class is loaded.
     *
     * @param       identifier the identifier of the resource.
     * @param       resourceURI the URI of the resource to be added
     * @return      the local class loader holding the resource
     */
    public final synchronized
    ClassLoader addResource( final CharArrayReference identifier, final CharArrayReference resourceURI )
        throws TLException
    {
        assert identifier != null : "ExtendedClassLoader::addResource(): identifier is null.";
        assert resourceURI != null : "ExtendedClassLoader::addResource(): resourceURI is null.";

        // Creates the loader for this identifier on first use, so several resources under one
        // identifier share one loader.
        final LocalClassLoader classLoader = getClassLoader( identifier, true );

        // The unique id is the current count, so a resource placed into a reused slot can share an
        // id with an earlier one.
        final ClassResource resource = new ClassResource( m_count, identifier, resourceURI );
        boolean             added    = false;

        // The loop does not stop at the first free slot: every null slot below m_count is filled
        // with this same resource.
        for( int i = 0; i < m_count; i ++ )
        {
            if( m_resources[ i ] == null )
            {
                m_resources[ i ] = resource;
                added = true;
            }
        }

        if( !added )
        {
            // The array grows only when it is full.
            if( m_resources.length == m_count )
            {
                final ClassResource[] resources = new ClassResource[( m_count + ALLOCATION_BLOCK_SIZE )];

                System.arraycopy( m_resources, 0, resources, 0, m_count );
                m_resources = resources;
            }

            m_resources[ m_count ] = resource;
            m_count += 1;
        }

        // The resource is registered with the loader whatever slot it took in the array.
        classLoader.add( resource );
        return classLoader;
    }


    /**
     * Drops the local class loader and all resources registered under the given identifier.
     */
    public final synchronized
    void removeResources( final CharArrayReference identifier )
    {
        assert identifier != null : "ExtendedClassLoader::addResource(): identifier is null.";

        // Removing the loader from the map means findClass no longer searches it. Classes it has
        // already defined remain reachable through existing references.
        m_localLoaders.remove( identifier );

        for( int i = 0; i < m_count; i++ )
        {
            if( m_resources[ i ] == null )
                continue;

            // Matching resources are cleared, but m_count is not lowered; the empty slots are
            // reused by the next addResource.
            if( m_resources[ i ].getIdentifier().equals( identifier ))
                m_resources[ i ] = null;
        }
    }


    public final
    LocalClassLoader getClassLoader( final CharArrayReference identifier )
    {
        // Returns null if no loader has been registered for the identifier.
        return getClassLoader( identifier, false );
    }


    private static
    LocalClassLoader toLocalClassLoader( final ClassLoader classLoader )
    {
        // A null loader passes through the cast branch and comes back as null.
        return (IS_VERBOSE_MODE && (classLoader != null))
                ? ((DebugClassLoader) classLoader).getClassLoader()
                : (LocalClassLoader) classLoader;
    }


    private
    LocalClassLoader getClassLoader( final CharArrayReference identifier, final boolean forceCreate )
    {
        assert identifier != null : "ExtendedClassLoader::getClassLoader(): identifier is null.";

        ClassLoader classLoader = m_localLoaders.get( identifier );

        if(( classLoader == null ) && forceCreate )
        {
            // Each local loader delegates to this loader and receives the shared LOCAL_CLASSES
            // set.
            classLoader = new LocalClassLoader( this, LOCAL_CLASSES );

            if( IS_VERBOSE_MODE )
                classLoader = new DebugClassLoader( (LocalClassLoader) classLoader );

            // The key is stored as a copy, so later changes to the caller's identifier cannot
            // corrupt the map key.
            m_localLoaders.put( identifier.copy( true ), classLoader );
        }

        return toLocalClassLoader( classLoader );
    }
}
