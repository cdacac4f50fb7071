package com.drabenix.xquery.io.pushdown;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.QueriableReference;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.dynamic.DynamicContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Set of meta node references of one queriable.
 *
 * -------------------------------------------------------------- */
public final class FieldSet {
    /**
     * Set only through setContext; null until then.
     */
    private FieldSet m_context; // The context field set.
    private final int m_queriableIndex; // The queriable identifier.
    private final Queriable m_queriable; // The queriable.
    private final SchemaDefinition m_schemaDefinition; // The retrieval schema.
    /**
     * Not final because restrict(SchemaIterator) replaces the list rather than editing it.
     */
    private List<MetaReference> m_references; // The list of meta node references.

    public static final ClassInfo CLASS = new ClassInfo(FieldSet.class);
    public static final MethodInfo INCLUDE = new MethodInfo(CLASS, "include", new Class[]{
        int.class,
        int.class}, FieldSet.class);

    /**
     * Starts with no references; used by deserialize.
     */
    public FieldSet(
        final QueriableReference ref) {
        this(ref.getIndex(), ref.getQueriable());
    }

    /**
     * Constructor.
     * 
     * @param queriableID the queriable identifier whose meta nodes make up the field set.
     * @param queriable the queriable whose meta nodes make up the field set.
     * @param iterator the iterator of schema contained nodes.
     */
    public FieldSet(
        final int queriableID,
        final Queriable queriable,
        final Iterator<MetaReference> iterator) {
        // Invoke secondary constructor.
        this(queriableID, queriable);

        // Iterate through subset iterator and save field identifiers.
        for (; iterator.hasNext();) {
            // The iterator is drained at construction; later changes to its source are not
            // reflected.
            m_references.add(iterator.next());
        }
    }

    /**
     * Constructor.
     * 
     * @param queriableID the queriable identifier whose meta nodes make up the field set.
     * @param queriable the queriable whose meta nodes make up the field set.
     */
    private FieldSet(
        final int queriableID,
        final Queriable queriable) {
        // Save parameters into instance.
        m_queriableIndex = queriableID;
        m_queriable = queriable;
        // A null queriable leaves the schema null, and include will then fail on its first call.
        final SchemaDefinition schema = (queriable != null ? queriable.getSchemaDefinition() : null);
        m_schemaDefinition = schema;

        // Create the field identifier collection.
        m_references = new ArrayList<MetaReference>();
    }

    /*
     * Retrieves the context for the field set.
     */
    public final FieldSet getContext() {
        // Return context.
        return m_context;
    }

    /*
     * Sets the context for the field set.
     * 
     * @param fieldSet the new context for the field set.
     */
    public final void setContext(
        final FieldSet fieldSet) {
        // Save parameters into instance.
        m_context = fieldSet;
    }

    /*
     * Clears the field set.
     */
    public final void clear() {
        // Clear field set.
        m_references.clear();
    }

    /**
     * Determines if the field set is a single.
     *
     * @return a flag indicating the field set is a single.
     */
    public final boolean isSingle() {
        // Check field collection.
        return (m_references.size() == 1);
    }

    /**
     * Retrieves the field set count.
     *
     * @return the number of fields in the field set.
     */
    public final int getCount() {
        // Return collection count.
        return m_references.size();
    }

    /**
     * Retrieves the single meta node.
     *
     * @return the single meta node.
     */
    public final MetaNode getSingleNode() {
        // Return single meta node.
        return m_references.get(0).getMetaNode();
    }

    /*
     * Retrieves the single meta node identifier.
     * 
     * @return the single meta node identifier.
     */
    public final int getSingleField() {
        // Return single meta node identifier.
        return m_references.get(0).getHandle();
    }

    /*
     * Retrieves an iterator over the field collection.
     * 
     * @return an iterator over the field collection.
     */
    public final Iterator<MetaReference> getFields() {
        // Return an iterator.
        return m_references.iterator();
    }

    /*
     * Computes a restriction of the handles in the field set. The restriction
     * process retains only those fields that are present in both the field set
     * and the given iterator.
     * 
     * @param schemaIterator the schema iterator from which only field identifiers
     * will be retained for the field set.
     */
    public final void restrict(
        final SchemaIterator schemaIterator) {
        // Validate state.
        assert (schemaIterator != null);

        // Create and populate the restricted field collection.
        final List<MetaReference> results = new ArrayList<MetaReference>();
        // Keeps the original order of the retained references; nothing is removed when every
        // handle is in the iterator.
        for (MetaReference reference : m_references) {
            if (schemaIterator.contains(reference.getHandle())) {
                results.add(reference);
            }
        }

        // Assume the restricted field set.
        m_references = results;
    }

    /*
     * Includes a handle identifer in the field set.
     * 
     * @param metaNodeID the field identifier.
     * @param contextID the context identifier.
     * @return the field set.
     */
    public final FieldSet include(
        final int metaNodeID,
        final int contextID) {
        // Add identifier to list.
        m_references.add(new MetaReference(null, m_schemaDefinition.getMetaNode(contextID), m_schemaDefinition
            .getMetaNode(metaNodeID)));
        // Returns this so generated code can chain include calls.
        return this;
    }

    /*
     * Retrieves the queriable.
     * 
     * @return the queriable.
     */
    public final Queriable getQueriable() {
        // Retrieve the queriable.
        return m_queriable;
    }

    /*
     * Serializes the field set into a character sequence. The sequence contains
     * the field set queriable, the number of sub-paths, and the handles-context
     * identifiers for each field.
     * 
     * @return a string of all field identifiers.
     */
    public final CharArrayReference serialize() {
        // Create a string buffer instance to hold serialized field identifiers.
        final UnsyncStringBuffer serialized = new UnsyncStringBuffer(2 + (m_references.size() << 1));
        // Each value is narrowed to a char, so the queriable index, count and handles must each
        // fit in 16 bits or they wrap silently.
        serialized.append((char) m_queriableIndex);
        // Length is always 2 + 2 × count; for 3 references that is 8 chars, which deserialize
        // checks.
        serialized.append((char) m_references.size());

        // Iterate through the field identifiers, appending them to the string buffer.
        for (MetaReference reference : m_references) {
            // Parent handle comes before handle in each pair.
            serialized.append((char) reference.getParentHandle());
            serialized.append((char) reference.getHandle());

        }

        // Return the serialized character sequence.
        return serialized;
    }

    /*
     * Deserializes a character sequence into a field set.
     * 
     * @param context the dynamic context.
     * @param builder the character sequence holding the serialized field set.
     * @return the deserialized field-set.
     */
    public static FieldSet deserialize(
        final DynamicContext context,
        final CharSequence builder) {
        // Validate state.
        assert (builder != null);
        // Needs at least the queriable index and the count.
        assert (builder.length() > 1);
        // For a count of 3 the sequence must be 2 + 2 × 3 = 8 chars long, matching what serialize
        // writes for that count.
        assert ((((int) builder.charAt(1)) << 1) + 2 == builder.length());

        // Unpack queriable link and initialize field set.
        final QueriableReference queriableReference = context.getQueriableReference(builder.charAt(0));
        // Uses the reference constructor, so the set starts empty and holds the context's schema.
        final FieldSet fieldSet = new FieldSet(queriableReference);

        // Iterate through handles and append handle to field set.
        for (int index = 0, position = 1, count = builder.charAt(1); index < count; index++) {

            // Pre-increment starts reading at position 2, right after the count.
            final int handle = builder.charAt(++position);
            // Each pair is parent handle then handle, and include takes the field's handle second
            // (it becomes the reference), so the pair is passed on in the order it was written.
            final int contextHandle = builder.charAt(++position);
            fieldSet.include(handle, contextHandle);
        }

        // Return field set.
        return fieldSet;
    }

    /**
     * Creates a field set of the references whose context is the given node.
     * 
     * @param referenceNode the context meta node.
     * @return the new field set.
     */
    public final FieldSet restrict(
        final MetaNode referenceNode) {
        // Create the field set.
        final FieldSet fieldSet = new FieldSet(m_queriableIndex, m_queriable);
        // Matching is by handle only, so the reference node must belong to the same schema as
        // these references.
        final int referenceHandle = referenceNode.getHandle();

        // Iterate through meta-reference-pairs grabbing field set.
        for (MetaReference reference : m_references) {
            if (reference.getContextHandle() == referenceHandle) {
                // Shares the same MetaReference objects with this set rather than copying them,
                // and leaves the new set's context unset.
                fieldSet.m_references.add(reference);
            }
        }

        // Return field set.
        return fieldSet;
    }

}
