/*
 * Reports, under code xq-module-10003 with no XQuery error code, that an archive reference inside
 * a XAR did not point to a legal archive. Two arguments are kept in fixed order, the archive
 * reference and then the XAR name, matching {0} and {1} in the template. The two-string
 * constructor and setArguments build the same array.
 */
package com.drabenix.error.xq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XarMissingArchiveException extends ModuleException {
    private static final Map<String, String> m_localeMap = new HashMap<String, String>();
    private Object[] m_arguments;
    private static final long serialVersionUID = -973916313L;

    static {
        m_localeMap.put("en_us", "The archive reference [{0}] in the XAR [{1}] did not refer to a legal archive.");
    }

    public XarMissingArchiveException() {
        super("xq-module-10003", null, null);
    }

    public XarMissingArchiveException(Throwable cause) {
        super("xq-module-10003", null, cause);
    }

    public XarMissingArchiveException(String archiveReference, String xarName) {
        super("xq-module-10003", null, null);

        // Swapping these would print the XAR name where the archive reference belongs.
        m_arguments = new Object[] { archiveReference, xarName };
    }

    public String getUnformatedMessage(String locale) {
        return m_localeMap.get(locale);
    }

    public boolean isInternationalizable() {
        return true;
    }

    public boolean isUserFacing() {
        // Only the inherited switch can turn user-facing off.
        if (userFacingHasBeenDisabled()) {
            return false;
        }

        return true;
    }

    public void setArguments(String archiveReference, String xarName) {
        List arguments = new ArrayList();

        arguments.add(archiveReference);
        arguments.add(xarName);
        m_arguments = arguments.toArray();
    }

    public Object[] getArguments() {
        return m_arguments;
    }
}
