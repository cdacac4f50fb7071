package com.drabenix.error;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when an XQuery update operation cannot be carried out.
 * 
 */

public class XQueryUpdateException extends XqException {
	/**
	 * @description
	 *  Specifies how all of the possible exception codes map to actual strings for various locales.
	 */
	private static final Map<String,LocaleMessages> m_codeMap;
	
	static {
		// Each code is registered once, and the factory methods below look it up by this key; a
		// code missing from the map falls back to the defaults in the accessors further down.
		m_codeMap = new HashMap<String,LocaleMessages>();
		LocaleMessages currentMessage;
		
		// The key passed to LocaleMessages matches the map key, and both match the literal used by
		// the factory that throws this code, so a renamed code must be changed in all three
		// places.
		currentMessage = new LocaleMessages("xq-update-00001", true, true);
		m_codeMap.put("xq-update-00001", currentMessage);
		// Only "en_us" is registered, so the text returned for any other locale depends on how
		// LocaleMessages.getMessage handles a missing locale.
		currentMessage.addMessage("en_us", "An invalid target [{0}] for a given update operation was specified.");
		
		currentMessage = new LocaleMessages("xq-update-00002", true, true);
		m_codeMap.put("xq-update-00002", currentMessage);
		currentMessage.addMessage("en_us", "Invalid content [{0}] for a given update operation was specified.");

		currentMessage = new LocaleMessages("xq-update-00003", true, true);
		m_codeMap.put("xq-update-00003", currentMessage);
		currentMessage.addMessage("en_us", "The target node [{0}] of an update was a constructed node and cannot be updated.");

		currentMessage = new LocaleMessages("xq-update-00004", true, true);
		m_codeMap.put("xq-update-00004", currentMessage);
		// This message has no placeholder, which is why the no-argument updateTargetInconsistent
		// sets an empty argument array.
		currentMessage.addMessage("en_us", "The target node of an atomic update operation in a FLWUpdate was not in the context of the sequence over which the update was iterating.");
		
		currentMessage = new LocaleMessages("xq-update-00005", true, true);
		m_codeMap.put("xq-update-00005", currentMessage);
		// Three placeholders, filled in order as attribute name, element name and document name by
		// updateAttributeAlreadyPresent.
		currentMessage.addMessage("en_us", "Failed to insert the attribute [{0}] into an element [{1}] of document [{2}] because it has the same name as an attribute already found in that element.");
		
		currentMessage = new LocaleMessages("xq-update-00006", true, true);
		m_codeMap.put("xq-update-00006", currentMessage);
		currentMessage.addMessage("en_us", "Failed to rename processing-instruction because the lexcial form of the name specified [{0}] is not a legal NCName.");
		
		currentMessage = new LocaleMessages("xq-update-00007", true, true);
		m_codeMap.put("xq-update-00007", currentMessage);
		// Three placeholders, filled in order by the three-argument updateTargetInconsistent
		// overload.
		currentMessage.addMessage("en_us", "Update target [{0}] to simple update [{1}] is not part of the same data model as any of the bound sequences in FLWUpdate [{2}].");

		currentMessage = new LocaleMessages("xq-update-00008", true, true);
		m_codeMap.put("xq-update-00008", currentMessage);
		currentMessage.addMessage("en_us", "FLWUpdate binding [{0}] cannot be evaluated in the context of FLWUpdate binding [{1}] in the context of a partial update query.");
		
		currentMessage = new LocaleMessages("xq-update-00009", true, true);
		m_codeMap.put("xq-update-00009", currentMessage);
		currentMessage.addMessage("en_us", "The target node [{0}] of an update does not refer to a source data model.");
		
		currentMessage = new LocaleMessages("xq-update-00010", true, true);
		m_codeMap.put("xq-update-00010", currentMessage);
		currentMessage.addMessage("en_us", "Node-level lock [{0}] cannot be applied to [{1}] that does not support node-level updates.");

		currentMessage = new LocaleMessages("xq-update-00011", true, true);
		m_codeMap.put("xq-update-00011", currentMessage);
		currentMessage.addMessage("en_us", "Sequence of atomic values [{0}] cannot be used as a lock target. Target must be a sequence of zero or more nodes.");
		
	}
	
	/**
	 * Creates an exception for when an invalid target update is evaluated
	 * on an Update operation.
	 * @param target The target that is not valid.
	 * @return The exception instance.
	 */
	public static XQueryUpdateException updateTargetInvalid(final String target) {
		// The XQuery code is null because no spec-defined code is attached to this error.
		final XQueryUpdateException xqe = new XQueryUpdateException("xq-update-00001", null);
		final List<Object> tmp = new ArrayList<Object>();
		// The list order must match the {0}, {1}... placeholders in the registered message.
		tmp.add(target);
		// The argument array is assigned after construction because no constructor takes
		// arguments.
		xqe.m_arguments = tmp.toArray();
		return xqe;
	}
	
	/**
	 * Creates an exception for when the content passed in for an update operation is invalid.
	 * @param content The content that is not valid.
	 * @return The exception instance.
	 */
	public static XQueryUpdateException updateContentInvalid(final String content) {
		final XQueryUpdateException xqe = new XQueryUpdateException("xq-update-00002", null);
		final List<Object> tmp = new ArrayList<Object>();
		tmp.add(content);
		xqe.m_arguments = tmp.toArray();
		return xqe;
	}
	
	/**
	 * Creates an exception for when the update target is a constructed node, and cannot be updated.
	 * @param location The location of the target expression.
	 * @return The exception instance.
	 */
	public static XQueryUpdateException updateTargetConstructed(String location) {
		final XQueryUpdateException xqe = new XQueryUpdateException("xq-update-00003", null);
		final List<Object> tmp = new ArrayList<Object>();
		tmp.add(location);
		xqe.m_arguments = tmp.toArray();
		return xqe;
	}
		
	/**
	 * Creates an exception for when the update target of an atomic update is found to be
	 * not within the context of the iteration over which the update was taking place.
	 * @return The exception instance.
	 */
	public static XQueryUpdateException updateTargetInconsistent() {
		// The array is empty rather than null, so callers of getArguments see zero arguments
		// instead of null.
		final XQueryUpdateException xqe = new XQueryUpdateException("xq-update-00004", null);
		final List<Object> tmp = new ArrayList<Object>();
		xqe.m_arguments = tmp.toArray();
		return xqe;
	}
	
	/**
	 * Creates an exception for when the attribute being inserted into an element already is 
	 * in the element.
	 * @param attributeName The name of the attribute.
	 * @param elementName The name of the element.
	 * @param documentName The name of the document.
	 * @return The exception instance.
	 */
	public static XQueryUpdateException updateAttributeAlreadyPresent(
			final String attributeName, final String elementName, final String documentName) {
		// Arguments are added in the order {0} attribute, {1} element, {2} document, matching the
		// message text.
		final XQueryUpdateException xqe = new XQueryUpdateException("xq-update-00005", null);
		final List<Object> tmp = new ArrayList<Object>();
		tmp.add(attributeName);
		tmp.add(elementName);
		tmp.add(documentName);
		xqe.m_arguments = tmp.toArray();
		return xqe;
	}
	
	/**
	 * Creates an exception for when the supplied name for an update has a lexical name 
	 * that is not a valid XML NCName.
	 * @param lexicalName The name that is invalid.
	 * @return The exception instance.
	 */
	public static XQueryUpdateException updateNameInvalid(final String lexicalName) {
		final XQueryUpdateException xqe = new XQueryUpdateException("xq-update-00006", null);
		final List<Object> tmp = new ArrayList<Object>();
		tmp.add(lexicalName);
		xqe.m_arguments = tmp.toArray();
		return xqe;
	}
	
	/**
	 * Creates an exception for when a simple update's target does not exist in any of the 
	 * bound sequences for the flwupdate that specifies the current sequence.
	 * 
	 * @param simpleUpdateTarget The location specification for the simple update's target.
	 * @param simpleUpdateLocation The location specification for the simple update itself.
	 * @param flwUpdateLocation The location specification for the flwupdate construct.
	 * @return The exception instance.
	 */
	public static XQueryUpdateException updateTargetInconsistent(
			final String simpleUpdateTarget, final String simpleUpdateLocation, final String flwUpdateLocation) {
		// This overload shares its name with the no-argument version but raises a different code,
		// 00007 instead of 00004.
		final XQueryUpdateException xqe = new XQueryUpdateException("xq-update-00007", null);
		final List<Object> tmp = new ArrayList<Object>();
		tmp.add(simpleUpdateTarget);
		tmp.add(simpleUpdateLocation);
		tmp.add(flwUpdateLocation);
		xqe.m_arguments = tmp.toArray();
		return xqe;
	}
	
	/**
	 * Creates an exception for when a binding cannot be evaluated in the context of another
	 * binding under management of the partial update protocol.
	 * @param bindingNumber The location for the binding that could not be evaluated.
	 * @param enclosingBindingNumber The location for the binding in whose context the other
	 * 								 binding could not be evaluated.
	 * @return The exception instance.
	 */
	public static XQueryUpdateException updateJoinNotSupported(final String bindingNumber, final String enclosingBindingNumber) {
		// The first argument fills {0}, the binding that failed; the second fills {1}, the
		// enclosing binding.
		final XQueryUpdateException xqe = new XQueryUpdateException("xq-update-00008", null);
		final List<Object> tmp = new ArrayList<Object>();
		tmp.add(bindingNumber);
		tmp.add(enclosingBindingNumber);
		xqe.m_arguments = tmp.toArray();
		return xqe;
	}
	
	/**
	 * Creates an exception for when an update specifies a target that is not associated with a supporting source.
	 * @param targetName A string identifying the location of the target.
	 * @return The exception instance.
	 */
	public static XQueryUpdateException updateTargetNotAllowed(final String targetName) {
		final XQueryUpdateException xqe = new XQueryUpdateException("xq-update-00009", null);
		final List<Object> tmp = new ArrayList<Object>();
		tmp.add(targetName);
		xqe.m_arguments = tmp.toArray();
		return xqe;
	}
	
	/**
	 * Creates an exception for when a node-level lock is specified for a target that does not
	 * support node-level lock.
	 * @param lockType A string identifying the location of the lock.
	 * @param targetLocation A string identifying the location of the target.
	 * @return The exception instance.
	 */
	public static XQueryUpdateException explicitLockNotSupported(final String lockType, final String targetLocation) {
		// lockType fills {0} and targetLocation fills {1}.
		final XQueryUpdateException xqe = new XQueryUpdateException("xq-update-00010", null);
		final List<Object> tmp = new ArrayList<Object>();
		tmp.add(lockType);
		tmp.add(targetLocation);
		xqe.m_arguments = tmp.toArray();
		return xqe;
	}
	
	/**
	 * Creates an exception for when a statement has an argument that is not a zero or more
	 * sequence of nodes.
	 * 
	 * @param targetLocation A string identifying the location of the target.
	 * @return The exception instance.
	 */
	public static XQueryUpdateException lockTargetNotNode(final String targetLocation) {
		final XQueryUpdateException xqe = new XQueryUpdateException("xq-update-00011", null);
		final List<Object> tmp = new ArrayList<Object>();
		tmp.add(targetLocation);
		xqe.m_arguments = tmp.toArray();
		return xqe;
	}
	
	/**
	 *  Contains the serial version UID for this class.
	 */
	private static final long serialVersionUID = 1107802241;
	
	/**
	 * Contains all of the arguments that must be expanded into messages for substitution, such
	 * as what type may have been found instead.
	 */
	private Object[] m_arguments;
	
	/**
	 * Returns the arguments to be substituted into the localized message.
	 */
	public Object[] getArguments() {
		// This returns the stored array itself, so a caller's changes to it alter this exception's
		// arguments. It is null only when neither a factory nor setArguments has set it.
		return m_arguments;
	}
	
	/**
	 * @see TLException#isInternationalizable()
	 */
	public boolean isInternationalizable() {
		// For an unregistered code, the exception is treated as internationalizable rather than
		// failing.
		if (m_codeMap.get(m_errorCode) == null) {
			return true;
		}
		return m_codeMap.get(m_errorCode).isInternationalizable();
	}

	/**
	 * @see TLException#isUserFacing()
	 */
	public boolean isUserFacing() {
		// Once user-facing output has been disabled, the result is false whatever the code map
		// says.
		if (userFacingHasBeenDisabled()) {
			return false;
		}
		// For an unregistered code, the exception defaults to user facing.
		if (m_codeMap.get(m_errorCode) == null) {
			return true;
		}
		return m_codeMap.get(m_errorCode).isUserFacing();
	}
	
	/**
	 * Returns the unformatted message for the given locale.
	 */
	public String getUnformatedMessage(final String locale) {
		if (m_codeMap.get(m_errorCode) == null) {
			// For an unregistered code, a diagnostic string naming the code is returned instead of
			// null, so callers always get text.
			return ("!!! No Message found for error code: " + m_errorCode + ". (tlerror.jar may be out of sync)" );
		}
		return m_codeMap.get(m_errorCode).getMessage(locale);
	}
	
	/**
	 * Sets the arguments to be used for substitution in the localized message.
	 * @param args The array of arguments that will be used when internationalizing the message.
	 */
	public void setArguments(final Object[] args) {
		// This replaces any arguments set by a factory; no copy of the array is made.
		m_arguments = args;
	}
	
	/**
	 * Creates the most minimal exception of this type. 
	 * 
	 * @param errorCode The internal error code for this exception.
	 * @param xqCode The error code defined by the XQuery specification or null
	 *        if one does not exist.
	 */
	public XQueryUpdateException(final String errorCode, final String xqCode) {
		// m_arguments stays null until a factory or setArguments assigns it.
		super(errorCode, xqCode);
	}
	
	/**
	 * Creates the most minimal exception of this type. 
	 * 
	 * @param errorCode The internal error code for this exception.
	 * @param xqCode The error code defined by the XQuery specification or null
	 *        if one does not exist.
	 * @param cause The cause of the error.
	 */
	public XQueryUpdateException(final String errorCode, final String xqCode, final Throwable cause) {
		super(errorCode, xqCode, cause);
	}
}
