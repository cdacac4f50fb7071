/*
 * Defines and instantiates classes from bytecode produced at run time for compiled queries, and
 * tracks how many bytecode bytes the current loader has taken in. A single static instance is
 * shared. create adds the size of each definition and, once the total passes MAX_CODE_SIZE, swaps
 * in a fresh loader, so later queries load into a new one. Parent delegation goes to
 * PersistentClassLoader. Classes it cannot find are looked up through a shared
 * ExtendedClassLoader, which also holds resources per transaction id. initialize lets an engine
 * option replace the size limit.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.framework.classloader.ExtendedClassLoader;
import com.drabenix.xquery.internal.BaseContext;

/**
 * <p>Loads the classes of dynamically compiled queries.</p>
 */

public class XQueryClassLoader extends ClassLoader implements OptionalComponent {
    /**
     * Registers the integer engine option that initialize reads to replace the code-size limit.
     */
    public static final QName MAXIMUM_CODE_SIZE = XQueryOptions.addIntegerOption("http://www.rainingdata.com/TigerLogic/namespaces/tig", "maximum-code-size");



    /**
     * <p>Sum of code size of all dynamically compiled and loaded queries. When
     * the total exceeds a certain threshold a new class loader instance is
     * created.</p>
     */
    private int m_size;
    /**
     * The current loader that instantiate and define use; create assigns a new instance here when
     * the limit is passed, while classes already defined stay with the old loader.
     */
    private static XQueryClassLoader XQUERY_CLASS_LOADER = new XQueryClassLoader();
    /**
     * Byte limit per loader, 500000 unless initialize sets another; it is static, so it applies to
     * every instance.
     */
    private static int MAX_CODE_SIZE = 500000;

    /**
     * Shared by every XQueryClassLoader instance, so its resources and class lookups remain after
     * a loader swap.
     */
    private static final ExtendedClassLoader EXTENDED_CLASS_LOADER = new ExtendedClassLoader();

    private XQueryClassLoader() {
        // With PersistentClassLoader as parent, standard delegation asks it first, and findClass
        // is reached only when it fails.
        super(PersistentClassLoader.getInstance());
    }

    protected Class<?> findClass(String className) throws ClassNotFoundException {
        return EXTENDED_CLASS_LOADER.findClass(className);
    }

    public void initialize(final XQueryEngine engine) throws TLException {
        // Reads the option from the engine's internal context with the current limit as the
        // default, so an unset option keeps the limit.
        final int maxCodeSize = XQueryOptions.getIntOption(engine.getInternalContext(),
                                                           MAXIMUM_CODE_SIZE,
                                                           MAX_CODE_SIZE);
        if (maxCodeSize != MAX_CODE_SIZE) {
            MAX_CODE_SIZE = maxCodeSize;
        }
    }

    public static synchronized XQueryClassLoader getInstance() {
        return XQUERY_CLASS_LOADER;
    }

    public static QueryProgram instantiate(final CharArrayReference className,
                                           final byte[] byteCode)
                                    throws TLException {

        // Defines the whole array in whichever loader is current at the time of the call.
        return XQUERY_CLASS_LOADER.create(className, byteCode, 0, byteCode.length);
    }

    public static QueryProgram instantiate(final CharArrayReference className,
                                           final byte[] byteCode,
                                           final int offset,
                                           final int length)
                                    throws TLException {

        return XQUERY_CLASS_LOADER.create(className, byteCode, offset, length);
    }

    /**
     * Defines the query class without making an instance, so none of its code runs before
     * {@link #instantiate(Class)}. Its bytes count toward the code size; the loader is replaced by
     * the next create that passes the limit, so the class stays loadable through getInstance().
     */
    public static Class<?> define(final CharArrayReference className,
                                  final byte[] byteCode)
                           throws TLException {
        final XQueryClassLoader loader = getInstance();
        try {
            final Class<?> queryClass = loader.defineClass(className.toString(), byteCode, 0, byteCode.length);
            // Counts the bytes under the loader's lock, but no limit check happens here; the check
            // and the swap take place only in a later create.
            synchronized(loader) { loader.m_size += byteCode.length; }
            return queryClass;
        } catch (Throwable throwable) {throw QueryException.classLoaderFailure(throwable);}
    }

    public static QueryProgram instantiate(final Class<?> queryClass)
                                    throws TLException {
        try {
            // newInstance runs the no-argument constructor; any failure, including a failed cast
            // by the caller's result use, is wrapped by classLoaderFailure.
            return (QueryProgram)queryClass.newInstance();
        } catch (Throwable throwable) {throw QueryException.classLoaderFailure(throwable);}
    }

    public static ClassLoader addResource(final CharArrayReference resourceName,
                                          final CharArrayReference resource)
                                   throws TLException {
        // Resources go into the shared extended loader, and the loader it returns is passed back
        // to the caller.
        return EXTENDED_CLASS_LOADER.addResource(resourceName, resource);
    }

    /**
     * Locks on the class object, not on the current loader instance.
     */
    public static synchronized void removeResources(final CharArrayReference transactionId) {
        EXTENDED_CLASS_LOADER.removeResources(transactionId);
    }

    public final ClassLoader getClassLoader(final CharArrayReference transactionId) {
        // Looks up the shared extended loader's class loader for the given transaction id; the
        // current loader instance plays no part.
        return EXTENDED_CLASS_LOADER.getClassLoader(
                    transactionId);
    }

    protected QueryProgram create(final CharArrayReference className,
                                  final byte[] byteCode,
                                  final int offset,
                                  final int length)
                           throws TLException {
        // These checks run only when assertions are enabled. Offset must be below the array
        // length, so an empty array fails even with length 0.
        assert(className != null);
        assert(byteCode != null);
        assert(offset >= 0 && offset < byteCode.length);
        assert(length >= 0 && length <= byteCode.length);
        assert(offset + length <= byteCode.length);

        QueryProgram queryProgram = null;
        Throwable error = null;      // allocate single error so only one exception is required

        try {
            final Class<?> queryClass = defineClass(className.toString(), byteCode, offset, length);
            queryProgram = (QueryProgram)queryClass.newInstance();
        } catch (Throwable throwable) {error = throwable;}

        // Any failure of defineClass, the cast or the constructor reaches the caller as one
        // QueryException, and in that case the size is not counted.
        if (error != null) throw QueryException.classLoaderFailure(error);

        boolean logMessageRequired = false;
        synchronized(this) {
            // Adds the whole array's size. For example, with a limit of 500000, a loader at 499000
            // that takes a 2000-byte class reaches 501000, passes the limit and is replaced.
            m_size += byteCode.length;
            if (m_size > MAX_CODE_SIZE) {
                logMessageRequired = true;
                XQUERY_CLASS_LOADER = new XQueryClassLoader();
                // Setting the retired loader's size to Integer.MIN_VALUE keeps it from passing the
                // limit again, so later creates on it do not replace the current loader a second
                // time.
                m_size = Integer.MIN_VALUE;
            }
        }

        // Logs after the lock is released, through the system log of the current BaseContext.
        if (logMessageRequired) BaseContext.getContext().getSystemLog().info("New XQueryClassLoader instantiated.");

        return queryProgram;
    }
}
