package com.drabenix.xquery.framework.classloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Loads classes from the class resources (jar files or class directories, by URL) added under
 * one identifier of the {@link ExtendedClassLoader}. A class found in the resources is defined
 * here, except the shared classes named at construction, which, like every class the resources
 * lack, come from the loader that loaded the engine.
 */
class LocalClassLoader
    extends ClassLoader
{
    private final Set<String>          m_sharedClasses;
    private final List<ClassResource>  m_resources = new ArrayList<ClassResource>();
    private final ClassLoader          m_delegate;


    LocalClassLoader( final ClassLoader parent, final Set<String> sharedClasses )
    {
        super( parent );
        assert sharedClasses != null : "LocalClassLoader(): sharedClasses is null.";

        m_sharedClasses = sharedClasses;
        // The extended class loader searches its local loaders itself, so delegating to it would
        // come back here: ask its parent instead.
        m_delegate = parent.getParent();
    }


    final synchronized void add( final ClassResource resource )
    {
        m_resources.add( resource );
    }


    protected Class<?> loadClass( final String className, final boolean resolve )
        throws ClassNotFoundException
    {
        // A lock for each class name means concurrent requests define a class only once. Defining
        // the same class twice in one loader fails.
        synchronized( getClassLoadingLock( className ))
        {
            Class<?> result = findLoadedClass( className );

            // Classes under java. cannot be defined by an application loader, so they always come
            // from the delegate.
            if(( result == null ) && !m_sharedClasses.contains( className ) && !className.startsWith( "java." ))
            {
                try
                {
                    // A class the resources lack falls through to the delegate.
                    result = findClass( className );
                }
                catch( final ClassNotFoundException ex ) {}
            }

            if( result == null )
                result = Class.forName( className, false, m_delegate );

            if( resolve )
                resolveClass( result );

            return result;
        }
    }


    protected Class<?> findClass( final String className )
        throws ClassNotFoundException
    {
        final String path = className.replace( '.', '/' ) + ".class";

        // The search runs over a snapshot, so add() can proceed while a class is loading. The
        // first resource that holds the class wins, in the order the resources were added.
        for( final ClassResource resource : resources())
        {
            final byte[] data = read( resource.getURL().toString(), path );

            if( data != null )
                return defineClass( className, data, 0, data.length );
        }
        throw new ClassNotFoundException( className );
    }


    private synchronized ClassResource[] resources()
    {
        return m_resources.toArray( new ClassResource[ m_resources.size() ] );
    }


    /**
     * Reads the entry at path of the resource, or returns null when the resource lacks it.
     */
    private static byte[] read( final String resource, final String path )
    {
        try
        {
            // A jar or zip file is read through the jar: protocol. Any other URL is taken as a
            // directory and joined to the path with a single slash.
            final URL url = ( resource.endsWith( ".jar" ) || resource.endsWith( ".zip" ))
                    ? new URL( "jar:" + resource + "!/" + path )
                    : new URL( resource.endsWith( "/" ) ? resource + path : resource + "/" + path );

            try( final InputStream in = url.openStream() )
            {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo( out );
                return out.toByteArray();
            }
        }
        catch( final IOException ex )
        {
            // Any read failure counts as the entry being absent, so the next resource is tried.
            return null;
        }
    }
}
