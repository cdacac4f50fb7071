package com.drabenix.xquery.dynamic.normalization;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.deployment.SingletonDeploymentListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The base class for all Unicode Normalization implementations.
 */
public abstract class UnicodeNormalization  {

    /**
     * Maps each normalizer name to its instance. It is filled only from the deployment properties
     * in the static block below. Lookups use CharArrayReference keys, so they depend on
     * CharString's equals and hashCode matching those keys.
     */
    static private final Map<CharArrayReference, UnicodeNormalization>
        REGISTERED =
            new HashMap<CharArrayReference, UnicodeNormalization>();

    
    static {
        // Every property under the prefix must carry a UnicodeNormalization value. Any other value
        // fails the cast in onProperty with a ClassCastException during class initialisation.
        XQueryEngine.getDeploymentProperties(new
            SingletonDeploymentListener() {
                public String getPrefix() {
                    return "unicode.normalization.";
                }
    
                public void onProperty(String name, Object value) {
                    UnicodeNormalization instance = (UnicodeNormalization)
                        value;
    
                    // The key comes from getName(), not from the property name. If two instances
                    // report the same name, the later one replaces the earlier one.
                    CharString str = new CharString(instance.getName());
    
                    REGISTERED.put(str, instance);
                }
            }
        );
    }


    /**
     * Returns null when no normalizer with this name was registered.
     */
    public static UnicodeNormalization getInstance(CharArrayReference name) {
        return REGISTERED.get(name);
    }


    /**
     * Return the name of this normalizer.
     * <p>
     * @return
     *     the name of this normalizer
     */
    public abstract String getName();


    /**
     * Normalizes the specified value and sets the normalized value in the
     * result.
     * <p>
     * @param value
     *     the value to normalize
     *
     * @param result
     *     the normalized value
     */
    public abstract void normalize(XSString value, XSString result);

}
