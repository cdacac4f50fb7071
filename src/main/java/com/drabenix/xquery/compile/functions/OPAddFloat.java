/*
 * Holds one shared descriptor for float addition in the op namespace: a fixed qualified name, plus
 * Numerics and the member name "add" as the pair that computes the sum, an argument check and a
 * simplify step.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Numerics;

public class OPAddFloat 
{
    private final QName NAME = new QName(Namespaces.OP_URI, new CharString("AddFloat"));
    
    /**
     * Built while the class initializes; its instance initializer creates NAME, so every
     * getInstance call returns an object whose name is already set.
     */
    private static final OPAddFloat INSTANCE = new OPAddFloat();

    public static OPAddFloat getInstance()
    {
        return INSTANCE;
    }
    
    private OPAddFloat()
    {
    }
    
    public Class getImplementor()
    {
        return Numerics.class;
    }
    
    public String getImplementation()
    {
        return "add";
    }
    
    public QName getName()
    {
        return NAME;
    }
    
    /**
     * The body is empty, so any argument list passes and no TLException is raised.
     */
    public void validateArguments(ArgumentList requiredArgs) throws TLException
    {
    }
    

    public Sequence simplify(ArgumentList requiredArgs) throws TLException
    {
        return null;
    }
    
}// OPAddFloat
