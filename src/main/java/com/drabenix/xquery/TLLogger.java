package com.drabenix.xquery;

/**
 * Defines the logging API.
 * 
 */
public interface TLLogger {

    /**
     * Logs action.
     * 
     * @param runtime Query Runtime.
     * @param actionName Type of action.
     * @param actionDetail Details of the action.
     * 
     * @return <b>true </b> if the logging action is successful, <b>false </b> otherwise
     */
    public boolean logAction(final QueryRuntime runtime, final String actionName, final String actionDetail);

    /**
     * Logs action.
     * 
     * @param runtime Query Runtime.
     * @param action The type of action.
     * 
     * @return <b>true </b> if the logging action is successful, <b>false </b> otherwise
     */
    public boolean logAction(final QueryRuntime runtime, final String action);

    /**
     * Logs information.
     * 
     * @param runtime Query Runtime.
     * @param source The name of the source
     * @param description The information details.
     * 
     * @return <b>true </b> if the logging action is successful, <b>false </b> otherwise
     */
    public boolean logInfo(final QueryRuntime runtime, final String source, final String description);

    /**
     * Logs information.
     * 
     * @param runtime Query Runtime.
     * @param source The name of the source
     * 
     * @return <b>true </b> if the logging action is successful, <b>false </b> otherwise
     */
    public boolean logInfo(final QueryRuntime runtime, final String source);

    /**
     * Logs information.
     * 
     * @param runtime Query Runtime.
     * 
     * @return <b>true </b> if the logging action is successful, <b>false </b> otherwise
     */
    public boolean logInfo(final QueryRuntime runtime);

    /**
     * Logs error information.
     * 
     * @param runtime Query Runtime.
     * @param errorName The name of the error.
     * @param errorDetail The information details.
     * 
     * @return <b>true </b> if the logging action is successful, <b>false </b> otherwise
     */
    public boolean logError(final QueryRuntime runtime, final String errorName, final String errorDetail);

    /**
     * Logs error information.
     * 
     * @param runtime Query Runtime.
     * @param errorName The name of the error.
     * 
     * @return <b>true </b> if the logging action is successful, <b>false </b> otherwise
     */
    public boolean logError(final QueryRuntime runtime, final String errorName);

    /**
     * Logs message.
     * 
     * @param runtime Query Runtime.
     * @param componentId The component identifier.
     * @param categoryId The category identifier
     * @param description The information details.
     * @param detail Details of the info
     * 
     * @return <b>true </b> if the logging action is successful, <b>false </b> otherwise
     */
    public boolean log(final QueryRuntime runtime, final int componentId, final int categoryId, final String description, final String detail);

    /**
     * Logs message.
     * 
     * @param runtime Query Runtime.
     * @param componentId The component identifier.
     * @param categoryId The category identifier
     * @param description The information details.
     * 
     * @return <b>true </b> if the logging action is successful, <b>false </b> otherwise
     */
    public boolean log(final QueryRuntime runtime, final int componentId, final int categoryId, final String description);

    /**
     * Logs message.
     * 
     * @param runtime Query Runtime.
     * @param componentId The component identifier.
     * @param categoryId The category identifier
     * 
     * @return <b>true </b> if the logging action is successful, <b>false </b> otherwise
     */
    public boolean log(final QueryRuntime runtime, final int componentId, final int categoryId);

    /**
     * Enable/Disable logger.
     * 
     * @param enableFlag <b>true </b> if it has to be enabled, <b>false </b> otherwise
     * @return <b>true </b> if the logging is enabled, <b>false </b> otherwise
     */
    public boolean enable(final boolean enableFlag);

    /**
     * Indicates whether the logger log is enabled or disabled.
     * 
     * @return a <code>boolean</code> value indicating if the log is enabled
     */
    public boolean isEnabled();

    /**
     * Sets the URL.
     * 
     * @param url the URL
     */
    public void setUrl(final String url);

    /**
     * Gets the URL.
     * 
     * @return the URL
     */
    public String getUrl();

    /**
     * Flushes the deferred logs
     * @return the number of records flushed
     */
    public int flushDeferredLogs();
    
    /**
     * Discontinues flushing log records
     */
    public void stopFlushing();
}
