package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.ItemType;

// models notification nodes used to pass messages
public class Notification extends Node
{
    private final Priority m_level;
    private final TLException m_exception;

    // Constructs a notification node
    public Notification(NodeId nodeId, int rootNodeCounter, Priority level, TLException exception) {
        // Notifications have no root and a simple node id of 0. They carry only a message level
        // and an exception.
        super(null, nodeId, 0, rootNodeCounter);
        m_level = level;
        m_exception = exception;
    }

    // returns the node type constant
    public final int getNodeType() {
        // -1 is not a DOM node type, so this value never collides with a real node kind.
        return -1;
    }

    // sends this node to an output sequence
    public final void store(CachedStorageState cacheState,
                            OutputSequence output, int baseDepth)
        throws TLException
    {
        // The finally block logs the exception even if output.notify throws.
        try {
            output.notify(m_level, m_exception);
        }
        finally {
            cacheState.getQueryRuntime().log(getPriority(), m_exception);
        }
    }

    // empties the passed typed value, notifications have no content
    public final TypedValue attach(TypedValue typedValue) {
        typedValue.makeEmpty();
        return typedValue;
    }

    public final void getName(XSQName xsQName) {
        xsQName.makeEmpty();
    }
    
    public final void getNodeKind(XSString xsString) {
        xsString.makeEmpty();
    }

    // notifications are always complete
    public final boolean isComplete() {
        return true;
    }

    public final void setIsComplete(boolean value) {
        throw new UnsupportedOperationException("Notification::setIsComplete()");
    }

    public final void setName(QName name) {
        throw new UnsupportedOperationException("Notification::setName()");
    }

    public final void setValue(TypedValue value) {
        throw new UnsupportedOperationException("Notification::setValue");
    }

    // returns the depth of this node
    public final int getDepth() {
        // The largest possible depth, so a notification is never treated as an ancestor of any
        // node.
        return Integer.MAX_VALUE;
    }

    // returns the item type of this node
    public final ItemType getItemType(int sequenceIndex) {
        return null;
    }

    public final SchemaComponent getAtomizedType() {
        return null;
    }

    // notifications have no string value
    public void serialize(UnsyncStringBuffer target, boolean asIs) {
    }

    // maps the notification level to a log priority
    private int getPriority() {
        if (m_level == ErrorPriority.DEBUG) {
            // Log priorities rise as severity falls: FATAL 1, ERROR 2, WARNING 4, INFO 8, DEBUG
            // 16.
            return 16;
        }
        else if (m_level == ErrorPriority.FATAL) {
            return 1;
        }
        else if (m_level == ErrorPriority.ERROR) {
            return 2;
        }
        else if (m_level == ErrorPriority.INFO) {
            return 8;
        }
        else {
            // Any level other than the four checked above must be WARNING. With assertions off,
            // any other level also maps to 4.
            assert m_level == ErrorPriority.WARNING;
            return 4;
        }
    }

}
