package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.error.XQueryUpdateException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceDecorator;
import com.drabenix.xquery.io.filter.Node;

/**
* An update processor used to evaluate a transform clause. This update
* processor does not update the bound input sequence itself; the caller
* supplies an output sequence that is used in place of the bound input
* sequence as the target of the update operations.
 */
public class TransformationProcessor extends DefaultUpdateProcessor
{
	// member data --------------------------------------------------------------

	private int m_depth; // transform bind depth
	
	/**
	 * The bound input sequence is only read. Updates are written to m_targetSequence.
	 */
	private InputSequence m_boundSequence;
	
	private OutputSequence m_targetSequence;

	/**
	 * True once the first update target of the current update has been reported by isNewUpdate().
	 */
	private boolean m_isNewUpdate;

	/**
	 * Set by beginWrite(). It tells endUpdate() whether to commit or to copy the input through
	 * unchanged.
	 */
	private boolean m_isWriteInProgress;

	/**
	 * Document id of the bound sequence, copied when bound. Update targets from other documents
	 * never match.
	 */
	private CharArrayReference m_uri;

	// class information --------------------------------------------------------
	
	public static final ClassInfo CLASS =
		new ClassInfo(TransformationProcessor.class);

	// constructor method signature ---------------------------------------------
    
    public static final ConstructorInfo CONSTRUCTOR =
    		new ConstructorInfo(CLASS);

	// methods ------------------------------------------------------------------

	public static final MethodInfo BIND =
		new MethodInfo(CLASS, "bind", new Class[] {OutputSequence.class, int.class}, void.class);

	// public interface ---------------------------------------------------------

	/**
	* <code>TransformationProcessor</code> constructor.
	*/
	public TransformationProcessor()
	{
		super(null, null);
	}

	/**
	* Binds the update processor to an update target.
	*/
	@Override
	public void bindTo(InputSequence targetSequence, InputSequence boundary) throws TLException
	{
		// The copy keeps the id valid after the bound sequence moves past this node.
		m_uri = targetSequence.getUniqueId().getDocumentId().copy(true);
		m_boundSequence = targetSequence;
		flushLastUpdate();
	}

	/**
	* Called when evaluation of the current update begins.
 	*/
	@Override
	public void beginUpdate()
	{
		m_isNewUpdate = false;
	}

	/**
	* Called when evaluation of the current update ends; copies the bound
	* sequence unchanged to the target if nothing was written.
 	*/
	@Override
	public void endUpdate() throws TLException
	{
		if (m_isWriteInProgress)
		{
			// Calls the superclass commit directly, because commitCurrent() is overridden here to
			// do nothing.
			super.commitCurrent();
			m_isWriteInProgress = false;
		}
		else
		{
			// With no write, the target still has to receive the whole bound input, unchanged.
			m_boundSequence.storeAll(m_targetSequence, 0);
		}
	}

	/**
	* If a node being updated is an update target,
	* checks whether it is time to update target.
 	*/
	@Override
	protected boolean equals(Node node, UniqueId targetId)
	{
		return
			super.equals(node, targetId) &&
			m_uri.equals(targetId.getDocumentId());
	}

	/**
	* If a node being updated is an update target,
	* checks whether it is time to update target.
 	*/
	@Override
	protected boolean equals(UpdateParameters parameters, int kind, UniqueId targetId)
	{
		return
			super.equals(parameters, kind, targetId) &&
			m_uri.equals(targetId.getDocumentId());
	}

	/**
	* Called when an update target first submits
	* an update operation.
	*/
	@Override
	protected InputSequence beginRead(QueryRuntime queryRuntime, CharArrayReference uri)
	throws TLException
	{
		// check if this is the bound (binding) document
		if (!uri.equals(m_uri))
		{
			// A transform may update only nodes of the document it is bound to.
			throw XQueryUpdateException.updateTargetInconsistent();
		}
		return m_boundSequence;
	}

	/**
	* Called after an update target is consumed.
	*/
	@Override
	protected void endRead(InputSequence targetSequence)
	throws TLException
	{
		// nothing to do
	}

	/**
	* Called when a document inserter for the given document URI
	* is requested.
	*/
	@Override
	protected OutputSequence beginWrite(QueryRuntime queryRuntime, CharArrayReference uri)
	throws TLException
	{
		m_isWriteInProgress = true;
		return m_targetSequence;
	}

	/**
	* Called when writing of a document ends.
	*/
	@Override
	protected void endWrite(QueryRuntime queryRuntime, OutputSequence targetSequence)
	throws TLException
	{
		// do nothing
	}

	/**
	 * Only the first update target of an update is reported as new.
	 */
	@Override
	protected boolean isNewUpdate(UniqueId targetId)
	{
		// Only the first target after beginUpdate() is reported as new; every later one returns
		// false.
		boolean isNewRow = !m_isNewUpdate;
		if (isNewRow)
		{
			m_isNewUpdate = true;
		}
		return isNewRow;
	}

	/**
	* Does nothing; the commit happens in endUpdate().
 	*/
	@Override
	protected void commitCurrent() throws TLException
	{
	}

	/** Retrieve output sequence.
	 */
	@Override
	protected OutputSequence getOutputSequence(OutputSequence sequence)
	{
		// At a positive depth, bind() wrapped the target in a decorator. This returns the wrapped
		// sequence and relies on that wrapping.
		return m_depth > 0 ? ((OutputSequenceDecorator) sequence).getWrapped() : sequence;
	}

	/** Allows override by sub class.
	 */
	@Override
	protected OutputSequence decorate(OutputSequence sequence)
	throws TLException
	{
		return sequence;
	}
	
	/** Allows override by sub class.
	 */
	@Override
	protected boolean allowDocumentDeletionException()
	{
		return true;
	}
	
	/**
	 * Passes the node identity on to the output sequence.
	 */
	public void identifyNode(UniqueId contentId)
	throws TLException
	{
		m_outputSequence.identifyNode(contentId);
	}

	/**
	* Stores the attribute on the current element if there is one,
	* otherwise directly on the output sequence.
	*/
	@Override
	public void storeAttribute(
		int nodeId,
		CharArrayReference namespacePrefix,
		QName name,
		CharArrayReference value,
		int depth,
		TypeAnnotation typeAnnotation,
		AttributeMarkup markup,
		boolean complete)
		throws TLException
	{
		if (m_elementName != null)
		{
			super.storeAttribute(
				nodeId, namespacePrefix, name, value, depth, 
				typeAnnotation, markup, complete);
		}
		else
		{
			m_outputSequence.storeAttribute(
				nodeId, namespacePrefix, name, value, depth, 
				typeAnnotation, markup, complete);
		}
	}
	
	/** Binds to a target sequence, decorated when the depth is positive.
	 */
	public final void bind(OutputSequence targetSequence, int depth)
	{
		// save depth
		this.m_depth = depth;
		// A positive depth wraps the target in a decorator. getOutputSequence() unwraps it again.
		m_targetSequence = this.m_depth > 0 
			? new OutputSequenceDecorator(targetSequence, m_depth)
			: targetSequence;
	}
}
