package com.drabenix.xquery.generic;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.common.AbstractSchemaDefinition;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;

/**
 * A simple implementation of the SchemaDefinition interface.
 *
 */
public class GenericSchemaDefinition extends AbstractSchemaDefinition
{
    // Growth step of the meta node array.
    private static final int DEFAULT_NODES_SIZE = 16;

    // XML element names.
    private static final String NODES = "nodes";
    private static final String GENERIC_NODE = "generic-node";
    private static final String PARENT = "parent";
    private static final String HANDLE = "handle";
    private static final String NAME_TEST = "name-test";
    private static final String KIND_TEST = "kind-test";
    private static final String AXIS_TYPE = "axis-type";
    private static final String DEPTH = "depth";

    /**
     * Get the child nodes of the input metanode.
     *
     * @param iterator iterator on which to target.
     * @param child the name of a child node.
     * @param typeTest A type test
     * @param parentMetaNode the parent meta node instance.
     */
    public void getChildNodes(SchemaIterator iterator, QName child, SchemaComponent typeTest,MetaNode parentMetaNode)
    {

        iterator.clear();
        iterator.target((SchemaDefinition)this);

        // Axis 3 with kind 1 is registered or reused, and only its handle goes into the iterator.
        iterator.include(this.add(parentMetaNode,
                                  child,
                                  typeTest,
                                  3,
                                  1));
    }

    /**
     * Get the child nodes of the input metanode which are branching or terminal
     *
     * @param iterator iterator on which to target.
     * @param metaNode the parent meta node instance.
     */
    @Override
    public void getBinaryMetaNodes(SchemaIterator iterator, int booleanBranchType, CharSequence uri, MetaNode metaNode)
    {
        iterator.clear();
        iterator.target(this);

        // For the pseudo root, handle 0 is included directly and no node is created.
        if(metaNode == SchemaDefinition.PSEUDO_ROOT)
        {
            iterator.include(0);
        }
        else
        {
            iterator.include(this.add(metaNode,
                                      SchemaDefinition.ANY,
                                      null,
                                      3,
                                      18));
        }
    }

    /**
     * Get the descendant nodes of the input location path.
     *
     * @param iterator iterator on which to target.
     * @param descendant the name of the descendant node.
     * @param typeTest A type test
     * @param parentMetaNode the parent meta node instance.
     * @param orSelf true for descendant-or-self, and false for just descendant.
     */
   public void getDescendantNodes(SchemaIterator iterator, QName descendant, SchemaComponent typeTest, MetaNode parentMetaNode, boolean orSelf)
   {

       int nodeType;
       if (descendant == null)
       {
           // A null name gives kind 17, and otherwise the kind follows the parent: kind 2 if the
           // parent is kind 2, else kind 1.
           nodeType = 17;
       }
       else
       {
           nodeType = (parentMetaNode != null && parentMetaNode.getNodeType() == 2) ? 2 : 1;
       }
       iterator.clear();
       iterator.target((SchemaDefinition)this);
       iterator.include(this.add(parentMetaNode,
                                 descendant,
                                 typeTest,
                                 (orSelf) ? 5 : 4,
                                 nodeType));

   }

    /**
     * Get the ancestor nodes of the input location path.
     *
     * @param iterator iterator on which to target.
     * @param ancestor the name of the ancestor node.
     * @param typeTest A type test
     * @param metaNode a reference to the current meta node instance.
     * @param orSelf true for ancestor-or-self, and false for just ancestor.
     */
    public void getAncestorNodes(SchemaIterator iterator, QName ancestor, SchemaComponent typeTest, MetaNode metaNode, boolean orSelf)
    {
        //Default to the XPath Location which expects an iterator of maximum length 1 in response to ANCESTOR or ANCESTOR-OR-SELF
        iterator.clear();
        iterator.target(this);

        // The pseudo root also stands for a node held by a variable or parameter, which can have
        // ancestors (a document node finds none at run time); with orSelf it is added as a self
        // node on axis 7.
        iterator.include(this.add(metaNode,
                                 ancestor,
                                 typeTest,
                                 (metaNode == SchemaDefinition.PSEUDO_ROOT && orSelf) ? 7 :
                                        (orSelf) ? 1 : 0,
                                 1));

    }

    /**
     * Get the parent node of the input location path.
     *
     * @param iterator iterator on which to target.
     * @param parent the name of the parent node.
     * @param typeTest A type test
     * @param metaNode a reference to the current meta node
     *                 instance.
     */
    public void getParentNodes(SchemaIterator iterator, QName parent, SchemaComponent typeTest, MetaNode metaNode)
    {
        //Default to the XPath Location which expects an iterator of maximum length 1 in response to PARENT
        iterator.clear();
        iterator.target(this);

        // The pseudo root stands for a node held by a variable or parameter too, which can have
        // a parent; a document node finds none at run time.
        iterator.include(this.add(metaNode,
                             parent,
                             typeTest,
                             6,
                             1));
    }

    /**
     * Get the attribute nodes of the input location path.
     *
     * @param iterator iterator on which to target.
     * @param attributeName the name of the attribute.
     * @param typeTest A type test
     * @param metaNode a reference to the current meta node
     *                 instance.
     */
    public void  getAttributeNodes(SchemaIterator iterator, QName attributeName, SchemaComponent typeTest, MetaNode metaNode)
    {
        //Default to the XPath Location which expects an iterator of maximum length 1 in response to ATTRIBUTE

        iterator.clear();
        iterator.target(this);
        iterator.include(this.add(metaNode,
                                  attributeName,
                                  typeTest,
                                  2,
                                  2));
    }

    /**
     * Get the self nodes of the input location path.
     *
     * @param iterator iterator on which to target.
     * @param name the name of the node.
     * @param typeOfName the type of the name ( can be any node type).
     * @param metaNode a reference to the current meta node
     *                 instance.
     */
    public void  getSelfNode(SchemaIterator iterator, QName name, SchemaComponent typeOfName, MetaNode metaNode)
    {
        iterator.clear();
        iterator.target(this);

        int nodeType;
        if (name == null)
        {
            nodeType = 17;
        }
        else
        {
            nodeType = (metaNode != null && metaNode.getNodeType() == 2) ? 2 : 1;
        }
        iterator.include(this.add(metaNode,
                                  name,
                                  typeOfName,
                                  7,
                                  nodeType));

    }


    /**
    * Output the state of this software to an XML instance.
    *
    * @param out the XML instance {@link OutputSequence} to
    * which this object should output itself
    * @param level the level of recursion
    *
    * @exception TLException
    */
    public void saveState(OutputSequence out, int level) throws TLException
    {
        assert (out != null) : "GenericSchemaDefinition::saveState(): outputSequence is null.";
        // Without a table on the output, a throw-away QNameTable is used just to intern the
        // element and attribute names.
        QNameTable nameTable = (out.getNameTable() != null) ? out.getNameTable() : new QNameTable();
        QName _NODES_ = nameTable.get(null,NODES);
        QName _GENERIC_NODE_ = nameTable.get(null,GENERIC_NODE);
        QName _PARENT_ = nameTable.get(null,PARENT);
        QName _HANDLE_ = nameTable.get(null,HANDLE);
        QName _NAME_TEST_ = nameTable.get(null,NAME_TEST);
        QName _KIND_TEST_ = nameTable.get(null,KIND_TEST);
        QName _AXIS_TYPE_ = nameTable.get(null,AXIS_TYPE);
        QName _DEPTH_ = nameTable.get(null,DEPTH);

        // Open tag
        int elementHandle = 0;

        out.storeElement(++elementHandle, null,_NODES_,level,null,false);

        // Skip the meta node at index 0
        for(int i=1;i<m_metaNodeCount;i++)
        {
            GenericMetaNode metaNode = (GenericMetaNode)m_metaNodes[i];
            XSInteger integer = new XSInteger();
            out.storeElement(++elementHandle,null,_GENERIC_NODE_,level + 1,null,true);
            // parent handle
            if(metaNode.getParent() != null)
            {
                // The parent is saved by handle, so handles must match array positions when the
                // state is loaded back.
                integer.attachInteger(metaNode.getParent().getHandle());
                out.storeAttribute(++elementHandle,null,_PARENT_,
                       integer,
                       level + 2,
                       null,
                       null,true);
            }

            // handle
            integer.attachInteger(metaNode.getHandle());
            out.storeAttribute(++elementHandle,null,_HANDLE_,
                       integer,
                       level + 2,
                       null,
                       null,true);

            // name test
            if(metaNode.getName() != null)
            {
                out.storeAttribute(++elementHandle,null,_NAME_TEST_,metaNode.getName().getClarkForm(),
                           level + 2,
                           null,
                           null,true);
            }

            // kind test
            integer.attachInteger(metaNode.getNodeType());
            out.storeAttribute(++elementHandle,null,_KIND_TEST_,
                       integer,
                       level + 2,
                       null,
                       null,true);

            // axis type
            integer.attachInteger(metaNode.getAxisType());
            out.storeAttribute(++elementHandle,null,_AXIS_TYPE_,
                       integer,
                       level + 2,
                       null,
                       null,true);

            // depth
            integer.attachInteger(metaNode.getDepth());
            out.storeAttribute(++elementHandle,null,_DEPTH_,
                       integer,
                       level + 2,
                       null,
                       null,true);

        }
    }

   /**
    * Return the stateUnmarshaller that that can load the back state of this object.
    *
    * @param environment
    * @return
    */
    public OutputSequence loadState(QueryEnvironment environment)
    {
        // The marshaller that does the work..
        return new StateUnmarshaller(environment.getQNameTable(),this);
    }

    /**
     * Get existing or set a new meta-node into the meta-node array of
     * this structure. These meta-nodes are specified by location
     * paths that are in abbreviated form.
     *
     */
    protected int add(MetaNode parentMetaNode, QName name, SchemaComponent typeTest, int axisType, int nodeType)
    {
        // First check to see if local name is already there for this index.
        GenericMetaNode metaNode =
            this.findExistingNode(parentMetaNode, name, typeTest, axisType, nodeType);
        if (metaNode == null)
        {
            // The new node's handle is its array index, so handles stay equal to positions only
            // while nodes are never removed.
            metaNode =
                this.newGenericMetaNode(m_metaNodeCount,
                                     (parentMetaNode != null) ? parentMetaNode : SchemaDefinition.PSEUDO_ROOT,
                                     name,
                                     nodeType,
                                     axisType,
                                     typeTest);

            // Increase the meta node array size if the array is full.
            //
            if(m_metaNodeCount >= m_metaNodes.length)
            {
                MetaNode[] newMetaNodes = new MetaNode[m_metaNodeCount + DEFAULT_NODES_SIZE];
                System.arraycopy(m_metaNodes, 0, newMetaNodes, 0,
                                 m_metaNodeCount);
                m_metaNodes = newMetaNodes;
            }

            // Add the new location path.
            //
            m_metaNodes[m_metaNodeCount] = metaNode;
            m_metaNodeCount++;
        }

        return metaNode.getHandle();
    }

    /**
     * Search for an existing meta node in the schema definition that matches
     * the input parameters.
     *
     * @param parentMetaNode The parent meta node instance.
     * @param name The name of the meta node.
     * @param typeTest The type test
     * @param axisType The axis type.
     * @param nodeType the node type (element or attribute, etc.).
     *
     * @return an existing meta node, or null if no such meta node exists in
     * the schema definition.
     */
    private GenericMetaNode findExistingNode(MetaNode parentMetaNode, QName name,SchemaComponent typeTest, int axisType, int nodeType)
   {
       for (int i = 1; i < m_metaNodeCount; i++)
       {
           GenericMetaNode metaNode = (GenericMetaNode) m_metaNodes[i];
           // Parents are compared by identity, and a null parent here matches only stored nodes
           // whose parent is null, while add stores PSEUDO_ROOT in place of a null parent.
           if (metaNode.getParent() == parentMetaNode)
           {
              boolean sameName = (name == null) ? metaNode.getName() == null : name.equals(metaNode.getName());
              // Type tests are compared by reference, so equal but distinct SchemaComponent
              // objects create separate nodes.
              boolean sameTypeTest = (sameName && metaNode.getTypeTest() == typeTest) ? true : false;
              boolean sameAxis = (sameTypeTest && metaNode.getAxisType() == axisType) ? true : false;
              boolean sameKind = (sameAxis && metaNode.getNodeType() == nodeType) ? true : false;

              if (sameKind)
              {
                 // We have a node with the same names.
                 //
                 return metaNode;
              }
           }
       }
       return null;
   }

    /**
     * Return a new generic metanode.
     *
     * @param handle The handle of the new meta node.
     * @param parentMetaNode The parent meta node instance.
     * @param name The name of the meta node.
     * @param metaNodeKind the node kind (element or attribute, etc.)
     * @param axisType The axis type.
     * @param typeTest The type test.
     * @return The new meta node.
     */
    protected GenericMetaNode newGenericMetaNode(int             handle,
                                               MetaNode        parentMetaNode,
                                               QName           name,
                                               int             metaNodeKind,
                                               int             axisType,
                                               SchemaComponent typeTest)
   {
       return new GenericMetaNode(handle,
                                 (parentMetaNode != null) ? parentMetaNode : SchemaDefinition.PSEUDO_ROOT,
                                 name,
                                 metaNodeKind,
                                 axisType,
                                 typeTest);
   }

}
