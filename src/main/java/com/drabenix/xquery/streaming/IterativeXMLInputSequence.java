/*
 * Feeds a ProxiedIOSequence by stepping an IterativeXMLParser on demand. The sequence gives a
 * private mediator to its superclass, and when the proxy starts it registers itself as the
 * parser's output and the query runtime as the parser context. A request from a node queue records
 * which queue and which kind of node it waits for. The mediator then steps the parser until
 * moreNodesProduced has counted enough matching nodes, or until the parser reports end of input,
 * which marks the mediator inactive. Both request methods clear this wait state when they return
 * normally.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xml.parser.IterativeXMLParser;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.io.QueryTerminatedException;
import com.drabenix.xquery.io.filter.Context;
import com.drabenix.xquery.io.filter.Node;
import com.drabenix.xquery.io.filter.NodeQueue;
import com.drabenix.xquery.io.filter.QueueMediator;

import java.io.IOException;

public class IterativeXMLInputSequence extends ProxiedIOSequence {
    private final IterativeXMLParser m_iterativeXMLParser;

    public IterativeXMLInputSequence(QueryRuntime queryRuntime, GenericSchemaDefinition schemaDefinition,
            IterativeXMLParser iterativeXMLParser) {
        super(queryRuntime, new IterativeQueueMediator(iterativeXMLParser), schemaDefinition, 0);

        this.m_iterativeXMLParser = iterativeXMLParser;
    }

    @Override
    protected void startProxy() {
        // The parser is wired to this sequence and runtime when the proxy starts, not at
        // construction; both objects share the one parser instance.
        m_iterativeXMLParser.setOutputSequence(this);
        m_iterativeXMLParser.setParserContext(m_queryRuntime);
    }

    /**
     * Synchronous mediator: each request is met on the calling thread by looping over
     * parser.next(). The fields below record the awaited queue, whether context nodes are wanted,
     * and how many matching nodes have arrived.
     */
    private static final class IterativeQueueMediator implements QueueMediator {
        private IterativeXMLParser m_iterativeXMLParser;
        /**
         * Starts true and drops to false when next() reports no more input or
         * notifyProductionComplete is called; only reset() sets it back.
         */
        private boolean m_isActive;
        private NodeQueue m_queueWaitingOn;
        /**
         * Compared against the requested nodeCount; only moreNodesProduced increments it, and
         * resetWaitState zeroes it.
         */
        private int m_numberOfNodesProduced;
        private boolean m_waitingOnContextNode;

        public IterativeQueueMediator(IterativeXMLParser iterativeXMLParser) {
            this.m_iterativeXMLParser = iterativeXMLParser;
            this.m_isActive = true;
        }

        @Override
        public final boolean isSynchronous() {
            return true;
        }

        @Override
        public final boolean isActive() {
            return m_isActive;
        }

        @Override
        public final void reset() {
            m_isActive = true;
        }

        @Override
        public final void requestMoreNodes(NodeQueue requestingQueue, int nodeCount, Context c) throws QueryTerminatedException, TLException {
            try
            {
                m_queueWaitingOn = requestingQueue;
                // Ordinary-node request: only non-context productions for requestingQueue are
                // counted. For example, with nodeCount 3 the parser is stepped until three
                // matching callbacks arrive; if next() returns false after two, the mediator goes
                // inactive and the loop stops short.
                m_waitingOnContextNode = false;

                // A nodeCount of zero or less skips the loop, so no parsing happens.
                while(m_numberOfNodesProduced < nodeCount)
                {
                    if(!m_iterativeXMLParser.next()) {
                        m_isActive = false;
                        break;
                    }
                }
            }
            catch (IOException e)
            {
                // Parser IOExceptions are rethrown as query stream errors.
                throw QueryIOException.streamError(e);
            }
            // Clears the queue, flag and count so productions outside a request are not counted
            // and the next request starts from zero.
            resetWaitState();
        }

        @Override
        public final void requestMoreContextNodes(NodeQueue requestingQueue, int nodeCount) throws QueryTerminatedException, TLException {
            try
            {
                // Set before stepping so moreNodesProduced, called back during next(), can count
                // context nodes for this queue.
                m_queueWaitingOn = requestingQueue;
                m_waitingOnContextNode = true;

                // Steps the parser until the requested number of context nodes has been produced
                // or input ends.
                while(m_numberOfNodesProduced < nodeCount) {
                    if(!m_iterativeXMLParser.next())
                    {
                        m_isActive = false;
                        break;
                    }
                }
            }
            catch (IOException e)
            {
                throw QueryIOException.streamError(e);
            }
            resetWaitState();
        }

        @Override
        public final void waitUntilComplete(NodeQueue requestingQueue, Node selfNode) throws QueryTerminatedException, TLException {
            try
            {
                // This method waits on the node itself rather than on a count: parsing continues
                // while selfNode's extent is infinite or until input ends. The wait state is left
                // untouched.
                while(selfNode.isExtentInfinite()) {
                    if(!m_iterativeXMLParser.next()) {
                        m_isActive = false;
                        break;
                    }
                }
            }
            catch (IOException e)
            {
                throw QueryIOException.streamError(e);
            }
        }

        @Override
        public void moreNodesProduced(NodeQueue producingQueue, boolean contextNode) {
            // Counts a production only if it is for the queue being waited on and of the requested
            // kind. Between requests m_queueWaitingOn is null, so no non-null queue matches.
            if(m_queueWaitingOn == producingQueue && m_waitingOnContextNode == contextNode)
                m_numberOfNodesProduced++;
        }

        @Override
        public void notifyProductionComplete() {
            // isActive now reports false until reset() is called.
            m_isActive = false;
        }

        private void resetWaitState() {
            m_waitingOnContextNode = false;
            m_queueWaitingOn = null;
            m_numberOfNodesProduced = 0;
        }

    }
}
