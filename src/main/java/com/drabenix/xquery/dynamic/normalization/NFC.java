/*
 * Singleton normalizer that converts an XSString's text to Unicode Normalization Form C using
 * java.text.Normalizer, then attaches the normalized string to a caller-supplied result value.
 */
package com.drabenix.xquery.dynamic.normalization;

import com.drabenix.xml.types.XSString;

public class NFC extends UnicodeNormalization {
    
    static private final NFC INSTANCE = new NFC();

    private NFC() {
            // prevent external constructor
    }


    public String getName() {
        return "NFC";
    }


    public void normalize(XSString value, XSString result) {
        result.attach(java.text.Normalizer.normalize(value.toString(), java.text.Normalizer.Form.NFC));
    }



    static public NFC getInstance() {
        return INSTANCE;
    }
}
