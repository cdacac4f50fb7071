/*
 * Wraps a DIME type name format code from 0 to 4, with a shared constant for each code and a get
 * factory for decoded header values. Equality and hashing compare only the code, so an instance
 * from get equals the matching constant.
 */
package com.drabenix.xquery.webservices.dime;

/**
 * DIME header type name formats
 */
public class TypeNameFormat {

    public static final TypeNameFormat UNCHANGED    = new TypeNameFormat(0);
    public static final TypeNameFormat MEDIA_TYPE   = new TypeNameFormat(1);
    public static final TypeNameFormat ABSOLUTE_URI = new TypeNameFormat(2);
    public static final TypeNameFormat UNKNOWN      = new TypeNameFormat(3);
    public static final TypeNameFormat NONE         = new TypeNameFormat(4);

    private int v; // value

    //==============================================================================================
    // constructor
    //==============================================================================================

    private TypeNameFormat(int value) {
        v = value;
    }


    //==============================================================================================
    // methods
    //==============================================================================================

    public static TypeNameFormat get(int value) {
        assert value <= 4 && value >= 0 : "TypeNameFormat::get(): invalid value.";

        // Returns a new instance rather than the matching constant, so callers must compare with
        // equals, not ==.
        return new TypeNameFormat(value);
    }

    public boolean isUnchanged() {
        return v == 0;
    }

    public boolean isMediaType() {
        return v == 1;
    }

    public boolean isAbsoluteURI() {
        return v == 2;
    }

    public boolean isUnknown() {
        return v == 3;
    }

    public boolean isNone() {
        return v == 4;
    }

    @Override
    public boolean equals(Object other) {
        // Compares codes only; for example get(2) equals ABSOLUTE_URI.
        return (other instanceof TypeNameFormat && ((TypeNameFormat) other).v == v);
    }

    @Override
    public int hashCode() {
        return v;
    }

    public int getIntValue() {
        return v;
    }

    @Override
    public String toString() {
        switch (v) {
            case 0:  return "unchanged";
            case 1:  return "media-type";
            case 2:  return "absolute-uri";
            case 3:  return "unknown";
            case 4:  return "none";
        }

        // Reached only for a code outside 0 to 4, which get lets through when its assertion is
        // disabled.
        return "";
    }

}
