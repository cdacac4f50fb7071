/*
 * Reports, under code xq-module-10002 with no XQuery error code, that a module reference inside a
 * XAR did not refer to a legal module. The module reference and XAR name are stored in that order
 * to fill {0} and {1}, through either the two-string constructor or setArguments.
 * getUnformatedMessage returns the template only for the exact key en_us.
 */
package com.drabenix.error.xq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XarMissingModuleException extends ModuleException {
    private static final Map<String, String> m_localeMap = new HashMap<String, String>();
    private Object[] m_arguments;
    private static final long serialVersionUID = -973916314L;

    static {
        m_localeMap.put("en_us", "The module reference [{0}] in the XAR [{1}] did not refer to a legal module.");
    }

    public XarMissingModuleException() {
        super("xq-module-10002", null, null);
    }

    public XarMissingModuleException(Throwable cause) {
        super("xq-module-10002", null, cause);
    }

    public XarMissingModuleException(String moduleReference, String xarName) {
        super("xq-module-10002", null, null);

        m_arguments = new Object[] { moduleReference, xarName };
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

    public void setArguments(String moduleReference, String xarName) {
        List arguments = new ArrayList();

        // The add order fixes the indices: the reference goes to {0} and the XAR name to {1}.
        arguments.add(moduleReference);
        arguments.add(xarName);
        m_arguments = arguments.toArray();
    }

    public Object[] getArguments() {
        return m_arguments;
    }
}
