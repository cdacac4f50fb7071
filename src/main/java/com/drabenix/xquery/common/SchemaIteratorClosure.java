/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.drabenix.xquery.common;

class SchemaIteratorClosure {}
