/*
 * Joins OutputSequence and InputSequence into one type without adding members.
 */
package com.drabenix.xquery.io;

import com.drabenix.xml.io.OutputSequence;

public interface ProxySequence
extends OutputSequence, InputSequence
{

}
