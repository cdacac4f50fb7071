/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.drabenix.xquery.dynamic;

class UntypedDistinctFilterClosure {}
