/*
 * Declares an empty class that holds no state and implements no interface.
 */
package com.drabenix.xquery.io.filter.mediator;

public class DynamicLoadMediator {
}
