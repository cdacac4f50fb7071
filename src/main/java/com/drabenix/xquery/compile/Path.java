package com.drabenix.xquery.compile;

/**
 * This interface allows visitors to retrieve the
 * base expression of any path expression node
 */

public interface Path
{
    /**
     * Return an expression that describes the base of this path expression
     *
     * @return the base expression of this path
     */
    Sequence getBase();
}
