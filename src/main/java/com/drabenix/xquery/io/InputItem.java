package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.Item;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.ItemType;

/**
 * Represents an input item, giving access to its node kind, node name,
 * item type and depth.
 */
public interface InputItem extends Item {

	public void getNodeKind(XSString xsString) throws TLException;

	public void getNodeName(XSQName xsQName) throws TLException;

	/**
	 * The item type may be null, as EmptySequence shows.
	 */
	public ItemType getItemType() throws TLException;

	/**
	 * The depth of this item, returned as an int.
	 */
	public int getDepth();
}
