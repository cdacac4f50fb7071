/*
 * Holds a static registry of option validators, keyed by the unique id of each option's QName. The
 * static block registers three options. The two validate methods first resolve the name through
 * XQueryOptions.OPTIONS_TABLE and then consult the registry. The typed getters cast the validated
 * object and fall back to the caller's default when it is null. The singleton instance carries no
 * state of its own.
 */
package com.drabenix.xquery.options;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.IntObjectMap;
import com.drabenix.util.xml.OptionSource;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;

public final class OptionManager
{
    /**
     * Declared above the static block, so it already exists when the registration calls run; moved
     * below the block, it would still be null there and registration would throw.
     */
    public static final IntObjectMap<Option> OPTIONS = new IntObjectMap<Option>();
    private static final OptionManager INSTANCE = new OptionManager();

    static
    {
        // Registers the default collation as a string option, and the empty-sequence ordering and
        // ordering as enumerations of their two allowed values.
        registerStringOption(XQueryOptions.DEFAULT_COLLATION);
        registerEnumOption(XQueryOptions.DEFAULT_EMPTY_SEQUENCE_ORDERING,
                new CharArrayReference[]{XQueryOptions.EMPTY_LEAST, XQueryOptions.EMPTY_GREATEST});
        registerEnumOption(XQueryOptions.ORDERING,
                new CharArrayReference[]{XQueryOptions.ORDERED, XQueryOptions.UNORDERED});
    }

    private OptionManager()
    {
    }

    public static OptionManager getInstance()
    {
        return INSTANCE;
    }

    public static boolean validateOption(QueryRuntime runtime,
				         QName name, CharArrayReference value)
	throws TLException
    {
        boolean valid = true;
        // The registry is keyed by the table entry's id, so a name missing from OPTIONS_TABLE
        // skips validation and is reported as valid.
        QName nameFromTable = XQueryOptions.OPTIONS_TABLE.find(name);
        if (nameFromTable != null)
        {
            // A name that is in the table but was never registered also stays valid.
            Option option = OPTIONS.get(nameFromTable.getUniqueId());
            
            // If the option is not found in the OPTIONS store (meaning that
            // it was not registered via the respective methods later in this class),
            // then assume by default that the option is valid.
            if (option != null)
            {
                valid = option.validateValue(runtime, value);
            }
        }
        
        return valid;
    }

	public static Object validateAndGetOption(QueryRuntime runtime, 
			QName name, OptionSource optionSource)
    	throws TLException
    {
		// The raw value is fetched first and passed on even when no validator exists for the name.
		CharArrayReference value = optionSource.getOption(name);
		Object valueObj = null;
        QName nameFromTable = XQueryOptions.OPTIONS_TABLE.find(name);

        if (nameFromTable != null)
        {
            Option option = OPTIONS.get(nameFromTable.getUniqueId());
            
            /*
             * If the option is not found in the OPTIONS store (meaning that
             * it was not registered via the respective methods later in this class),
             * then no value is returned.
             */ 
            if (option != null)
            {
                // An invalid value yields null here after the validator's warning or error.
                valueObj = option.validateValueAndGet(runtime, value);
            }
        }
        
        return valueObj;
    }
    
    public static boolean getBooleanOption(QueryRuntime runtime, 
    			QName optionName, OptionSource optionSource, boolean defaultValue)
    	throws TLException
    {
    	boolean value = defaultValue;
    	// The cast requires the registered validator to return a Boolean; a name registered as an
    	// integer option would throw a ClassCastException here.
    	Boolean b = (Boolean)(validateAndGetOption(runtime, optionName, optionSource));
	    if(b != null) 
	    { 
	    	value = b.booleanValue(); 
	    }
    	return value;
    }
    
    public static int getIntOption(QueryRuntime runtime, 
			QName optionName, OptionSource optionSource, int defaultValue)
    	throws TLException
    {
    	int value = defaultValue;
    	// For example, "abc" makes IntegerOption warn and return null, so the caller's default is
    	// returned.
    	Integer i = (Integer)(validateAndGetOption(runtime, optionName, optionSource));
	    if(i != null) 
	    { 
	    	value = i.intValue(); 
	    }
    	return value;
    }
    
    public static float getFloatOption(QueryRuntime runtime, 
			QName optionName, OptionSource optionSource, 
			float defaultValue)
    	throws TLException
    {
    	float value = defaultValue;
    	Float f = (Float)(validateAndGetOption(runtime, optionName, optionSource));
	    if(f != null) 
	    { 
	    	value = f.floatValue(); 
	    }
    	return value;
    }
    
    public static double getDoubleOption(QueryRuntime runtime, 
			QName optionName, OptionSource optionSource, 
			double defaultValue)
    	throws TLException
    {
    	double value = defaultValue;
    	Double d = (Double)(validateAndGetOption(runtime, optionName, optionSource));
	    if(d != null) 
	    { 
	    	value = d.doubleValue(); 
	    }
    	return value;
    }
    
    public static long getLongOption(QueryRuntime runtime, 
			QName optionName, OptionSource optionSource, 
			long defaultValue)
    	throws TLException
    {
    	long value = defaultValue;
    	// The cast requires the registered validator to return a Long.
    	Long l = (Long)(validateAndGetOption(runtime, optionName, optionSource));
	    if(l != null) 
	    { 
	    	value = l.longValue(); 
	    }
    	return value;
    }
    
    public static void registerPositiveIntegerOption(QName name)
    {
        OPTIONS.put(name.getUniqueId(), new PositiveIntegerOption(name));
    }
    
    public static void registerBooleanOption(QName name)
    {
        OPTIONS.put(name.getUniqueId(), new BooleanOption(name));
    }
    
    public static void registerIntegerOption(QName name)
    {
        OPTIONS.put(name.getUniqueId(), new IntegerOption(name));
    }
    
    public static void registerFloatOption(QName name)
    {
        OPTIONS.put(name.getUniqueId(), new FloatOption(name));
    }
    
    public static void registerDoubleOption(QName name)
    {
        OPTIONS.put(name.getUniqueId(), new DoubleOption(name));
    }
    
    public static void registerStringOption(QName name)
    {
        OPTIONS.put(name.getUniqueId(), new StringOption(name));
    }
    
    public static void registerTimeZoneOption(QName name)
    {
        OPTIONS.put(name.getUniqueId(), new TimeZoneOption(name));
    }
    
    public static void registerURIOption(QName name)
    {
        OPTIONS.put(name.getUniqueId(), new URIOption(name));
    }
    
    /**
     * Values are later matched against the value with CharArrayReference.equals, so the entries
     * must be the exact spellings accepted.
     */
    public static void registerEnumOption(QName name, CharArrayReference[] values)
    {
        OPTIONS.put(name.getUniqueId(), new EnumOption(name, values));
    }
   
    
}
