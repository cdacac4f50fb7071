package com.drabenix.error.xq;

import com.drabenix.error.XqRuntimeException;

/**
 * Thin runtime wrapper that passes the code and message through unchanged to XqRuntimeException.
 */
public class ModuleRuntimeException extends XqRuntimeException {

    public ModuleRuntimeException(String code, String message) {
        super(code, message);
    }

    public ModuleRuntimeException(String code, String message, Throwable t) {
        super(code, message, t);
    }
}
