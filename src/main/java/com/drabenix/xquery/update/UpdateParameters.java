/*
 * Holds one reusable record of an update: an operation code, the target's id and, optionally, the
 * target node. Both assign methods copy the id into the record's own UniqueId instead of keeping
 * the caller's object, and release returns the record to its empty state so it can be reused.
 * Callers can compare a record against an operation plus id, against a target id alone, or against
 * only the document part of an id.
 */
package com.drabenix.xquery.update;

import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.io.filter.Node;

public class UpdateParameters {
    protected int m_operation;
    protected UniqueId m_targetId;
    protected Node m_targetNode;

    public UpdateParameters() {
        // -1 lies outside the legal operation range and marks an unassigned record.
        m_operation = -1;
        // The record owns this id object for its whole life; assign and release change its
        // contents and never replace it.
        m_targetId = new UniqueId();
        m_targetNode = null;
    }

    public void assign(int operation, UniqueId targetId, Node targetNode) {
        assert XQueryUpdate.isLegalUpdateType(operation) : "UpdateParameters::assign(): operation invalid.";
        assert targetId != null : "UpdateParameters::assign(): targetId is null.";
        assert targetNode != null : "UpdateParameters::assign(): targetNode is null.";
        m_operation = operation;
        m_targetId.copy(targetId);
        m_targetNode = targetNode;
    }

    /**
     * Leaves the target node null, so getTargetDepth must not be called after this form.
     */
    public void assign(int operation, UniqueId targetId) {
        assert XQueryUpdate.isLegalUpdateType(operation) : "UpdateParameters::assign(): operation invalid.";
        assert targetId != null : "UpdateParameters::assign(): targetId is null.";
        m_operation = operation;
        m_targetId.copy(targetId);
        m_targetNode = null;
    }

    public boolean equals(int operation, UniqueId targetId) {
        assert XQueryUpdate.isLegalUpdateType(operation) : "UpdateParameters::equals(): operation invalid.";
        return m_operation == operation && m_targetId.equals(targetId);
    }

    public void release() {
        m_operation = -1;
        m_targetId.clear();
        m_targetNode = null;
    }

    public boolean isDocumentEqual(UniqueId targetId) {
        assert targetId != null : "DefaultUpdateProcessor::isDocumentEqual(): targetId is null.";
        // Compares only the document part of the two ids, so two different nodes in the same
        // document count as equal here.
        return targetId.getDocumentId().equals(m_targetId.getDocumentId());
    }

    protected boolean isTargetEqual(UniqueId targetId) {
        assert targetId != null : "DefaultUpdateProcessor::isDocumentEqual(): targetId is null.";
        return m_targetId.equals(targetId);
    }

    public int getOperation() {
        return m_operation;
    }

    public UniqueId getTargetId() {
        return m_targetId;
    }

    public Node getTargetNode() {
        return m_targetNode;
    }

    /**
     * Needs a target node from the three-argument assign; with a null node this throws a
     * NullPointerException.
     */
    public int getTargetDepth() {
        return m_targetNode.getDepth();
    }
}
