package com.drabenix.xquery.join.hash;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.framework.shared.IndexStructure;
import com.drabenix.xquery.io.InputSequence;

/**
 * An interface for an index used in a hash join.
 */
public interface HashJoin extends IndexStructure {
    /** Constant class description used for code generation. */
    public static final ClassInfo CLASS = new ClassInfo(HashJoin.class);

// +-------------------+-------------------------------------------------+---

    //
    // Instance methods
    //

// +-------------------+-------------------------------------------------+---

    /**
     * Initializes this hashJoinTable.
     * @param isShared      Flag indicating whether this hashJoinTable will
     *                      be shared among threads.
     * @param identity      The identifier name associated with this
     *                      hash join table.
     * @param upperBound    The upper bound ordinal path that designates
     *                      the hashJoin subtree being mapped into.
     * @param path          The ordinal path that designates the
     *                      hashJoin key being mapped in.
     */
    public abstract void initialize(boolean isShared, String identity,
        String upperBound, String path, QueryRuntime queryRuntime);


    /**
     * Opens a new cursor on this hash join index.
     * @return a properly associated cursor.
     * @throws TLException  If the cursor cannot be opened.
     */
    public abstract HashCursor openCursor(boolean identity, String upperBound, InputSequence context)
                                            throws TLException;


    /**
     * Maps an entry into this hash join index, keyed on typedValue.
     *
     * @param context       The context node of the hash join.
     * @param typedValue    The typedValue join key into the hash join index.
     * @throws TLException  If mapping fails.
     */
    public abstract void map(InputSequence context, TypedValue typedValue)
                                                        throws TLException;


    /**
     * Matches entry(s) that have the same join key into this hash join index.
     * @param cursor        The hash join index cursor.
     * @param typedValue    The typedValue join key into the hash join index.
     * @return the match count.
     * @throws TLException  If matching fails.
     */
    public abstract int match(HashCursor cursor, TypedValue typedValue) throws TLException;


    /**
     * Marks a position in the match sequence of this hash join index.
     * @param cursor        The hash join index cursor.
     * @throws TLException  If marking fails.
     */
    public abstract void mark(HashCursor cursor) throws TLException;


    /**
     * Closes this hash join index. Releases all data held by this index; this
     * data cannot be recovered upon release.
     */
    public abstract void close();


    /**
     * Returns the actual hash join index behind this one.
     * @return the actual hash join index.
     */
    public abstract HashJoin getActual();


    /**
     * Returns the identifier name associated with this hash join index.
     * @return the identifier name associated with this hash join index.
     */
    public abstract String getIdentity();


    /**
     * Returns a profiling version of this hash join index.
     * @param queryRuntime  The currently executing queryRuntime.
     * @return the profiling hash join index.
     */
    public abstract HashJoin profile(QueryRuntime queryRuntime);


    /**
     * A phase operator dependent method signaling the beginning of the
     * mapping stage of the hash join.
     */
    public abstract void beginMapping();


    /**
     * A phase operator dependent method signaling the end of the
     * mapping stage of the hash join.
     */
    public abstract void endMapping();


    /**
     * Matches entry(s) that have the same join key into this hash join index.
     *
     * @param properties    The hash properties.
     * @param cursor        The hash join index cursor.
     * @param typedValue    The typedValue join key into the hash join index.
     * @return the match count.
     * @throws TLException  If matching fails.
     */
    public abstract int match(HashProperties properties, HashCursor cursor, TypedValue typedValue) throws TLException;


    /**
     * Returns whether or not this hash join index is shared by multiple
     * threads.
     * @return whether this hash join index is shared by multiple threads.
     */
    public abstract boolean isShared();

// +-------------------+-------------------------------------------------+---

    //
    // Static members
    //

// +-------------------+-------------------------------------------------+---

    /// Method descriptor for use in constructing HashJoin code.
    public static final MethodInfo INITIALIZE = new MethodInfo(CLASS, "initialize",
        new Class[] { boolean.class, String.class, String.class, String.class, QueryRuntime.class }, void.class);


    /// Method descriptor for use in constructing HashJoin code.
    public static final MethodInfo OPEN_CURSOR = new MethodInfo(CLASS, "openCursor",
        new Class[] { boolean.class, String.class, InputSequence.class }, HashCursor.class);


    /// Method descriptor for use in constructing HashJoin code.
    public static final MethodInfo MAP = new MethodInfo(CLASS, "map",
        new Class[] { InputSequence.class, TypedValue.class }, void.class);


    /// Method descriptor for use in constructing HashJoin code.
    public static final MethodInfo MATCH = new MethodInfo(CLASS, "match",
        new Class[] { HashCursor.class, TypedValue.class }, int.class);


    /// Method descriptor for use in constructing HashJoin code.
    public static final MethodInfo MARK = new MethodInfo(CLASS, "mark",
        HashCursor.class, void.class);


    /// Method descriptor for use in constructing HashJoin code.
    public static final MethodInfo CLOSE = new MethodInfo(CLASS, "close", void.class);


    /// Method descriptor for use in constructing HashJoin code.
    public static final MethodInfo PROFILE = new MethodInfo(CLASS, "profile",
        QueryRuntime.class, HashJoin.class);


    /// Method descriptor for use in constructing HashJoin code.
    public static final MethodInfo BEGIN_MAPPING = new MethodInfo(CLASS, "beginMapping", void.class);


    /// Method descriptor for use in constructing HashJoin code.
    public static final MethodInfo END_MAPPING = new MethodInfo(CLASS, "endMapping", void.class);


    /// Method descriptor for use in constructing HashJoin code.
    public static final MethodInfo GET_ACTUAL = new MethodInfo(CLASS,
        "getActual", HashJoin.class);
}
