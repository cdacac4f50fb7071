/*
 * Built-in module bound to a fixed URI, with its declarations read from an XML resource beside
 * this class. Its static functions take module source text as an XSString, hand it to
 * XQueryModules to register or deregister, and return that call's result as an XSBoolean.
 */
package com.drabenix.xquery.module.builtin;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.module.InternalModule;
import com.drabenix.xquery.module.XQueryModules;

public final class InternalManagementFunctions extends InternalModule {
    private static final CharArrayReference MODULE_URI = new CharString("xquery:modules:internal:modulemgmt");
    /**
     * Created eagerly when the class loads, and shared by every caller.
     */
    private static final InternalManagementFunctions INSTANCE = new InternalManagementFunctions();

    private InternalManagementFunctions() {
        super(MODULE_URI, InternalManagementFunctions.class.getResourceAsStream("xquery_modules_internal_modulemgmt.xml"));
    }

    public static InternalManagementFunctions getInstance() {
        return INSTANCE;
    }

    /**
     * The source text itself, not a module URI, is what XQueryModules receives.
     */
    public static XSBoolean registerModule(XSString moduleSourceCode) {
        return XSBoolean.getBoolean(XQueryModules.register(moduleSourceCode.toString()));
    }

    public static XSBoolean deregisterModule(XSString moduleSourceCode) {
        return XSBoolean.getBoolean(XQueryModules.deregister(moduleSourceCode.toString()));
    }
}
