package com.drabenix.xquery.update;

/**
 * A {@link NodeFilter} that lets you specify which node types to
 * include or exclude from processing.
 */
public class NodeTypeFilter
        implements NodeFilter {
    /**
     * The filter type that identifies how the {@link NodeTypeFilter}
     * should be interpreted. 
     */
    public static enum FilterType {
        /**
         * Identifies that only those nodes identified in the filter
         * should be processed by the update expression.
         */
        INCLUDE,
        
        /**
         * Identifies that only those nodes not identified in the
         * filter should be processed by the update expression.
         */
        EXCLUDE
    }
    
    private FilterType m_filter;
    private int m_nodes;
    
    /**
     * Creates a new {@link NodeFilter} with the specified node type
     * and filter type.
     * 
     * @param nodeType the node type
     * @param filter the filter type
     */
    public NodeTypeFilter(int nodeType, FilterType filter) {
        this(new int[] { nodeType }, filter);
    }
    
    /**
     * Creates a new {@link NodeFilter} with the specified node types
     * and filter type.
     * 
     * @param nodeTypes the node types
     * @param filter the filter type
     */
    public NodeTypeFilter(int[] nodeTypes, FilterType filter) {
        m_filter = filter;
        for (int nodeType : nodeTypes) {
            // Builds a bitmask of node types. For example, {1, 3} gives 0b1010, which is 10. Types
            // must lie in 0..31, because an int shift uses only the low five bits. Duplicate types
            // have no extra effect.
            m_nodes |= 1 << nodeType;
        }
    }
    
    public boolean filter(int position, int nodeType, int depth,
            boolean complete) {
        int bit = m_nodes & 1 << nodeType;
        // INCLUDE accepts only the types in the mask, and EXCLUDE accepts all other types.
        // Position, depth and completeness are ignored.
        return m_filter == FilterType.INCLUDE ? bit != 0 : bit == 0;
    }
}
