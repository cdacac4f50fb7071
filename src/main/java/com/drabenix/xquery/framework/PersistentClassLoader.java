package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.dynamic.QueryProgram;

/**
 * This class is used to load classes once, and to load them again later.  Two classes with the
 * same name may not be loaded by the same class loader, so a new class loader is started once
 * about 2,000,000 bytes of code have been loaded through the current one.
 */

public class PersistentClassLoader extends ClassLoader {
    
	private static PersistentClassLoader PERSISTENT_CLASS_LOADER;
	private int m_size;
	private static final int MAX_CODE_SIZE = 2000000;
	
    private PersistentClassLoader() {
    	// Get the current loader ClassLoader so that classes outside the query engine can be loaded using
    	// this loader.
    	super(PersistentClassLoader.class.getClassLoader());
    }
    
    public synchronized static PersistentClassLoader getInstance() {
    	return PERSISTENT_CLASS_LOADER;
    }
    
    public static QueryProgram instantiate(CharArrayReference name, byte[] bytecode) throws TLException {
        return PERSISTENT_CLASS_LOADER.create(name, bytecode, 0, bytecode.length);
    }

    public static QueryProgram instantiate(CharArrayReference name, byte[] bytecode, int offset, int length) throws TLException {
        return PERSISTENT_CLASS_LOADER.create(name, bytecode, offset, length);
    }
    
    protected QueryProgram create(CharArrayReference name, byte[] bytecode, int offset, int length) throws TLException {
        assert name != null : "PersistentClassLoader::create(): name is null.";
        assert bytecode != null : "PersistentClassLoader::create(): bytes is null.";
        assert offset >= 0 && offset < bytecode.length : "PersistentClassLoader::create(): offset is invalid.";
        assert length >= 0 && length <= bytecode.length : "PersistentXQueryClassLoader::create(): length is invalid.";
        assert offset + length <= bytecode.length : "PersistentClassLoader::create(): offset and length inconsistent.";
        
        try {
	        // Defining a class name twice in one loader fails. That failure, like any other, is
	        // wrapped in a class loader failure.
	        final Class<?> cls = defineClass(name.toString(), bytecode, offset, length);  
	        return (QueryProgram)cls.newInstance();
        } catch(Throwable t) {
        	throw QueryException.classLoaderFailure(t);
        } finally {
	    	synchronized(this) {
	    		// Every call counts toward the limit, even failed ones. Once the total passes
	    		// MAX_CODE_SIZE, later calls use a fresh loader. Setting m_size to MIN_VALUE keeps
	    		// the old loader from triggering another swap.
	    		if((m_size += bytecode.length) > MAX_CODE_SIZE) {
	    			PERSISTENT_CLASS_LOADER = new PersistentClassLoader();
	    			m_size = Integer.MIN_VALUE;
	    		}
	    	}
        }
        
    }
    
    static {
    	PERSISTENT_CLASS_LOADER = new PersistentClassLoader();
    }


}
