/*
 * Declares an empty package-private class with no fields, methods or behaviour.
 */
package com.drabenix.xquery.io.filter;

class FilteredInputSequenceClosure {}
