package com.drabenix.error.xq;

import com.drabenix.error.XqRuntimeException;

/**
 * Thin runtime wrapper that passes the error code and XQuery code through unchanged to XqRuntimeException.
 */
public class ModuleRuntimeException extends XqRuntimeException {

    public ModuleRuntimeException(String code, String xqCode) {
        super(code, xqCode);
    }

    public ModuleRuntimeException(String code, String xqCode, Throwable t) {
        super(code, xqCode, t);
    }
}
