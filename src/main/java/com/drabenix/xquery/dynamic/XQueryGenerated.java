/*
 * Declares the lookups a query runtime offers beyond QueryRuntime. Most of them pick a QName,
 * queriable reference, dynamic queriable, queriable or external-variable binding by an int index.
 * The others map one QueryRuntime to another, to a proxy sequence, or to the query environment.
 * The static ClassInfo, VarReference and MethodInfo constants describe the interface and each of
 * its eight methods by name, parameter type and return type, so they must change together with the
 * declarations.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.binding.DynamicQueriable;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.common.QueriableReference;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.framework.ExternalVariableFactory;
import com.drabenix.xquery.io.ProxiedIOSequence;

public interface XQueryGenerated extends QueryRuntime
{
    QName                                 getQName(int index);
    QueriableReference                    getQueriableReference(int index);
    DynamicQueriable                      getDynamicQueriable(int index);
    /**
     * The only method here that declares TLException, so code calling getDynamicBinding must
     * handle it.
     */
    ExternalVariableFactory.ExternalVariableImpl getDynamicBinding(int index) throws TLException;
    /**
     * Takes a runtime and returns a runtime, unlike the index-based getters.
     */
    QueryRuntime                          getProgramQueryRuntime(QueryRuntime queryRuntime);
    Queriable                             getQueriable(int index);
    QueryEnvironment                      getQueryEnvironment();
    ProxiedIOSequence                     getProxy(QueryRuntime queryRuntime);

    public static final ClassInfo  CLASS
        = new ClassInfo(XQueryGenerated.class);

    /**
     * A variable reference whose type is this interface, built from CLASS.
     */
    public static final VarReference THIS
        = new VarReference(CLASS);

    /**
     * Each MethodInfo pairs a method name with its parameter type and its return type;
     * Integer.TYPE stands for the primitive int index.
     */
    public static final MethodInfo GET_QNAME
        = new MethodInfo(CLASS, "getQName", Integer.TYPE, QName.class);

    public static final MethodInfo GET_DYNAMIC_QUERIABLE
        = new MethodInfo(CLASS,
                         "getDynamicQueriable",
                         Integer.TYPE,
                         DynamicQueriable.class);

    public static final MethodInfo GET_QUERIABLE_REFERENCE
        = new MethodInfo(CLASS,
                         "getQueriableReference",
                         Integer.TYPE,
                         QueriableReference.class);

    public static final MethodInfo GET_DYNAMIC_BINDING
        = new MethodInfo(CLASS,
                         "getDynamicBinding",
                         Integer.TYPE,
                         ExternalVariableFactory.ExternalVariableImpl.class);

    /**
     * QueryRuntime is both the parameter type and the return type here.
     */
    public static final MethodInfo GET_PROGRAM_QUERY_RUNTIME
        = new MethodInfo(CLASS,
                         "getProgramQueryRuntime",
                         QueryRuntime.class,
                         QueryRuntime.class);

    public static final MethodInfo GET_QUERIABLE
        = new MethodInfo(CLASS,
                         "getQueriable",
                         Integer.TYPE,
                         Queriable.class);

    /**
     * Only the name and the return type are given, because getQueryEnvironment takes no
     * parameters.
     */
    public static final MethodInfo GET_QUERY_ENVIRONMENT
        = new MethodInfo(CLASS,
                         "getQueryEnvironment",
                         QueryEnvironment.class);

    /**
     * getProxy maps a QueryRuntime to a ProxiedIOSequence, matching its declaration above.
     */
    public static final MethodInfo GET_PROXY
        = new MethodInfo(CLASS, "getProxy",
                         QueryRuntime.class,
                         ProxiedIOSequence.class);
}//class XQueryGenerated
