/*
 * Exposes one DOM node, or an array of them, as a queriable source. loadCollection wraps every
 * node in a RootDOMSequence. loadDocument does the same only for a single document node; otherwise
 * it reports an error and returns an empty sequence. isDocument applies the same test.
 */
package com.drabenix.xquery.dom;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericQueriable;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.io.QueryIOException;

import org.w3c.dom.Node;

public class DOMQueriable extends GenericQueriable {
  private final Node[] m_nodes;

  public DOMQueriable(Node node) {
    this(new Node[] { node });
  }

  public DOMQueriable(Node[] nodes) {
    // The URI embeds the array's default Object string, so it tracks the array instance, not its
    // contents.
    super(new CharString("dom://" + nodes + '/'));
    m_nodes = nodes;
  }

  /** The same rule as loadDocument, so the compiler loads other nodes as a collection. */
  public boolean isDocument(QueryRuntime queryRuntime) {
    return m_nodes.length == 1 && m_nodes[0].getNodeType() == Node.DOCUMENT_NODE;
  }

  public InputSequence loadCollection(QueryRuntime queryRuntime, LoadOptions options) throws TLException {
    return new RootDOMSequence(queryRuntime, (GenericSchemaDefinition) getSchemaDefinition(), m_nodes);
  }

  public InputSequence loadDocument(QueryRuntime queryRuntime, LoadOptions options) throws TLException {
    // Two nodes, or one element node, fail here and yield the error plus an empty sequence.
    if (m_nodes.length > 1 || m_nodes[0].getNodeType() != Node.DOCUMENT_NODE) {
      queryRuntime.error(QueryIOException.uriNotDocument(getURI().toString()));
      return EmptySequence.getInstance();
    } else {
      return loadCollection(queryRuntime, options);
    }
  }
}
