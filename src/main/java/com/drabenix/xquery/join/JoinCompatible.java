package com.drabenix.xquery.join;

import com.drabenix.error.TLException;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;

/**
 * A queriable source that can take part in join processing.
 */
public interface JoinCompatible extends Queriable {
    /**
     * Class descriptor used by generated code. The MethodInfo constants below refer to it.
     */
    ClassInfo CLASS = new ClassInfo(JoinCompatible.class);

// +-----------------------+-----------------------------------------------

    //
    // Instance methods
    //

// +-----------------------+-----------------------------------------------

    /**
     * Determines if that object is join compatible with this object.
     *
     * @param that          A JoinCompatible object.
     * @return              Whether or not that object is join compatible
     *                      with this object.
     */
    boolean isCompatible(JoinCompatible that);

    /**
     * Joins the sequence of names as a document.
     *
     * @param names         The input sequence.
     * @see QueryRuntime
     * @see LoadOptions
     * @throws TLException  If the join fails.
     */
    InputSequence joinDocument(InputSequence names, QueryRuntime queryRuntime,
                               LoadOptions options) throws TLException;

    /**
     * Joins the sequence of names as a collection.
     *
     * @param names         The input sequence.
     * @see QueryRuntime
     * @see LoadOptions
     * @throws TLException  If the join fails.
     */
    InputSequence joinCollection(InputSequence names, QueryRuntime queryRuntime,
                               LoadOptions options) throws TLException;

// +-----------------------+-----------------------------------------------

    //
    // Static members
    //

// +-----------------------+-----------------------------------------------

    MethodInfo JOIN_DOCUMENT = new MethodInfo(CLASS, "joinDocument",
        new Class[] { InputSequence.class, QueryRuntime.class, LoadOptions.class },
        InputSequence.class
    );
    /**
     * The parameter classes and return type here must match the joinCollection declaration
     * exactly. The same holds for JOIN_DOCUMENT and joinDocument; otherwise the generated call
     * will not resolve.
     */
    MethodInfo JOIN_COLLECTION = new MethodInfo(CLASS, "joinCollection",
        new Class[] { InputSequence.class, QueryRuntime.class, LoadOptions.class },
        InputSequence.class
    );
}
