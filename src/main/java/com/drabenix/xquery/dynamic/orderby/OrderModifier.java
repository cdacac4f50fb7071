package com.drabenix.xquery.dynamic.orderby;

/**
 * A OrderModifier.
 */
public interface OrderModifier {
    /**
     * These are bit flags combined in one short. ASCENDING and DESCENDING are alternatives, as are
     * EMPTY_LEAST and EMPTY_GREATEST.
     */
    public static final short ASCENDING     = 0x0001; // bit value 0001
    public static final short DESCENDING    = 0x0002; // bit value 0010
    public static final short EMPTY_LEAST   = 0x0004; // bit value 0100
    public static final short EMPTY_GREATEST= 0x0008; // bit value 1000
    public static final short STABLE        = 0x0010; // bit value 10000
}
