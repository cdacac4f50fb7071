package com.drabenix.xquery.module.userdefined;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.XQueryModule;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * This is a subtype of UserDefinedModule.  It is a special instance that is used to track 
 * modules that are not yet in the repository during the compilation of another module.  
 * This is the case when a module is being developed and has import statements which refer 
 * to itself or another module in the same "package" which is not yet in the repository.  
 * Accordingly, we track these varieties to see if a future compilation of one of them 
 * will "fill in the implementation".
 * 
 */
public class TransientModule extends UserDefinedModule 
{
    /**
     * Locations collected while imports are still unresolved; a HashSet, so duplicate locations
     * are kept once.
     */
    private Set<CharArrayReference> m_possibleLocations;

    /**
     * Constructor
     */
    public TransientModule()
    {
        // A transient module has no definition of its own yet, so null is passed up.
        super(null);
        m_possibleLocations = new HashSet<CharArrayReference>();
    }
    

    public XQueryModule.Type getTypeOfModule()
    {
        return XQueryModule.Type.TRANSIENT_MODULE_TYPE;
    }

    /**
     * Adds another possible location that could be the future home of a 
     * dependent module that has been imported but not yet located
     * 
     * @param location
     */
    public void addPossibleLocation( CharArrayReference location )
    {
        m_possibleLocations.add( location );
    }

    /**
     * Adds another set of possible locations that could be the future 
     * home of the dependent modules that have been imported but not yet
     * located
     * 
     * @param c possibly null collection of locations
     */
    public void addPossibleLocations( Collection<CharArrayReference> c )
    {
        // A null collection is ignored instead of throwing.
        if( c != null )
            m_possibleLocations.addAll( c );
    }

    
    public Collection<CharArrayReference> getAllPossibleLocations()
    {
        // Returns the live internal set, so later additions show up in what callers hold and
        // callers' changes alter this module.
        return m_possibleLocations;
    }
}
