// Stand-in for the database server's node output sequence adapter (host program, not available
// here).
package com.drabenix.server.io;

import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.OutputSequence;

/**
 * Passes the events of a node output sequence on to a plain output sequence.
 */
public class NodeOutputSequenceBridge extends DelegatingOutputSequence implements NodeOutputSequence
{
    public NodeOutputSequenceBridge(OutputSequence outputSequence)
    {
        super(outputSequence);
    }
}
