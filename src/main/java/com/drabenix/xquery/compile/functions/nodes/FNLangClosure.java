/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.drabenix.xquery.compile.functions.nodes;

class FNLangClosure
{
}
