/*
 * Declares an empty package-private class with no members.
 */
package com.drabenix.xquery.io;

class InputUtilityClosure
{
}
