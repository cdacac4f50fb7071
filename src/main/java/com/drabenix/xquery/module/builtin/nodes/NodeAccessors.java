/*
 * Built-in node accessors that read a node's unique index and document URI, rebuild a stored node
 * from a document URI and an index, and count nodes or elements. begin passes the query runtime as
 * each function's context. getByUniqueId loads the whole document and walks its nodes until one
 * has the wanted index, then streams that node and its descendants into the output.
 */
package com.drabenix.xquery.module.builtin.nodes;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.dynamic.nodes.NodeCount;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.io.NodeIterator;
import com.drabenix.xquery.io.filter.CachedStorageState;
import com.drabenix.xquery.io.filter.Node;
import com.drabenix.xquery.module.BuiltInModule;
import com.drabenix.xquery.update.NodeCaptureSequence;
import com.drabenix.xquery.update.NodeFilter;

import java.util.List;

/**
 * <p>the "Accessors" of the Nodes module.
 *
 */
public final class NodeAccessors extends BuiltInModule
{
	private NodeAccessors()
	{
		super(MODULE_URI, NodeAccessors.class.getResourceAsStream("node-accessors.xml"));
	}

	public static NodeAccessors getInstance()
	{
		return INSTANCE;
	}

	public Object begin(QueryRuntime queryRuntime, String expression, QName name)
	{
		// The runtime itself is the context object, which getByUniqueId casts back to
		// QueryRuntime.
		return queryRuntime;
	}

	public static XSInteger getNodeId(Object context, XSInteger result, InputSequence node)
		throws TLException
	{
		assert context != null;
		assert node != null : "NodeAccessors::getNodeId(): node is null.";
		// Emptying first means an empty node leaves an empty result rather than a value left from
		// an earlier call.
		result.makeEmpty();
		if(!node.isEmpty())
		{
			result.attachInteger(node.getUniqueId().getUniqueId().getIndex());
		}
		return result;
	}

	public static XSString getDocumentURI(Object context, XSString result, InputSequence node)
		throws TLException
	{
		assert context != null;
		assert node != null : "NodeAccessors::getDocumentURI(): node is null.";
		result.makeEmpty();
		if(!node.isEmpty())
		{
			result.attach(node.getUniqueId().getDocumentId());
		}
		return result;
	}

	public static OutputSequence getByUniqueId(
		Object queryRuntime,
		OutputSequence output,
		XSString documentURI,
		XSInteger uniqueId)
		throws TLException
	{
		assert documentURI != null : "NodeAccessors::getByUniqueId(): documentURI is null.";
		assert uniqueId != null : "NodeAccessors::getByUniqueId(): nodeId is null.";
		QueryRuntime queryr = (QueryRuntime) queryRuntime;
		InputSequence node =
			queryr.getQueriable(documentURI).loadDocument(queryr, LoadOptions.DEFAULT);
		node.create(null, 3, 0, false);
		node.includeMetaNode(0, 0);
		node.useIteration(false);
		node.start();
		node.next();
		NodeCaptureSequence nodes = new NodeCaptureSequence();
		nodes.setFilter(NodeFilter.ALL_FILTER);
		CachedStorageState state = new CachedStorageState(queryr);
		Node wanted = null;
		int index = uniqueId.getIntegerValue();
		NodeIterator iterator = node.getIterator();
		// Each nextNode call appends captured nodes to this list, and remove(0) takes the oldest,
		// so nodes are examined in the order the iterator yields them; non-matching nodes are
		// released as they are passed.
		List nodeList = nodes.getNodes();
		while(iterator.nextNode(nodes))
		{
			Node n = (Node) nodeList.remove(0);
			if(n.getNodeId().getIndex() == index)
			{
				wanted = n;
				break;
			}
			else
			{
				n.release();
			}
		}
		if(wanted != null)
		{
			// The node and its subtree are stored rebased to depth 0, as the other node stores do.
			final int decrement = wanted.getDepth() == -1 ? 0 : -wanted.getDepth();
			wanted.store(state, output, decrement);
			while(iterator.nextNode(nodes))
			{
				Node n = (Node) nodeList.remove(0);
				// The first later node that is no deeper than the wanted one ends its subtree, so
				// only descendants are stored.
				if(n.getDepth() <= wanted.getDepth())
				{
					n.release();
					break;
				}
				else
				{
					n.store(state, output, decrement);
					n.release();
				}
			}
			wanted.release();
		}
		// The output is marked complete even when no node matched, which leaves it empty.
		output.setComplete();
		return output;
	}

	public static XSInteger count(XSInteger result, InputSequence node) throws TLException
	{
		result.makeEmpty();
		if(!node.isEmpty())
		{
			result.attachInteger(new NodeCount().count(node));
		}
		return result;
	}

	public static XSInteger elementCount(XSInteger result, InputSequence node) throws TLException
	{
		result.makeEmpty();
		if(!node.isEmpty())
		{
			// Passes ELEMENTS, which has bit 1 set in the static block below, to NodeCount,
			// whereas count uses the no-argument NodeCount.
			result.attachInteger(new NodeCount(ELEMENTS).count(node));
		}
		return result;
	}

	private static final String MODULE_URI = "xquery:modules:nodes:accessors";
	private static final NodeAccessors INSTANCE = new NodeAccessors();
	private static final BitVector ELEMENTS = new BitVector();

	static
	{
		ELEMENTS.set(1);
	}
}
