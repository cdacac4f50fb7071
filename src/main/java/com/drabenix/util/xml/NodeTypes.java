package com.drabenix.util.xml;

/**
 * The node type ids (the event kinds of an output sequence share them): 1 to 12 as in the DOM,
 * then 13 namespace, 15 item, 16 atomic value, 17 any node, 18 binary, 19 white space, and 0 the
 * XML declaration.
 */
public final class NodeTypes {
	/**
	 * The name of each node type id (null where an id is unused).
	 */
	public static final String[] NAMES = {
		"xml-declaration", "element", "attribute", "text", "cdata-section", "entity-reference", "entity",
		"processing-instruction", "comment", "document", "document-type", "document-fragment", "notation",
		"namespace", null, "item", "atomic-value", "node", "binary", "whitespace"
	};

	private NodeTypes() {
	}

	/**
	 * Returns true for the kinds that stand among an element's attributes: attribute and namespace.
	 */
	public static boolean isAttributeType(final int nodeType) {
		// Namespace (13) counts with attribute (2).
		return nodeType == 2 || nodeType == 13;
	}

	/**
	 * Returns the name of the node type id, or "unknown(id)" for an id without one.
	 */
	public static String getNameById(final int nodeType) {
		// Negative ids, ids past the table and the unused 14 all give "unknown(id)", for example
		// "unknown(14)".
		return nodeType >= 0 && nodeType < NAMES.length && NAMES[nodeType] != null ? NAMES[nodeType]
				: "unknown(" + nodeType + ")";
	}
}
