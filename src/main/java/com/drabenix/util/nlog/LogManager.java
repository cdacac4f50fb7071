package com.drabenix.util.nlog;

/**
 * The log manager of a process; one exists at a time. {@link #createInstance} makes it from the
 * class named by the context's process name, and subclasses build the listeners.
 */
public abstract class LogManager
{
    /**
     * Guarded by the LogManager.class monitor, which both createInstance() and close() hold.
     */
    private static LogManager s_instance;

    /**
     * The context given to {@link #init}.
     */
    protected LogManagerContext m_context;

    /**
     * Creates the log manager of this process: an instance of the class the context's process
     * name names, made with its no-argument constructor and then initialized.
     *
     * @throws IllegalStateException if a log manager exists already.
     * @throws LogException          if it can't be created or initialized.
     */
    public static synchronized LogManager createInstance(LogManagerContext context) throws LogException
    {
        assert context != null : "LogManager::createInstance(): context is null.";
        if (s_instance != null)
            throw new IllegalStateException("LogManager::createInstance(): a log manager exists already.");
        LogManager manager;
        try
        {
            // The class needs a no-argument constructor and must extend LogManager; otherwise the
            // failure is wrapped in LogCreateException.
            manager = (LogManager) Class.forName(context.getProcessName()).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            throw new LogCreateException("LogManager::createInstance(): can't create " + context.getProcessName(), e);
        }
        // init() runs before registration, so when it throws, no manager is registered and
        // createInstance() may be called again.
        manager.init(context);
        s_instance = manager;
        return manager;
    }

    /**
     * Initializes this manager; subclasses create their listeners after calling it.
     */
    protected void init(LogManagerContext context) throws LogException
    {
        m_context = context;
    }

    /**
     * Creates the listener of a log.
     */
    public LogListener createLogListener(LogContext context) throws LogException
    {
        assert context != null : "LogManager::createLogListener(): context is null.";
        LogListener listener = constructLogListener(context);
        // A null from the subclass becomes an exception, so callers never receive null.
        if (listener == null)
            throw new LogException("LogManager::createLogListener(): no listener for " + context.getLogName());
        return listener;
    }

    protected abstract LogListener constructLogListener(LogContext context) throws LogException, LogCreateException;

    /**
     * Closes this manager, after which another may be created.
     */
    public void close()
    {
        synchronized (LogManager.class)
        {
            // Only the registered manager clears the slot; closing any other instance leaves it in
            // place.
            if (s_instance == this)
                s_instance = null;
        }
    }
}
