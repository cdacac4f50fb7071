package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * The services values need from the context they are evaluated in: the current date and time
 * and the implicit time zone, the in-scope namespaces (for QNames) and the precision of decimal
 * division.
 */
public interface TypeContext
{
	XSDate getCurrentDate(XSDate date);

	XSTime getCurrentTime(XSTime time);

	XSDateTime getCurrentDateTime(XSDateTime dateTime);

	/**
	 * Sets the implicit time zone into the given duration and returns it.
	 */
	XSDayTimeDuration getCurrentTimezone(XSDayTimeDuration timezone);

	/**
	 * Resolves a namespace prefix (null for the default element namespace).
	 */
	CharArrayReference resolve(CharArrayReference prefix) throws TLException;

	/**
	 * The number of significant digits of decimal division.
	 */
	int getSignificantDigits() throws TLException;
}
