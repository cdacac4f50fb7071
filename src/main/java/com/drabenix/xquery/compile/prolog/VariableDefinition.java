/*
 * Adapts a function definition to hold a global variable: a definition with no arguments whose
 * body is the bound sequence and whose return type is the declared type. It cannot be overloaded,
 * is never recursive, and yields a single generated method name per variable.
 */
package com.drabenix.xquery.compile.prolog;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryArtifact;
import com.drabenix.xquery.compile.ArgumentVariable;
import com.drabenix.xquery.compile.FunctionDefinition;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.SequenceType;

import java.util.ArrayList;

public class VariableDefinition
        extends FunctionDefinition
{
    public VariableDefinition(
        XQueryArtifact artifact,
        QName name,
        Sequence body,
        SequenceType returnType,
        int order)
                            throws TLException
    {
        // Passes an empty argument list, so the definition takes no parameters; setName then runs
        // with the same name once the superclass is built.
        super(artifact,
              name,
              new ArrayList(),
              body,
              returnType,
              true,
              true,
              order);

        setName(null, name);
    }

    @Override
    public void overload(SequenceType expectedReturnType,
                         ArgumentVariable[] args,
                         Sequence body)
                                        throws TLException
    {
        // Checked only when assertions are enabled; otherwise the call has no effect.
        assert(false):"Shouldn't try and overload a variable.";
    }

    @Override
    public boolean isRecursive(int callOrder)
    {
        // a global variable may never be recursive
        return false;
    }
    
    @Override
    protected String buildMethodName(QName name, int index, boolean dependsOnModally_)
    {
        // Index and flag are ignored, so each variable maps to one name; a name whose unique id
        // prints as 17 gives udf17_v.
        StringBuffer methodName = new StringBuffer("udf");
        methodName.append(name.getUniqueId());
        methodName.append('_');
        methodName.append('v');
        return methodName.toString();
    }
}
