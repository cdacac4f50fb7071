package com.drabenix.xquery.io.filter.mediator;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.ValidatingOutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.NodeIterator;
import com.drabenix.xquery.io.QueryTerminatedException;
import com.drabenix.xquery.io.filter.Context;
import com.drabenix.xquery.io.filter.Node;
import com.drabenix.xquery.io.filter.NodeQueue;
import com.drabenix.xquery.io.filter.QueueMediator;

/**
 * Used whenever an input sequence is copied to a set of multiple output
 * sequences. This class accepts an input sequence and feeds this data
 * to a set of output sequences.
 */

public class CoordinatedInputMediator extends AbstractOutputSequence implements QueueMediator
{
	// The implementation of a query-runtime.

	private QueryRuntime m_queryRuntime;

	// The shared name table instance.

	private QNameTable m_nameTable;

	// The input sequence from which data is gathered.

	private InputSequence m_inputSequence;

	// The individual nodes of the input sequence.

	private final NodeIterator m_nodeIterator;

	// An indication of whether the input sequence is exhausted or not.

	private boolean m_isExhausted;

	// An indication of whether only a single item is to be accepted.

	private boolean m_isExactlyOne;

	// Output sequences to which the nodes are fed.

	private OutputSequence[] m_output;

	// The number of valid output sequences associated with the mediator.

	private int m_count;

	// The queue for which nodes are to become ready.

	private NodeQueue m_waitQueue;

	// Flag indicating whether the last request was for context nodes.

	private boolean m_isWaitingForContext;

	// The number of nodes requested for production.

	private int m_requested;

	// An indication of whether the input sequence was empty on construction.

	private final boolean m_isInitiallyExhausted;

	// A flag indicating whether the input sequence is being consumed.

	private boolean m_isConsuming;

	// The actual output sequence to send output to.

	private OutputSequence m_outputSequence;

	// The output validator.

	private ValidatingOutputSequence m_validator;

	// The type of data to validate against.

	private SequenceType m_type;

	/**
	 * Constructor accepting the query runtime, the input sequence
	 * and indicates whether the sequence is of a single item only.
	 *
	 * @param runtime the query runtime.
	 * @param input the input sequence to process.
	 * @param exactlyOne indicating whether a single item only is to be
	 *	accepted.
	 */

	public CoordinatedInputMediator(final QueryRuntime runtime, final InputSequence input,
		final boolean exactlyOne)
		throws TLException
	{
		// The input is checked for emptiness once here; reset restores that initial state.
		m_queryRuntime = runtime;
		m_inputSequence = input;
		m_nodeIterator = input.getIterator();
		m_isExhausted = input.isEmpty();
		m_isInitiallyExhausted = m_isExhausted;
		m_isExactlyOne = exactlyOne;
		m_nameTable = m_queryRuntime.getNameTable();
		// Output goes to this object by default, which forwards every event to all associated
		// outputs.
		m_outputSequence = this;
	}

	/**
	 * @see com.drabenix.xml.io.OutputSequence#getNameTable()
	 */

	public QNameTable getNameTable() {return m_queryRuntime.getNameTable();}

	/**
	 * @see com.drabenix.xml.io.OutputSequence#identify(CharArrayReference, PropertyAccessor)
	 */

	public void identify(final CharArrayReference uri, final PropertyAccessor accessor)
		throws TLException
	{
		for (int index = 0; index < m_count; index++)
		{
			m_output[index].identify(uri, accessor);
		}
	}

	/**
	 * @see com.drabenix.xml.io.OutputSequence#identifyNode(UniqueId)
	 */

	public void identifyNode(final UniqueId id) throws TLException
	{
		for (int index = 0; index < m_count; index++)
		{
			m_output[index].identifyNode(id);
		}
	}

	/**
	 * @see com.drabenix.xml.io.OutputSequence#storeDocument(CharArrayReference, PropertyAccessor)
	 */

	public void storeDocument(final CharArrayReference baseURI, final PropertyAccessor accessor)
		throws TLException
	{
		for (int index = 0; index < m_count; index++)
		{
			m_output[index].storeDocument(baseURI, accessor);
		}
	}

	/**
	 * @see com.drabenix.xml.io.OutputSequence#storeNamespace(int, CharArrayReference,CharArrayReference,int,AttributeMarkup,boolean)
	 */

	public void storeNamespace(final int nodeId, final CharArrayReference prefix,
		final CharArrayReference uri, final int depth,
		final AttributeMarkup markup, final boolean complete)
		throws TLException
	{
		for (int index = 0; index < m_count; index++)
		{
			m_output[index].storeNamespace(nodeId, prefix, uri, depth, markup,
				complete);
		}
	}

	/**
	 * @see com.drabenix.xml.io.OutputSequence#storeAttribute(int,CharArrayReference,QName,CharArrayReference,int,TypeAnnotation,AttributeMarkup,boolean)
	 */

	public void storeAttribute(final int nodeId, final CharArrayReference prefix, final QName attributeQName,
		final CharArrayReference value, final int depth,
		final TypeAnnotation annotation, final AttributeMarkup markup,
		final boolean complete)
		throws TLException
	{
		// Names are remapped once before the fan-out so every output receives the QName from the
		// engine's name table.
		final QName attribute = this.remap(attributeQName);

		for (int index = 0; index < m_count; index++)
		{
			m_output[index].storeAttribute(nodeId, prefix, attribute, value,
				depth, annotation, markup, complete);
		}
	}

	/**
	 * @see com.drabenix.xml.io.OutputSequence#storeBinary(int,CharArrayReference,byte[],int,int,int,boolean)
	 */

	public void storeBinary(final int nodeId, final CharArrayReference contentType,
		final byte[] buffer, final int offset, final int length,
		final int depth, final boolean complete)
		throws TLException
	{
		for (int index = 0; index < m_count; index++)
		{
			m_output[index].storeBinary(nodeId, contentType, buffer, offset, length,
				depth, complete);
		}
	}

	/**
	 * @see com.drabenix.xml.io.OutputSequence#storeCData(int,CharArrayReference,int,boolean)
	 */

	public void storeCData(final int nodeId, final CharArrayReference value,
		final int depth, final boolean complete)
		throws TLException
	{
		for (int index = 0; index < m_count; index++)
		{
			m_output[index].storeCData(nodeId, value, depth,
				complete);
		}
	}

	/**
	 * @see com.drabenix.xml.io.OutputSequence#storeComment(int,CharArrayReference,int,boolean)
	 */

	public void storeComment(final int nodeId, final CharArrayReference value,
		final int depth, final boolean complete)
		throws TLException
	{
		for (int index = 0; index < m_count; index++)
		{
			m_output[index].storeComment(nodeId, value, depth,
				complete);
		}
	}

	/**
	 * @see com.drabenix.xml.io.OutputSequence#storeElement(int,CharArrayReference,QName,int,ElementAnnotation,boolean)
	 */

	public void storeElement(final int nodeId, final CharArrayReference prefix,
		final QName elementQName, final int depth,
		final ElementAnnotation annotation, final boolean isEmpty)
		throws TLException
	{
		final QName element = this.remap(elementQName);

		for (int index = 0; index < m_count; index++)
		{
			m_output[index].storeElement(nodeId, prefix, element, depth,
				annotation, isEmpty);
		}
	}

	/**
	 * @see com.drabenix.xml.io.OutputSequence#storePI(int,CharArrayReference,CharArrayReference,int,CharArrayReference,boolean)
	 */

	public void storePI(final int nodeId, final CharArrayReference target,
		final CharArrayReference value, final int depth,
		final CharArrayReference piMarkup, final boolean complete)
		throws TLException
	{
		for (int index = 0; index < m_count; index++)
		{
			m_output[index].storePI(nodeId, target, value, depth,
				piMarkup, complete);
		}
	}

	/**
	 * @see com.drabenix.xml.io.OutputSequence#storeText(int,CharArrayReference,int,boolean)
	 */

	public void storeText(final int nodeId, final CharArrayReference value,
		final int depth, final boolean complete)
		throws TLException
	{
		for (int index = 0; index < m_count; index++)
		{
			m_output[index].storeText(nodeId, value, depth,
				complete);
		}
	}

	/**
	 * @see com.drabenix.xml.io.OutputSequence#storeWhiteSpace(int,CharArrayReference,int,boolean)
	 */

	public void storeWhiteSpace(final int nodeId, final CharArrayReference value,
		final int depth, final boolean complete)
		throws TLException
	{
		for (int index = 0; index < m_count; index++)
		{
			m_output[index].storeWhiteSpace(nodeId, value, depth,
				complete);
		}
	}

	/**
	 * @see com.drabenix.xml.io.OutputSequence#storeXMLDeclaration(int,CharArrayReference,CharArrayReference,CharArrayReference,CharArrayReference)
	 */

	public void storeXMLDeclaration(final int nodeId,
		final CharArrayReference version, final CharArrayReference encoding,
		final CharArrayReference standalone,
		final CharArrayReference markup)
		throws TLException
	{
		for (int index = 0; index < m_count; index++)
		{
			m_output[index].storeXMLDeclaration(nodeId, version, encoding,
				standalone, markup);
		}
	}

	/**
	 * @see com.drabenix.xml.io.OutputSequence#storeDocTypeDeclaration(int,CharArrayReference,CharArrayReference,CharArrayReference,DocTypeMarkup,boolean)
	 */

	public void storeDocTypeDeclaration(final int nodeId, final CharArrayReference localName,
		final CharArrayReference publicID,
		final CharArrayReference systemID,
		final DocTypeMarkup markup, final boolean complete)
		throws TLException
	{
		for (int index = 0; index < m_count; index++)
		{
			m_output[index].storeDocTypeDeclaration(nodeId, localName, publicID,
				systemID, markup, complete);
		}
	}

	/**
	 * @see com.drabenix.xml.io.OutputSequence#storeTypedValue(TypedValue)
	 */

	public void storeTypedValue(final TypedValue value) throws TLException
	{
		for (int index = 0; index < m_count; index++)
		{
			m_output[index].storeTypedValue(value);
		}
	}

	/**
	 * @see com.drabenix.xml.io.OutputSequence#setComplete()
	 */

	public void setComplete() throws TLException {for (int index = 0; index < m_count; index++) m_output[index].setComplete();}

	/**
	 * @see com.drabenix.xml.io.OutputSequence#notify(Priority,TLException)
	 */

	public void notify(final Priority priority, final TLException thrown)
		throws TLException
	{
		for (int index = 0; index < m_count; index++)
		{
			m_output[index].notify(priority, thrown);
		}
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#isSynchronous()
	 */

	public boolean isSynchronous()
	{
		// Requests are served by pulling input in the calling thread, so no other thread is
		// involved.
		return true;
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#isActive()
	 */

	public boolean isActive() {return !m_isExhausted;}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#reset()
	 */

	public void reset()
	{
		m_waitQueue = null;
		// Returns to the emptiness seen at construction, not to the current input state.
		m_isExhausted = m_isInitiallyExhausted;
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#requestMoreNodes(NodeQueue,int,Context)
	 */

	public void requestMoreNodes(final NodeQueue queue, final int minimum, final Context context)
		throws QueryTerminatedException, TLException
	{
		m_waitQueue = queue;
		m_isWaitingForContext = false;
		m_requested = minimum;
		this.consume();
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#requestMoreContextNodes(NodeQueue,int)
	 */

	public void requestMoreContextNodes(final NodeQueue queue, final int minimum)
		throws QueryTerminatedException, TLException
	{
		m_waitQueue = queue;
		m_isWaitingForContext = true;
		m_requested = minimum;
		this.consume();
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#waitUntilComplete(NodeQueue,Node)
	 */

	public void waitUntilComplete(final NodeQueue queue, final Node node)
		throws QueryTerminatedException, TLException
	{
		while (!m_isExhausted && node.isExtentInfinite()) this.nextNode();
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#moreNodesProduced(NodeQueue,boolean)
	 */

	public void moreNodesProduced(final NodeQueue queue, final boolean counted)
		throws TLException
	{
		//
		// We are only interested in invocations which relate to
		// notifications on the queue for which we are waiting.
		//

		if ((m_waitQueue == queue) && (!m_isWaitingForContext || counted))
		{
			// Each matching production lowers the outstanding count; consume stops pulling once it
			// reaches zero.
			m_requested--;
		}
	}

	/**
	 * @see com.drabenix.xquery.io.filter.QueueMediator#notifyProductionComplete()
	 */

	public void notifyProductionComplete()
	{
		m_isExhausted = true;
	}

	/**
	 * Configures the coordinated input queue mediator for the purpose of
	 * validating every item within the coordinated sequence against the
	 * specified sequence type.
	 *
	 * @param type the sequence type to which the individual items of the
	 *	sequence are to conform.
	 * @throws TLException if the sequence type cannot be processed.
	 */

	public final void validate(final SequenceType type)
		throws TLException
	{
		// Only one type can drive the validator.
		assert !type.isPrime() :

			"We can only validate against one type, so use of a " +
			"prime type is prohibited.";

		final ValidatingOutputSequence validator = new ValidatingOutputSequence(
			m_queryRuntime, m_queryRuntime.getInScopeSchemas(), this, 0);

		// Remapping makes validated names come from the engine's name table, matching remap.
		validator.remapNames(true);

		//
		// Refine to the new type; node type 1 denotes an element.
		//

		if (type.getNodeType() == 1)
		{
			final Element element = (Element) type.getItemType();

			if (element.isSchemaElement())
			{
				validator.refine(element.getNodeName(), false);
			}
			else
			{
				validator.refine(element.getTypeComponent(), true);
			}
		}
		else
		{
			validator.refine(type.getTypeComponent(), true);
		}

		m_validator = validator;
		m_type = type;

		// Decides right away whether the current item needs the validator or can go straight
		// through.
		this.checkValidation();
	}

	/**
	 * Resets the target output sequence to which the encapsulation stream
	 * of input should be sent.
	 *
	 * @param output the target output sequence.
	 */

	public final void target(final OutputSequence output)
	{
		m_outputSequence = output;
	}

	/**
	 * Associates the supplied output sequence with the data stream feeding
	 * through this input sequence.
	 *
	 * @param output the output sequence to which the input sequence should
	 *	be associated with.
	 * @throws TLException if the association cannot be made.
	 */

	public final void associate(final OutputSequence output)
		throws TLException
	{
		// Adding an output mid-stream drains the remaining input and restarts, so the new output
		// sees the whole sequence; the output list is cleared first.
		if (m_isConsuming) this.restart();

		if (m_output == null)
		{
			// The array starts at 4 slots and grows by 4, e.g. the fifth output expands it to 8.
			m_output = new OutputSequence[4];
		}
		else if (m_count == m_output.length)
		{
			final OutputSequence[] expanded = new OutputSequence[m_count + 4];

			System.arraycopy(m_output, 0, expanded, 0, m_count);
			m_output = expanded;
		}

		m_output[m_count] = output;
		m_count++;
	}

	/**
	 * Consumes nodes of the input stream until the outstanding request
	 * is satisfied or the input is exhausted.
	 *
	 * @throws TLException if the request for the next node cannot be completed.
	 */

	private void consume()
		throws TLException
	{
		while (!m_isExhausted && (m_requested > 0)) this.nextNode();
	}

	/**
	 * Retrieves the next node of the input stream.
	 *
	 * @throws TLException if the request for the next node cannot be completed.
	 */

	private void nextNode()
		throws TLException
	{
		m_isConsuming = true;

		// When the current item has no more nodes, the next item is started, or output completes.
		if (!this.next())
		{
			// With exactlyOne, later items are never read; the sequence completes after the first.
			if (!m_isExactlyOne && m_inputSequence.next())
			{
				// Each new item may have a different type, so validation is rechecked per item.
				if (m_type != null) this.checkValidation();
			}
			else
			{
				m_outputSequence.setComplete();

				// setComplete is expected to end in notifyProductionComplete, which sets the
				// exhausted flag.
				assert m_isExhausted :

					"m_isExhausted should be set at this point.";
			}
		}
	}

	/**
	 * Returns true if there exists one or more additional node to be
	 * retrieved.
	 *
	 * @return true if there is an additional node ready for retrieval.
	 * @throws TLException if the next operation cannot be completed; i.e.,
	 *	the input could not be fully retrieved.
	 */

	private boolean next() throws TLException
	{
		//
		// If there is no node iterator available then storing the data
		// should be reasonably straight forward.
		//

		if (m_nodeIterator == null)
		{
			// Without an iterator the whole item is written in one call, so false is always
			// returned.
			if (m_inputSequence.getItemType().isNode())
			{
				m_inputSequence.storeAll(m_outputSequence, 0);
			}
			else
			{
				m_outputSequence.storeTypedValue(m_inputSequence.getTypedValue());
			}

			//
			// Return false because there are no items to retrieve.
			//

			return false;
		}

		//
		// The node iterator exists, so we can just iterate
		// over the nodes and send the output to the output sequence
		// of interest.
		//

		return m_nodeIterator.nextNode(m_outputSequence);
	}

	/**
	 * Checks to see if the specified QName originates from the same
	 * name table utilized by the XQuery Engine and, if not, adds
	 * the name to the name table.
	 *
	 * @param qname the QName instance to be checked.
	 * @return the name table QName instance (possibly newly added).
	 */

	private QName remap(QName qname)
	{
		// Identity comparison: a QName equal in content but from another table is still added.
		if (m_nameTable.get(qname.getUniqueId()) != qname)
		{
			qname = m_nameTable.add(qname);
		}

		return qname;
	}

	/**
	 * Exhausts the items in the input sequence.
	 *
	 * @throws TLException if the input sequence could not be fully exhausted.
	 */

	private void exhaust()
		throws TLException
	{
		while (!m_isExhausted) this.nextNode();
	}

	/**
	 * Resets the input and output machinery.
	 *
	 * @throws TLException if the filter could not be fully reset.
	 */

	private void restart()
		throws TLException
	{
		this.exhaust();
		m_inputSequence.reset();
		// Reading the first item again resets the exhausted flag for the new pass.
		m_isExhausted = !m_inputSequence.next();
		// All previous outputs are dropped; associate then adds the new one as the only output.
		m_count = 0;
		m_isConsuming = false;
	}

	/**
	 * Tests to see if the input stream should validate or not.
	 *
	 * @throws TLException if the preparation for validation is faulty.
	 */

	private void checkValidation() throws TLException
	{
		final ItemType item = m_inputSequence.getItemType();

		// Items whose type already matches bypass the validator.
		if (m_type.acceptsItemType(item, false))
		{
			m_outputSequence = this;
		}
		else
		{
			m_outputSequence = m_validator;
		}
	}
}
