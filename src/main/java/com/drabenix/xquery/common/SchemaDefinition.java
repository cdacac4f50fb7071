package com.drabenix.xquery.common;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;

/**
 * Interface for looking up various XML schema constructs present in a single object.
 */
public interface SchemaDefinition {
    /** Matches any name. */
    QName ANY = new QName(new CharString("*"), new CharString("*"));

    /** Nonexistent parent node, used to generate path expressions with no schema context. */
    MetaNode PSEUDO_ROOT = new AbstractMetaNode();

    /** Invalid metadata reference. */
    int INVALID = -1;

    /**
     * Returns the schema node with the given handle.
     * 
     * @param handle
     *            Handle of the child node.
     * @return The metadata information for the node of interest.
     */
    MetaNode getMetaNode(int handle);

    /**
     * Returns the total node count for the schema of interest.
     * 
     * @return The number of nodes, including attributes, that are contained in the schema for this
     *         propertied object.
     */
    int getNodeCount();

    /**
     * Returns the XML schema nodes that correspond to the given path.
     * 
     * @param schemaIterator
     *            Contains the metadata representation of the path.
     * @param partialStep
     *            Only the first k steps of the path are considered.
     * @param pathStep
     *            Name of the step located at index k in the path.
     * @param pathType
     *            Formal type of the step located at index k.
     * @param contextNode
     *            Schema node that is the parent of the given path step.
     */
    void getMetaNodes(SchemaIterator schemaIterator, int partialStep, QName pathStep,
            com.drabenix.validation.SchemaComponent pathType, MetaNode contextNode);


    /**
     * Returns the binary XML schema nodes that correspond to the given path.
     * 
     * @param schemaIterator
     *            Contains the metadata representation of the path.
     * @param partialStep
     *            Only the first k steps of the path are considered.
     * @param pathStep
     *            Name of the step located at index k in the path.
     * @param contextNode
     *            The binary schema node associated with the path step,
     */
    void getBinaryMetaNodes(SchemaIterator schemaIterator, int partialStep, CharSequence pathStep,
            MetaNode contextNode);

    /**
     * Returns nodes that correspond to the child axis of the given context node.
     * 
     * @param schemaIterator
     *            Contains the metadata representation of the path.
     * @param name
     *            QName test for element name or {@link #ANY}, for the node test ".".
     * @param contextNode
     *            The abstract context node.
     */
    void getChildNodes(SchemaIterator schemaIterator, QName name,
            com.drabenix.validation.SchemaComponent type, MetaNode contextNode);

    /**
     * Returns nodes that correspond to the descendant axis of the given context node.
     * 
     * @param schemaIterator
     *            Contains the metadata representation of the path.
     * @param name
     *            QName test for element name or {@link #ANY}, for the node test ".".
     * @param contextNode
     *            The abstract context node.
     * @param includeSelf
     *            True if the descendant-or-self axis is to be evaluated. False if the descendant
     *            axis.
     */
    void getDescendantNodes(SchemaIterator schemaIterator, QName name,
            com.drabenix.validation.SchemaComponent type, MetaNode contextNode, boolean includeSelf);

    /**
     * Returns nodes that correspond to the ancestor axis of the given context node.
     * 
     * @param schemaIterator
     *            Contains the metadata representation of the path.
     * @param name
     *            QName test for element name or {@link #ANY}, for the node test ".".
     * @param contextNode
     *            The abstract context node.
     * @param includeSelf
     *            True if the ancestor-or-self axis is to be evaluated. False if the ancestor axis.
     */
    void getAncestorNodes(SchemaIterator schemaIterator, QName name,
            com.drabenix.validation.SchemaComponent type, MetaNode contextNode, boolean includeSelf);

    /**
     * Returns nodes that correspond to the parent axis of the given context node.
     * 
     * @param contextNode
     *            the abstract context node.
     * @param name
     *            Test for this particular name.
     */
    void getParentNodes(SchemaIterator schemaIterator, QName name,
            com.drabenix.validation.SchemaComponent type, MetaNode contextNode);

    /**
     * Returns nodes that correspond to the attribute axis of the given node. Not the same as the
     * child axis when the namespace axis is defined in schema.
     * 
     * @param schemaIterator
     *            Contains the metadata representation of the path.
     * @param name
     *            QName test for element name or {@link #ANY}, for the node test ".".
     * @param contextNode
     *            The abstract context node.
     */
    void getAttributeNodes(SchemaIterator schemaIterator, QName name,
            com.drabenix.validation.SchemaComponent type, MetaNode contextNode);

    /**
     * Returns the self node of the given context node with name and type specifications..
     * 
     * @param schemaIterator
     *            Contains the metadata representation of the path.
     * @param name
     *            QName test for element name or {@link #ANY}, for the node test ".".
     * @param type
     *            Type test for the node.
     * @param contextNode
     *            The abstract context node.
     */
    void getSelfNode(SchemaIterator schemaIterator, QName name,
            com.drabenix.validation.SchemaComponent type, MetaNode contextNode);

    /**
     * Returns the root node.
     * 
     * @return The root metadata node.
     */
    MetaNode getRoot();
}
