package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;

/**
 * Something that holds option values by expanded option name.
 */
public interface OptionSource {
	/**
	 * Returns the value of the option, or null when it is not set.
	 */
	CharArrayReference getOption(QName optionName);
}
