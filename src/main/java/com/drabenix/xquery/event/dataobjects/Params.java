package com.drabenix.xquery.event.dataobjects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of an event, in the order they were added.
 */
public class Params implements Serializable {

	/** Internal representation of field <code>Param</code> */
	private final List<Param> _paramList = new ArrayList<Param>();

	public void addParam(Param param) {
		_paramList.add(param);
	}

	/**
	 * Returns the parameters as an array; Castor reads the field through this getter.
	 */
	public Param[] getParam() {
		// Each call builds a new array, so changes to it do not reach the list. With no
		// parameters, the array is empty.
		return _paramList.toArray(new Param[_paramList.size()]);
	}
}
