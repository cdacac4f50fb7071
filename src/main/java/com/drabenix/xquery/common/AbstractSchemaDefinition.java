package com.drabenix.xquery.common;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;

/**
 * This class maintains an array of MetaNode objects.
 * getMetaNode returns the MetaNode in the array at the index passed in;
 * getNodeCount returns the number of MetaNode objects held.
 *
 */
public abstract class AbstractSchemaDefinition implements SchemaDefinition
{
    protected static final int DEFAULT_BUFFER_SIZE = 64;
    
    // Used to maintain the actual list of MetaNode objects that are in this schema
    protected MetaNode[] m_metaNodes = new MetaNode[DEFAULT_BUFFER_SIZE];
    
    // Used to remember how many MetaNode objects have been added to this schema
    protected int m_metaNodeCount = 0;

    public AbstractSchemaDefinition()
    {
        // Slot 0 always holds the pseudo-root
        PSEUDO_ROOT.setHandle(0);
        // Because slot 0 holds the pseudo-root, real nodes start at index 1 and the count starts
        // at 1.
        this.m_metaNodes[0] = PSEUDO_ROOT;
        this.m_metaNodeCount++;
    }

    /**
     * This method returns the metanode in the array at the index passed in.
     */
public final MetaNode getMetaNode( int nodeNumber )
    {
    	// Bounds are checked only when assertions are enabled; otherwise an index outside
    	// 0..count-1 may return null or throw.
    	assert nodeNumber >= 0 && nodeNumber < this.m_metaNodeCount : "AbstractSchemaDefinition::getMetaNode(): nodeNumber out of range.";
        return this.m_metaNodes[nodeNumber];
    }

    /**
     * This method returns the number of nodes in the schema
     */
public final int getNodeCount()
    {
        return (this.m_metaNodeCount);
    }

    /**
     * Get binary nodes.  This null implementation targets this schema and
     * includes node kind 1 in the iterator.
     * 
     * @param iterator The iterator to receive the nodes.
     * @param kind The node kind.
     * @param content The selector content specified as a char array for
     *  text(), comment(), and processing-instruction().
     * @param root The root node for the axis.
     */
    public void getBinaryMetaNodes( SchemaIterator iterator, int kind, CharSequence content, MetaNode root )
    {
    	// The default selects node kind 1 from this schema and ignores the kind, content and root
    	// arguments.
    	iterator.target( this );
    	iterator.include( 1 );
    }


    /**
     * Get nodes according to a specified axis and selector.
     * 
     * @param iterator The iterator to receive the nodes.
     * @param axis The axis: 0 ancestor, 1 ancestor-or-self, 2 attribute, 3 child,
     *  4 descendant, 5 descendant-or-self, 6 parent, 7 self.
     * @param name The selector name, specified as a QName.  This is used for 
     *  element(), attribute() and schema-element().
     * @param component The selector component for schema-element() and schema-attribute().
     * @param root The root node for the axis.
     */
    public void getMetaNodes( SchemaIterator iterator, int axis, QName name, SchemaComponent component, MetaNode root )
    {
        // Axis codes 0 through 7 follow the order in the javadoc; any other value is rejected only
        // by the assertion.
        switch( axis )
        {
            case 0:
            	getAncestorNodes( iterator, name, component, root, false );
            	break;
            	
            case 1:
            	getAncestorNodes( iterator, name, component, root, true );
            	break;
            	
            case 2:
                getAttributeNodes( iterator, name, component, root );
                break;
                
            case 3:
                getChildNodes( iterator, name, component, root );
                break;
                
            case 4:
                getDescendantNodes( iterator, name, component, root, false );
                break;
                
            case 5:
                getDescendantNodes( iterator, name, component, root, true );
                break;
                
            case 6:
                getParentNodes( iterator, name, component, root );
                break;
                
            case 7:
                getSelfNode( iterator, name, component, root );
                break;
                
            default:
                assert false : "ConcreteSchemaDefinition::getMetaNodes(): invalid axis type.";
        }
    }

    /**
     * This method returns PSEUDO_ROOT to support virtual documents
     */
public final MetaNode getRoot()
    {
        // The same pseudo-root instance is shared by every schema.
        return (PSEUDO_ROOT);
    }
}
