package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.common.QueryEnvironment;

/**
 * <p>Versioned types that support the call back <code>verify</code> should
 * implement this interface.</p>
 */

public interface Versioned {
    /**
     * Class descriptor for Versioned.
     */
    public static final ClassInfo CLASS = new ClassInfo(Versioned.class);

    /**
     * Called back to check the object against the given query environment.
     */
    boolean verify(QueryEnvironment queryEnvironment) throws TLException;
}
