/*
 * Wraps a LocalClassLoader and prints each loadClass and findClass call to standard error with its
 * class name, and with the resolve flag where one is given. It then delegates to the wrapped
 * loader and returns that loader's result. getClassLoader exposes the wrapped loader so callers
 * can unwrap it.
 */
package com.drabenix.xquery.framework.classloader;

class DebugClassLoader
    extends ClassLoader
{
    private final LocalClassLoader  m_localClassLoader;


    DebugClassLoader( final LocalClassLoader classLoader )
    {
        m_localClassLoader = classLoader;
    }


    public final Class loadClass( final String className )
        throws ClassNotFoundException
    {
        System.err.println( "[CLASS-LOADER] - loadClass: " + className );
        return m_localClassLoader.loadClass( className );
    }


    protected synchronized Class loadClass( final String className, final boolean resolve )
        throws ClassNotFoundException
    {
        System.err.println( "[CLASS-LOADER] - loadClass: " + className + " (" + resolve + ")" );
        // The resolve flag is passed to the wrapped loader unchanged, so this loader does no
        // linking of its own.
        return m_localClassLoader.loadClass( className, resolve );
    }


    protected Class findClass( final String className )
        throws ClassNotFoundException
    {
        System.err.println( "[CLASS-LOADER] - findClass: " + className );
        return m_localClassLoader.findClass( className );
    }


    public final LocalClassLoader getClassLoader()
    {
        return m_localClassLoader;
    }
}
