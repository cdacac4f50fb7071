package com.drabenix.xquery.update;

import com.drabenix.util.SparseArray;

/**
 * This class contains stateless information about the internal
 * execution model of XQuery update actions, such as operation types.
 *
 */
public final class XQueryUpdate {
    /**Action numbers for updates.
     */
    public static final int INSERT_AFTER = 0;
    /**
     * These values must stay contiguous from INSERT_AFTER to LOCK, because isLegalUpdateType
     * checks only that range.
     */
    public static final int INSERT_BEFORE = 1;
    public static final int INSERT_CHILD_AS_FIRST = 2;
    public static final int INSERT_CHILD_AS_LAST = 3;
    public static final int DELETE = 4;
    public static final int REPLACE = 5;
    public static final int REPLACE_VALUE = 6;
    public static final int RENAME = 7;
    public static final int LOCK = 8;

    /**Map for action names.*/
    private static final SparseArray NAMES = new SparseArray();

    /**Populate the name map.*/
    static {
        NAMES.set(INSERT_AFTER, "INSERT_AFTER");
        NAMES.set(INSERT_BEFORE, "INSERT_BEFORE");
        NAMES.set(INSERT_CHILD_AS_FIRST, "INSERT_CHILD_AS_FIRST");
        NAMES.set(INSERT_CHILD_AS_LAST, "INSERT_CHILD_AS_LAST");
        NAMES.set(DELETE, "DELETE");
        NAMES.set(REPLACE, "REPLACE");
        NAMES.set(REPLACE_VALUE, "REPLACE_VALUE");
        NAMES.set(RENAME, "RENAME");
        NAMES.set(LOCK, "LOCK");
    }

    /**Returns true if the type is legal.*/
    public static boolean isLegalUpdateType(int type) {
        // Only 0 to 8 are legal, so the -1 that UpdateParameters uses for an unset operation is
        // rejected.
        return type >= INSERT_AFTER && type <= LOCK;
    }

    /**Returns the name of an action.*/
    public static String getName(int operation) {
        // Looks up the name in a sparse map, so a code outside the defined values has no entry of
        // its own.
        return (String)NAMES.elementAt(operation);
    }

    /**Prevent creation of this utility class.*/
    private XQueryUpdate() {
    }
}
