/*
 * Exposes the query runtime and expression text of a call, plus a release hook.
 */
package com.drabenix.xquery.module.builtin;

import com.drabenix.xquery.QueryRuntime;

public interface CallState {
    QueryRuntime getQueryRuntime();

    String getExpression();

    void release();
}
