/*
 * Provider that also reports its item count and returns each value by ordinal.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.xml.types.TypedValue;

public interface ConstantProvider extends Provider
{
    public int getCount();
    
    public TypedValue getValue
        ( int ordinal
        );
}
