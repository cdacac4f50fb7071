/*
 * Declares the compile, kind-test and declaration-order contract shared by prolog entries.
 */
package com.drabenix.xquery.compile.prolog;

import com.drabenix.error.TLException;

public interface PrologItem
{
    public void compile() throws TLException;
    public boolean isVariable();
    public int getOrder();
}
