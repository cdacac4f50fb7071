package com.drabenix.xquery.update;

/**
 * A filter used to exclude certain types of nodes from being processed
 * during an update expression.
 */
public interface NodeFilter {
    /**
     * A filter that processes all nodes.
     */
    public static final NodeFilter ALL_FILTER =
        new NodeFilter() {
            // Accepts every node, whatever its type or completeness.
            public final boolean filter(final int position, final int nodeType,
                    final int depth, boolean complete) {
                return true;
            }
        };
    
    /**
     * A filter that processes only complete nodes.
     */
    public static final NodeFilter COMPLETE_FILTER =
        new NodeFilter() {
            // Accepts a node only when complete is true. Position, type and depth are ignored.
            public final boolean filter(final int position, final int nodeType,
                    final int depth, boolean complete) {
                return complete;
            }
        };
    
    /**
     * Returns <code>true</code> if the specified node should be processed.
     * 
     * @param position the position of the node
     * @param nodeType the node type
     * @param depth the depth
     * @param complete <code>true</code> if complete; <code>false</code> otherwise
     * @return <code>true</code> if the specified node should be processed
     */
    boolean filter(int position, int nodeType, int depth, boolean complete);
}
