package com.drabenix.xquery.serialize;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.OutputSequenceDecorator;
import com.drabenix.xquery.module.custom.RedirectOutputSequence;

/**
 * Base class for serializers.
 * 
 * A serializer receives XML or binary stream from a compiled stylesheet
 * application using the OutputSequence runtime interface and converts it into a
 * binary stream or result handler object. Serializers are intended to be
 * pluggable, the type of serializer to use for a given operation depends on a
 * content type of the right hand side operand.
 */
public abstract class Serializer extends OutputSequenceDecorator implements RedirectOutputSequence {
    /** Construct Serializer */
    protected Serializer() {
        // Until target is called, output goes to the null sequence and is discarded, with depth
        // delta 0.
        super(NullOutputSequence.getInstance(), 0);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.drabenix.xquery.module.custom.RedirectOutputSequence#target(com.drabenix.xml.io.OutputSequence, int)
     */
    public void target(OutputSequence targetSequence, int depthDelta)
            throws TLException {
        // The target and depth must be set before begin, since begin may write to the new target.
        setOutputSequence(targetSequence);
        setDepthDelta(depthDelta);
        begin();
    }

    /**
     * Configure a serializer's options. Concrete implementations should
     * overwrite this method if the serializer supports any options.
     * 
     * @param queryRuntime
     *                query runtime
     * @param optionName
     *                option name [QName]
     * @param optionValue
     *                option value [TypedValue]
     */
    public void setOption(QueryRuntime queryRuntime, QName optionName,
                                    TypedValue optionValue) throws TLException {
    }

    /**
     * Set the serializer's configuration to the default one provided by the Generic Serialization
     * framework.
     */
    public void useDefaultOptions() {}
    
    /**
     * Perform any necessary initialization when the serializer is targetted.
     * This is called after the target OutputSequence has been set.
     * @throws TLException indicates an initialization failure
     */
    protected void begin() throws TLException {}
}
