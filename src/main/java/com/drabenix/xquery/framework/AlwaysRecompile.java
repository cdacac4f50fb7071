/*
 * A stateless singleton Versioned whose verify returns false for every environment, so a check
 * against it never succeeds.
 */
package com.drabenix.xquery.framework;

import com.drabenix.xquery.common.QueryEnvironment;

public final class AlwaysRecompile implements Versioned {

    public boolean verify(QueryEnvironment environment) {
        return false;
    }
    
    static private final AlwaysRecompile INSTANCE=new AlwaysRecompile();
    
    private AlwaysRecompile() {
        
    }

    public static AlwaysRecompile getInstance() {
        return INSTANCE;
    }

}
