package com.drabenix.util.npool;

import com.drabenix.error.PoolException;

/**
 * Creates pools by class name.
 */
public final class PoolFactory
{
    private static final PoolFactory INSTANCE = new PoolFactory();

    private PoolFactory()
    {
    }

    public static PoolFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * Creates a new pool, an instance of the named class made with its public no-argument
     * constructor. Each call makes a new pool, so a pool closed at shutdown is not handed out
     * again.
     *
     * @param key       the name of the pool, used in error messages.
     * @param className the pool class.
     * @return the new pool.
     * @throws PoolException if the class can't be loaded or instantiated.
     */
    public Object createPool(String key, String className) throws PoolException
    {
        assert key != null : "PoolFactory::createPool(): key is null.";
        Object pool;
        try
        {
            // getDeclaredConstructor() finds a no-argument constructor of any access;
            // newInstance() throws when it can't be reached. forName() also runs the static
            // initializers.
            pool = Class.forName(className).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | LinkageError | RuntimeException e)
        {
            // The cause survives only as text in the message.
            throw new PoolException("PoolFactory::createPool(): can't create pool " + key + " of class " + className + ": " + e);
        }
        return pool;
    }
}
