/*
 * Declares an empty class with no members.
 */
package com.drabenix.xquery.compile.functions.extended;

public class TIGSerialize {
}
