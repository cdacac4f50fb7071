/*
 * Looks up the raw value of an option by its qualified name.
 */
package com.drabenix.xquery.options;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

public interface OptionAccessor
{
    CharArrayReference getOption(QName name);
}
