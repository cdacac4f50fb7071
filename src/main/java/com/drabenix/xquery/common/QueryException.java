/*
 * Defines the query engine's catalogue of internal error codes and the checked exception type that
 * carries one of them. A static initializer fills a shared map from each code string to a
 * LocaleMessages object holding an English template with numbered placeholders and two boolean
 * flags. Static factory methods each build an exception for one code, optionally wrapping a cause,
 * and attach an Object array of message arguments in placeholder order. The overridden lookup
 * methods then resolve the exception's inherited error code against that map to supply the
 * unformatted template and the internationalizable and user-facing flags, with fixed fallbacks for
 * codes the map does not hold.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.XqException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exception whose message text is not stored on the instance: each object keeps only its error
 * code (inherited) and an argument array, and everything else is looked up in the shared static
 * table keyed by that code. Adding a new error therefore takes two matching edits: a table entry
 * in the static block and a factory that builds the exception with the same code string and the
 * right number of arguments.
 */
public class QueryException extends XqException
{

    /**
     * Shared table from error code to its messages, built once when the class is initialized and
     * only read afterwards by the lookup overrides. It is static, so every QueryException instance
     * consults the same entries; a code missing from here falls through to the fallback branches
     * in the overrides rather than failing.
     */
    private static final Map<String, LocaleMessages> m_codeMap = new HashMap<String, LocaleMessages>();
    /**
     * Holds the values that fill the numbered placeholders in the code's template, with the first
     * element at index 0, the position that {0} names. Factories that take no message values store
     * a zero-length array; an instance built directly through a constructor keeps null here until
     * setArguments is called.
     */
    private Object[] m_arguments; // an array of Object-s that can be used by the
                                  // LocaleMessages class

    static
    {
        // Each entry follows the same three steps: create the LocaleMessages for the code,
        // register it under that same code string, then add the English text. The code string is
        // repeated in both calls, so a change to one without the other leaves the message
        // reachable under the wrong key.
        LocaleMessages lm = new LocaleMessages("xq-internal-00000", true, true);
        // Registering before addMessage still works because the map stores a reference to the same
        // object, so text added on the next line is visible through the map.
        m_codeMap.put("xq-internal-00000", lm);
        lm.addMessage("en_us", "Class loader failure.");
        lm = new LocaleMessages("xq-internal-00001", true, true);
        m_codeMap.put("xq-internal-00001", lm);
        // The single placeholder {0} is filled from the first argument, here the procedure name
        // that queryNotLoaded puts in its list.
        lm.addMessage("en_us", "The stored procedure [{0}] has not yet been loaded.");
        lm = new LocaleMessages("xq-internal-00002", true, true);
        m_codeMap.put("xq-internal-00002", lm);
        lm.addMessage("en_us", "Failed to store procedure [{0}].");
        lm = new LocaleMessages("xq-internal-00003", true, true);
        m_codeMap.put("xq-internal-00003", lm);
        lm.addMessage("en_us", "Failed to retrieve stored procedure [{0}].");
        lm = new LocaleMessages("xq-internal-00004", true, true);
        m_codeMap.put("xq-internal-00004", lm);
        // Template with no placeholder; its factory, executeStaticErrors, attaches an empty
        // argument array to match.
        lm.addMessage("en_us", "The query cannot be executed while it contains static errors.");
        lm = new LocaleMessages("xq-internal-00005", true, true);
        m_codeMap.put("xq-internal-00005", lm);
        lm.addMessage("en_us", "Error retrieving information from the client.");
        lm = new LocaleMessages("xq-internal-00007", true, true);
        m_codeMap.put("xq-internal-00007", lm);
        // Paired with queryTerminated, which attaches the cause passed in but no arguments, so the
        // text is the same whatever ended the query.
        lm.addMessage("en_us", "The query was terminated.");
        lm = new LocaleMessages("xq-internal-00008", true, true);
        m_codeMap.put("xq-internal-00008", lm);
        lm.addMessage("en_us", "An error occurred de-serializing a stored procedure.");
        lm = new LocaleMessages("xq-internal-00009", true, true);
        m_codeMap.put("xq-internal-00009", lm);
        lm.addMessage("en_us", "An error occurred serializing a stored procedure.");

        // flagging of non-standard XQuery extensions
        lm = new LocaleMessages("xq-internal-00010", true, true);
        // The text of this entry starts with the same older-scheme code that xqueryFlagger passes
        // as the original code, so that code appears both in the message and on the exception.
        m_codeMap.put("xq-internal-00010", lm);
        lm.addMessage("en_us", "XQ0015:Non-standard XQuery extension [{0}] present in query.");

        lm = new LocaleMessages("xq-internal-00011", true, true);
        m_codeMap.put("xq-internal-00011", lm);
        // The size figure is part of the fixed text; the limit itself is applied by whatever code
        // calls constantTooLarge, not here.
        lm.addMessage("en_us", "Literal constant [{0}] exceeds engine size limitation of 64K bytes.");
        
        lm = new LocaleMessages("xq-internal-00012", true, true);
        m_codeMap.put("xq-internal-00012", lm);
        // Another argument-free template; storedProceduresNotSupported builds it with an empty
        // argument array.
        lm.addMessage("en_us", "Stored procedures are not supported by the host environment.");
        
        lm = new LocaleMessages("xq-internal-00013", true, true);
        m_codeMap.put("xq-internal-00013", lm);
        lm.addMessage("en_us", "Stored procedure [{0}] already exists.");
        
        lm = new LocaleMessages("xq-internal-00014", true, true);
        m_codeMap.put("xq-internal-00014", lm);
        lm.addMessage("en_us", "Stored procedure name [{0}] is not a legal NCName.");
        
        lm = new LocaleMessages("xq-internal-00015", true, true);
        m_codeMap.put("xq-internal-00015", lm);
        lm.addMessage("en_us", "No stored procedure with name [{0}] was found.");
        
        lm = new LocaleMessages("xq-internal-00016", true, true);
        m_codeMap.put("xq-internal-00016", lm);
        lm.addMessage("en_us", "The specified axis [{0}] is not supported.");
        
        lm = new LocaleMessages("xq-internal-00017", true, true);
        m_codeMap.put("xq-internal-00017", lm);
        // Three placeholders, filled in order by incorrectNumberOfProcedureArguments with the
        // name, the expected count and the received count.
        lm.addMessage("en_us", "Incorrect number of arguments supplied to stored procedure [{0}]. Expected [{1}] arguments but received [{2}] arguments.");

        lm = new LocaleMessages("xq-internal-00018", true, true);
        m_codeMap.put("xq-internal-00018", lm);
        lm.addMessage("en_us", "No resource such as a Stored Procedure, PKI, or Policy with name [{0}] was found.");
        
        lm = new LocaleMessages("xq-internal-00019", true, true);
        m_codeMap.put("xq-internal-00019", lm);
        lm.addMessage("en_us", "Language extension [{0}] is unsupported.");

        /* Function definition tag errors: 100xx */
        lm = new LocaleMessages("xq-internal-10000", true, true);
        // Codes in the 100xx group cover problems found while reading function definitions; the
        // factories for them follow the same comment heading further down.
        m_codeMap.put("xq-internal-10000", lm);
        lm.addMessage("en_us", "Function definition from resource [{0}] must contain a name attribute.");
        lm = new LocaleMessages("xq-internal-10001", true, true);
        m_codeMap.put("xq-internal-10001", lm);
        lm.addMessage("en_us", "Argument [{0}] to function [{1}] must contain a type attribute.");
        lm = new LocaleMessages("xq-internal-10002", true, true);
        m_codeMap.put("xq-internal-10002", lm);
        lm.addMessage("en_us", "Relative URI [{0}] was used without the presence of a base-URI.");
        lm = new LocaleMessages("xq-internal-10003", true, true);
        m_codeMap.put("xq-internal-10003", lm);
        lm.addMessage("en_us", "Function [{0}] contains an argument which does not define a type.");
        lm = new LocaleMessages("xq-internal-10004", true, true);
        m_codeMap.put("xq-internal-10004", lm);
        lm.addMessage("en_us", "The name [{0}] is not a legal QName.");
        lm = new LocaleMessages("xq-internal-10005", true, true);
        m_codeMap.put("xq-internal-10005", lm);
        // Two placeholders: functionPrefixUnknown supplies the prefix first and the full name
        // second, matching {0} then {1}.
        lm.addMessage("en_us", "The prefix [{0}] could not be resolved in the name [{1}].");
        lm = new LocaleMessages("xq-internal-10006", true, true);
        m_codeMap.put("xq-internal-10006", lm);
        lm.addMessage("en_us", "The function descriptor [{0}] must either delineate a default return type in its <function> element or in the <arguments> element of a specific argument signature.");
        lm = new LocaleMessages("xq-internal-10007", true, true);
        m_codeMap.put("xq-internal-10007", lm);
        lm.addMessage("en_us", "Function [{0}] must register both an implementor and an implementation if either is present.");
        lm = new LocaleMessages("xq-internal-10008", true, true);
        m_codeMap.put("xq-internal-10008", lm);
        lm.addMessage("en_us", "Attribute abstract in function descriptor [{0}] must contain a boolean value (that is, 'true' or 'false' ).");
        lm = new LocaleMessages("xq-internal-10009", true, true);
        m_codeMap.put("xq-internal-10009", lm);
        // The three accepted values are named only in this text; the check that rejects other
        // values is done by the caller of functionSupportInvalid.
        lm.addMessage("en_us", "Value [{0}] of support attribute in function [{1}] is invalid. Expected 'full', 'none' or 'partial'.");
        lm = new LocaleMessages("xq-internal-10010", true, true);
        m_codeMap.put("xq-internal-10010", lm);
        lm.addMessage("en_us", "Function [{0}] cannot mix both inline <argument> tags and <arguments> blocks.");
        lm = new LocaleMessages("xq-internal-10011", true, true);
        m_codeMap.put("xq-internal-10011", lm);
        // The 10011 to 10014 and 10020 to 10021 entries pair a missing getInstance() method with a
        // getInstance() call that threw; their factories attach the reflection exception as the
        // cause.
        lm.addMessage("en_us", "Transformer [{0}] does not define a getInstance() method.");
        lm = new LocaleMessages("xq-internal-10012", true, true);
        m_codeMap.put("xq-internal-10012", lm);
        lm.addMessage("en_us", "Decorator [{0}] does not define a getInstance() method.");
        lm = new LocaleMessages("xq-internal-10013", true, true);
        m_codeMap.put("xq-internal-10013", lm);
        lm.addMessage("en_us", "Transformer [{0}] raised an exception when attempting to instantiate using getInstance().");
        lm = new LocaleMessages("xq-internal-10014", true, true);
        m_codeMap.put("xq-internal-10014", lm);
        lm.addMessage("en_us", "Decorator [{0}] raised an exception when attempting to instantiate using getInstance().");
        lm = new LocaleMessages("xq-internal-10015", true, true);
        m_codeMap.put("xq-internal-10015", lm);
        lm.addMessage("en_us", "The function [{0}] is already registered with the XQuery engine.");
        lm = new LocaleMessages("xq-internal-10016", true, true);
        m_codeMap.put("xq-internal-10016", lm);
        lm.addMessage("en_us", "<transformer> in function [{0}] does not define a class.");
        lm = new LocaleMessages("xq-internal-10017", true, true);
        m_codeMap.put("xq-internal-10017", lm);
        lm.addMessage("en_us", "<decorator> in function [{0}] does not define a class.");
        lm = new LocaleMessages("xq-internal-10018", true, true);
        m_codeMap.put("xq-internal-10018", lm);
        // Used by classNotFound, which also wraps the ClassNotFoundException it receives as the
        // cause.
        lm.addMessage("en_us", "The class [{0}] could not be loaded.");
        lm = new LocaleMessages("xq-internal-10019", true, true);
        m_codeMap.put("xq-internal-10019", lm);
        lm.addMessage("en_us", "<simplifier> in function [{0}] does not define a class.");
        lm = new LocaleMessages("xq-internal-10020", true, true);
        m_codeMap.put("xq-internal-10020", lm);
        lm.addMessage("en_us", "Simplifier [{0}] does not define a getInstance() method.");
        lm = new LocaleMessages("xq-internal-10021", true, true);
        m_codeMap.put("xq-internal-10021", lm);
        lm.addMessage("en_us", "Simplifier [{0}] raised an exception when attempting to instantiate using getInstance().");
        lm = new LocaleMessages("xq-internal-10022", true, true);
        m_codeMap.put("xq-internal-10022", lm);
        lm.addMessage("en_us", "The function [{0}] does not provide an implementation.");
        lm = new LocaleMessages("xq-internal-10023", true, true);
        m_codeMap.put("xq-internal-10023", lm);
        lm.addMessage("en_us", "The return-type [{0}] to function [{1}] is not valid.");
        lm = new LocaleMessages("xq-internal-10024", true, true);
        m_codeMap.put("xq-internal-10024", lm);
        // Filled from the single argument given to functionImplementationNotFound.
        lm.addMessage("en_us", "The Java binding method [{0}] could not be resolved against the specified classpath.");
        lm = new LocaleMessages("xq-internal-10025", true, true);
        m_codeMap.put("xq-internal-10025", lm);
        lm.addMessage("en_us", "The dependent class [{0}] for class [{1}] could not be resolved against the specified classpath.");
        lm = new LocaleMessages("xq-internal-10026", true, true);
        m_codeMap.put("xq-internal-10026", lm);
        // This template uses {1} before {0}; with classIsProhibited adding the function first and
        // the class name second, {1} receives the class name and {0} the function.
        lm.addMessage("en_us", "Class [{1}] was prohibited by the java security manager from being registered [{0}].");

        /* Function descriptor errors 11xxx */
        lm = new LocaleMessages("xq-internal-11000", true, true);
        // Codes in the 11xxx group report problems with function descriptors and Java bindings;
        // their factories appear after the matching comment heading below.
        m_codeMap.put("xq-internal-11000", lm);
        lm.addMessage("en_us", "The function descriptor identifier [{0}] did not match actual identifier [{1}].");
        lm = new LocaleMessages("xq-internal-11001", true, true);
        m_codeMap.put("xq-internal-11001", lm);
        lm.addMessage("en_us", "The required attribute [{0}] was not found in element [{1}].");
        lm = new LocaleMessages("xq-internal-11002", true, true);
        m_codeMap.put("xq-internal-11002", lm);
        lm.addMessage("en_us", "The element [{0}] may not appear in the child content of the parent [{1}].");
        lm = new LocaleMessages("xq-internal-11003", true, true);
        m_codeMap.put("xq-internal-11003", lm);
        lm.addMessage("en_us", "The class [{0}] is required to execute the function [{1}], but could not be found in the current classpath.");
        lm = new LocaleMessages("xq-internal-11004", true, true);
        m_codeMap.put("xq-internal-11004", lm);
        // Filled by sequenceBindingMismatch with the source type as {0} and the target type as
        // {1}.
        lm.addMessage("en_us", "The Java type [{0}] cannot be converted to type [{1}].");
        lm = new LocaleMessages("xq-internal-11005", true, true);
        m_codeMap.put("xq-internal-11005", lm);
        lm.addMessage("en_us", "Return type binding class [{0}] defined in local classpath bindings for Java function descriptor is incompatible with that in the system path. Please remove reference to that class in any jar defined in the extended classpath for the java function descriptor.");
        lm = new LocaleMessages("xq-internal-11006", true, true);
        m_codeMap.put("xq-internal-11006", lm);
        lm.addMessage("en_us", "Java function [{0}] binding must provide a corresponding Java function to call.");
        lm = new LocaleMessages("xq-internal-11007", true, true);
        m_codeMap.put("xq-internal-11007", lm);
        // The single placeholder is appended after the fixed text and is filled from the argument
        // given to unsupportedClassVersionError.
        lm.addMessage("en_us", "When binding Java methods into an XQuery, the Java classes MUST be compiled with the same JDK version that Norvane is currently running with. [{0}]");
        lm = new LocaleMessages("xq-internal-11008", true, true);
        m_codeMap.put("xq-internal-11008", lm);
        lm.addMessage("en_us", "No binding mode with name [{0}] was found.");

        // optimizer errors are not user facing
        lm = new LocaleMessages("xq-internal-20000", true, false);
        // The only entry created with false as the last constructor flag, matching the comment
        // above that these errors are not user facing; every other entry passes true for both
        // flags.
        m_codeMap.put("xq-internal-20000", lm);
        lm.addMessage("en_us", "Optimizer failure: could not discover features from [{0}]. Candidate join cannot be layered down to native layers.");

        // Catch-all code: its template is only the first argument inside brackets followed by a
        // period, so userError("disk full") reads "[disk full]." once {0} is filled.
        lm = new LocaleMessages("xq-internal-99999", true, true);
        m_codeMap.put("xq-internal-99999", lm);
        lm.addMessage("en_us", "[{0}].");
    }

    /**
     * Return an exception for a garbled classloader.
     * 
     * @param throwable <i>nullable</i> The original problem
     * @return a QueryException that identifies that the classloader is not
     *         functioning correctly.
     */
    public static QueryException classLoaderFailure(final Throwable throwable)
    {
        // Null original code and a possibly null cause; the cause is handed to the superclass
        // constructor unchanged.
        final QueryException ret = new QueryException("xq-internal-00000",
            null,
            throwable);
        // An empty list turned into an array gives a zero-length Object array, so getArguments
        // returns an empty array rather than null for this argument-free message.
        ret.m_arguments = new ArrayList<Object>().toArray();
        return ret;
    }

    /**
     * Return an exception for a missing stored query.
     * 
     * @param procName The nonexistant stored query name
     * @return a QueryException that identifies that the stored query has not
     *         been loaded.
     */
    public static QueryException queryNotLoaded(final String procName)
    {
        // No cause is attached for this condition, so the two-argument constructor is used.
        final QueryException ret = new QueryException("xq-internal-00001", null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(procName);
        // The list holds exactly one element, the procedure name, which fills {0}.
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Return an exception for a problem with storing a stored query.
     * 
     * @param throwable <i>nullable</i> The original problem
     * @param procName The query name being stored.
     * @return a QueryException that identifies that the query could not be
     *         stored.
     */
    public static QueryException queryStorageError(final Exception throwable,
                                                   final String procName)
    {
        // Same shape as queryNotLoaded but with the storage exception kept as the cause, so the
        // underlying failure stays reachable from the stack trace.
        final QueryException ret = new QueryException("xq-internal-00002",
            null,
            throwable);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(procName);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Return an exception for a problem with retrieving a stored query.
     * 
     * @param throwable <i>nullable</i> The original problem
     * @param procName The query name being retrieved.
     * @return a QueryException that identifies that the query could not be
     *         retrieved.
     */
    public static QueryException queryRetrievalError(final Exception throwable,
                                                     final String procName)
    {
        // Mirrors queryStorageError with the retrieval code; the procedure name is the only
        // argument.
        final QueryException ret = new QueryException("xq-internal-00003",
            null,
            throwable);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(procName);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Return an exception for a query containing static errors.
     * 
     * @return a QueryException that identifies that the query contains static
     *         errors.
     */
    public static QueryException executeStaticErrors()
    {
        // The template has no placeholder, so the argument array is left empty.
        final QueryException ret = new QueryException("xq-internal-00004", null);
        ret.m_arguments = new ArrayList<Object>().toArray();
        return ret;
    }

    /**
     * Return an exception for a query which could not gain access to the host
     * context.
     * 
     * @param throwable <i>nullable</i> The original problem
     * @return a QueryException that identifies that information could not be
     *         retrieved from the client.
     */
    public static QueryException queryContextError(final IOException throwable)
    {
        // Only an IOException is accepted as cause here; the message itself carries no arguments.
        final QueryException ret = new QueryException("xq-internal-00005",
            null,
            throwable);
        ret.m_arguments = new ArrayList<Object>().toArray();
        return ret;
    }

    /**
     * Return an exception for a query termination cancellation.
     * 
     * @param e an exception containing extra information related to the
     *            termination cause.
     * @return a QueryException that identifies that the query was terminated.
     */
    public static QueryException queryTerminated(Exception e)
    {
        // The given exception becomes the cause; the template has no placeholder to show it, so
        // its detail is only reachable through the cause chain.
        QueryException qe = new QueryException("xq-internal-00007", null, e);
        qe.m_arguments = new ArrayList<Object>().toArray();
        return qe;
    }

    /**
     * Return an exception for a query execute state load IO error.
     * 
     * @param throwable <i>nullable</i> The original problem
     * @return a QueryException that identifies that a stored procedure could
     *         not be de-serialized.
     */
    public static QueryException queryStateIOLoadError(final IOException throwable)
    {
        // Load and save errors use separate codes, 00008 and 00009, so the message tells which
        // direction of transfer failed.
        final QueryException ret = new QueryException("xq-internal-00008",
            null,
            throwable);
        ret.m_arguments = new ArrayList<Object>().toArray();
        return ret;
    }

    /**
     * Return an exception for a query execute state save IO error.
     * 
     * @param throwable <i>nullable</i> The original problem
     * @return a QueryException that identifies that a stored procedure could
     *         not be serialized.
     */
    public static QueryException queryStateIOSaveError(final IOException throwable)
    {
        // Same construction as the load variant, differing only in the code.
        final QueryException ret = new QueryException("xq-internal-00009",
            null,
            throwable);
        ret.m_arguments = new ArrayList<Object>().toArray();
        return ret;
    }

    // flags a non-standard XQuery extension (original code XQ0015)
    public static QueryException xqueryFlagger(final String extension)
    {
        // The only factory that passes a non-null original code, the older-scheme code that the
        // template text also starts with.
        final QueryException ret = new QueryException("xq-internal-00010",
            "XQ0015");
        final List<Object> argList = new ArrayList<Object>();
        // The extension name fills {0} in the template.
        argList.add(extension);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Return an exception for constant that is too large.
     * 
     * @param constantStr the offending literal constant
     * @return a QueryException that identifies that the constant that is too
     *         large
     */
    public static QueryException constantTooLarge(String constantStr)
    {
        // The offending constant text fills {0}, so a very long constant is carried in full inside
        // the argument array.
        final QueryException ret = new QueryException("xq-internal-00011", null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(constantStr);
        ret.m_arguments = argList.toArray();
        return ret;
    }
    
    /**
     * Builds the argument-free 00012 exception, with an empty argument array and no cause.
     */
    public static QueryException storedProceduresNotSupported() {
    	final QueryException ret = new QueryException("xq-internal-00012", null);
        ret.m_arguments = new ArrayList<Object>().toArray();
        return ret;
    }
    
	public static QueryException storedProcedureExists(String procedureName) {
		// Builds the 00013 exception with the procedure name as its only argument.
		final QueryException ret = new QueryException(
				"xq-internal-00013", null);
		final List<Object> argList = new ArrayList<Object>();
        argList.add(procedureName);
        // Assigning the field directly here has the same effect as calling setArguments, which the
        // next factories use.
        ret.m_arguments = argList.toArray();
        return ret;
	}
	
	/**
	 * Builds the 00014 exception; the given name fills {0}.
	 */
	public static QueryException storedProcedureNameInvalid(String procedureName) {
		final QueryException ret = new QueryException(
				"xq-internal-00014", null);
		final List<Object> argList = new ArrayList<Object>();
		argList.add(procedureName);
		// setArguments stores the array reference as given, exactly as the direct field
		// assignments elsewhere do.
		ret.setArguments(argList.toArray());
		return ret;
	}
	
	/**
	 * Builds the 00015 exception with the given name as its only argument.
	 */
	public static QueryException storedProcedureDoesNotExist(String procedureName) {
		final QueryException ret = new QueryException(
				"xq-internal-00015", null);
		final List<Object> argList = new ArrayList<Object>();
		argList.add(procedureName);
		ret.setArguments(argList.toArray());
		return ret;
	}
	
	/**
	 * Builds the 00016 exception; whatever string is passed fills the axis placeholder {0}.
	 */
	public static QueryException axisUnsupported(String procedureName) {
		final QueryException ret = new QueryException(
				"xq-internal-00016", null);
		final List<Object> argList = new ArrayList<Object>();
		argList.add(procedureName);
		ret.setArguments(argList.toArray());
		return ret;
	}
	
	/**
	 * Builds the 00017 exception with three arguments; for a procedure "p" expecting 2 and given
	 * 3, the array is {"p", 2, 3}, filling {0}, {1} and {2}.
	 */
	public static QueryException incorrectNumberOfProcedureArguments(String procedureName, int expectedNbArgs, int givenNbArgs) {
		final QueryException ret = new QueryException(
				"xq-internal-00017", null);
		final List<Object> argList = new ArrayList<Object>();
		argList.add(procedureName);
		// The two counts are boxed as Integer objects because the argument array holds Objects.
		argList.add(new Integer(expectedNbArgs));
		argList.add(new Integer(givenNbArgs));
		ret.setArguments(argList.toArray());
		return ret;
	}
	
	/**
	 * Builds the 00018 exception with the resource name as its only argument.
	 */
	public static QueryException resourceDoesNotExist(String resourceName) {
		final QueryException ret = new QueryException(
				"xq-internal-00018", null);
		final List<Object> argList = new ArrayList<Object>();
        argList.add(resourceName);
		ret.setArguments(argList.toArray());
		return ret;
	}
	
	/**
	 * Builds the 00019 exception; the extension name fills {0}.
	 */
	public static QueryException unsupportedLanguageExtension(String extensionName) {
		
		final QueryException ret = new QueryException(
				"xq-internal-00019", null);
		
		final List<Object> argList = new ArrayList<Object>();
        argList.add(extensionName);
		ret.setArguments(argList.toArray());
		return ret;
	}

    /* Function definition tag errors: 100xx */

    public static QueryException functionDefinitionInvalid(String resource)
    {
        // Builds the 10000 exception; the resource name fills {0}.
        final QueryException ret = new QueryException("xq-internal-10000",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(resource);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10001 exception; the argument name comes first and the function name second,
     * matching {0} then {1}.
     */
    public static QueryException functionArgumentInvalid(String argument, String function)
    {
        final QueryException ret = new QueryException("xq-internal-10001",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(argument);
        argList.add(function);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10002 exception with the relative URI as its single argument.
     */
    public static QueryException relativeUriReference(String uri)
    {
        final QueryException ret = new QueryException("xq-internal-10002",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(uri);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10003 exception naming the function whose argument lacks a type.
     */
    public static QueryException argumentType(String function)
    {
        final QueryException ret = new QueryException("xq-internal-10003",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(function);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10004 exception with the rejected name as its only argument.
     */
    public static QueryException functionQNameInvalid(String name)
    {
        final QueryException ret = new QueryException("xq-internal-10004",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(name);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10005 exception; argument order is prefix then full name.
     */
    public static QueryException functionPrefixUnknown(String prefix, String qname)
    {
        final QueryException ret = new QueryException("xq-internal-10005",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(prefix);
        argList.add(qname);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10006 exception naming the descriptor that gives no return type.
     */
    public static QueryException functionMissingReturnType(String descriptor)
    {
        final QueryException ret = new QueryException("xq-internal-10006",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(descriptor);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10007 exception naming the function.
     */
    public static QueryException functionImplementationIncomplete(String function)
    {
        final QueryException ret = new QueryException("xq-internal-10007",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(function);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10008 exception naming the descriptor whose abstract attribute was rejected.
     */
    public static QueryException functionAbstractInvalid(String descriptor)
    {
        final QueryException ret = new QueryException("xq-internal-10008",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(descriptor);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10009 exception; the rejected value is {0} and the descriptor is {1}.
     */
    public static QueryException functionSupportInvalid(String support, String descriptor)
    {
        final QueryException ret = new QueryException("xq-internal-10009",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(support);
        argList.add(descriptor);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10010 exception naming the descriptor.
     */
    public static QueryException functionArgumentMismatch(String descriptor)
    {
        final QueryException ret = new QueryException("xq-internal-10010",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(descriptor);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10011 exception, keeping the NoSuchMethodException as the cause and the
     * transformer name as {0}.
     */
    public static QueryException noTransformerGetInstance(NoSuchMethodException throwable,
                                                         String transformer)
    {
        final QueryException ret = new QueryException("xq-internal-10011",
                null,
                throwable);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(transformer);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10012 exception; the parameter is named transformer but its value fills the
     * decorator placeholder {0}.
     */
    public static QueryException noDecoratorGetInstance(NoSuchMethodException throwable,
                                                         String transformer)
    {
        final QueryException ret = new QueryException("xq-internal-10012",
                null,
                throwable);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(transformer);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10013 exception; any exception thrown by getInstance() is kept as the cause.
     */
    public static QueryException transformerGetInstanceError(Exception e, String transformer)
    {
        final QueryException ret = new QueryException("xq-internal-10013",
                null,
                e);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(transformer);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10014 exception with the given exception as cause and the name as {0}.
     */
    public static QueryException decoratorGetInstanceError(Exception e, String transformer)
    {
        final QueryException ret = new QueryException("xq-internal-10014",
                null,
                e);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(transformer);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10015 exception naming the function already registered.
     */
    public static QueryException functionAlreadyRegistered(String name)
    {
        final QueryException ret = new QueryException("xq-internal-10015",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(name);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10016 exception naming the function whose transformer element has no class.
     */
    public static QueryException transformerMissingClass(String function)
    {
        final QueryException ret = new QueryException("xq-internal-10016",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(function);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10017 exception, the decorator counterpart of transformerMissingClass.
     */
    public static QueryException decoratorMissingClass(String function)
    {
        final QueryException ret = new QueryException("xq-internal-10017",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(function);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10018 exception, keeping the ClassNotFoundException as cause and the class name
     * as {0}.
     */
    public static QueryException classNotFound(ClassNotFoundException throwable, String className)
    {
        final QueryException ret = new QueryException("xq-internal-10018",
                null,
                throwable);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(className);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10019 exception naming the function whose simplifier element has no class.
     */
    public static QueryException simplifierMissingClass(String function)
    {
        final QueryException ret = new QueryException("xq-internal-10019",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(function);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10020 exception with the NoSuchMethodException as cause and the simplifier name
     * as {0}.
     */
    public static QueryException noSimplifierGetInstance(NoSuchMethodException throwable,
                                                         String simplifier)
    {
        final QueryException ret = new QueryException("xq-internal-10020",
                null,
                throwable);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(simplifier);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10021 exception; the parameter name is transformer but its value fills the
     * simplifier placeholder {0}.
     */
    public static QueryException simplifierGetInstanceError(Exception e, String transformer)
    {
        final QueryException ret = new QueryException("xq-internal-10021",
                null,
                e);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(transformer);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10022 exception naming the function that lacks an implementation.
     */
    public static QueryException functionNotImplemented(String function)
    {
        final QueryException ret = new QueryException("xq-internal-10022",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(function);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10023 exception; the return type is {0} and the function is {1}.
     */
    public static QueryException functionTypeInvalid(String type, String function)
    {
        final QueryException ret = new QueryException("xq-internal-10023",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(type);
        argList.add(function);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10024 exception with its single argument filling {0}.
     */
    public static QueryException functionImplementationNotFound(String function)
    {
        final QueryException ret = new QueryException("xq-internal-10024",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(function);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10025 exception with two arguments, added in the order the parameters are
     * declared.
     */
    public static QueryException dependentClassNotFound(String function, String dependentClass)
    {
        final QueryException ret = new QueryException("xq-internal-10025",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(function);
        argList.add(dependentClass);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 10026 exception; see the template note above for how the two arguments land in
     * its reversed placeholders.
     */
    public static QueryException classIsProhibited(String function, String classname)
    {
        final QueryException ret = new QueryException("xq-internal-10026",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(function);
        argList.add(classname);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /* Function descriptor errors 11xxx */

    public static QueryException descriptorIDMismatch(String expectedID, String actualID)
    {
        // Builds the 11000 exception; the expected identifier is {0} and the actual one {1}.
        final QueryException ret = new QueryException("xq-internal-11000",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(expectedID);
        argList.add(actualID);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 11001 exception; the attribute name is {0} and the element is {1}.
     */
    public static QueryException missingAttribute(String attributeName, String tag)
    {
        final QueryException ret = new QueryException("xq-internal-11001",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(attributeName);
        argList.add(tag);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 11002 exception; the child element is {0} and its parent {1}.
     */
    public static QueryException invalidTransition(String tag, String parent)
    {
        final QueryException ret = new QueryException("xq-internal-11002",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(tag);
        argList.add(parent);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 11003 exception; the class name is {0} and the function {1}.
     */
    public static QueryException requiredClassNotFound(String className, String function)
    {
        final QueryException ret = new QueryException("xq-internal-11003",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(className);
        argList.add(function);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 11004 exception from the source and target type names.
     */
    public static QueryException sequenceBindingMismatch(String sourceType, String targetType)
    {
        final QueryException ret = new QueryException("xq-internal-11004",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(sourceType);
        argList.add(targetType);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 11005 exception naming the binding class.
     */
    public static QueryException classVersionMismatch(String className)
    {
        final QueryException ret = new QueryException("xq-internal-11005",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(className);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 11006 exception naming the function without a binding.
     */
    public static QueryException missingBinding(String function)
    {
        final QueryException ret = new QueryException("xq-internal-11006",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(function);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 11007 exception; the given string is appended in brackets after the fixed text.
     */
    public static QueryException unsupportedClassVersionError(String tlversion)
    {
        final QueryException ret = new QueryException("xq-internal-11007",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(tlversion);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Builds the 11008 exception naming the binding mode that was not found.
     */
    public static QueryException unknownBindingMethod(String bindingMethod)
    {
        final QueryException ret = new QueryException("xq-internal-11008",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(bindingMethod);
        ret.m_arguments = argList.toArray();
        return ret;
    }
    
    /**
     * Builds the 20000 exception, the one whose table entry is flagged not user facing, so
     * isUserFacing returns false for it.
     */
    public static QueryException joinPushdownDiscoveryError(String joinName)
    {
        final QueryException ret = new QueryException("xq-internal-20000",
                null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(joinName);
        ret.m_arguments = argList.toArray();
        return ret;
    }
    
    // catch-all error whose message is only the given text
    public static QueryException userError(String errorText)
    {
        // No cause is kept; the caller's text is the whole visible message apart from the
        // surrounding brackets and period.
        final QueryException ret = new QueryException("xq-internal-99999", null);
        final List<Object> argList = new ArrayList<Object>();
        argList.add(errorText);
        ret.m_arguments = argList.toArray();
        return ret;
    }

    /**
     * Returns the stored array itself, not a copy, so changes a caller makes to its elements are
     * seen by this exception; it is null only for instances built by a constructor without a later
     * setArguments call.
     */
    public Object[] getArguments()
    {
        return m_arguments;
    }

    /**
     * A code missing from the table counts as internationalizable; otherwise the table entry's
     * flag decides.
     */
    @Override public boolean isInternationalizable()
    {
        // The code is looked up twice, first to test for absence and then to read the flag; both
        // reads see the same entry because the map is not written after class initialization.
        if(m_codeMap.get(m_errorCode)== null) return true;
        return m_codeMap.get(m_errorCode).isInternationalizable();
    }

    /**
     * The inherited disable switch is checked before the table, so once disabled the exception
     * reports false even for codes whose entry is flagged user facing.
     */
    @Override public boolean isUserFacing()
    {
        if(userFacingHasBeenDisabled()) return false;
        
        // A code missing from the table is treated as user facing, the same default as
        // isInternationalizable.
        if(m_codeMap.get(m_errorCode)== null) return true;
        return m_codeMap.get(m_errorCode).isUserFacing();
    }

    /**
     * Returns the template with its placeholders still unfilled; the arguments from getArguments
     * are kept separately. For a code the table lacks, a diagnostic string naming the code is
     * returned instead of throwing, so callers always get a non-null text.
     */
    @Override
    public String getUnformatedMessage(String locale)
    {
        /*
         * m_codeMap is just a local copy of the error codes;
         * a new error has to be added to this class in order
         * to appear in this map.
         */
        if(m_codeMap.get(m_errorCode)== null) return "!!! No Message found for error code: "+m_errorCode
                                                  + ". (tlerror.jar may be out of sync)";

        // The locale string is passed through unchanged; every entry in the table has only an
        // "en_us" message added, so what other locale strings return depends on LocaleMessages.
        return m_codeMap.get(m_errorCode).getMessage(locale);
    }
    
    /**
     * Replaces the argument array by reference without copying or checking its length against the
     * template's placeholders; passing null is accepted and leaves getArguments returning null.
     */
    public void setArguments(Object[] args)
    {
        this.m_arguments= args;
    }
    

    /**
     * constructor
     * @param errorCode - a unique error code
     * @param originalCode - a code from an older error scheme, may be null
     */
    public QueryException(String errorCode, String originalCode)
    {
        // Leaves the argument array null; the factories above set it right after calling this.
        super(errorCode, originalCode);
    }

    /**
     * constructor
     * @param errorCode - a unique error code
     * @param originalCode - a code from an older error scheme, may be null
     * @param cause - the original exception
     */
    public QueryException(String errorCode, String originalCode, Throwable cause)
    {
        // Like the two-argument form but also records the cause through the superclass; the
        // argument array still starts as null.
        super(errorCode, originalCode, cause);
    }
    /**
     * Fixed serial version so serialized instances stay compatible while this value is unchanged;
     * the argument array is a non-transient field, so its elements are written along with the
     * exception.
     */
    private static final long serialVersionUID = 44481140L;
}
