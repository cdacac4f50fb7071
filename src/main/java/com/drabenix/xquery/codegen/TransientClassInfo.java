package com.drabenix.xquery.codegen;

/**
 * An instance of this class denotes transient class information
 * used in the generated code, created with index <code>-1</code>.
 */
public final class TransientClassInfo extends ClassInfo {
    /**
     * Creates a transient class info entry.
     *
     * @param fetchClass
     *     The actual class of the type to represent through this class.
     */
    public TransientClassInfo(Class fetchClass) {
        // -1 is passed as the index so that this entry has no fixed index.
        super(-1, fetchClass);
    }
}
