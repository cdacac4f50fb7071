package com.drabenix.xquery.event.dataobjects;

import java.io.Serializable;

/**
 * A named parameter of an event: the name and the string value of one key/value pair.
 */
public class Param implements Serializable {

	/** Internal representation of field <code>Name</code> */
	private String _name;

	/** Internal representation of field <code>Value</code> */
	private String _value;

	/**
	 * There are no checks here: the name and the value may be null and are stored as given.
	 */
	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getValue() {
		return _value;
	}

	public void setValue(String value) {
		_value = value;
	}
}
