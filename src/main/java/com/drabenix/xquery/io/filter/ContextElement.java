/*
 * Stands in for an element only to mark a context position. It reports element node type and item
 * type, is always complete, has depth -1 and has no atomized type. Any call that would store,
 * attach, name, describe or modify it throws UnsupportedOperationException, and serialize only
 * asserts, so it must not reach output or value extraction.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.ItemType;

/**
 * Placeholder element node marking a context; it cannot be stored,
 * serialized or modified.
 */
public class ContextElement extends Node {

    public ContextElement(Node parent, NodeId nodeId, int simpleNodeId, int counter) {
        super(parent, nodeId, simpleNodeId, counter);
    }

    // Implementation of AbstractItem
    public final int getNodeType() {
        return 1;
    }

    // Implementation of Node
    public final void store(
        final CachedStorageState storageState,
        final OutputSequence output,
        final int offset
    ) {
        throw new UnsupportedOperationException("ContextElement::store");
    }

    public TypedValue attach(TypedValue target) throws TLException {
        throw new UnsupportedOperationException("ContextElement::attach");
    }

    public void getName(XSQName target) throws TLException {
        throw new UnsupportedOperationException("ContextElement::getName");
    }

    public void getNodeKind(XSString target) {
        throw new UnsupportedOperationException("ContextElement::getNodeKind");
    }

    public final boolean isComplete() {
        return true;
    }

    public final int getDepth() {
        // Returns -1, the same depth Context.ALL reports.
        return -1;
    }

   public final ItemType getItemType (int fingerprint) {
       return com.drabenix.xquery.compile.types.Element.ELEMENT;
   }

    public final SchemaComponent getAtomizedType () {
       // This placeholder has no atomized type, so callers receive null.
       return null;
   }

    public void serialize(UnsyncStringBuffer target, boolean isStartTagAlreadyWritten) {
        // With assertions disabled, this call writes nothing to the target.
        assert false : "This should not be included in any model requiring serialization.";
    }

    public final void setIsComplete(boolean isComplete) {
        throw new UnsupportedOperationException("ContextElement::setIsComplete()");
    }

    public final void setName(QName target) {
        throw new UnsupportedOperationException("ContextElement::setName()");
    }

    public final void setValue(TypedValue target) {
        throw new UnsupportedOperationException("ContextElement::setValue");
    }
}
