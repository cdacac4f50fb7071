package com.drabenix.xquery.codegen;

import com.drabenix.util.CharArrayReference;

/**
 * Parses a debug string of option names separated by '|', such as: codetracing|linenumbers
 */
public final class DebugOptions {

    public enum Option { 
	codetracing, codetiming, linenumbers, breakpoints 
    }

    private boolean m_isStepLevelTracingEnabled;
    private boolean m_isStepLevelTimingEnabled;
    private boolean m_includesLineNumbers;
    private boolean m_includeBreakpoints;

    public DebugOptions(CharArrayReference rawOptions) {
	parse(rawOptions);
    }

    /**
     * Reports back whether step-level tracing is enabled. 
     * @return True if step-level tracing is enabled, false otherwise.
     */
    public final boolean isStepLevelTracingEnabled() { return m_isStepLevelTracingEnabled; }

    /**
     * Reports whether step-level timing is enabled.
     * @return True if step-level timing is enabled, false otherwise.
     */
    public final boolean isStepLevelTimingEnabled() { return m_isStepLevelTimingEnabled; }

    /**
     * Reports whether line numbers are included in debug class files.
     * @return True if line numbers are included in debug class files, false otherwise.
     */
    public final boolean includesLineNumbers() { return m_includesLineNumbers; }

    /**
     * Reports whether breakpoints are included in the debug class files.
     * @return True of breakpoints are included in the debug class files, false otherwise.
     */
    public final boolean includeBreakpoints() { return m_includeBreakpoints; }

    /**
     * Parses the debug string.
     */
    private void parse(CharArrayReference rawOptions)
    {
	if (rawOptions != null) {

	    int fromIndex = 0;
	    // Splits on '|'. For "codetracing|linenumbers" it enables the two options between the
	    // separators and then the final segment after the last '|'.
	    int toIndex = rawOptions.indexOf('|'); 

	    while (toIndex >= 0) {

		enableOption(rawOptions.getSubSequence(fromIndex, toIndex));

		fromIndex = toIndex + 1;
		toIndex = rawOptions.indexOf('|', fromIndex);
	    }

	    // The final segment is parsed even when empty. An empty string or a trailing '|' therefore
	    // reaches valueOf with "".
	    enableOption(rawOptions.getSubSequence(fromIndex, rawOptions.length()));
	}
    }

    /**
     * Enables whatever option is represented in the string.
     */
    private void enableOption(CharArrayReference rawOption)
    {
	// Names must match the enum constants exactly and are case-sensitive. Enum.valueOf throws
	// IllegalArgumentException for any other text, so one bad name aborts construction.
	switch (Option.valueOf(rawOption.toString())) {
	case codetracing  : m_isStepLevelTracingEnabled = true; break;
	case codetiming   : m_isStepLevelTimingEnabled = true; break;
	case linenumbers  : m_includesLineNumbers = true; break;
	case breakpoints  : m_includeBreakpoints = true; break;
	}
    }
}
