package com.drabenix.xquery.streaming;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.semantic.SemanticInfo;

/**
 * This class implements <code>ParserFactory</code> interface.
 * It simply provides default values for:
 * <ul> 
 * <li> detecting that a given content type models a concept
 * <li> whether a simple name is provided by the factory
 * <li> whether the factory can generate aggregating parsers
 * </ul>
 */
public abstract class AbstractParserFactory implements ParserFactory
{
    /**
     * Default for factories that do not model any concept; subclasses override when a semantic
     * description matches their content type.
     */
    public boolean modelsConcept(SemanticInfo semantic) 
    {
        return false;
    }

    /**
     * No simple name by default; the shared null reference is returned rather than null, so
     * callers need no null check.
     */
    public CharArrayReference simpleName(CharArrayReference contentType) 
    {
        return CharArrayReference.NULL_REFERENCE;
    }

    public boolean isAggregated()
    {
        return false;
    }
}
