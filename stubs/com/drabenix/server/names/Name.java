// Stand-in for the database server's entry name (host program, not available here).
package com.drabenix.server.names;

/**
 * The display name an id may carry; the stand-in knows only "no name".
 */
public final class Name
{
    /**
     * The name of an id that has none.
     */
    public static final Name NO_NAME = new Name();

    private Name()
    {
    }
}
