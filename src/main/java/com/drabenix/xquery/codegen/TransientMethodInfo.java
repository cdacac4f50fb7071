package com.drabenix.xquery.codegen;

/**
 * An instance of this class denotes transient method information
 * used in the generated code, created with index <code>-1</code>.
 */
public final class TransientMethodInfo extends MethodInfo {
    /**
     * Creates a transient method entry.
     *
     * @param classInfo
     *     The class information of the type that declares this method.
     * @param name
     *     The name of this method.
     * @param arguments
     *     The classes of the arguments of this method.
     * @param returnInfo
     *     The class of the return value of this method.
     */
    public TransientMethodInfo(ClassInfo classInfo, CharSequence name,
                               Class[] arguments, Class returnInfo) {
        // Like TransientClassInfo, this passes -1 as the index; all other arguments are forwarded
        // unchanged.
        super(-1, classInfo, name, arguments, returnInfo);
    }
}
