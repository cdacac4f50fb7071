/*
 * Offers one shared instance through getInstance(), and the private constructor stops any other
 * instance from being made.
 */
package com.drabenix.xml.parser.semtex;

import com.drabenix.xml.io.AbstractOutputSequence;

/**
 * An output sequence that discards every event.
 */
public final class NullOutputSequence extends AbstractOutputSequence
{
    /**
     * Created when the class is initialized, so getInstance() needs no locking.
     */
    private static final NullOutputSequence INSTANCE = new NullOutputSequence();

    private NullOutputSequence()
    {
    }

    public static NullOutputSequence getInstance()
    {
        return INSTANCE;
    }
}
