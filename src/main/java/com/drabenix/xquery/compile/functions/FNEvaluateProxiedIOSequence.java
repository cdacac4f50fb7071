/*
 * Acts as the proxied input/output sequence behind a nested query evaluation, with every setup
 * call forwarded to a FNEvaluateOutputSequenceProvider. Generated code creates it through
 * newInstance and then reaches init, the two bind overloads, bindQuery and setProcessingMode
 * through the MethodInfo descriptors below. Each of those casts the inherited
 * m_outputSequenceProvider to FNEvaluateOutputSequenceProvider, so an instance built directly with
 * any other provider fails there with a ClassCastException. The shared m_mode field decides two
 * things: whether start hands this sequence to the provider, and whether getConsumerSequence
 * returns a filtered view.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.io.verify.OutputSequenceFilter;

public class FNEvaluateProxiedIOSequence extends ProxiedIOSequence {
    /**
     * CLASS is the descriptor the MethodInfo entries below hang off; each entry pairs a public
     * method name with its parameter classes and return class.
     */
    public static final ClassInfo CLASS = new ClassInfo(FNEvaluateProxiedIOSequence.class);
    public static final MethodInfo NEW_INSTANCE = new MethodInfo(CLASS, "newInstance", DynamicContext.class, FNEvaluateProxiedIOSequence.class);
    public static final MethodInfo INIT = new MethodInfo(CLASS,"init", void.class);
    /**
     * BIND_SEQUENCE and BIND_VALUE share the name bind, so their parameter class arrays are the
     * only thing telling the two overloads apart.
     */
    public static final MethodInfo BIND_SEQUENCE = new MethodInfo
        (CLASS, "bind", new Class[] {InputSequence.class, boolean.class, boolean.class}, void.class);
    public static final MethodInfo BIND_VALUE = new MethodInfo (CLASS, "bind", new Class[] { TypedValue.class, boolean.class }, void.class);
    public static final MethodInfo BIND_QUERY = new MethodInfo(CLASS, "bindQuery", TypedValue.class, void.class);
    public static final MethodInfo SET_PROCESSING_MODE = new MethodInfo(CLASS, "setProcessingMode", XSBoolean.class, void.class);

    /**
     * Used only in mode 0, and created once per instance; getConsumerSequence points it at this
     * sequence on each call.
     */
    private final OutputSequenceFilter m_outputSequenceFilter;
    
    public FNEvaluateProxiedIOSequence (QueryRuntime queryRuntime, OutputSequenceProvider outputSequenceProvider,
        GenericSchemaDefinition typeSubstitutionMap) {
        super (queryRuntime, outputSequenceProvider, typeSubstitutionMap);
        // 2: nested query mode
        m_mode = 2;
        
        // Because of this override, wrapping the sequence in the filter does not pass completion
        // through the filter itself.
        m_outputSequenceFilter = new OutputSequenceFilter () {
            public final void setComplete () {
                //don't call on the filter
            }
        };
    }

    /**
     * In mode 2 the current proxy is terminated after the superclass start, and then the provider
     * is asked to supply output into this sequence; in mode 0 only the superclass start runs.
     */
    public void start() throws TLException {
        super.start ();
        if (m_mode == 2) {
            terminateCurrentProxy();
            m_outputSequenceProvider.provide(m_queryRuntime, this);
        }
    }
    /**
     * In mode 2 the consumer is this sequence itself, while in mode 0 it is the filter bound to
     * this sequence.
     */
    protected OutputSequence getConsumerSequence() {
        // 0: value mode
        return (m_mode == 0 ) ? m_outputSequenceFilter.setOutputSequence(this) : this;
    }
    
    /**
     * The dynamic context serves both as the query runtime and as the source of the type
     * substitution map, taken from its virtual definition.
     */
    public static FNEvaluateProxiedIOSequence newInstance (DynamicContext dynamicContext) {
        return new FNEvaluateProxiedIOSequence (dynamicContext, new FNEvaluateOutputSequenceProvider(),
            dynamicContext.getVirtualDefinition () );
    }

    public void init () {
        ( ( FNEvaluateOutputSequenceProvider ) m_outputSequenceProvider ).init();
    }

    public void bind (InputSequence inputSequence, boolean elementContent, boolean xsiType) throws TLException {
        ( ( FNEvaluateOutputSequenceProvider ) m_outputSequenceProvider ).bindSequence(inputSequence,elementContent,xsiType);
    }

    public void bind (TypedValue typedValue, boolean xsiType) throws TLException {
        ( ( FNEvaluateOutputSequenceProvider ) m_outputSequenceProvider ).bindValue(typedValue,xsiType);
    }

    public void bindQuery (TypedValue xqueryValue) throws TLException {
        ( ( FNEvaluateOutputSequenceProvider ) m_outputSequenceProvider ).bindQuery(xqueryValue);
    }

    /**
     * Replaces the default mode 2 set by the constructor, so it has to run before start for start
     * to see the new mode. For example, true keeps mode 2 and false selects mode 0. A null
     * argument throws NullPointerException.
     */
    public final void setProcessingMode (XSBoolean isProcessingVirtualDefinition) {
        m_mode = isProcessingVirtualDefinition.getBooleanValue() ? 2 : 0;
    }
}
