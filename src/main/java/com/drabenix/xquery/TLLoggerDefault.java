package com.drabenix.xquery;

/**
 * Defines the logging API. This default implementation defines a non-logging behavior
 * 
 */
public class TLLoggerDefault implements TLLogger {

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.TLLogger#logAction(com.drabenix.xquery.QueryRuntime, java.lang.String, java.lang.String)
	 */
	public boolean logAction(QueryRuntime runtime, String actionName, String actionDetail) {
		// Every logging method here returns false, so callers see each call as unsuccessful and
		// nothing is recorded.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.TLLogger#stopFlushing()
	 */
	public void stopFlushing() {
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.TLLogger#logAction(com.drabenix.xquery.QueryRuntime, java.lang.String)
	 */
	public boolean logAction(QueryRuntime runtime, String action) {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.TLLogger#logInfo(com.drabenix.xquery.QueryRuntime, java.lang.String, java.lang.String)
	 */
	public boolean logInfo(QueryRuntime runtime, String source, String description) {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.TLLogger#logInfo(com.drabenix.xquery.QueryRuntime, java.lang.String)
	 */
	public boolean logInfo(QueryRuntime runtime, String source) {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.TLLogger#logInfo(com.drabenix.xquery.QueryRuntime)
	 */
	public boolean logInfo(QueryRuntime runtime) {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.TLLogger#logError(com.drabenix.xquery.QueryRuntime, java.lang.String, java.lang.String)
	 */
	public boolean logError(QueryRuntime runtime, String errorName, String errorDetail) {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.TLLogger#logError(com.drabenix.xquery.QueryRuntime, java.lang.String)
	 */
	public boolean logError(QueryRuntime runtime, String errorName) {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.TLLogger#log(com.drabenix.xquery.QueryRuntime, int, int, java.lang.String, java.lang.String)
	 */
	public boolean log(QueryRuntime runtime, int componentId, int categoryId, String description, String detail) {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.TLLogger#log(com.drabenix.xquery.QueryRuntime, int, int, java.lang.String)
	 */
	public boolean log(QueryRuntime runtime, int componentId, int categoryId, String description) {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.TLLogger#log(com.drabenix.xquery.QueryRuntime, int, int)
	 */
	public boolean log(QueryRuntime runtime, int componentId, int categoryId) {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.TLLogger#enable(boolean)
	 */
	public boolean enable(boolean enableFlag) {
		// The flag is ignored, and false matches isEnabled, which also always reports false.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.TLLogger#isEnabled()
	 */
	public boolean isEnabled() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.TLLogger#setUrl(java.lang.String)
	 */
	public void setUrl(String url) {
		return;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.TLLogger#getUrl()
	 */
	public String getUrl() {
		// setUrl discards its argument, so this always returns null.
		return null;
	}

    /**
     * Flushes the deferred logs
     * No-op
     * @return -1 flush did not take place
     */
	public int flushDeferredLogs() {
		// -1 keeps this no-op apart from a real flush that found 0 records.
		return -1;
	}

}
