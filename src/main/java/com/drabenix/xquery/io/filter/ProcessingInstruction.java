package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.ItemType;

// models processing instruction nodes
public class ProcessingInstruction extends Node
{
    // target name
    private CharArrayReference m_target;

    // the data content
    private CharArrayReference m_data;
    
    // node depth
    private int m_depth;

    // true after the node has been completed
    private boolean m_isComplete;

    // states whether m_data has been merged
    private boolean m_isMerged;
    
    // constructs a processing instruction with the passed parameters
    public ProcessingInstruction(Node root, NodeId nodeId, int simpleNodeId, int rootNodeCounter,
                                 CharArrayReference target, CharArrayReference data, 
                                 int depth, boolean isComplete)
    {
        this(root, nodeId, simpleNodeId, rootNodeCounter, target, data,
             depth, isComplete, false);        
    }

    // private constructor used for copy operations
    private ProcessingInstruction(Node root, NodeId nodeId, int simpleNodeId, int rootNodeCounter,
                                  CharArrayReference target, CharArrayReference data, 
                                  int depth, boolean isComplete, boolean isMerged)
    {
        super(root, nodeId, simpleNodeId, rootNodeCounter);

        m_target = target;
        m_data = data;
        m_depth = depth;
        m_isComplete = isComplete;
        // m_isMerged is true when m_data is an accumulation buffer owned by this node. It is
        // always false from the public constructor.
        m_isMerged = isMerged;
    }

    // returns the node type constant
    public final int getNodeType() {
        return 7;
    }

    // sends this node to an output sequence
    public final void store(CachedStorageState cacheState,
                            OutputSequence output, int baseDepth)
        throws TLException
    {
        identify(cacheState, output);
        // Output depth is relative. For example, baseDepth 2 and m_depth 1 give 3.
        output.storePI(m_counter, m_target, m_data, (baseDepth + m_depth),
                       CharArrayReference.SPACE, m_isComplete);
    }

    // copies the node content to a typed value
    public TypedValue attach(TypedValue typedValue) throws TLException {
        // A partial node's data may still grow by merging, so its value is only read once the node
        // is complete.
        assert m_isComplete : "ProcessingInstruction::attach(): not complete.";
        typedValue.attach(m_data);
        return typedValue;
    }

    public void getName(XSQName xsQName) throws TLException {
        assert xsQName != null: "ProcessingInstruction::getName(): xsQName is null.";
        xsQName.attach(m_target);
    }

    public void getNodeKind(XSString xsString) {
        assert xsString != null : "ProcessingInstruction::getNodeKind(): xsString is null.";
        NodeKind.attach(7, xsString);
    }
    
    public void doRelease() {
        assert m_target != null: "ProcessingInstruction::release(): m_target is null.";
        assert m_data != null: "ProcessingInstruction::release(): m_data is null.";
        
        super.doRelease();
        m_target.release();
        m_target = null;

        // The target is always released. The data is released here only when it is not a merged
        // accumulation buffer.
        if (!m_isMerged) {
            m_data.release();
            m_data = null;
        }
    }

    // returns true if this node has been completed
    public final boolean isComplete() {
        return m_isComplete;
    }

    // merges this node with the passed node to produce a copy
    protected Node mergeAsNew(Node node) {
        boolean isMerged;
        CharArrayReference newData;
        // The result is a new node with its own copies of the data, so both source nodes stay
        // valid.
        CharArrayReference passedData = node.getValue();
        
        // merge the data of both nodes
        if (m_data.length() == 0) {
            newData = passedData.copy(false);
            isMerged = false;
        }
        else if (passedData.length() == 0) {
            newData = m_data.copy(false);
            isMerged = false;
        }
        else {
            newData = newAccumulationBuffer().append(m_data).append(passedData);
            isMerged = true;
        }

        return new ProcessingInstruction(getRoot(), getNodeId(), getSimpleNodeId(), 
                                         getCounter(), 
                                         m_target.copy(false), newData, m_depth,
                                         node.isComplete(), isMerged);
    }

    // merges this node with the passed node
    protected void mergeInPlace(Node node) {
        CharArrayReference passedData = node.getValue();
        int passedDataLength = passedData.length();
        
        // append the passed data to the own data
        if (m_isMerged) {
            ((UnsyncStringBuffer)m_data).append(passedData);
        }
        else if (passedDataLength > 0) {
            // The buffer is sized to the combined length, for example 5 + 3 = 8 chars, so
            // appending does not grow it.
            UnsyncStringBuffer newData = 
                newAccumulationBuffer(m_data.length() + passedData.length()).append(m_data);
            newData.append(passedData);
            // The original data is released once it has been copied into the new buffer.
            m_data.release();
            m_data = newData;
            m_isMerged = true;
        }            
        // Completeness is always updated, even when no data is appended.
        m_isComplete = node.isComplete();
    } 

    public final int getDepth() {
        return m_depth;
    }

    // returns the item type of this node
    public final ItemType getItemType(int sequenceIndex) {
        // return the node type in sequence model form
        return new com.drabenix.xquery.compile.types.ProcessingInstruction(m_target);
    }

    public final void setIsComplete(boolean value) {
        m_isComplete = value;
    }

    public void setName(QName name) {
        if (m_target != null) {
            m_target.release();
        }
        m_target = name.getLocalName();
    }
    
    public final void setValue(TypedValue value) {
        if (m_data != null) {
            m_data.release();
        }
        m_data = value.copy(false);
    }
    
    public boolean isAtomizationRoot() {
        // Only a top-level processing instruction, at depth 0, can be an atomization root or be
        // atomized.
        return m_depth == 0;
    }

    public boolean isAtomizable() {
        return m_depth == 0;
    }
    
    public final SchemaComponent getAtomizedType() {
        return BasicTypes.XS_STRING;
    }

    public CharArrayReference getValue() {
        return m_data;
    }

    // returns the node string value
    public void serialize(UnsyncStringBuffer target, boolean asIs) {
        // With asIs set, only the data is written. Otherwise the opening "<?", the target, a
        // space and the data are written. Either way "?>" is added only once the node is complete.
        if (asIs) {
            target.append(getValue());
        }
        else {
            target.append("<?");
            target.append(getTarget());
            target.append(' ');
            target.append(getValue());
        }
        if (isComplete()) {
            target.append("?>");
        }
    }

    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj instanceof ProcessingInstruction) {
            ProcessingInstruction node = (ProcessingInstruction)obj;
            // Equality covers depth, target and data, not node ids or completeness. There is no
            // matching hashCode override.
            isEqual = (m_depth == node.m_depth) &&
                m_target.equals(node.m_target) &&
                m_data.equals(node.m_data);
        }
        return isEqual;
    }

    // converts this node to a string
    public String toString() {
        return "processing-instruction " + m_target + " { " + m_data + 
            " } [" + m_depth + ", " + m_isComplete + "]";
    }
    
    public final CharArrayReference getTarget() {
        return m_target;
    }
}
