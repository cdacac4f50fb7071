package com.drabenix.xquery.plan.physical;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Registry of extensibility type numbers. Index 0 is always "built-in", and registered types get
 * 1, 2, 3 and so on.
 */
public final class ExtensibilityTypes {
    private static int counter = 0;

    /**
     * The master-list of registered extensibility types. Access is guarded
     * by the class lock.
     */
    private static final List TYPES = new ArrayList();

    static {
        TYPES.add("built-in");
    }

    private ExtensibilityTypes() {
    }

    /**
     * Produce a new extensibility type.
     *
     * @param clazz name that this type is associated with.
     * @return the number of the new type.
     */
    public synchronized static int newExtensibilityType(String clazz) {
        // Types are added only under the class lock, so counter always equals the last index in
        // TYPES.
        TYPES.add(++counter, clazz);
        return counter;
    }

    /**
     * Get the registered extensibility types.
     */
    public synchronized static Collection getExtensibilityTypes() {
        // Returns a copy, so callers never see or change the list under the lock.
        return new ArrayList(TYPES);
    }
}
