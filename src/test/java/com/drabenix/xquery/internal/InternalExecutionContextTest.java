/*
 * Checks where an option value comes from. A value in the caller's own context comes first, then a
 * process-wide value set through the static overrideGlobalOption, then the default passed to the
 * getter. A boolean option whose text is not a boolean falls back to the default.
 */
package com.drabenix.xquery.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.StandaloneExecutionContext;
import com.drabenix.xquery.functions.FunctionRegistry;

import org.junit.jupiter.api.Test;

class InternalExecutionContextTest {

    private static final QName DIGITS = XQueryOptions.SIGNIFICANT_DIGITS;

    @Test
    void theCallersOptionWinsOverTheGlobalDefaultWhichWinsOverTheCodeDefault() {
        final InternalExecutionContext plain = new InternalExecutionContext(new FunctionRegistry(), new StandaloneExecutionContext());
        // The anonymous context answers DIGITS itself and passes every other name on to the
        // standalone context.
        final InternalExecutionContext own = new InternalExecutionContext(new FunctionRegistry(), new StandaloneExecutionContext() {
            @Override
            public CharArrayReference getOption(QName name) {
                return name.equals(DIGITS) ? new CharString("7") : super.getOption(name);
            }
        });
        try {
            InternalExecutionContext.overrideGlobalOption(DIGITS, new CharString("12"));
            // plain's context has no DIGITS value, so the global 12 beats the default 10. own's 7
            // is used even while a global value is set.
            assertEquals(12, XQueryOptions.getIntOption(plain, DIGITS, 10));
            assertEquals(7, XQueryOptions.getIntOption(own, DIGITS, 10));
            // Passing null clears the override, so plain drops to the code default 10.
            InternalExecutionContext.overrideGlobalOption(DIGITS, null);
            assertEquals(10, XQueryOptions.getIntOption(plain, DIGITS, 10));
        } finally {
            // The override is static, so it is cleared here as well, or a failed assertion would
            // leave it set for every later test in the same JVM.
            InternalExecutionContext.overrideGlobalOption(DIGITS, null);
        }
    }

    @Test
    void anUnparsableBooleanOptionFallsBackToTheDefault() {
        // The lambda answers every option name with the text "maybe", which is neither true nor
        // false, so the default false comes back.
        assertFalse(XQueryOptions.getBooleanOption(name -> new CharString("maybe"), XQueryOptions.PUSHDOWN_ENABLED, false));
    }
}
