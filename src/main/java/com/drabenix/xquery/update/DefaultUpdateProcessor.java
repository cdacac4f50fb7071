package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.error.XQueryUpdateException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.TargetOptions;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.common.QueryTargetOptions;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.framework.InsertOutputSequenceWrapper;
import com.drabenix.xquery.io.InputItem;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.NodeIterator;
import com.drabenix.xquery.io.filter.Attribute;
import com.drabenix.xquery.io.filter.CachedStorageState;
import com.drabenix.xquery.io.filter.Element;
import com.drabenix.xquery.io.filter.Node;
import com.drabenix.xquery.serialize.Serializer;
import com.drabenix.xquery.serialize.SerializerFactory;

import java.util.ArrayList;
import java.util.List;

public class DefaultUpdateProcessor
extends AbstractOutputSequence
implements UpdateProcessor {
	protected QueryRuntime					m_queryRuntime;
	private CachedStorageState				m_cachedStorageState;
	protected Queriable						m_queriable;
	protected Writeable						m_writeable;
	protected NodeIterator					m_nodeIterator;
	protected OutputSequence				m_outputSequence;
	private OutputSequence					m_originalOutputSequence;
	protected InputSequence				m_inputSequence;
	protected BitVector						m_attributeSet;
	protected UpdateParameters				m_lastUpdate;
	protected NodeCaptureSequence			m_captureSequence;
	protected Node							m_node;
	protected QName						m_elementName;
	protected DepthFilter					m_depthFilter;
	protected int							m_failedUpdateCount;
	protected List<Node>			m_nodeList;
	protected BitVector						m_lookAHeadAttributeSet;
	private StoreContentAction				m_replaceValueAction;
	protected Stack<StoreContentAction>	m_childStack;
	private Stack<StoreContentAction>	m_rootStack;
	protected boolean						m_checkChildStack;
	private boolean							m_avoidCommitOnEnd;
	private XSString						m_contentType;
	protected Serializer					m_serializer;		

    public DefaultUpdateProcessor (
    	final Queriable queriable, 
    	final Writeable writeable
    ) {
        m_queriable = queriable;
    	m_writeable = writeable;
		m_attributeSet = new BitVector();
		m_lastUpdate = new UpdateParameters();
		m_nodeList = new ArrayList<Node>();
		m_captureSequence = new NodeCaptureSequence( m_nodeList );
		m_rootStack = new Stack<StoreContentAction> ();
		m_childStack = new Stack<StoreContentAction> ();
		m_checkChildStack = false;
		m_depthFilter = new DepthFilter();
		m_lookAHeadAttributeSet = new BitVector();
		m_replaceValueAction = new StoreContentAction();
		m_contentType = new XSString();
	}

	/**
     * Explicit locking is not supported; an error is reported.
     *
     * @param lockName is the XQuery expression for the tuple to be locked.
     * @param inputSequence is the {@link InputSequence} to query with the <code>lockName</code> expression.
     */
	public void lock(String lockName, InputSequence inputSequence) throws TLException {
		error(XQueryUpdateException.explicitLockNotSupported(lockName, InputUtility.toString(m_queryRuntime, inputSequence)));
	} 
	
	/**
     * Initialize the instance to the correct state immediately after calling the default constructor.
     *
     * @param queryRuntime is the {@link QueryRuntime} in which the instance is involved.
     * @param lockModel is the {@link LockModel} to use.
     */
	public void initialize (final QueryRuntime queryRuntime, final LockModel lockModel) throws TLException {
		assert queryRuntime != null : "DefaultUpdateProcessor::initialize(): queryRuntime is null.";
		m_queryRuntime = queryRuntime;
		m_cachedStorageState = new CachedStorageState(queryRuntime);
	}

	/**
     * Bind the object to the evironment of a FLOWR expression.
     *
     * @param root is outer most variable which is being bound to the source.
     * @param iterate is the input variable which iterates over the expression.
     */
	public void bindTo (InputSequence root, InputSequence iterate) throws TLException {
		assert root != null : "DefaultUpdateProcessor::bindTo(): root is null.";
		assert iterate != null : "DefaultUpdateProcessor::bindTo(): iterate is null.";
		root.getProperty( m_contentType, InputSequenceProperties.ORIGINAL_CONTENT_TYPE );
		if ( !m_contentType.isEmpty() ) {
			SerializerFactory sf = SerializerFactory.getInstance(m_contentType);
			m_serializer = ( sf != null ) ? sf.newSerializer(m_queryRuntime,m_contentType) : null;
		} else {
			m_serializer = null;
		}
	}

	public void start () throws TLException {
		assert m_queryRuntime != null : "DefaultUpdateProcessor::start(): m_queryRuntime is null.";
		m_avoidCommitOnEnd = false;
	}
	
	public void end () throws TLException {
		try {
			try {
				// A null iterator means no update ever opened a document; m_avoidCommitOnEnd is
				// set when a duplicate attribute failed, and then pending actions are dropped
				// instead of committed.
				if ( m_nodeIterator == null || m_avoidCommitOnEnd ) {
					// If there was no update action and the output sequence was intialized,
					// notify the document is over and set complete the output sequence.
					if ( m_outputSequence != null )
						setComplete();
				} else {
					// If output sequence was intialized, commit pending actions.
					if ( m_outputSequence != null )
						commitCurrent();
				}
			} finally {
				endRead( m_inputSequence );
			}
		} finally {
			release( true );
		}
	}
	
	/**
     * Insert the content of <code>inputSequence</code> before or after
     * the target node specified by <code>targetItem</code>.
     * 
     * @param targetItem holds the {@link UniqueId} of the target node.
     * @param inputSequence is the sequence to insert.
     * @param after is the flag to indicate where the insertion shall take place.
     * Indicates whether the content will be inserted after the target node.
     */
	public void insert (final InputItem targetItem, final InputSequence inputSequence, final boolean after) throws TLException {
		assert targetItem != null : "DefaultUpdateProcessor::insert(): target is null.";
		assert inputSequence != null : "DefaultUpdateProcessor::insert(): content is null.";
		final UniqueId targetUniqueId = targetItem.getUniqueId();
		final int updateOp = after ? 0 : 1;
		// A second insert of the same kind on the same target (or an insert after following its
		// delete) reuses the node kept in m_lastUpdate, so the new content lands next to the content
		// written by the previous update instead of searching again; an insert after following an
		// insert before finds the target parked in m_node and copies it first.
		if (equals( m_lastUpdate, updateOp, targetUniqueId ) || after && equals( m_lastUpdate, 4, targetUniqueId )) {
			final int targetDepth = m_lastUpdate.getTargetNode().getDepth();
			InputUtility.exhaustSequence( inputSequence, this, targetDepth );
		} else {
			final Node targetNode = findTarget( targetUniqueId );
			if (targetNode != null) {
				final int targetDepth = targetNode.getDepth();
				if ( after ) {
					// For an insert after, the target and its whole subtree (all following nodes
					// deeper than the target) are copied first; the first node at or above the
					// target's depth is parked in m_node for the next update.
					targetNode.store( m_cachedStorageState, this );
					m_nodeList.clear();
					m_captureSequence.setFilter( NodeFilter.ALL_FILTER );
					while ( m_nodeIterator.nextNode( m_captureSequence ) ) {
						final Node node = m_captureSequence.removeNode( 0 );
						if ( node.getDepth() > targetDepth ) {
							node.store( m_cachedStorageState, this );
							node.release();
						} else {
							m_node = node;
							break;
						}
					}
					InputUtility.exhaustSequence( inputSequence, this, targetDepth );
					targetNode.release();
				} else {
					// For an insert before, the content is written first and the target is parked
					// in m_node, so it is copied through later by the next findTarget or by
					// commitCurrent.
					InputUtility.exhaustSequence( inputSequence, this, targetDepth );
					m_node = targetNode;
				}
				m_lastUpdate.assign( updateOp, targetUniqueId, targetNode );
			}
		}
	}
	
	/**
     * Insert the content of <code>inputSequence</code> as the first or last
     * children of the target node specified by <code>targetItem</code>.
     * 
     * @param targetItem holds the {@link UniqueId} of the target node.
     * @param inputSequence is the sequence to insert.
     * @param insertLast indicates whether the content will be inserted after the existing children.
     */
	public void insertChild (final InputItem targetItem, final InputSequence inputSequence, final boolean insertLast) throws TLException {
		assert targetItem != null : "DefaultUpdateProcessor::insertChild(): target is null.";
		assert inputSequence != null : "DefaultUpdateProcessor::insertChild(): content is null.";
		final ItemType contentItemType = inputSequence.getItemType();
		if (contentItemType!=null) {
			if ( NodeTypes.isAttributeType( contentItemType.getNodeType() ) )
				insertChildAttribute( targetItem, inputSequence, insertLast );
			else
				insertChildContent( targetItem, inputSequence, insertLast );
		}
	}
	
	public void insertChildContent (final InputItem targetItem, final InputSequence inputSequence, final boolean insertLast) throws TLException {
		final UniqueId targetUniqueId = targetItem.getUniqueId();
		final int updateOp = insertLast ? 3 : 2;
		Node targetNode;
		// Repeated child inserts into the same target skip findTarget, because the target start
		// tag has already been written and the iterator has moved past it; a deleted target takes
		// no content.
		if (m_lastUpdate.isTargetEqual( targetUniqueId ) && m_lastUpdate.getOperation() != 7) {
			targetNode = m_lastUpdate.getOperation() == 4 ? null : m_lastUpdate.getTargetNode();
		} else {
			targetNode = findTarget( targetUniqueId );
			if (targetNode != null) {
				// Node type 1 is an element; any other accepted target (the document) resets the
				// capture state instead.
				if ( targetNode.getNodeType() == 1 ) {
					// An empty element receiving content is no longer empty.
					if (((Element)targetNode).isEmpty() && !inputSequence.isEmpty())
						((Element)targetNode).markAsNonEmpty();
				} else {
					m_captureSequence.resetDocument();
				}
				targetNode.store( m_cachedStorageState, this );
				targetNode.release();
			}
		}
		if (targetNode != null) {
			final int targetDepth = targetNode.getDepth();
			final int targetNodeType = targetNode.getNodeType();
			assert targetNodeType == 9 || targetNodeType == 1 : "DefaultUpdateProcessor::insertChildContent(): invalid target node type." + NodeTypes.getNameById(targetNodeType) ;
			if ( insertLast ) {
				// Insert as last is deferred: the action is saved and performed by
				// notifyStoreEvent once an event at or above the target's depth shows that the
				// children have ended.
				saveAction( updateOp, targetUniqueId, targetNode, inputSequence );
			} else {
				// After an insert as first into the same target the first child is already parked
				// in m_node, so the content goes before it without reading on.
				boolean bLoop = !equals( m_lastUpdate, 2, targetUniqueId );
				m_nodeList.clear();
				m_captureSequence.setFilter (NodeFilter.ALL_FILTER);
				// For insert as first, the nodes that must stay ahead of the first child (types 0,
				// 2, 10 and 13) are copied; the first other node is parked in m_node and the new
				// content is written before it.
				while (bLoop && m_nodeIterator.nextNode( m_captureSequence ) ) {
					final Node node = m_captureSequence.removeNode( 0 );
					switch ( node.getNodeType() ) {
						case 0:
						case 2:
						case 10:
						case 13:
							node.store( m_cachedStorageState, this );
							node.release();
							break;
						default:
							bLoop = false;
							m_node = node;
							break;
					}
				}
				InputUtility.exhaustSequence( inputSequence, this, targetDepth + 1 );
			}
			m_lastUpdate.assign( updateOp, targetUniqueId, targetNode );
		}
	}

	public void insertChildAttribute (InputItem targetItem, InputSequence inputSequence, boolean insertLast) throws TLException {
		final UniqueId targetUniqueId = targetItem.getUniqueId();
		final int updateOp = insertLast ? 3 : 2;
		Node targetNode;
		if (m_lastUpdate.isTargetEqual( targetUniqueId ) && m_lastUpdate.getOperation() != 7) {
			targetNode = m_lastUpdate.getOperation() == 4 ? null : m_lastUpdate.getTargetNode();
		} else {
			targetNode = findTarget( targetUniqueId );
			if (targetNode != null) {
				targetNode.store( m_cachedStorageState, this );
				targetNode.release();
			}
		}
		if (targetNode != null) {
			final int targetDepth = targetNode.getDepth();
			final int targetNodeType = targetNode.getNodeType();
			assert targetNodeType == 9 || targetNodeType == 1 : "DefaultUpdateProcessor::insertChildAttribute(): invalid target node type." + NodeTypes.getNameById(targetNodeType);
			if ( insertLast ) {
				saveAction( updateOp, targetUniqueId, targetNode, inputSequence );
			} else {
				m_nodeList.clear();
				m_captureSequence.setFilter (NodeFilter.ALL_FILTER);
				int i = 0;
				// Names of the element's existing attributes are collected here so storeAttribute
				// can reject an inserted attribute that duplicates one still to be written.
				m_lookAHeadAttributeSet.clear();
				while (!equals( m_lastUpdate, 2, targetUniqueId ) && m_nodeIterator.nextNode( m_captureSequence )) {
					// Nodes are read by index and kept in m_nodeList, not removed, so the original
					// attributes are written only after the inserted ones; the first non-attribute
					// node is removed and parked in m_node.
					final Node node = m_nodeList.get(i);
					if ( NodeTypes.isAttributeType( node.getNodeType() ) ) {
						m_lookAHeadAttributeSet.set( ((Attribute) node).getName().getUniqueId() );
						++i;
					} else {
						m_nodeList.remove(i);
						m_node = node;
						break;
					}
				}
				InputUtility.exhaustSequence( inputSequence, this, targetDepth + 1 );
				// The look-ahead set is cleared before the original attributes are stored, so they
				// are checked only against m_attributeSet and not against themselves.
				m_lookAHeadAttributeSet.clear();
				final List<Node> nodeList = m_nodeList;
				for ( Node node : nodeList ) {
					node.store( m_cachedStorageState, this );
					node.release();
				}
				nodeList.clear();
			}
			m_lastUpdate.assign( updateOp, targetUniqueId, targetNode );
		}
	} 

	/**
     * Deletes the target node specified by <code>targetItem</code>.
     *
     * @param targetItem holds the {@link UniqueId} of the target node.
     */
	public void delete (final InputItem targetItem) throws TLException {
	    final UniqueId targetUniqueId = targetItem.getUniqueId();
		final Node targetNode = findTarget( targetUniqueId );
		if (targetNode != null) {
			final int targetDepth = targetNode.getDepth();
			// Type 9 is the document node; it can only be deleted when
			// allowDocumentDeletionException is overridden to return true.
			if ( targetNode.getNodeType() == 9 && !allowDocumentDeletionException() ) {
				final XSString targetNodeKind = new XSString();
				targetNode.getNodeKind( targetNodeKind );
				error( XQueryUpdateException.updateTargetInvalid( targetNodeKind.toString() ) );
			} else {
				// If this is not a complete node, skip and release all children.
				if ( !targetNode.isComplete() ) {
					m_nodeList.clear();
					m_captureSequence.setFilter(NodeFilter.COMPLETE_FILTER);
					while (m_nodeIterator.nextNode(m_captureSequence)) {
						if (!m_nodeList.isEmpty()) {
							m_captureSequence.removeNode(0).release();
							break;
						}
					}
				}
				// The first node from the iterator must not be released.
				// It's either <code>null</code> or it is the first node after the target.
				m_depthFilter.setDepth( targetDepth );
				m_nodeList.clear();
				m_captureSequence.setFilter( m_depthFilter );
				while ( m_nodeIterator.nextNode(m_captureSequence) ) {
					if (!m_nodeList.isEmpty()) {
						m_node = m_captureSequence.removeNode( 0 );
						break;
					}
				}
				targetNode.release();
			}
			m_lastUpdate.assign( 4, targetUniqueId, targetNode );
		}
	}

	/**
     * Replace the target node specified by <code>targetItem</code> with
     * the content of <code>inputSequence</code>.
     *
     * @param targetItem holds the {@link UniqueId} of the target node.
     * @param inputSequence is the sequence to insert.
     */
	public void replace (final InputItem targetItem, final InputSequence inputSequence) throws TLException {
		assert targetItem != null : "DefaultUpdateProcessor::replace(): target is null.";
		assert inputSequence != null : "DefaultUpdateProcessor::replace(): content is null.";
		final UniqueId targetUniqueId = targetItem.getUniqueId();
		final Node targetNode = findTarget( targetUniqueId );
		if (targetNode != null) {
			final int targetDepth = targetNode.getDepth();
			final int targetNodeType = targetNode.getNodeType();
			// The replacement is written before the target is skipped; a negative depth is clamped
			// to 0.
			InputUtility.exhaustSequence( inputSequence, this, Math.max( targetDepth, 0 ) );
			if ( targetNodeType == 9 ) {
				// Replacing the document node discards the rest of the source, so the iterator is
				// replaced by an empty one and commitCurrent copies nothing more.
				m_nodeIterator = NodeIterator.EMPTY_ITERATOR;
			} else {
				// If this is not a COMPLETE node, skip and release all children.
				if ( !targetNode.isComplete() ) {
					m_nodeList.clear();
					m_captureSequence.setFilter(NodeFilter.COMPLETE_FILTER);
					while (m_nodeIterator.nextNode(m_captureSequence)) {
						if (!m_nodeList.isEmpty()) {
							m_captureSequence.removeNode(0).release();
							break;
						}
					}
				}
				m_nodeList.clear();
				m_depthFilter.setDepth( targetDepth );
				m_captureSequence.setFilter( m_depthFilter );
				while (m_nodeIterator.nextNode(m_captureSequence)) {
					if (!m_nodeList.isEmpty()) {
						m_node = m_captureSequence.removeNode(0);
						break;
					}
				}
			}
			targetNode.release();
			m_lastUpdate.assign(5, targetUniqueId, targetNode );
		}
	}

	/**
     * Replace the value of the target node specified by <code>targetItem</code>
     * with <code>content</code>.
     *
     * @param targetItem holds the {@link UniqueId} of the target node.
     * @param content stores the new value of the target node.
     */
	public void replaceValue(final InputItem targetItem, final TypedValue content)
	throws TLException
	{
		assert targetItem != null;
		assert content != null;
		final UniqueId targetUniqueId = targetItem.getUniqueId();
		final Node targetNode = findTarget( targetUniqueId );
		if (targetNode != null) {
			final int targetNodeType = targetNode.getNodeType();
			assert ( targetNodeType == 1 || NodeTypes.isAttributeType( targetNodeType )
				|| targetNodeType == 3 || targetNodeType == 8
				|| targetNodeType == 7
				|| targetNodeType == 4 )
				: "DefaultUpdateProcessor::replaceValue(): invalid target node type: "
				+ NodeTypes.getNameById(targetNodeType);
			switch (targetNodeType) {
				// For elements, the new content replaces the element's children, if any.
				case 1:
					final Element e = (Element) targetNode;
					// An element's empty flag must match the new content, because the start tag is
					// written right after this and its form depends on that flag.
					if ( !content.isEmpty() ) {
						if ( e.isEmpty() )
							e.markAsNonEmpty(); // Clear the "empty element" flag.
					} else if ( !e.isEmpty() ) {
						e.markAsEmpty();
					}
					targetNode.store( m_cachedStorageState, this );
					// The element's new content is held in m_replaceValueAction and written later,
					// after any attributes that follow the start tag; the old children are skipped
					// at that point.
					m_replaceValueAction.assign(6, targetUniqueId, targetNode, content);
					m_replaceValueAction.copyContent(m_queryRuntime);
					break;
				case 3:
				case 4:
				case 8:
				case 7:
				case 2:
				case 13:
					if ( !targetNode.isComplete() ) {
						m_nodeList.clear();
						m_captureSequence.setFilter(NodeFilter.COMPLETE_FILTER);
						while (m_nodeIterator.nextNode(m_captureSequence)) {
							if (!m_nodeList.isEmpty()) {
								m_captureSequence.removeNode(0).release(); // Must be the Text, ATTRIBUTE or NAMESPACE
								break;
							}
						}
						targetNode.setIsComplete( true );
					}
					targetNode.setValue( content );
					// The trailing 0 argument is passed only on this path, where the node's value
					// is written in place after any remaining parts of the original node were
					// discarded.
					targetNode.store( m_cachedStorageState, this, 0 );
					break;
			}
			targetNode.release();
            m_lastUpdate.assign( 6, targetUniqueId, targetNode );
		}
	}
	
    public void replaceValue (final InputItem targetItem, final InputSequence inputSequence)
	throws TLException {
		assert targetItem != null;
		assert inputSequence != null;
		final UniqueId targetUniqueId = targetItem.getUniqueId();
		final Node targetNode = findTarget( targetUniqueId );
		if (targetNode != null) {
			final int targetNodeType = targetNode.getNodeType();
			assert targetNodeType == 1 || targetNodeType == 9
				: "DefaultUpdateProcessor::replaceValue(): invalid target node type: "
				+ NodeTypes.getNameById(targetNodeType);
			switch (targetNodeType) {
				// For elements, the new content replaces the element's children, if any.
				case 1:
					if ( !inputSequence.isEmpty() && ((Element) targetNode).isEmpty() )
						((Element) targetNode).markAsNonEmpty(); // Clear the "empty element" flag.
					targetNode.store( m_cachedStorageState, this );
					m_replaceValueAction.assign(6, targetUniqueId, targetNode, inputSequence);
					m_replaceValueAction.copyContent(m_queryRuntime);
					break;
				case 9:
					// Write the new content and drop the rest of the document.
					targetNode.store( m_cachedStorageState, this );
					InputUtility.exhaustSequence( inputSequence, this, 0 );
					m_nodeIterator = NodeIterator.EMPTY_ITERATOR;
					break;
			}
			targetNode.release();
            m_lastUpdate.assign( 6, targetUniqueId, targetNode );
		}
	}

    /**
     * Rename the target node with the given name.
     * 
     * @param targetItem holds the {@link UniqueId} of the node that should be renamed.
     * @param xSQName is the new name. 
     */
	public void rename(final InputItem targetItem, final XSQName xSQName) throws TLException {
		assert targetItem != null;
		assert xSQName != null;
		final UniqueId targetUniqueId = targetItem.getUniqueId();
		final Node targetNode = findTarget( targetUniqueId );
		if (targetNode != null) {
			final int targetDepth = targetNode.getDepth();
			final int targetNodeType = targetNode.getNodeType();
			assert targetNodeType == 1 || NodeTypes.isAttributeType( targetNodeType ) || targetNodeType == 7
				: "DefaultUpdateProcessor::rename(): invalid target node type: "
				+ NodeTypes.getNameById(targetNodeType);
			// Elements may arrive in several pieces, such as a start part and the rest; each
			// following piece at the same depth gets the new name until the piece marked complete
			// is reached.
			targetNode.setName( xSQName.getName( m_queryRuntime.getNameTable() ) );
			if ( targetNode.isComplete() ) {
				// A whole node is parked in m_node under its new name, as an insert before parks
				// it: a later update of the same node takes it from there, else the next
				// findTarget or commitCurrent copies it.
				m_node = targetNode;
			} else {
				targetNode.store( m_cachedStorageState, this );
				m_nodeList.clear();
				m_captureSequence.setFilter (NodeFilter.ALL_FILTER);
				boolean complete;
				do {
					if (!m_nodeIterator.nextNode(m_captureSequence))
						break;
					final Node node = m_captureSequence.removeNode(0);
					complete = node.isComplete();
                    assert targetDepth == node.getDepth() : "DefaultUpdateProcessor::rename(): node depth is differernt than target node.";
					node.setName( xSQName.getName( m_queryRuntime.getNameTable() ) );
					node.store( m_cachedStorageState, this );
					node.release();
				} while ( !complete );
				targetNode.release();
			}
            m_lastUpdate.assign( 7, targetUniqueId, targetNode );
		}
	}

	public void beginUpdate () { }

	public void endUpdate () throws TLException { }

	public final boolean isDocumentOrderRequired () { return true; }

	public final int countFailedUpdates () { return m_failedUpdateCount; }

	protected void endWrite (final QueryRuntime queryRuntime, final OutputSequence outputSequence) throws TLException {
		assert queryRuntime != null : "DefaultUpdateProcessor::endWrite(): queryRuntime is null.";
		assert outputSequence != null : "DefaultUpdateProcessor::endWrite(): outputSequence is null.";
		try {
			outputSequence.endDocument();
		} finally {
			outputSequence.setComplete();
		}
	}

	protected boolean isNewUpdate (final UniqueId uniqueId) {
		return ( !m_lastUpdate.isDocumentEqual( uniqueId ) );
	}
	
	/**
	 * This method stores buffered actions if there is such event, with
	 * differs with the issued event.
	 */

	public void notifyStoreEvent (final int depth, final int eventType) throws TLException {
		if ( m_checkChildStack ) {
			int targetNodeType;
			int targetDepth;
			while ( m_childStack.getSize() > 0 ) {
				StoreContentAction action = m_childStack.peek();
				Node targetNode = action.getTargetNode();
				targetNodeType = targetNode.getNodeType();
				targetDepth = Math.max( targetNode.getDepth(), 0 );
				final ItemType contentItemType = action.getContentItemType();
				if ( contentItemType == null ) {
					action.release();
					m_childStack.pop();
				} else {
					final int contentNodeType = contentItemType.getNodeType();
					// Element content is flushed when the stream reaches the target's depth or
					// above (the target's children have ended); attribute content is flushed on
					// the first event that is not an attribute.
					if ( (!NodeTypes.isAttributeType( contentNodeType ) && depth <= targetDepth)
						|| (NodeTypes.isAttributeType( contentNodeType ) && !NodeTypes.isAttributeType( eventType )) )
					{
						// The flag is lowered while the action runs because perform writes back
						// through this object, which would otherwise re-enter this loop.
						m_checkChildStack = false;
						// Content for the document node goes at depth 0; content for an element
						// goes one level below it.
						action.perform( this, ( targetNodeType == 9 ) ? 0 : targetDepth + 1 );
						action.release();
						m_checkChildStack = true;
						m_childStack.pop();
					} else
						break;
				}
			}
			// Checking is turned off once no saved child actions remain, so later store events
			// skip the loop.
			m_checkChildStack = ( m_childStack.getSize() > 0 );			
		}
	}
	
	public void clearSavedActions () {
		if ( !m_replaceValueAction.isEmpty() )
			m_replaceValueAction.release();
		StoreContentAction action;
		while ( m_childStack.getSize() > 0 ) {
			action = m_childStack.pop();
			action.release();
		}
		while ( m_rootStack.getSize() > 0 ) {
			action = m_rootStack.pop();
			action.release();
		}
	}

	public void flushRootStack () throws TLException {
		while ( m_rootStack.getSize() > 0 ) {
			final StoreContentAction action = m_rootStack.pop();
			action.perform( this, 0 );
			action.release();
		}
	}
	
	// Implementation of OutputSequence interface.

	public final QNameTable getNameTable () { return m_queryRuntime.getNameTable(); }

	public void identify( final CharArrayReference uri, final PropertyAccessor propertyAccessor ) throws TLException {
		m_outputSequence.identify( uri, propertyAccessor );
	}
	
	public void storeDocument( final CharArrayReference baseURI, final PropertyAccessor propertyAccessor ) throws TLException {
		m_outputSequence.storeDocument( baseURI, propertyAccessor );
	}

	@Override
	public void endDocument () throws TLException {
		m_outputSequence.endDocument();
	}

	/**
	 * Store an attribute-declaration namespace.
	 */
	public void storeNamespace( final int nodeId, final CharArrayReference prefix, final CharArrayReference uri, final int depth, final AttributeMarkup markup, final boolean complete ) throws TLException {
		notifyStoreEvent( depth, 13 );
		m_outputSequence.storeNamespace( nodeId, prefix, uri, depth, markup, complete );
	}

	/**
	 * Store an attribute. A duplicate attribute on the same element is reported as an error.
	 */
	public void storeAttribute( final int nodeId, final CharArrayReference prefix, final QName name, final CharArrayReference value, final int depth, final TypeAnnotation annotation, final AttributeMarkup markup, final boolean complete ) throws TLException {
		final int nameId = name.getUniqueId();
		assert nameId >= 0 : "DefaultUpdateProcessor::storeAttribute(): uniqueId <  0.";
		if ( complete ) {
			// Depth 0 is skipped, so top-level attributes are never checked for duplicates; at any
			// other depth an attribute name already written, or still to come from the original
			// element, is a duplicate.
			if ( depth != 0 && (m_attributeSet.test(nameId) || m_lookAHeadAttributeSet.test(nameId)) ) {
				final XSString documentUri = new XSString();
				m_inputSequence.getDocumentURI( documentUri );
				++m_failedUpdateCount;
				try {
					error( XQueryUpdateException.updateAttributeAlreadyPresent( name.toString(),
																					(m_elementName==null ? "<null>" : m_elementName.toString()), 
                    		    														documentUri.toString() ) );
					return;
				} catch ( TLException e ) {
					// If the error handler throws, later commits are blocked and the output is
					// told about the fatal error before it is rethrown.
					m_avoidCommitOnEnd = true;
					m_outputSequence.notify( ErrorPriority.FATAL, e );
					throw e;
				}
			} else {
				m_attributeSet.set( nameId );
			}
		}
		m_outputSequence.storeAttribute( nodeId, prefix, name, value, depth, annotation, markup, complete );
	}

	public void storeBinary( final int nodeId, final CharArrayReference contentType, final byte[] buffer, final int offset, final int length, final int depth, final boolean complete ) throws TLException {
		notifyStoreEvent( depth, 18 );
		m_outputSequence.storeBinary( nodeId, contentType, buffer, offset, length, depth, complete );
	}

	public void storeCData( final int nodeId, final CharArrayReference text, final int depth, final boolean complete ) throws TLException {
		notifyStoreEvent( depth, 4 );
		m_outputSequence.storeCData( nodeId, text, depth, complete );
	}

	public void storeComment( final int nodeId, final CharArrayReference text, final int depth, final boolean complete ) throws TLException {
		notifyStoreEvent( depth, 8 );
		m_outputSequence.storeComment( nodeId, text, depth, complete );
	}

	public void storeElement( final int nodeId, final CharArrayReference prefix, final QName elementName, final int depth, final ElementAnnotation annotation, final boolean complete ) throws TLException {
		notifyStoreEvent( depth, 1 );
		// Attribute duplicate checks are per element, so the set is reset on each new element.
		m_attributeSet.clear();
		m_elementName = elementName;
		m_outputSequence.storeElement( nodeId, prefix, elementName, depth, annotation, complete );
	}

	public void storePI( final int nodeId, final CharArrayReference target, final CharArrayReference data, final int depth, final CharArrayReference separator, final boolean complete ) throws TLException {
		notifyStoreEvent( depth, 7 );
		m_outputSequence.storePI( nodeId, target, data, depth, separator, complete );
	}

	public void storeText( final int nodeId, final CharArrayReference text, final int depth, final boolean complete ) throws TLException {
		notifyStoreEvent( depth, 3 );
		m_outputSequence.storeText( nodeId, text, depth, complete );
	}

	public void storeWhiteSpace( final int nodeId, final CharArrayReference text, final int depth, final boolean complete ) throws TLException {
		notifyStoreEvent( depth, 19 );
		m_outputSequence.storeWhiteSpace( nodeId, text, depth, complete );
	}

	public void storeXMLDeclaration( final int nodeId, final CharArrayReference versionNum, final CharArrayReference encoding, final CharArrayReference standAlone, final CharArrayReference markup ) throws TLException {
		m_outputSequence.storeXMLDeclaration( nodeId, versionNum, encoding, standAlone, markup );
	}

	public void storeDocTypeDeclaration( final int nodeId, final CharArrayReference rootName, final CharArrayReference dtdPublicID, final CharArrayReference dtSystemID, final DocTypeMarkup markup, final boolean complete ) throws TLException {
		m_outputSequence.storeDocTypeDeclaration( nodeId, rootName, dtdPublicID, dtSystemID, markup, complete );
	}

	public void storeTypedValue (final TypedValue value) throws TLException {
	    m_outputSequence.storeTypedValue(value);
	}

	public void setComplete () throws TLException {
	    try {
			// Short.MIN_VALUE is below every depth, so every pending child action is flushed
			// before the document is ended.
			notifyStoreEvent( Short.MIN_VALUE, 19 );
	    } finally {
			endWrite( m_queryRuntime, m_outputSequence );
	    }
	}

	protected void commitCurrent () throws TLException {
		assert m_outputSequence != null : "DefaultUpdateProcessor::commitCurrent(): m_outputSequence is null.";
		// Any pending replace-value action must be completed before the rest is copied: attributes
		// that follow the element's start tag are written first, then the new value, then the old
		// children (deeper nodes) are dropped.
		assert m_nodeList.isEmpty() : "DefaultUpdateProcessor::commitCurrent(): m_nodeList.size() != 0.";
		m_checkChildStack = ( m_childStack.getSize() > 0 );
		try {
			if ( !m_replaceValueAction.isEmpty() ) { 
				final int targetDepth = m_replaceValueAction.getTargetDepth();
				// Must not store any node whose depth is larger than the target's, hence skip over.
				m_captureSequence.setFilter( NodeFilter.ALL_FILTER );
				if ( m_node==null && m_nodeIterator.nextNode( m_captureSequence ) ) {
					m_node = m_captureSequence.removeNode( 0 );
				}
				if ( m_node != null ) {
					do {
						if ( !NodeTypes.isAttributeType( m_node.getNodeType() ) )
							break; // Break out of do..while
						m_node.store( m_cachedStorageState, this );
						m_node.release();
						m_node = null;
						if ( m_nodeIterator.nextNode( m_captureSequence ) )
							m_node = m_captureSequence.removeNode( 0 );
					} while ( m_node != null );
				}
				// The first item from the captured sequence has a depth larger than the target depth.
				// This node must not be stored. Skip over it and release it.
				m_replaceValueAction.perform( m_outputSequence, targetDepth + 1 );
				m_replaceValueAction.release();
				while ( m_node != null ) {
					if ( m_node.getDepth() > targetDepth ) {
						m_node.release();
						m_node = null;
						if ( m_nodeIterator.nextNode( m_captureSequence ) )
							m_node = m_captureSequence.removeNode( 0 );
					} else {
						break; // sbreak out of while loop
					}
				}
			}
			if ( m_node != null ) {
				m_node.store( m_cachedStorageState, this );
				m_node.release();
				m_node = null;
			}
			while ( m_nodeIterator.nextNode( this ) );
			flushRootStack();
		} finally {
			setComplete();
		}
		// Saved actions are cleared only when the commit did not throw; on an error the finally
		// block has already completed the output and release clears them instead.
		clearSavedActions();
		m_checkChildStack = false;
	}

	protected boolean newUpdateReceived(UniqueId uniqueId) throws TLException {
		assert uniqueId != null : "DefaultUpdateProcessor::newUpdateReceived(): uniqueId is null.";
		// A target in a new document commits the current one first, then opens a read and a write
		// on the new URI; within the same document the existing streams are reused. Both paths
		// return true.
		if ( isNewUpdate( uniqueId ) ) {
			if ( m_outputSequence != null )
				commitCurrent();
			final CharArrayReference uri = uniqueId.getDocumentId();
			m_inputSequence = beginRead(m_queryRuntime, uri);
			m_nodeIterator = m_inputSequence.getIterator();
			m_originalOutputSequence = beginWrite( m_queryRuntime, uri );
			// The serializer, when there is one, sits under the insert wrapper, and the wrapper is
			// what getOutputSequence unwraps when the write is opened again.
			m_outputSequence = this.decorate( m_originalOutputSequence );
			m_captureSequence.setNodeIterator( m_nodeIterator );
			m_captureSequence.setFilter( NodeFilter.ALL_FILTER );
			m_lastUpdate.release();
			return true;
		} else {
			return true;
		}
	}

    protected OutputSequence decorate (OutputSequence outputSequence)
	throws TLException {
        if ( m_serializer != null ) {
			m_serializer.target( outputSequence, 0 );
			outputSequence = m_serializer;
		}
		return InsertOutputSequenceWrapper.wrap( m_queryRuntime, outputSequence, true );
	}

	/**
	 * Moves forward through the input sequence until the target node is found.
	 *
	 * @param uniqueId from which the information to discover the target node is extracted.
	 * @return <code>null</code>, when the unique identifier does not point to an existing node in the document.
	 */
	protected Node findTarget (final UniqueId uniqueId) throws TLException {
		assert uniqueId != null : "DefaultUpdateProcessor::findTarget(): uniqueId is null.";
		Node result = null;
		if ( newUpdateReceived( uniqueId ) ) {
			// Apply pending replace_value action
			boolean bMatch;
			m_checkChildStack = m_childStack.getSize() > 0;
			if ( !m_replaceValueAction.isEmpty() ) {
				bMatch = false;
				final int targetDepth = m_replaceValueAction.getTargetDepth();
				// Must not store any node whose depth is larger than the target's, hence skip over.
				m_captureSequence.setFilter( NodeFilter.ALL_FILTER );
				if ( m_node==null && m_nodeIterator.nextNode( m_captureSequence ) ) {
					m_node = m_captureSequence.removeNode( 0 );
				}
				if ( m_node != null ) {
					do {
						// While a replace-value action is pending, attributes after its target are
						// written as they come, unless one of them is the new target; the action
						// is only performed on a non-attribute node, so an attribute target leaves
						// it pending.
						if ( NodeTypes.isAttributeType( m_node.getNodeType() ) ) {
							if ( equals( m_node, uniqueId ) )
								break; // Break out of do..while 
							m_node.store( m_cachedStorageState, this );
							m_node.release();
							m_node = null;
							if ( m_nodeIterator.nextNode( m_captureSequence ) )
								m_node = m_captureSequence.removeNode( 0 );
						} else {
							bMatch = true;
							break; // // Break out of do..while
						}
					} while ( m_node != null );
				}
				// The first item from the captured sequence has a depth larger than the target depth.
				// This node must not be stored. Skip over it and release it.
				if ( bMatch ) {
					m_replaceValueAction.perform( m_outputSequence, targetDepth + 1 );
					m_replaceValueAction.release();
					while ( m_node != null ) {
						if ( m_node.getDepth() > targetDepth ) {
							m_node.release();
							m_node = null;
							if ( m_nodeIterator.nextNode( m_captureSequence ) )
								m_node = m_captureSequence.removeNode( 0 );
						} else {
							break; // Break out of while loop
						}
					}
				}
			}
			if ( m_node != null && isAfterOrEqual( uniqueId, m_node ) ) {
				// A node parked in m_node from an earlier update is checked first: if the new
				// target is at or after it, it is either the target itself or must be written out
				// before the iterator is advanced.
				if ( equals( m_node, uniqueId ) ) {
					result = m_node;
				} else {
					m_node.store( m_cachedStorageState, this );
					m_node.release();
				}
				m_node = null; // null means it will have to be taken from the iterator
			}
			if ( result == null ) {
				NodeId iPosition = m_nodeIterator.getPosition();
				// The iterator can only move forward, so a target positioned before the current
				// iterator position cannot be reached; in that case null is returned and the
				// update is counted as failed.
				if ( iPosition == null || iPosition.isEmpty() || iPosition.isBeforeOrEqual( uniqueId.getUniqueId() ) ) {
					m_captureSequence.setFilter( NodeFilter.ALL_FILTER );
					m_nodeIterator.nextNode( m_captureSequence );
					iPosition = m_nodeIterator.getPosition();
					// The first captured node is either the target or is passed through.
					Node captured = m_captureSequence.removeNode( 0 );
					if ( !equals( captured, uniqueId ) ) {
						captured.store( m_cachedStorageState, this );
						captured.release();
						// Store and release the captured nodes positioned before the target's predecessor.
						NodeId temp = uniqueId.getUniqueId().getPrevious();
						while ( iPosition.isBefore( temp ) ) {
							if ( !m_nodeIterator.nextNode( m_captureSequence ) ) {
								break;
							} else {
								iPosition = m_nodeIterator.getPosition();
								if ( iPosition.isBefore( temp ) ) {
									captured = m_captureSequence.removeNode( 0 );
									captured.store( m_cachedStorageState, this );
									captured.release();
								} else
									break; // breaks out of while loop
							}
						}
						if ( !m_captureSequence.isEmpty() ) {
							captured = m_captureSequence.removeNode( 0 );
							if ( equals( captured, uniqueId ) ) {
								result = captured;
							} else {
								captured.store( m_cachedStorageState, this );
								captured.release();
							}
						}
						while ( result == null ) {
							// Store and release the captured nodes, and check wether the target is one 
							// of those nodes.
							if ( !m_nodeIterator.nextNode( m_captureSequence ) ) {
								break;
							} else {
								captured = m_captureSequence.removeNode( 0 );
								if ( equals( captured, uniqueId ) ) {
									result = captured;
								} else {
									captured.store( m_cachedStorageState, this );
									captured.release();
								}
							}
						}
					} else {
						result = captured;
					}
					assert result != null : "DefaultUpdateProcessor::findTarget(): can't find target node.";
				} else {
					++m_failedUpdateCount;
				} 
			}
		}
		return result;
	}

	protected void release (boolean releaseInputSequence) {
		if ( m_inputSequence != null ) {
			// Passing true skips the safeEnd call, because end has already ended the read in
			// endRead.
			if ( !releaseInputSequence )
				DynamicUtility.safeEnd( m_inputSequence );
			if ( m_queriable != null )
				m_queriable.release( m_inputSequence );
			m_inputSequence = null;
		}
		if ( m_outputSequence != null ) {
			if ( m_writeable != null )
				m_writeable.release( m_queryRuntime, m_originalOutputSequence );
			m_outputSequence = null;
		}
		if ( m_node != null ) {
			m_node.release();
			m_node = null;
		}
		if ( m_nodeIterator != null )
			m_nodeIterator = null;
		if ( m_checkChildStack ) 
			m_checkChildStack = false;
		clearSavedActions();
		if ( !m_nodeList.isEmpty() ) {
			for ( Node node : m_nodeList )
				node.release();
			m_nodeList.clear();
		}
		m_captureSequence.resetDocument();
		m_attributeSet.clear();
		m_lastUpdate.release();
	}

	public final void fatal (TLException error) throws TLException {
		m_queryRuntime.log( 1, error );
	}

	private void error (TLException error) throws TLException {
		m_queryRuntime.error( error );
	}

	private void saveAction (final int updateAction, final UniqueId targetUniqueId, final Node targetNode, final InputSequence content) throws TLException {
		// Actions on the document node go on the root stack, flushed only at commit; actions on
		// other nodes go on the child stack, flushed by depth in notifyStoreEvent.
		final Stack<StoreContentAction> actionStack = ( targetNode.getNodeType()==9 ? m_rootStack : m_childStack );
		StoreContentAction action = new StoreContentAction();
		action.assign( updateAction, targetUniqueId, targetNode, content );
		action.copyContent(m_queryRuntime);
		if ( !actionStack.isEmpty() ) {
			final StoreContentAction previousAction = actionStack.peek();
			if ( previousAction.isCompatibleWith( action ) ) {
				boolean prevAttr = previousAction.getContentItemType().getNodeType() == 2;
				boolean currAttr = action.getContentItemType().getNodeType() == 2;
				// Compatible actions are merged. Attribute content must stay on top so it is
				// performed first: new element content is placed or merged below an attribute
				// action rather than above it.
				if ( prevAttr && !currAttr ) {
					actionStack.pop();
					if ( !actionStack.isEmpty() ) {
						final StoreContentAction nextAction = actionStack.peek();
						if ( nextAction.isCompatibleWith( action ) ) {
							nextAction.aggregateWith( action );
							// action has been merged into the action below previousAction.
							action = null;
						}
					}
					if ( action != null ) {
						actionStack.push( action );
						action = null;
					}
					actionStack.push( previousAction );
				} else if ( prevAttr==currAttr ) {
					previousAction.aggregateWith( action );
					// action has been merged into previousAction, which stays on top of the stack.
					action = null;
				}
			}
		}
		if ( action != null )
			actionStack.push( action );
	}

	protected final void flushLastUpdate () {
		m_lastUpdate.release();
	}

	protected boolean equals (Node node, UniqueId uniqueId) {
		return uniqueId.getUniqueId().equals( node.getNodeId() );
	}

	protected boolean equals (UpdateParameters lastUpdate, int operation, UniqueId targetUniqueId) {
		return lastUpdate.equals( operation, targetUniqueId );
	}

	protected boolean isAfterOrEqual (UniqueId lUniqueId, Node la_node) {
		// This compares against m_node, not the la_node argument; callers pass m_node.
		return lUniqueId.getUniqueId().isAfterOrEqual( m_node.getNodeId() );
	}

	protected boolean isBeforeOrEqual (Node la_node, UniqueId lUniqueId) {
		return m_node.getNodeId().isBeforeOrEqual( lUniqueId.getUniqueId() );
	}

	protected void initializeRead (InputSequence is) throws TLException {
		is.create( null, 3, 0, false );
		is.includeMetaNode( 0, 0 );
		is.useIteration( true );
		is.start();
	}

	protected InputSequence beginRead (final QueryRuntime queryRuntime, final CharArrayReference uri) throws TLException {
		assert queryRuntime != null : "DefaultUpdateProcessor::beginRead(): queryRuntime is null.";
		assert uri != null : "DefaultUpdateProcessor::beginRead(): uri is null.";
		QueryTargetOptions tOptions = QueryTargetOptions.THREAD_SAFE;
		if ( !m_contentType.isEmpty() )
			tOptions = new QueryTargetOptions( m_contentType, true );
		final InputSequence origIc = m_inputSequence;
		final InputSequence ic = m_queriable.targetDocument( queryRuntime, origIc, uri, tOptions );
		// A new input sequence from targetDocument has to be set up; one that is returned again is
		// reused as it stands.
		if ( ic != origIc )
			initializeRead( ic );
		final boolean b = ic.next();
		assert b : "DefaultUpdateProcessor::beginRead(): no matching document!";
		return ic;
	}

	protected void endRead (InputSequence inputSequence) throws TLException {
		if ( inputSequence != null )
			inputSequence.end();
	}

	protected OutputSequence beginWrite (final QueryRuntime queryRuntime, final CharArrayReference uri) throws TLException {
		assert queryRuntime != null : "DefaultUpdateProcessor::beginWrite(): queryRuntime is null.";
		assert uri != null : "DefaultUpdateProcessor::beginWrite(): uri is null.";
		return m_writeable.targetDocument( queryRuntime, getOutputSequence( m_outputSequence ), uri, TargetOptions.PARTIAL_UPDATE, new XSString() );
	}

	protected OutputSequence getOutputSequence (OutputSequence outputSequence) {
		// This assumes the previous output was produced by decorate, which always wraps in
		// InsertOutputSequenceWrapper.
		return outputSequence!=null ? ((InsertOutputSequenceWrapper) outputSequence).getWrapped() : null;
	}

	protected boolean allowDocumentDeletionException () { return false; }

	// This helper class is used to filter all nodes who's depth is smaller than or equal to a given value.
	public static class DepthFilter implements NodeFilter {
		
		protected int m_depth;
	
		public DepthFilter () { m_depth = -1; }
		
		public void setDepth ( final int depth ) { m_depth = depth; }

		public boolean filter (final int nodeType, final int nameId, final int depth, final boolean isLeaf) {
			// Accepts nodes at or above the set depth, so capture skips a target's descendants and
			// stops at its next sibling or ancestor. With depth 2, nodes at depth 3 are skipped
			// and one at depth 2 is caught.
			return depth <= m_depth;
		}
	}
}
