package com.drabenix.xml.io;

/**
 * A node output sequence that ignores every event it does not override.
 */
public abstract class AbstractNodeOutputSequence extends AbstractOutputSequence implements NodeOutputSequence
{
}
