/*
 * Package-private class that declares no fields or methods.
 */
package com.drabenix.xquery.optimizer.scheduling;

class RestrictionSetClosure
{

}
