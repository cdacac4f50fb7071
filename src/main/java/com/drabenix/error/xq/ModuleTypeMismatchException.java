/*
 * Reports XQuery static error XQST0036, under code xq-module-00010, when schema types used in a
 * module's parameter and return types were not also imported by the caller. The message template
 * has no placeholders, so setArguments takes no input and stores an empty array.
 */
package com.drabenix.error.xq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleTypeMismatchException extends ModuleException {
    private static final Map<String, String> m_localeMap = new HashMap<String, String>();
    private Object[] m_arguments;
    private static final long serialVersionUID = -974839806L;

    
    static {
        m_localeMap.put("en_us", "XQST0036:The in-scope schema types defined in the return types and parameters of a module were not also imported into the caller importing the module.");
    }

    public ModuleTypeMismatchException() {
        super("xq-module-00010", "XQST0036", null);
    }

    public ModuleTypeMismatchException(Throwable cause) {
        super("xq-module-00010", "XQST0036", cause);
    }

    public String getUnformatedMessage(String locale) {
        return m_localeMap.get(locale);
    }

    public boolean isInternationalizable() {
        return true;
    }

    public boolean isUserFacing() {
        if (userFacingHasBeenDisabled()) {
            return false;
        }

        return true;
    }

    public void setArguments() {
        List arguments = new ArrayList();
        // Leaves an array of length zero, which differs from the null that getArguments returns
        // before this is called.
        m_arguments = arguments.toArray();
    }

    public Object[] getArguments() {
        return m_arguments;
    }
}
