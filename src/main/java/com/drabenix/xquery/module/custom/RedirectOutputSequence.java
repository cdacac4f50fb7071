package com.drabenix.xquery.module.custom;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * Interface that defines the "redirect" method required for a custom function
 * to use the redirect mechanism.
 *
 */
public interface RedirectOutputSequence extends OutputSequence {
    /**
     * Code-generation descriptors used to emit calls to target() on this interface.
     */
    public static final ClassInfo CLASS = new ClassInfo(RedirectOutputSequence.class);
    
    /**
     * The method used to do the redirect to the given OutputSequence passed in
     * the first argument. 
     */
    public static final MethodInfo TARGET =
        new MethodInfo(CLASS, "target", new Class[] { OutputSequence.class, int.class }, void.class);

    /**
     * Begin the redirect of the output pass in the first argument on the context
     * passed in the second argument.
     *
     * @param output OutputSequence to receive the output of this function
     * @param context the context at the point of invocation to this function
     * @throws TLException
     */
    public void target(OutputSequence output, int context) throws TLException;
}
