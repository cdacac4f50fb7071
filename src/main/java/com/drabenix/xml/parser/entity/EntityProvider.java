package com.drabenix.xml.parser.entity;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.parser.Entity;

/**
 * Finds entities by name.
 */
public interface EntityProvider
{
    /**
     * Returns the entity with the name, or null if there is none.
     *
     * @param isParameterEntity  True to look up a parameter entity, false a general one.
     */
    Entity retrieve(CharArrayReference name, boolean isParameterEntity);
}
