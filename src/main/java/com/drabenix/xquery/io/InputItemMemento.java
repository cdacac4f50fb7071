/*
 * Holds a snapshot of an input item's node kind, node name, unique id, item type, depth and empty
 * and atomic flags, kept in holder objects that it creates itself. It is filled either by the
 * copying constructor or by the attach overloads. release returns the flags to the empty,
 * non-atomic state of a fresh instance. The typed value itself is not kept.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.ItemType;

public class InputItemMemento implements InputItem {

	private final XSString m_nodeKind;
	private final XSQName m_nodeName;
	private final UniqueId m_uniqueId;
	private ItemType m_itemType;
	private int m_depth;
	private boolean m_isEmpty;
	private boolean m_isAtomic;
	
	public InputItemMemento(){
		m_nodeKind = new XSString();
		m_nodeName = new XSQName();
		m_uniqueId = new UniqueId();
		m_isAtomic = false;
		m_isEmpty = true;
	}

	public InputItemMemento(InputItem toCopy) throws TLException {
		assert toCopy!=null: "InputItemMemento(): " +
			"toCopy  is null.";
		m_nodeKind = new XSString();
		toCopy.getNodeKind(m_nodeKind);
		m_nodeName = new XSQName();
		toCopy.getNodeName(m_nodeName);
		m_itemType = toCopy.getItemType();
		m_uniqueId = new UniqueId(toCopy.getUniqueId());
		m_depth = toCopy.getDepth();
		m_isEmpty = toCopy.isEmpty();
		m_isAtomic = toCopy.isAtomic();
	}

	public final void getNodeKind(XSString xsString)  throws TLException {
		xsString.castFrom(m_nodeKind);
	}

	public final void getNodeName(XSQName xsQName)  throws TLException {
		xsQName.castFrom(m_nodeName);
	}

	public final ItemType getItemType() {
		return m_itemType;
	}
	
	/**
	 * Only metadata is captured, so asking for a typed value always throws
	 * UnsupportedOperationException.
	 */
	public final TypedValue getTypedValue(){
		throw new UnsupportedOperationException(
				"InputItemMemento::getTypedValue");
	}

	public final UniqueId getUniqueId(){
		return m_uniqueId;
	}
	
	public final boolean isEmpty(){
		return m_isEmpty;
	}
	
	public final boolean isAtomic(){
		return m_isAtomic;
	}
	
	public final int getDepth(){
		return m_depth;
	}

	/**
	 * Clears the holders and flags but leaves m_itemType and m_depth as they were.
	 */
	public final void release(){
		m_nodeKind.release();
		m_nodeName.release();
		m_uniqueId.release();
		m_isAtomic = false;
		m_isEmpty = true;
	}
	
	/**
	 * Reuses the existing holders instead of allocating new ones, so one memento can be refilled
	 * many times; uniqueId and itemType must not be null.
	 */
	public final InputItem attach(XSString nodeKind, XSQName nodeName,
			UniqueId uniqueId, ItemType itemType, int depth, 
			boolean isEmpty, boolean isAtomic)  throws TLException {
		assert uniqueId != null;
		assert itemType != null;
		m_nodeKind.castFrom(nodeKind);
		m_nodeName.castFrom(nodeName);
		m_uniqueId.copy(uniqueId);
		m_itemType = itemType;
		m_depth = depth;
		m_isEmpty = isEmpty;
		m_isAtomic = isAtomic;
		return this;
	}

	/**
	 * A lighter refill: it marks the item non-empty and non-atomic and does not touch the node
	 * kind or node name held from before.
	 */
	public final InputItem attach(UniqueId uniqueId, ItemType itemType,
			int depth) {
		assert uniqueId != null;
		assert itemType != null;
		m_uniqueId.copy(uniqueId);
		m_itemType = itemType;
		m_depth = depth;
		m_isEmpty = false;
		m_isAtomic = false;
		return this;
	}
	
	/**
	 * Same as the three-argument form with depth 0.
	 */
	public final InputItem attach(UniqueId uniqueId, ItemType itemType) {
		return this.attach(uniqueId, itemType, 0);
	}

	public final String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("unique-id(").append(m_uniqueId).append(")");
		sb.append("item-type(").append(m_itemType).append(")");
		sb.append("empty(").append(m_isEmpty).append(")");
		sb.append("atomic(").append(m_isAtomic).append(")");
		return sb.toString();
	}	
	

}
