package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xquery.metadata.NodeLocation;

/**
 * Simple model for LocationModel implementation
 */
public interface LocationModel
{
    /**
     * Retrieve the next location metadata item.
     *
     * @return next location metadata or null if nothing remains
     */
    NodeLocation next() throws TLException;

    /**
     * Reset to the begining of the location data
     */
    void reset() throws TLException;

    /**
     * Retrieve a cookie, or some other arbitrary value allowing the streaming process to detect changes in the
     * LocationModel. This value should change each time more data is available.
     * <p/>
     * This value may be zero if no such feature is used.
     *
     * @return arbitrary value that will change each time new location data is available.
     */
    long getTimestamp();

    /**
     * Retreive an ID of the LocationModel
     * @return an id value of the instance.
     */
    int getId();
}
