/*
 * Builds the I/O error exceptions raised by the query engine, each tied to a string error code. A
 * static table filled once at class load maps every code to a LocaleMessages entry holding an
 * English message template with {0}-style placeholders. Static factory methods create an exception
 * for one code, optionally wrap a cause, and store the values for the placeholders in order. The
 * lookup methods then read the same table by the instance's code to report whether the error can
 * be localized, whether it is user facing, and its raw template.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.XqException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exception type whose meaning is carried entirely by its error code and argument array; callers
 * are expected to go through the static factories rather than the constructors, since only the
 * factories set arguments that match the template for their code.
 */
public class QueryIOException extends XqException {
	/**
	 * Shared, static lookup from error code string to its LocaleMessages. It is written only by
	 * the static initializer below and afterwards only read, so every instance resolves its code
	 * against the same entries.
	 */
	private static final Map m_codeMap = new HashMap();
	private static final long serialVersionUID = -201039081;

	static {
		// Each entry is created with its code and both flags set to true, registered in the map,
		// and then given an "en_us" template. Only the "en_us" locale is added for any code here.
		LocaleMessages lm = new LocaleMessages("xq-dynamic-99999",
				true, true);
		// Putting the entry in the map before adding its message is harmless because the map holds
		// the same object that addMessage then changes.
		m_codeMap.put("xq-dynamic-99999", lm);
		lm.addMessage("en_us", "An error occurred while reading the stream.");
		lm = new LocaleMessages("xq-dynamic-40000", true, true);
		m_codeMap.put("xq-dynamic-40000", lm);
		lm.addMessage("en_us", "The encoding [{0}] is unsupported.");
		lm = new LocaleMessages("xq-dynamic-40001", true, true);
		m_codeMap.put("xq-dynamic-40001", lm);
		lm.addMessage("en_us", "An error occurred serializing binary content.");
		lm = new LocaleMessages("xq-dynamic-40002", true, true);
		m_codeMap.put("xq-dynamic-40002", lm);
		lm.addMessage("en_us", "The URI [{0}] is not well-formed.");
		lm = new LocaleMessages("xq-dynamic-40003", true, true);
		m_codeMap.put("xq-dynamic-40003", lm);
		lm.addMessage("en_us", "The URI [{0}] could not be loaded.");
		lm = new LocaleMessages("xq-dynamic-40004", true, true);
		m_codeMap.put("xq-dynamic-40004", lm);
		lm.addMessage("en_us", "No user stream defined at index [{0}].");
		lm = new LocaleMessages("xq-dynamic-40005", true, true);
		m_codeMap.put("xq-dynamic-40005", lm);
		lm.addMessage("en_us", "The URI [{0}] does not refer to a document.");
		lm = new LocaleMessages("xq-dynamic-40006", true, true);
		m_codeMap.put("xq-dynamic-40006", lm);
		lm.addMessage("en_us", "The URI [{0}] does not refer to a collection.");
		lm = new LocaleMessages("xq-dynamic-40007", true, true);
		m_codeMap.put("xq-dynamic-40007", lm);
		lm.addMessage("en_us", "Unrecognized content type [{0}].");
		lm = new LocaleMessages("xq-dynamic-40008", true, true);
		m_codeMap.put("xq-dynamic-40008", lm);
		// Two placeholders: {0} takes the content type and {1} the URI, matching the order
		// contentTypeNotSupported adds them.
		lm.addMessage("en_us",
				"Extended content-type [{0}] not supported on URI [{1}].");
		lm = new LocaleMessages("xq-dynamic-40009", true, true);
		m_codeMap.put("xq-dynamic-40009", lm);
		lm.addMessage("en_us", "The files in directory [{0}] could not be listed.");
		lm = new LocaleMessages("xq-dynamic-40010", true, true);
		m_codeMap.put("xq-dynamic-40010", lm);
		lm.addMessage("en_us","Document replace cannot be applied to URI referring to directory [{0}].");
		lm = new LocaleMessages("xq-dynamic-40011", true, true);
		m_codeMap.put("xq-dynamic-40011", lm);
		lm.addMessage("en_us","Document delete cannot be applied to URI referring to directory [{0}].");
		lm = new LocaleMessages("xq-dynamic-40012", true, true);
		m_codeMap.put("xq-dynamic-40012", lm);
		lm.addMessage("en_us","Delete of document [{0}] failed.");
		lm = new LocaleMessages("xq-dynamic-40013", true, true);
		m_codeMap.put("xq-dynamic-40013", lm);
		lm.addMessage("en_us","Clear of collection cannot be applied to file [{0}].");
		lm = new LocaleMessages("xq-dynamic-40014", true, true);
		m_codeMap.put("xq-dynamic-40014", lm);
		lm.addMessage("en_us","Clear of collection [{0}] failed.");
		lm = new LocaleMessages("xq-dynamic-40015", true, true);
		m_codeMap.put("xq-dynamic-40015", lm);
		lm.addMessage("en_us","Document [{0}] cannot be inserted because it already exists.");
		lm = new LocaleMessages("xq-dynamic-40016", true, true);
		m_codeMap.put("xq-dynamic-40016", lm);
		lm.addMessage("en_us","Failed to create temporary file [{0}] because it already exists.");
		lm = new LocaleMessages("xq-dynamic-40017", true, true);
		m_codeMap.put("xq-dynamic-40017", lm);
		lm.addMessage("en_us","Document [{0}] does not exist.");
		lm = new LocaleMessages("xq-dynamic-40018", true, true);
		m_codeMap.put("xq-dynamic-40018", lm);
		lm.addMessage("en_us","Could not create the file [{0}] on the file system.");
		lm = new LocaleMessages("xq-dynamic-40019", true, true);
		m_codeMap.put("xq-dynamic-40019", lm);
		lm.addMessage("en_us","Could not autodetect the stream's encoding declaration. Expected [{0}].");
		lm = new LocaleMessages("xq-dynamic-40020", true, true);
		m_codeMap.put("xq-dynamic-40020", lm);
		// {0} is the encoding implied by the byte order and {1} the one from the declaration,
		// matching the argument order of encodingMismatch.
		lm.addMessage(
				"en_us",
				"The encoding autodetected in a stream did not match the encoding indicated by the byte ordering. The byte order indicated was [{0}], but the encoding declaration indicated [{1}].");
		lm = new LocaleMessages("xq-dynamic-40021", true, true);
		m_codeMap.put("xq-dynamic-40021", lm);
		// The template only describes a fallback to resolving the URI; nothing in this class
		// performs that step.
		lm.addMessage(
				"en_us",
				"Location of [{0}] could not be determined. Either no location hints were specified or none could be resolved. The resource will be resolved by attempting to resolve the URI.");
		lm = new LocaleMessages("xq-dynamic-40022", true, true);
		m_codeMap.put("xq-dynamic-40022", lm);
		lm.addMessage("en_us", "Unknown host[{0}].");
		lm = new LocaleMessages("xq-dynamic-40023", true, true);
		m_codeMap.put("xq-dynamic-40023", lm);
		lm.addMessage("en_us", "Connection to host [{0}] failed. Reason [{1}].");
		lm = new LocaleMessages("xq-dynamic-40024", true, true);
		m_codeMap.put("xq-dynamic-40024", lm);
		lm.addMessage("en_us", "Path [{0}] invalid.");
		lm = new LocaleMessages("xq-dynamic-40025", true, true);
		m_codeMap.put("xq-dynamic-40025", lm);
		lm.addMessage("en_us", "Socket timed out resolving [{0}].");
		lm = new LocaleMessages("xq-dynamic-40026", true, true);
		m_codeMap.put("xq-dynamic-40026", lm);
		lm.addMessage("en_us", "Access was denied to [{0}].");
		lm = new LocaleMessages("xq-dynamic-40027", true, true);
		m_codeMap.put("xq-dynamic-40027", lm);
		lm.addMessage("en_us", "Network unavailable for [{0}].");
		lm = new LocaleMessages("xq-dynamic-40028", true, true);
		m_codeMap.put("xq-dynamic-40028", lm);
		// Three placeholders, filled by unauthorizedAccess in the order URI, detail message, host.
		lm.addMessage("en_us",
				"Unauthorized access to [{0}]. Detail: [{1}], Host: [{2}].");
		lm = new LocaleMessages("xq-dynamic-40029", true, true);
		m_codeMap.put("xq-dynamic-40029", lm);
		lm.addMessage("en_us", "The protocol [{0}] in [{1}] is not supported.");
		// Codes in the 401xx range carry FTP-specific messages, kept apart from the general 400xx
		// I/O codes.
		lm = new LocaleMessages("xq-dynamic-40100", true, true);
		m_codeMap.put("xq-dynamic-40100", lm);
		lm.addMessage("en_us", "Connect to FTP host [{0}] failed.");
		lm = new LocaleMessages("xq-dynamic-40101", true, true);
		m_codeMap.put("xq-dynamic-40101", lm);
		lm.addMessage("en_us", "Target [{0}] in URI [{1}] was not found.");
		lm = new LocaleMessages("xq-dynamic-40102", true, true);
		m_codeMap.put("xq-dynamic-40102", lm);
		lm.addMessage("en_us","URI target [{0}] for insert refers to an existing file. Use replace document to override.");
		lm = new LocaleMessages("xq-dynamic-40103", true, true);
		m_codeMap.put("xq-dynamic-40103", lm);
		lm.addMessage("en_us","URI target [{0}] for replace refers to a directory. It should refer to a file.");
		lm = new LocaleMessages("xq-dynamic-40104", true, true);
		m_codeMap.put("xq-dynamic-40104", lm);
		lm.addMessage("en_us",
				"Delete and clear collection are not supported on FTP URI [{0}].");
		lm = new LocaleMessages("xq-dynamic-40105", true, true);
		m_codeMap.put("xq-dynamic-40105", lm);
		lm.addMessage("en_us", "FTP protocol interaction error [{0}].");
		// Codes in the 402xx range report responses from a remote site; the status code arrives as
		// a string and is shown in {0}.
		lm = new LocaleMessages("xq-dynamic-40200", true, true);
		m_codeMap.put("xq-dynamic-40200", lm);
		lm.addMessage("en_us",
				"Foreign site generated internal server error ([{0}]) resolving [{1}].");
		lm = new LocaleMessages("xq-dynamic-40201", true, true);
		m_codeMap.put("xq-dynamic-40201", lm);
		lm.addMessage("en_us",
				"Foreign site reported bad request ([{0}]) resolving [{1}].");
		lm = new LocaleMessages("xq-dynamic-40202", true, true);
		m_codeMap.put("xq-dynamic-40202", lm);
		lm.addMessage("en_us", "Object [{0}] has moved to ([{1}])");
	}

	/**
	 * Wraps a general read failure. No placeholder exists, so an empty argument array is stored;
	 * getArguments then returns a zero-length array rather than null.
	 */
	static public QueryIOException streamError(Exception cause) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-99999", null,
				cause);
		List arguments = new ArrayList();
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	/**
	 * The cause is kept as the chained cause while the encoding name fills {0}.
	 */
	static public QueryIOException unsupportedEncoding(Exception cause,
			String encoding) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40000", null,
				cause);
		List arguments = new ArrayList();
		arguments.add(encoding);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	/**
	 * Like streamError, takes no parameters and stores an empty argument array.
	 */
	static public QueryIOException binaryIOException(Exception cause) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40001", null,
				cause);
		List arguments = new ArrayList();
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException malformedUri(Exception cause, String uri) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40002", null,
				cause);
		List arguments = new ArrayList();
		arguments.add(uri);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException uriNotLoaded(Exception cause, String uri) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40003", null,
				cause);
		List arguments = new ArrayList();
		arguments.add(uri);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	/**
	 * The int index is boxed into an Integer so it can sit in the Object argument array; for
	 * example index 3 fills {0} as the value 3.
	 */
	static public QueryIOException userStreamNotPresent(int index) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40004", null);
		List arguments = new ArrayList();
		arguments.add(new Integer(index));
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	/**
	 * Factories from here on are built without a cause; only the code, a null key message and the
	 * arguments are set.
	 */
	static public QueryIOException uriNotDocument(String uri) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40005", null);
		List arguments = new ArrayList();
		arguments.add(uri);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException uriNotCollection(String uri) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40006", null);
		List arguments = new ArrayList();
		arguments.add(uri);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException unknownContentType(String type) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40007", null);
		List arguments = new ArrayList();
		arguments.add(type);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	/**
	 * Argument order matters: the type goes first and the URI second so that ("text/x", "a.xml")
	 * fills {0} with "text/x" and {1} with "a.xml".
	 */
	static public QueryIOException contentTypeNotSupported(String type,
			String uri) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40008", null);
		List arguments = new ArrayList();
		arguments.add(type);
		arguments.add(uri);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException listFilesFailure(String dir) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40009", null);
		List arguments = new ArrayList();
		arguments.add(dir);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException fileReplaceDirectory(String file) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40010", null);
		List arguments = new ArrayList();
		arguments.add(file);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException fileDeleteDirectory(String file) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40011", null);
		List arguments = new ArrayList();
		arguments.add(file);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException fileDeleteFailure(String file) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40012", null);
		List arguments = new ArrayList();
		arguments.add(file);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException directoryClearFile(String file) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40013", null);
		List arguments = new ArrayList();
		arguments.add(file);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException directoryClearFailure(String dir) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40014", null);
		List arguments = new ArrayList();
		arguments.add(dir);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException fileAlreadyExists(String file) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40015", null);
		List arguments = new ArrayList();
		arguments.add(file);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException tempFileCreateFailure(String tmp) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40016", null);
		List arguments = new ArrayList();
		arguments.add(tmp);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException fileNotExists(String file) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40017", null);
		List arguments = new ArrayList();
		arguments.add(file);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException fileCreateFailure(String file) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40018", null);
		List arguments = new ArrayList();
		arguments.add(file);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException unableToExtractEncodingDeclaration(String msg) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40019", null);
		List arguments = new ArrayList();
		arguments.add(msg);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	/**
	 * The byte-order encoding is added before the declared one to line up with {0} and {1} in the
	 * 40020 template.
	 */
	static public QueryIOException encodingMismatch(String byteOrder,
			String encDec) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40020", null);
		List arguments = new ArrayList();
		arguments.add(byteOrder);
		arguments.add(encDec);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException noLocationHints(String resource) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40021", null);
		List arguments = new ArrayList();
		arguments.add(resource);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException unknownHost(String host) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40022", null);
		List arguments = new ArrayList();
		arguments.add(host);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	/**
	 * The host fills {0} and the reason text fills {1}; either may be null, since nothing here
	 * checks the values.
	 */
	static public QueryIOException connectionFailure(String host, String message) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40023", null);
		List arguments = new ArrayList();
		arguments.add(host);
		arguments.add(message);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException pathInvalid(String msg) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40024", null);
		List arguments = new ArrayList();
		arguments.add(msg);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	/**
	 * Accepts only an IOException as the cause, which is chained to the new exception; the URI
	 * fills {0}.
	 */
	static public QueryIOException socketTimeout(IOException e, String uri) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40025", null,
				e);
		List arguments = new ArrayList();
		arguments.add(uri);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException docUnavailable(IOException e, String uri) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40026", null,
				e);
		List arguments = new ArrayList();
		arguments.add(uri);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException networkUnavailable(IOException e, String uri) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40027", null,
				e);
		List arguments = new ArrayList();
		arguments.add(uri);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	/**
	 * The cause is chained, and the three strings are added as URI, detail, host so that
	 * unauthorizedAccess(e, "u", "denied", "h") yields the message parts in that same order.
	 */
	static public QueryIOException unauthorizedAccess(IOException e, String uri,
			String msg, String host) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40028", null,
				e);
		List arguments = new ArrayList();
		arguments.add(uri);
		arguments.add(msg);
		arguments.add(host);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException unsupportedProtocol(String protocol,
			String uri) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40029", null);
		List arguments = new ArrayList();
		arguments.add(protocol);
		arguments.add(uri);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException ftpConnectFailure(String host) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40100", null);
		List arguments = new ArrayList();
		arguments.add(host);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException ftpTargetUnknown(String target, String uri) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40101", null);
		List arguments = new ArrayList();
		arguments.add(target);
		arguments.add(uri);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException ftpInsertExists(String uri) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40102", null);
		List arguments = new ArrayList();
		arguments.add(uri);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException ftpReplaceIsDirectory(String uri) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40103", null);
		List arguments = new ArrayList();
		arguments.add(uri);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException ftpOperationNotSupported(String uri) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40104", null);
		List arguments = new ArrayList();
		arguments.add(uri);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException ftpProtocolError(String err) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40105", null);
		List arguments = new ArrayList();
		arguments.add(err);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	/**
	 * The status code is passed as a string and placed before the URI, matching {0} and {1} in the
	 * 40200 template.
	 */
	static public QueryIOException internalServerError(String statusCode,
			String uri) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40200", null);
		List arguments = new ArrayList();
		arguments.add(statusCode);
		arguments.add(uri);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	static public QueryIOException badRequest(String statusCode, String uri) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40201", null);
		List arguments = new ArrayList();
		arguments.add(statusCode);
		arguments.add(uri);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	/**
	 * The old URI fills {0} and the new location fills {1}.
	 */
	static public QueryIOException objectMoved(String oldURI, String newURI) {
		QueryIOException qioe = new QueryIOException("xq-dynamic-40202", null);
		List arguments = new ArrayList();
		arguments.add(oldURI);
		arguments.add(newURI);
		qioe.setArguments(arguments.toArray());
		return qioe;
	}

	/**
	 * Placeholder values for the message template. It stays null for an instance made directly
	 * through a constructor until setArguments is called; every factory sets it, possibly to an
	 * empty array.
	 */
	private Object[] m_arguments;

	/**
	 * Returns the stored array itself, so changes made by a caller to its elements are seen by
	 * later callers.
	 */
	public Object[] getArguments() {
		return m_arguments;
	}

	/**
	 * Looks up the entry for this instance's code, held in the inherited m_errorCode field. A code
	 * with no entry in the table counts as internationalizable rather than failing.
	 */
	public boolean isInternationalizable() {
		if (m_codeMap.get(m_errorCode) == null)
			return true;
		return ((LocaleMessages) m_codeMap.get(m_errorCode))
				.isInternationalizable();
	}

	/**
	 * A disablement reported by the inherited userFacingHasBeenDisabled check wins over the table.
	 * Otherwise an unknown code is treated as user facing, and a known one defers to its entry.
	 */
	public boolean isUserFacing() {
		if (userFacingHasBeenDisabled())
			return false;
		if (m_codeMap.get(m_errorCode) == null)
			return true;
		return ((LocaleMessages) m_codeMap.get(m_errorCode)).isUserFacing();
	}

	/**
	 * Returns the stored template for the given locale with its placeholders left as they are. For
	 * a code missing from the table it returns a diagnostic text naming the code instead of
	 * throwing.
	 */
	public String getUnformatedMessage(String locale) {
		if (m_codeMap.get(m_errorCode) == null)
			return "!!! No Message found for error code: " + m_errorCode
					+ ". (tlerror.jar may be out of sync)";
		return ((LocaleMessages) m_codeMap.get(m_errorCode))
				.getMessage(locale);
	}

	/**
	 * Replaces the whole argument array; the factories call this once after building the argument
	 * list.
	 */
	public void setArguments(Object[] arguments) {
		m_arguments = arguments;
	}

	/**
	 * Passes the code and key message to the superclass; no arguments are set, so getArguments
	 * returns null until setArguments is called.
	 */
	public QueryIOException(String code, String keyMessage) {
		super(code, keyMessage);
	}

	/**
	 * Same as above but also records the cause on the superclass.
	 */
	public QueryIOException(String code, String keyMessage, Throwable cause) {
		super(code, keyMessage, cause);
	}
}
