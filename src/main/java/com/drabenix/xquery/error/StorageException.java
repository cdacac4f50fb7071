/*
 * Builds storage and stored-procedure format errors, each identified by a code string. A static
 * map, filled once at class load, ties each code to a LocaleMessages holding its en_us template,
 * where {0} and {1} mark argument slots. Each factory method creates an exception for one code
 * with a null formatted message and stores the values for those slots. The query methods look up
 * the instance's code in that map to report flags and the raw template; codes missing from the map
 * fall back to defaults.
 */
package com.drabenix.xquery.error;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.XqException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageException extends XqException {

	private static final long serialVersionUID = -1299548884;

	/**
	 * Shared by all instances and keyed by the same strings passed to the constructors; a code
	 * absent from this map reaches the fallback branches below.
	 */
	private static final Map<String,LocaleMessages> m_codeMap = new HashMap<String,LocaleMessages>();
	/**
	 * Positional values for the template placeholders, index 0 filling {0}. It stays null for
	 * objects built directly through a constructor until setArguments is called.
	 */
	private Object[] m_arguments;

	static {
  
			// Every entry is registered with the same two true flags and only an en_us text. The
			// object is put into the map before its text is added, which works because the map
			// holds the same reference.
			LocaleMessages message01000 = new LocaleMessages("xq-framework-01000",true, true);
		m_codeMap.put("xq-framework-01000", message01000);
		message01000.addMessage("en_us","Name element missing index attribute.");
		
			LocaleMessages message01001 = new LocaleMessages("xq-framework-01001",true, true);
		m_codeMap.put("xq-framework-01001", message01001);
		message01001.addMessage("en_us","Name element index value [{0}] is not a valid positive integer.");
		
			LocaleMessages message01002 = new LocaleMessages("xq-framework-01002",true, true);
		m_codeMap.put("xq-framework-01002", message01002);
		message01002.addMessage("en_us","Name element missing local-name attribute.");
		
			LocaleMessages message01003 = new LocaleMessages("xq-framework-01003",true, true);
		m_codeMap.put("xq-framework-01003", message01003);
		message01003.addMessage("en_us","The name element's local-name value [{0}] is not a valid NCName.");
		
			LocaleMessages message01004 = new LocaleMessages("xq-framework-01004",true, true);
		m_codeMap.put("xq-framework-01004", message01004);
		message01004.addMessage("en_us","Name element index [{0}] does not match expected index [{1}].");
		
			LocaleMessages message01005 = new LocaleMessages("xq-framework-01005",true, true);
		m_codeMap.put("xq-framework-01005", message01005);
		message01005.addMessage("en_us","Stored procedure format error: Query source must provide a version attribute.");
		
			LocaleMessages message01006 = new LocaleMessages("xq-framework-01006",true, true);
		m_codeMap.put("xq-framework-01006", message01006);
		message01006.addMessage("en_us","Stored procedure format error: Query source version [{0}] is not a legal positive integer.");
		
			LocaleMessages message01007 = new LocaleMessages("xq-framework-01007",true, true);
		m_codeMap.put("xq-framework-01007", message01007);
		message01007.addMessage("en_us","Stored procedure format error: Query source must provide a URI.");
		
			LocaleMessages message01008 = new LocaleMessages("xq-framework-01008",true, true);
		m_codeMap.put("xq-framework-01008", message01008);
		message01008.addMessage("en_us","Compiled code in stored procedure must have a class name associated.");
		
			LocaleMessages message01009 = new LocaleMessages("xq-framework-01009",true, true);
		m_codeMap.put("xq-framework-01009", message01009);
		message01009.addMessage("en_us","Compiled code method [{0}] is not recognized.");
		
			LocaleMessages message01010 = new LocaleMessages("xq-framework-01010",true, true);
		m_codeMap.put("xq-framework-01010", message01010);
		// {0} and {1} are filled by invalidFormat's fromFormat and toFormat, in that order.
		message01010.addMessage("en_us","Stored procedure format unrecognized. No known transition between [{0}] to [{1}].");
		
	}

	/**
	 * Factories with no placeholders still store an empty array rather than null, so getArguments
	 * returns length 0 for them.
	 */
	public static StorageException nameIndexMissing(){

		StorageException exception = new StorageException("xq-framework-01000", null);
		List<Object> arguments = new ArrayList<Object>();
		exception.m_arguments = arguments.toArray();
		return exception;
	}

	public static StorageException nameIndexInvalid(String index){

		StorageException exception = new StorageException("xq-framework-01001", null);
		List<Object> arguments = new ArrayList<Object>();
		arguments.add(index);
		exception.m_arguments = arguments.toArray();
		return exception;
	}

	public static StorageException nameLocalNameMissing(){

		StorageException exception = new StorageException("xq-framework-01002", null);
		List<Object> arguments = new ArrayList<Object>();
		exception.m_arguments = arguments.toArray();
		return exception;
	}

	public static StorageException nameLocalNameInvalid(String localName){

		StorageException exception = new StorageException("xq-framework-01003", null);
		List<Object> arguments = new ArrayList<Object>();
		arguments.add(localName);
		exception.m_arguments = arguments.toArray();
		return exception;
	}

	/**
	 * The ints are boxed in call order; nameIndexMismatch(3, 2) stores [3, 2], so {0} is 3
	 * (actual) and {1} is 2 (expected).
	 */
	public static StorageException nameIndexMismatch(int actualIndex, int expectedIndex){

		StorageException exception = new StorageException("xq-framework-01004", null);
		List<Object> arguments = new ArrayList<Object>();
		arguments.add(new Integer(actualIndex));
		arguments.add(new Integer(expectedIndex));
		exception.m_arguments = arguments.toArray();
		return exception;
	}

	public static StorageException queriableVersionMissing(){

		StorageException exception = new StorageException("xq-framework-01005", null);
		List<Object> arguments = new ArrayList<Object>();
		exception.m_arguments = arguments.toArray();
		return exception;
	}

	public static StorageException queriableVersionInvalid(String version){

		StorageException exception = new StorageException("xq-framework-01006", null);
		List<Object> arguments = new ArrayList<Object>();
		arguments.add(version);
		exception.m_arguments = arguments.toArray();
		return exception;
	}

	public static StorageException queriableURIMissing(){

		StorageException exception = new StorageException("xq-framework-01007", null);
		List<Object> arguments = new ArrayList<Object>();
		exception.m_arguments = arguments.toArray();
		return exception;
	}

	public static StorageException compiledNameMissing(){

		StorageException exception = new StorageException("xq-framework-01008", null);
		List<Object> arguments = new ArrayList<Object>();
		exception.m_arguments = arguments.toArray();
		return exception;
	}

	public static StorageException compiledMethodUnknown(String method){

		StorageException exception = new StorageException("xq-framework-01009", null);
		List<Object> arguments = new ArrayList<Object>();
		arguments.add(method);
		exception.m_arguments = arguments.toArray();
		return exception;
	}

	/**
	 * Argument order must match the template: swapping fromFormat and toFormat would report the
	 * transition backwards.
	 */
	public static StorageException invalidFormat(String fromFormat, String toFormat){

		StorageException exception = new StorageException("xq-framework-01010", null);
		List<Object> arguments = new ArrayList<Object>();
		arguments.add(fromFormat);
		arguments.add(toFormat);
		exception.m_arguments = arguments.toArray();
		return exception;
	}



	/**
	 * Returns the stored array itself, so changes by the caller affect this exception; it may be
	 * null, as noted on the field.
	 */
	public Object[] getArguments(){ 
		return m_arguments;
	}

	public boolean isInternationalizable(){ 

		// An unregistered code counts as internationalizable rather than causing a null
		// dereference.
		if(m_codeMap.get(m_errorCode) == null){
			return true;
		}
		return m_codeMap.get(m_errorCode).isInternationalizable();
	}

	public boolean isUserFacing(){
		
		// The superclass's disable check takes precedence, so a disabled exception is never user
		// facing, whatever the code's entry says.
		if(userFacingHasBeenDisabled()){ return false; }

		if(m_codeMap.get(m_errorCode) == null){
			return true;
		}
		return m_codeMap.get(m_errorCode).isUserFacing();
	}

	/**
	 * Returns the template with placeholders still unfilled. For an unregistered code it returns a
	 * diagnostic string naming the code instead of null.
	 */
	public String getUnformatedMessage(String locale){

		if(m_codeMap.get(m_errorCode) == null){
			return "!!! No Message found for error code: " + m_errorCode + ". (tlerror.jar may be out of sync)";
		}
		return m_codeMap.get(m_errorCode).getMessage(locale);
	}

	/**
	 * Replaces the reference without copying or checking that the count matches the template's
	 * placeholders.
	 */
	public void setArguments(Object[] arguments){
		m_arguments = arguments;
	}

	/**
	 * The factories pass null here as the formatted message, leaving text to come from the code's
	 * template and the stored arguments.
	 */
	public StorageException(String errorCode, String formatedMessage){ 

		super(errorCode, formatedMessage);
	}

	/**
	 * Same as the two-argument constructor but keeps an underlying cause; no factory uses it, and
	 * arguments stay null until set.
	 */
	public StorageException(String errorCode, String formatedMessage, Throwable cause){

		super(errorCode, formatedMessage, cause);
	}
}
