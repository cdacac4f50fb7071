/*
 * Reports XQST0088, under code xq-module-00005, for a module import whose URI is zero length. No
 * placeholder appears in the template and no constructor sets arguments, so getArguments returns
 * null until setArguments stores an empty array.
 */
package com.drabenix.error.xq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleUriInvalidException extends ModuleException {
    private static final Map<String, String> m_localeMap = new HashMap<String, String>();
    private Object[] m_arguments;
    private static final long serialVersionUID = -974839832L;

    
    static {
        m_localeMap.put("en_us", "XQST0088:The URI specified in a module import was zero length.");
    }

    public ModuleUriInvalidException() {
        super("xq-module-00005", "XQST0088", null);
    }

    public ModuleUriInvalidException(Throwable cause) {
        super("xq-module-00005", "XQST0088", cause);
    }

    public String getUnformatedMessage(String locale) {
        // Only the exact key "en_us" is present, and other locale strings give null.
        return m_localeMap.get(locale);
    }

    public boolean isInternationalizable() {
        return true;
    }

    public boolean isUserFacing() {
        // When the inherited switch reports disabled, this returns false; otherwise the error is
        // user-facing.
        if (userFacingHasBeenDisabled()) {
            return false;
        }

        return true;
    }

    public void setArguments() {
        List arguments = new ArrayList();
        m_arguments = arguments.toArray();
    }

    public Object[] getArguments() {
        return m_arguments;
    }
}
