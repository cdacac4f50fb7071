package com.drabenix.xquery.io.pushdown;

/**
 * Marker for inputs that can be reordered.
 *
 * -------------------------------------------------------------- */
public interface Reorderable {
}
