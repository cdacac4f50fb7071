/*
 * Models a sequence type as a list of item types, read as a union when there is more than one,
 * plus an occurrence indicator. It answers the compile-time questions asked of such types:
 * matching and acceptance, argument promotion, castability, derivation, merging and lexical
 * output. An occurrence indicator is either one of four negative symbolic constants or a
 * non-negative exact count, and the static helpers near the end (occurrenceMatches,
 * combineOccurrenceIndicators and its lookup table) define how indicators compare and combine.
 * Members start as ResolvableItemType and most queries cast them to ItemType, so resolve() has to
 * run before those queries. EMPTY and VOID are member-less singletons that match any type allowing
 * zero items. Several derived instances share their member list with their source, so in-place
 * changes through add, merge or resolve can show in more than one instance.
 */
package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.NullIterator;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.io.InputSequence;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Instances are mutable: add, merge, makeZeroAllowed, allowMultiple, setOccurrenceIndicator and
 * resolve all change the receiver rather than returning a copy.
 */
public class SequenceType
{

    /**
     * Members of the union, kept in insertion order. The list constructor, createSequenceType,
     * makeSingular and makeMultiple all store the same list object they are handed, so such
     * instances see each other's additions and resolutions.
     */
    private List<ResolvableItemType> m_itemTypes;

    /**
     * Holds one of the four negative constants or an exact count, with 0 marking a type of no
     * items. The constructors store a count of 1 as EXACTLY_ONE, while setOccurrenceIndicator and
     * merge store values as given or computed.
     */
    private int m_occurrenceIndicator;

    /**
     * Optional name carried with the type; getBuiltInType copies it onto the new instance it
     * builds, but the copy constructors leave it null.
     */
    private CharArrayReference m_alias;

    // /////////////////////////////////////////////////////
    // //// constants ////////////
    // //////////////////////////////////////////

    public static final int ZERO_OR_MORE = -1;

    public static final int ONE_OR_MORE = -2;

    public static final int ZERO_OR_ONE = -3;

    public static final int EXACTLY_ONE = -4;

    // Result of choosing between two occurrence indicators, indexed by
    // -occurrenceIndicator - 1.
    private static final int[][] CHOOSE_OCCURRENCE_INDICATOR = new int[4][4];

    /**
     * Fills all sixteen cells for choosing between two symbolic indicators. The result allows zero
     * when either side does and allows many when either side does. Example: EXACTLY_ONE is row 3
     * (-(-4)-1) and ZERO_OR_MORE is column 0, so that cell holds ZERO_OR_MORE.
     */
    static
    {
        CHOOSE_OCCURRENCE_INDICATOR[-EXACTLY_ONE - 1][-ZERO_OR_ONE - 1] =
                ZERO_OR_ONE;
        CHOOSE_OCCURRENCE_INDICATOR[-EXACTLY_ONE - 1][-EXACTLY_ONE - 1] =
                EXACTLY_ONE;
        CHOOSE_OCCURRENCE_INDICATOR[-EXACTLY_ONE - 1][-ONE_OR_MORE - 1] =
                ONE_OR_MORE;
        CHOOSE_OCCURRENCE_INDICATOR[-EXACTLY_ONE - 1][-ZERO_OR_MORE - 1] =
                ZERO_OR_MORE;

        CHOOSE_OCCURRENCE_INDICATOR[-ONE_OR_MORE - 1][-ZERO_OR_ONE - 1] =
                ZERO_OR_MORE;
        CHOOSE_OCCURRENCE_INDICATOR[-ONE_OR_MORE - 1][-EXACTLY_ONE - 1] =
                ONE_OR_MORE;
        CHOOSE_OCCURRENCE_INDICATOR[-ONE_OR_MORE - 1][-ONE_OR_MORE - 1] =
                ONE_OR_MORE;
        CHOOSE_OCCURRENCE_INDICATOR[-ONE_OR_MORE - 1][-ZERO_OR_MORE - 1] =
                ZERO_OR_MORE;

        CHOOSE_OCCURRENCE_INDICATOR[-ZERO_OR_ONE - 1][-ZERO_OR_ONE - 1] =
                ZERO_OR_ONE;
        CHOOSE_OCCURRENCE_INDICATOR[-ZERO_OR_ONE - 1][-EXACTLY_ONE - 1] =
                ZERO_OR_ONE;
        CHOOSE_OCCURRENCE_INDICATOR[-ZERO_OR_ONE - 1][-ONE_OR_MORE - 1] =
                ZERO_OR_MORE;
        CHOOSE_OCCURRENCE_INDICATOR[-ZERO_OR_ONE - 1][-ZERO_OR_MORE - 1] =
                ZERO_OR_MORE;

        CHOOSE_OCCURRENCE_INDICATOR[-ZERO_OR_MORE - 1][-ZERO_OR_ONE - 1] =
                ZERO_OR_MORE;
        CHOOSE_OCCURRENCE_INDICATOR[-ZERO_OR_MORE - 1][-EXACTLY_ONE - 1] =
                ZERO_OR_MORE;
        CHOOSE_OCCURRENCE_INDICATOR[-ZERO_OR_MORE - 1][-ONE_OR_MORE - 1] =
                ZERO_OR_MORE;
        CHOOSE_OCCURRENCE_INDICATOR[-ZERO_OR_MORE - 1][-ZERO_OR_MORE - 1] =
                ZERO_OR_MORE;
    }

    /**
     * Has no members and EXACTLY_ONE. Because the member list is empty, accepts on this type skips
     * its item loop, so in strict mode it accepts any candidate whose occurrence fits.
     */
    public static final SequenceType ONE_ITEM = new SequenceType(
            new ItemType[0], EXACTLY_ONE);

    /**
     * The constructor skips the null item type, which its assertion allows only together with
     * occurrence 0, so this singleton has no members.
     */
    public static final SequenceType EMPTY = new SequenceType(
            (ItemType) null, 0) {

        public final boolean isEmpty() {
            return true;
        }

        // Ignores item types entirely. EMPTY therefore matches a ZERO_OR_ONE or ZERO_OR_MORE type,
        // but not an EXACTLY_ONE or ONE_OR_MORE one.
        public final boolean matches(SequenceType sequenceType) {
            return empty(sequenceType.m_occurrenceIndicator);
        }

        public void writeLexicalForm(QueryRuntime context, Writer writer, 
            boolean fullyQualifiedNames)
            throws IOException {
            writer.write("empty()");
        }

        public String toString() {
            return "empty()";
        }

        public int getNodeType() {
            return 15;
        }

        // An empty type counts as derived from any sequence type, so derivation checks with EMPTY
        // on the left never fail.
        public boolean isDerivedFrom(SequenceType sequenceType) {
            return true;
        }
    };

    /**
     * Same shape and matching rules as EMPTY. getEmpty returns it instead of EMPTY for one XQuery
     * version, and the static isEmpty treats both alike.
     */
    public static final SequenceType VOID = new SequenceType((ItemType) null, 0) {

        public final boolean isEmpty() {
            return true;
        }

        public final boolean matches(SequenceType sequenceType) {
            return empty(sequenceType.m_occurrenceIndicator);
        }

        public void writeLexicalForm(Writer writer)
                throws IOException {
            writer.write("void()");
        }

        public String toString() {
            return "void()";
        }

        public int getNodeType() {
            return 15;
        }

        public boolean isDerivedFrom(SequenceType sequenceType) {
            return true;
        }
    };
    // /////////////////////////////////////////////////////
    // //// Constructors ///////////
    // //////////////////////////////////////////

    public SequenceType() {
        // Starts with an empty, growable member list and the widest occurrence. Members can then
        // be added through add or merge.
        m_itemTypes = new ArrayList<ResolvableItemType>();
        m_occurrenceIndicator = ZERO_OR_MORE;
    }

    /**
     * Wraps one item type. A null item type is accepted only with occurrence 0, which leaves the
     * member list empty, as EMPTY and VOID rely on.
     */
    public SequenceType(ResolvableItemType itemType, int occurrenceIndicator) {
        assert itemType != null || occurrenceIndicator == 0: "SequenceType::<init>: itemType is null.";

        // Normalising a count of one to EXACTLY_ONE lets the symbolic checks such as isSingle,
        // isRequired and occurenceMatches recognise it.
        if (occurrenceIndicator == 1) {
            m_occurrenceIndicator = EXACTLY_ONE;
        } else {
            m_occurrenceIndicator = occurrenceIndicator;
        }
        m_itemTypes = new ArrayList<ResolvableItemType>(1);
        if (itemType != null) m_itemTypes.add(itemType);
    }

    /**
     * Copies the array into a new list in order. Duplicates in the array are kept, because add is
     * not used here.
     */
    public SequenceType(ItemType[] itemTypes, int occurrenceIndicator) {
        assert itemTypes != null;

        m_itemTypes = new ArrayList<ResolvableItemType>(itemTypes.length);
        for (ItemType itemType: itemTypes) {
            m_itemTypes.add(itemType);
        }
        if (occurrenceIndicator == 1) {
            m_occurrenceIndicator = EXACTLY_ONE;
        } else {
            m_occurrenceIndicator = occurrenceIndicator;
        }
    }

    /**
     * Keeps the given list itself rather than a copy, so in-place changes through either holder
     * are seen by both.
     */
    public SequenceType(List<ResolvableItemType> itemTypes, int occurrenceIndicator) {
        m_itemTypes = itemTypes;
        if (occurrenceIndicator == 1) {
            m_occurrenceIndicator = EXACTLY_ONE;
        } else {
            m_occurrenceIndicator = occurrenceIndicator;
        }
    }

    /**
     * Copies the member list so the new instance can be grown or resolved independently; the
     * occurrence is copied but the alias is not.
     */
    public SequenceType(SequenceType sequenceType) {
        m_itemTypes = new ArrayList<ResolvableItemType>(sequenceType.m_itemTypes);
        m_occurrenceIndicator = sequenceType.m_occurrenceIndicator;
    }

    // copy constructor with a new occurrence indicator
    public SequenceType(SequenceType sequenceType, int occurrenceIndicator) {
        m_itemTypes = new ArrayList<ResolvableItemType>(sequenceType.m_itemTypes);
        if (occurrenceIndicator == 1) {
            m_occurrenceIndicator = EXACTLY_ONE;
        } else {
            m_occurrenceIndicator = occurrenceIndicator;
        }
    }

    /**
     * Builds the single member through ItemTypeFactory from the node's kind, data type and name.
     */
    public SequenceType(MetaNode node, int occurrenceIndicator) {
        this(ItemTypeFactory.getItemType(node.getNodeType(), node
                .getDataType(), node.getName()), occurrenceIndicator);
    }

    /**
     * Returns this when every member already equals its own built-in form. Otherwise a new
     * instance is built at the first member that differs. Example: for members [A, B, C] where
     * only B differs, the loop copies A, adds B's built-in form, then adds C.getBuiltInType(),
     * which is C itself.
     */
    public final SequenceType getBuiltInType() {
        ItemType type;
        ItemType builtinType;

        SequenceType result;

        int size = m_itemTypes.size();
        for (int i = 0; i < size; i++) {
            type = (ItemType) m_itemTypes.get(i);
            builtinType = type.getBuiltInType();
            if (type == builtinType) {
                continue;
            }

            List<ResolvableItemType> itemTypes = new ArrayList<ResolvableItemType>();

            // Copy the previous itemtypes, they weren't changed
            for (int j = 0; j < i; j++) {
                itemTypes.add(m_itemTypes.get(j));
            }

            // Add the new itemType
            itemTypes.add(builtinType);

            // Transform the remaining itemtypes.
            for (i++; i < size; i++) {
                itemTypes.add(((ItemType) m_itemTypes.get(i)).getBuiltInType());
            }

            // The result keeps this type's occurrence and alias, and this instance itself is left
            // unchanged.
            result = new SequenceType(itemTypes, getOccurrenceIndicator());
            result.setAlias(m_alias);
            return result;

        }

        return this;
    }

    /**
     * Folds the members' schema components pairwise with AnalysisTools.lowestCommonAncestor,
     * skipping members that have none. Returns null when no member has a component.
     */
    public SchemaComponent getTypeComponent() {
        SchemaComponent term = null;
        SchemaComponent newTerm;

        for (ResolvableItemType xpathType: m_itemTypes) {
            newTerm = ((ItemType) xpathType).getTypeComponent();

            if (newTerm != null) {
                if (term == null) {
                    term = newTerm;
                } else {
                    term = AnalysisTools.lowestCommonAncestor(term,
                            newTerm);
                }
            }
        }
        return term;
    }

    /**
     * True only when a union holds members from at least two numeric families. Each of the three
     * basic-type codes sets its own flag, and anything derived from the integer type sets the
     * integer flag. Example: a member with code 18 followed by an integer-derived one sets isFloat
     * and then isInteger, so result turns true at the second member. Two integer-derived members
     * only ever set isInteger and give false.
     */
    public final boolean isMixedNumeric() {
        boolean result = false;
        boolean isDecimal = false;
        boolean isFloat = false;
        boolean isDouble = false;
        boolean isInteger = false;
        int type;

        if (m_itemTypes.size() > 1) {
            // The loop stops as soon as result becomes true; a single-member or empty list is
            // never examined and gives false.
            for (Iterator<ResolvableItemType> i = m_itemTypes.iterator(); !result && i.hasNext();) {

                final ItemType itemType = (ItemType) i.next();
                type = itemType.getBasicType();

                switch (type) {
                case 17:
                    isDecimal = true;
                    result = isFloat || isDouble || isInteger;

                    break;
                case 18:
                    isFloat = true;
                    result = isDecimal || isDouble || isInteger;
                    break;
                case 22:
                    isDouble = true;
                    result = isDecimal || isFloat || isInteger;
                    break;
                default:
                    // Only reached for codes other than the three above, so a member with one of
                    // those codes is never also counted as integer.
                    if (itemType
                            .isDerivedFrom(BaseAtomicType.XS_INTEGER, true)) {
                        isInteger = true;
                        result = isDecimal || isFloat || isDouble;
                    }
                    break;
                }
            }
        }

        return result;
    }

    /**
     * The result shares this instance's member list and differs only in its occurrence.
     */
    public final SequenceType createSequenceType(int occurrenceIndicator) {
        return createSequenceType(m_itemTypes, occurrenceIndicator);
    }

    /**
     * Keeps whether zero is allowed but caps the count at one: * becomes ?, and + becomes
     * EXACTLY_ONE. For an exact count, Math.min turns 0 into 0 and 3 into 1, and the constructor
     * then stores that 1 as EXACTLY_ONE.
     */
    public final SequenceType makeSingular() {
        int newOccurrenceIndicator;

        switch (m_occurrenceIndicator) {
        case ZERO_OR_MORE:
            newOccurrenceIndicator = ZERO_OR_ONE;
            break;
        case ONE_OR_MORE:
            newOccurrenceIndicator = EXACTLY_ONE;
            break;
        case ZERO_OR_ONE:
        case EXACTLY_ONE:
            newOccurrenceIndicator = m_occurrenceIndicator;
            break;
        default:
            newOccurrenceIndicator = Math.min(m_occurrenceIndicator, 1);
            break;

        }

        return createSequenceType(m_itemTypes, newOccurrenceIndicator);
    }

    /**
     * Keeps whether zero is allowed but opens the count to many: EXACTLY_ONE or a stored 1 becomes
     * +, and ? or 0 becomes *. Other exact counts such as 3 are kept as they are.
     */
    public final SequenceType makeMultiple() {
        int newOccurrenceIndicator;

        switch (m_occurrenceIndicator) {
        case EXACTLY_ONE:
        case 1:
            newOccurrenceIndicator = ONE_OR_MORE;
            break;
        case ZERO_OR_ONE:
        case 0:
            newOccurrenceIndicator = ZERO_OR_MORE;
            break;
        case ZERO_OR_MORE:
        case ONE_OR_MORE:
            newOccurrenceIndicator = m_occurrenceIndicator;
            break;
        default:
            newOccurrenceIndicator = m_occurrenceIndicator;
            break;
        }

        return createSequenceType(m_itemTypes, newOccurrenceIndicator);
    }

    /**
     * No copy is made: the new instance uses itemTypes directly.
     */
    public static SequenceType createSequenceType(List<ResolvableItemType> itemTypes,
            int occurrenceIndicator) {
        return new SequenceType(itemTypes, occurrenceIndicator);
    }

    /**
     * Compares members by identity with the generic item and node singletons, so an equal but
     * distinct instance does not count.
     */
    public final boolean isAbstract() {
        boolean result = false;

        for (ResolvableItemType itemType: m_itemTypes) {
            result = (itemType == Item.ITEM || itemType == SimpleNode.NODE);
        }

        return result;
    }

    /**
     * Stops at the first user-defined member; an empty member list gives false.
     */
    public final boolean isUserDefined() {
        boolean result = false;

        for (ResolvableItemType itemType: m_itemTypes) {
            if (((ItemType) itemType).isUserDefined()) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Node types and types that may hold several items are described by the InputSequence class. A
     * single atomic value maps through XMLTypes using getBasicType.
     */
    public final ClassInfo describe() {
        if (isNode() || mayBeMultiple()) {
            return InputSequence.CLASS;
        }

        return XMLTypes.getClassInfo(getBasicType());
    }

    public final CharArrayReference getAlias() {
        return m_alias;
    }

    public final void setAlias(CharArrayReference alias) {
        m_alias = alias;
    }

    /**
     * Looks only at symbolic indicators, so an exact count such as 1 is not recognised as single
     * here.
     */
    public static boolean isSingle(int occurrenceIndicator) {
        return (occurrenceIndicator == EXACTLY_ONE || occurrenceIndicator == ZERO_OR_ONE);
    }

    public static boolean isRequired(int occurrenceIndicator) {
        return (occurrenceIndicator == EXACTLY_ONE || occurrenceIndicator == ONE_OR_MORE);
    }

    /**
     * Unlike the instance mayBeMultiple, exact counts above one are not counted as multiple here.
     */
    public static boolean mayBeMultiple(int occurrenceIndicator) {
        return (occurrenceIndicator == ZERO_OR_MORE || occurrenceIndicator == ONE_OR_MORE);
    }

    /**
     * An identity test against the two singletons. A separately built type with no members and
     * occurrence 0 is not recognised.
     */
    public static boolean isEmpty(SequenceType sequenceType) {
        return (sequenceType == EMPTY || sequenceType == VOID);
    }

    //  Return either EMPTY or VOID SequenceType based on the
    //  XQuery version of the context.

    public static SequenceType getEmpty(QueryRuntime context) {
        SequenceType result = EMPTY;
        
        // A null context falls back to EMPTY.
        if (context != null) {
          if (context.getXQueryVersion() == XQueryVersion.XQUERY_1_0_NOV2005) {
            result = VOID;
          }
        } 
        
        return result;
    }

    /**
     * Widens the occurrence in place to allow zero. ? and * and exact counts, including 0, are
     * left as they are.
     */
    public void makeZeroAllowed() {
        if (m_occurrenceIndicator == EXACTLY_ONE) {
            setOccurrenceIndicator(ZERO_OR_ONE);
        } else if (m_occurrenceIndicator == ONE_OR_MORE) {
            setOccurrenceIndicator(ZERO_OR_MORE);
        }
    }

    /**
     * Widens the occurrence in place to allow many. + and * and exact counts are left unchanged,
     * so a stored 0 stays 0.
     */
    public void allowMultiple() {
        if (m_occurrenceIndicator == ZERO_OR_ONE) {
            setOccurrenceIndicator(ZERO_OR_MORE);
        } else if (m_occurrenceIndicator == EXACTLY_ONE) {
            setOccurrenceIndicator(ONE_OR_MORE);
        }
    }

    // /////////////////////////////////////////////////////
    // //// Accessor Operations . /////////////
    // //////////////////////////////////////////

    public void add(ItemType itemType) {
        // Skips an item type already present by equals, so unions built through add or merge hold
        // no duplicates.
        if (!m_itemTypes.contains(itemType)) {
            m_itemTypes.add(itemType);
        }
    }

    public int getOccurrenceIndicator() {
        return m_occurrenceIndicator;
    }

    /**
     * Stores the value as given, without the constructors' mapping of 1 to EXACTLY_ONE.
     */
    public void setOccurrenceIndicator(int occurrenceIndicator) {
        m_occurrenceIndicator = occurrenceIndicator;
    }

    // /////////////////////////////////////////////////////
    // //// Helper Operations ////////////
    // //////////////////////////////////////////

    public SequenceType resolve() throws TLException {
        // Replaces each member in place with its resolved form and returns this. The replacement
        // is also seen by any instance sharing the list.
        int size = m_itemTypes.size();
        
        for (int i = 0; i < size; i++) {
            m_itemTypes.set(i, m_itemTypes.get(i).resolve());
        }
        
        return this;
    }

    /**
     * Maps node members through fnDataItemType and leaves atomic members as they are, copying the
     * list lazily. Nothing is allocated before the first node member, and when there is no node
     * member the method returns this unchanged. Example: for [atomic A, node N], the copy starts
     * at N with A, then adds N's mapped type.
     */
    public SequenceType fnDataSequenceType(QueryRuntime context, CharSequence signature) throws TLException {
        int size = m_itemTypes.size();
        List<ResolvableItemType> itemTypes = null;
        boolean resized = false;

        for (int i = 0; i < size; i++) {
            ResolvableItemType enclosedType = m_itemTypes.get(i);

            if (((ItemType) enclosedType).isNode()) {
                // At the first node member, copies the members before it so the new list keeps the
                // original order.
                if (!resized) {
                    itemTypes = new ArrayList<ResolvableItemType>(size);
                    for (int j = 0; j < i; j++) {
                        itemTypes.add(m_itemTypes.get(j));
                    }
                    resized = true;
                }

                itemTypes.add(((ItemType) enclosedType).fnDataItemType(context, signature));
            } else if (resized) {
                itemTypes.add(enclosedType);
            }
        }

        return resized ? createSequenceType(itemTypes, m_occurrenceIndicator) : this;
    }

    /**
     * @param itemType
     * @param strict
     *            only applicable when matching node, return true for this type
     *            is replacable by specified
     */

    public boolean matchesItemType(ItemType itemType, boolean strict) {
        boolean matches = false;
        int size = m_itemTypes.size();
        // Stops at the first member that matches the given item type; an empty member list gives
        // false.
        for (int i = 0; !matches && i < size; i++) {
            ItemType otherItemType = (ItemType) m_itemTypes.get(i);
            matches = otherItemType.matches(itemType, strict);
        }
        return matches;
    }

    /**
     * Requires exactly one member, so a union never matches here even if one of its members would.
     */
    public final boolean matchesSingleItemType(ItemType itemType, boolean strict) {
        return (m_itemTypes.size() == 1 &&
                ((ItemType) m_itemTypes.get(0)).matches(itemType, strict));
    }

    /**
     * @param itemType
     * @param strict
     *            only applicable when matching node, return true when this is a
     *            node
     */
    public boolean acceptsItemType(ItemType itemType, boolean strict) {
        boolean matches = false;
        int size = m_itemTypes.size();

        // Runs in the opposite direction to matchesItemType: the given item type is tested against
        // each member, rather than each member against it.
        for (int i = 0; !matches && i < size; i++) {
            matches = itemType.matches((ItemType) m_itemTypes.get(i), strict);
        }

        return matches;
    }

    /**
     * Delegates to the other type's accepts with this type as the candidate, using strict item
     * matching and checking occurrence.
     */
    public boolean matches(SequenceType sequenceType) {
        boolean result = sequenceType.accepts(this, false, true);
        return result;
    }

    /**
     * When typeOnly is true, the occurrence comparison is skipped and only members are compared.
     */
    public boolean matches(SequenceType sequenceType, boolean typeOnly, boolean strict) {
        boolean result = sequenceType.accepts(this, typeOnly, strict);
        return result;
    }


    /**
     * Called on the expected type with the candidate as argument. In strict mode, result starts
     * true and the loops continue only while it stays true, so every candidate member must match
     * every expected member. Otherwise result starts false and both loops stop at the first
     * matching pair. Example, non-strict: for expected [A, B] and candidate [C], if C fails A but
     * matches B, result becomes true at B.
     */
    private boolean accepts(SequenceType sequenceType, boolean typeOnly, boolean strict) {
        // An EMPTY or VOID candidate is judged only by whether this type's indicator admits zero
        // items.
        if (isEmpty(sequenceType)) { return empty(m_occurrenceIndicator); }

        int size = m_itemTypes.size();
        int otherSize = sequenceType.m_itemTypes.size();
        boolean result = strict;

        for (int i = 0; ((strict && result) || (!strict && !result)) && i < size; i++) {
            ResolvableItemType itemType1 = m_itemTypes.get(i);
            assert itemType1 != null;
            for (int j = 0; ((strict && result) || (!strict && !result)) && j < otherSize; j++) {
                ItemType itemType2 = (ItemType) sequenceType.m_itemTypes.get(j);
                result = itemType2.matches((ItemType)itemType1, strict);
            }
        }

        // occurrenceMatches receives this expected indicator first and the candidate's second.
        result = result && (typeOnly || occurrenceMatches(m_occurrenceIndicator, sequenceType.m_occurrenceIndicator));

        return result;
    }

    /**
     * Like matches, but a failed plain match can still succeed through type promotion in
     * argumentAccepts.
     */
    public boolean argumentMatches(SequenceType sequenceType, boolean strict) {
        return  sequenceType.argumentAccepts(this, strict);
    }


    /**
     * First reduces a multi-member argument to one member, its lowest common ancestor, and tries
     * strict acceptance. If that fails, it checks whether the ancestor promotes to the parameter's
     * members. With an argument indicator that is an exact count (>= 0), every member must accept
     * the promotion; with a symbolic indicator, one member is enough.
     */
    private boolean argumentAccepts(SequenceType sequenceType, boolean strict) {
        SequenceType source = this;

        // Get the lowest common ancestor of the argument types.
        ItemType ancestor = sequenceType.lowestCommonAncestor();

        // If the argument type is a list of ItemTypes then approximate it with a
        // single ItemType.
        if (sequenceType.m_itemTypes.size() > 1) {
          sequenceType = new SequenceType(ancestor, sequenceType.m_occurrenceIndicator);
        }

        if (source.accepts(sequenceType, false, true)) { return true; }

        int size = m_itemTypes.size();
        boolean expected = sequenceType.m_occurrenceIndicator >= 0;
        boolean result = expected;

        for (int i = 0; ((expected && result) || (!expected && !result)) && i < size; i++) {
            // A null ancestor, which comes from an argument with no members, makes this step
            // false.
            result = ancestor != null && ancestor.isPromotableTo((ItemType) m_itemTypes.get(i), strict);
        }

        result = result && occurrenceMatches(m_occurrenceIndicator, sequenceType.m_occurrenceIndicator);

        return  result;
    }

    /**
     * The add flag selects how the two indicators combine: summed as for a concatenation when
     * true, or chosen between, through combineOccurrenceIndicators, when false.
     */
    public void merge(SequenceType sequenceType,  boolean add) {
        // Check for simple case where all types are equal.
        List<ResolvableItemType> itemTypes = sequenceType.m_itemTypes;
        int size = itemTypes.size();
        // Equal single item types only combine occurrences. Otherwise the members are united and
        // occurrences are combined too.
        if (m_itemTypes.size() == 1 && size == 1 &&
                m_itemTypes.get(0).equals(
                        sequenceType.m_itemTypes.get(0))) {
                m_occurrenceIndicator =
                                combineOccurrenceIndicators(m_occurrenceIndicator,
                                        sequenceType.m_occurrenceIndicator, add);
        } else {
            // Each incoming member goes through add, so members already present are not repeated.
            for (ResolvableItemType itemType: itemTypes) {
                add((ItemType) itemType);
            }
            m_occurrenceIndicator =
                                combineOccurrenceIndicators(m_occurrenceIndicator,
                                        sequenceType.m_occurrenceIndicator, add);
        }
    }

    /**
     * Precondition: exactly one member, usually checked after resolve.
     */
    public ItemType getItemType() {
        assert m_itemTypes.size() == 1 : "SequenceType::getItemType: itemTypes size not 1.";
        return (ItemType) m_itemTypes.get(0);
    }

    /**
     * True when any member is a node type; an empty member list gives false.
     */
    public boolean isNode() {
        boolean result = false;
        for (ResolvableItemType itemType: m_itemTypes) {
            result |= itemType.isNode();
        }
        return result;
    }

    /**
     * True when no member is a node type, so an empty member list gives true.
     */
    public boolean isAtomic() {
        boolean result = true;
        for (ResolvableItemType itemType: m_itemTypes) {
            result &= !itemType.isNode();
        }
        return result;
    }

    /**
     * Example with member codes 3, 3, 5: the second member keeps 3, and the third differs without
     * either being 16, so the result becomes 17. A later member with code 16 would still turn 17
     * into 15, and once the running value is 15 no further members are read.
     */
    public int getNodeType() {
        assert m_itemTypes != null: "SequenceType::getNodeType(): m_itemTypes is null.";
        assert !m_itemTypes.isEmpty(): "SequenceType::getNodeType(): m_itemTypes is empty.";
        assert m_itemTypes.get(0) instanceof ItemType: "SequenceType::getNodeType(): m_itemTypes[ 0 ] is not resolved.";

        int nodeType1 = ((ItemType) m_itemTypes.get(0)).getNodeType();
        int size = m_itemTypes.size();
        
        for (int i = 1; nodeType1 != 15 && i < size; i++) {
            assert m_itemTypes.get(i) instanceof ItemType: "SequenceType::getNodeType(): m_itemTypes[" + i + "] is not resolved.";
            int nodeType2 = ((ItemType) m_itemTypes.get(i)).getNodeType();
            
            // Differing node types: 16 on either side yields 15, otherwise 17.
            if (nodeType2 != nodeType1) {
                nodeType1 = (nodeType1 == 16 ||
                             nodeType2 == 16) ? 15 : 17;
            }
        }
        
        return nodeType1;
    }

    /**
     * Folds the members left to right with ItemType.lowestCommonAncestor. A single member returns
     * itself, and an empty list returns null.
     */
    public ItemType lowestCommonAncestor() {
        int size = m_itemTypes.size();
        if (size == 0) return null;

        ItemType itemType = (ItemType) m_itemTypes.get(0);
        for (int i = 1; i < size; i++) {
            itemType = itemType.lowestCommonAncestor((ItemType) m_itemTypes.get(i));
        }

        return itemType;
    }

    /**
     * Tests the source members one by one until one can be cast to the single target. A complex
     * target code requires the source member to match the target strictly; other targets go
     * through AnalysisTools.castable. The source's occurrence is not considered.
     */
    public boolean isCastableFrom(QueryRuntime context, SequenceType fromType) {
        assert m_itemTypes.size() == 1: "SequenceType::isCastableFrom: Multiple target types.";

        boolean castable = false;

        ItemType toType = (ItemType) m_itemTypes.get(0);
        int basicType = toType.getBasicType();
        for (int i = 0; !castable && i < fromType.m_itemTypes.size(); i++) {
            ItemType itemType = (ItemType) fromType.m_itemTypes.get(i);
            if (AnalysisTools.isComplexDataType(basicType)) {
                castable = itemType.matches(toType, true);
            } else {
                castable = AnalysisTools.castable(itemType.getBasicType(),
                                                  basicType, context);
            }
        }

        return castable;
    }

    /**
     * Covers casts that might succeed at run time. A source member that SimpleNode.NODE strictly
     * matches is compared with the target by matching, and other members with complex basic types
     * are skipped. The rest use AnalysisTools.mayBeCastable.
     */
    public boolean maybeCastableFrom(SequenceType fromType,
                                     QueryRuntime context) {
        assert m_itemTypes.size() == 1: "SequenceType::isCastableFrom: Multiple target types.";

        boolean castable = false;
        ItemType toType = (ItemType) m_itemTypes.get(0);

        assert toType instanceof AtomicType: "SequenceType::isCastableFrom: type must be atomic";

        int basicType = toType.getBasicType();

        for (int i = 0; !castable && i < fromType.m_itemTypes.size(); i++) {
            ItemType itemType = (ItemType) fromType.m_itemTypes.get(i);
            if (SimpleNode.NODE.matches(itemType, true)) {
              castable = itemType.matches(toType, true);
            } else {
               int fromBasicType = itemType.getBasicType();

                if (AnalysisTools.isComplexDataType(fromBasicType)) {
                    continue;
                }

                castable = AnalysisTools.mayBeCastable(fromBasicType,
                                                basicType, context);
            }
        }

        return castable;
    }

    /**
     * Defaults to strict derivation.
     */
    public boolean isDerivedFrom(SequenceType sequenceType) {
        return isDerivedFrom(sequenceType, true);
    }

    /**
     * Compares the lowest common ancestor of this type's members with the single member of the
     * other type; occurrence plays no part. Precondition: this type has at least one member and
     * the other has exactly one.
     */
    public boolean isDerivedFrom(SequenceType sequenceType, boolean strict) {
        ItemType source = lowestCommonAncestor();
        ItemType destination = sequenceType.getItemType();

        return source.isDerivedFrom(destination, strict);
    }

    /**
     * Reports not castable only when both the certain test and the possible test fail.
     */
    public boolean isNotCastableFrom(QueryRuntime context,
                                     SequenceType fromType) {
        return !isCastableFrom(context, fromType) &&
                !maybeCastableFrom(fromType, context);
    }

    /**
     * Also treats a stored count of 0 as optional.
     */
    public final boolean isOptional() {
        return (m_occurrenceIndicator == ZERO_OR_MORE
                || m_occurrenceIndicator == ZERO_OR_ONE || m_occurrenceIndicator == 0);
    }

    public final boolean isSingle() {
        return (m_occurrenceIndicator == EXACTLY_ONE || m_occurrenceIndicator == ZERO_OR_ONE);
    }

    /**
     * Exact counts above one also count as multiple.
     */
    public final boolean mayBeMultiple() {
        return (m_occurrenceIndicator == ZERO_OR_MORE
                || m_occurrenceIndicator == ONE_OR_MORE || m_occurrenceIndicator > 1);
    }

    /**
     * Treats this indicator as the allowed range and the argument's as the candidate. * takes
     * anything, + takes anything not optional, ? takes anything not multiple, and EXACTLY_ONE
     * takes only EXACTLY_ONE. When this side holds an exact count, the result is false.
     */
    public boolean occurenceMatches(SequenceType sequenceType) {

        boolean result = false;

        if ((m_occurrenceIndicator == ZERO_OR_MORE)
                || ((m_occurrenceIndicator == ONE_OR_MORE) && !sequenceType
                        .isOptional())
                || ((m_occurrenceIndicator == ZERO_OR_ONE) && !sequenceType
                        .mayBeMultiple())
                || ((m_occurrenceIndicator == EXACTLY_ONE) && sequenceType
                        .getOccurrenceIndicator() == EXACTLY_ONE)) {
            result = true;
        }

        return result;
    }

    /**
     * Formats with non-qualified names into a fresh buffer.
     */
    public final String toString(QueryRuntime runtime) {
        return toString(runtime, null).toString();
    }

    public final CharArrayReference toString(QueryRuntime context, 
        UnsyncStringBuffer ref) {
        return toString(context, ref, false);
    }

    /**
     * Writes into ref, or into a new buffer when ref is null, and returns that buffer. An
     * IOException is not expected from the in-memory buffer and only trips an assertion.
     */
    public final CharArrayReference toString(QueryRuntime context, 
        UnsyncStringBuffer ref, boolean fullyQualifiedNames) {
        if (ref == null) {
          ref = new UnsyncStringBuffer();
        }

        try {
            writeLexicalForm(context, ref, fullyQualifiedNames);
        } catch(IOException e) {
            assert false;
        }

        return ref;
    }

    /**
     * No members prints empty-sequence(), one member prints its own form, and more print a
     * parenthesised union; the occurrence suffix follows in every case. Example: members A and B
     * with ZERO_OR_MORE give "(A | B )*".
     */
    public void writeLexicalForm(QueryRuntime context, Writer writer, 
        boolean fullyQualifiedNames)
        throws IOException {

        assert m_itemTypes != null;

        int size = m_itemTypes.size();
        switch(size) {
        case 0:
            writer.write("empty-sequence()");
            break;
        case 1:
            ResolvableItemType itemType = m_itemTypes.get(0);
            // A null single member prints nothing, leaving only the suffix.
            if (itemType != null) itemType.writeLexicalForm(context, writer,
                fullyQualifiedNames);
            break;
        default:
            writer.write('(');
            for (int i = 0; i < size; i++) {
                m_itemTypes.get(i).writeLexicalForm(context, writer,
                    fullyQualifiedNames);
                // Separate the item types with a union symbol.
                if (i + 1 != size) {
                    writer.write(' ');
                    writer.write('|');
                }

                writer.write(' ');
            }

            writer.write(')');
            break;
        }
        
        writeOccurrenceIndicator(writer, m_occurrenceIndicator);
    }

    /**
     * EXACTLY_ONE and 0 print nothing, and ? and * print their symbols. ONE_OR_MORE and every
     * exact count above 0 print '+'.
     */
    public static void writeOccurrenceIndicator(
        Writer writer, int occurrenceIndicator)
        throws IOException {
        switch (occurrenceIndicator) {
        case EXACTLY_ONE:
        case 0:
            break;
        case ZERO_OR_ONE:
            writer.write('?');
            break;
        case ZERO_OR_MORE:
            writer.write('*');
            break;
        default:
            writer.write('+');
            break;
        }
    }

    /**
     * Formats parameter types as "( T1, T2 )", writing "..." for a null entry; a null array gives
     * "( )". Example: [A?, null] gives "( A?, ... )".
     */
    public static CharArrayReference buildSignature(SequenceType[] params) {
        UnsyncStringBuffer signature = new UnsyncStringBuffer();
        signature.append('(');
        signature.append(' ');
        try {
            if (params != null) {
                // Takes the runtime from BaseContext, so names are written the way the current
                // context renders them.
                QueryRuntime context = BaseContext.getContext();
                for (int i = 0; i < params.length; i++) {
                    if (params[i] != null){
                        params[i].writeLexicalForm(context, signature, false);
                    }
                    else{
                        signature.append("...");
                    }
                    if ( i+1 < params.length )signature.append(',');                
                    signature.append(' ');
                }
            }
        } catch (IOException e) {
          // do nothing
        }
        signature.append(')');

        return signature;
    }

    /*
     * Delegates to the clone() implementation of the super class, Object.
     */

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Uses the current BaseContext runtime and short names. IOExceptions are ignored because the
     * buffer is in memory.
     */
    public String toString() {
        assert m_itemTypes != null : "SequenceType::toString(): m_itemTypes are null.";
        UnsyncStringBuffer ref = new UnsyncStringBuffer();
        try {
            writeLexicalForm(BaseContext.getContext(), ref, false);
        } catch(IOException e) {
        }
        return ref.toString();
    }

    public String toStringClarkForm() {
        // These overloads write fully qualified names; those without a context take one from
        // BaseContext.
        return toStringClarkForm(BaseContext.getContext());
    }

    public String toStringClarkForm(QueryRuntime context) {
        UnsyncStringBuffer ref = new UnsyncStringBuffer();
        toStringClarkForm(context, ref);
        return ref.toString();
    }

    public void toStringClarkForm(UnsyncStringBuffer ref) {
        toStringClarkForm(BaseContext.getContext(), ref);
    }

    /*
     * Use the Clark form if available.
     */
    public void toStringClarkForm(QueryRuntime context, UnsyncStringBuffer ref) {
        assert m_itemTypes != null;
        try {
            writeLexicalForm(context, ref, true);
        } catch(IOException e) {
        }
    }

    /**
     * Nodes, and types without members, give 1. A union whose members or running common ancestor
     * turn out untyped gives 4. Otherwise the result is the basic type of the members' lowest
     * common ancestor.
     */
    public int getBasicType() {
        if (isNode() || ((lowestCommonAncestor()) == null)) {
            return 1;
        } else if (isPrime() && isUntyped()) {
            // Untyped members of a union keep their own type; they are not of the others' type.
            return 4;
        } else {
            return lowestCommonAncestor().getBasicType();
        }
    }

    /**
     * Walks the members while keeping the most general one seen so far. A member that the current
     * one derives from replaces it, and a member derived from it is absorbed. The first member
     * related to it in neither direction ends the walk with true. Example: for D, then B where D
     * derives from B, B replaces D; a third unrelated member makes the type heterogeneous.
     */
    public final boolean isHeterogeneous() {
        boolean heterogeneous = false;

        int size = m_itemTypes.size();
        if (size > 1) {
            assert m_itemTypes.get(0) instanceof ItemType: "SequenceType::isHeterogeneous(): unresolved item type.";

            ItemType firstType = (ItemType) m_itemTypes.get(0);

            for (int i = 1; i < size; i++) {
                assert m_itemTypes.get(1) instanceof ItemType: "SequenceType::isHeterogeneous(): unresolved item type.";

                ItemType iterateType = (ItemType) m_itemTypes.get(i);
                if (firstType.isDerivedFrom(iterateType, true)) {
                    firstType = iterateType;
                } else if (!iterateType.isDerivedFrom(firstType, true)) {
                    heterogeneous = true;
                    break;
                }
            }
        }

        return heterogeneous;
    }

    public boolean isEmpty() {
        return m_itemTypes.isEmpty();
    }

    /**
     * Stops at the first nillable member; an empty member list gives false.
     */
    public boolean isNillable() {
        boolean isNillable = false;
        for (ResolvableItemType itemType: m_itemTypes) {
            if (((ItemType)itemType).isNillable()) {
                isNillable = true;
                break;
            }
        }
        return isNillable;
    }

    /**
     * An empty member list counts as untyped. Otherwise the result is true if the first member is
     * untyped. If not, the loop walks the rest and turns true when a member, or the running lowest
     * common ancestor of the members so far, is untyped; the loop stops there.
     */
    public final boolean isUntyped() {
        boolean isUntyped = true;

        if (!m_itemTypes.isEmpty()) {
            Iterator<ResolvableItemType> iter = m_itemTypes.iterator();
            ItemType itemType = (ItemType) iter.next();
            isUntyped = AnalysisTools.isUntyped(itemType.getBasicType());

            while (iter.hasNext() && !isUntyped ) {
                ItemType otherItemType = (ItemType) iter.next();
                if (AnalysisTools.isUntyped(otherItemType.getBasicType())) {
                    isUntyped = true;
                }
                itemType = itemType.lowestCommonAncestor(otherItemType);

                if (AnalysisTools.isUntyped(itemType.getBasicType())) {
                    isUntyped = true;
                }
            }
        }
        return isUntyped;
    }

    /**
     * Falls back to a shared empty iterator if the list is null.
     */
    public final Iterator<ResolvableItemType> getItemTypes() {
        if (m_itemTypes != null) {
            return m_itemTypes.iterator();
        } else {
            return NullIterator.getInstance();
        }
    }

    /**
     * True only for unions of two or more members.
     */
    public final boolean isPrime() {
        return ((m_itemTypes != null) && m_itemTypes.size() > 1);
    }

    /**
     * Whether an indicator admits zero items: an exact count of 0, *, or ?.
     */
    protected static boolean empty(int occurrenceIndicator) {
        return (occurrenceIndicator == 0 ||
                occurrenceIndicator == ZERO_OR_MORE ||
                occurrenceIndicator == ZERO_OR_ONE);
    }

    /**
     * The first argument is the allowed range and the second the actual indicator. Exact counts on
     * the right are checked against the range on the left. Example: ZERO_OR_ONE against 3 is false
     * because 3 is not below 2, and ONE_OR_MORE against 0 is false.
     */
    public static boolean occurrenceMatches(int occurrenceIndicator1, int occurrenceIndicator2) {
        if (occurrenceIndicator1 == ZERO_OR_MORE ||
            occurrenceIndicator2 < 0) return true;

        boolean result = false;

        switch (occurrenceIndicator1) {
        case ZERO_OR_ONE:
            result = occurrenceIndicator2 < 2;
            break;
        case ONE_OR_MORE:
            result = occurrenceIndicator2 > 0;
            break;
        case EXACTLY_ONE:
            result = occurrenceIndicator2 == 1;
            break;
        default:
            assert false: "SequenceType::matches: occurenceIndicator2 is out of range - " + occurrenceIndicator1;
            break;
        }

        return result;
    }

    /**
     * When additive, two exact counts add, so 2 and 3 give 5. If either side is symbolic, the
     * result is + when either side is + or EXACTLY_ONE, and * otherwise. Example: EXACTLY_ONE with
     * ZERO_OR_ONE gives ONE_OR_MORE.
     */
    private static int combineOccurrenceIndicators(int occurrenceIndicator1,
            int occurrenceIndicator2, boolean expressionIsAdditive) {
        if (expressionIsAdditive) {
            if (occurrenceIndicator1 < 0 || occurrenceIndicator2 < 0) {
                return (occurrenceIndicator1 == ONE_OR_MORE
                        || occurrenceIndicator2 == ONE_OR_MORE
                        || occurrenceIndicator1 == EXACTLY_ONE
                        || occurrenceIndicator2 == EXACTLY_ONE
                        ? ONE_OR_MORE : ZERO_OR_MORE);
            } else {
                return occurrenceIndicator1 + occurrenceIndicator2;
            }
        } else {
            // A count of zero on one side makes the result allow zero as well.
            if (occurrenceIndicator1 == 0) {
                // 0 with 0 stays 0. Otherwise the zero side is treated as ? and the choice is
                // redone. Example: 0 with EXACTLY_ONE becomes ? with EXACTLY_ONE, which the table
                // maps to ZERO_OR_ONE.
                return occurrenceIndicator2 == 0 ? 0
                        : combineOccurrenceIndicators(ZERO_OR_ONE, occurrenceIndicator2, false);
            } else if (occurrenceIndicator2 == 0) {
                return combineOccurrenceIndicators(occurrenceIndicator1, ZERO_OR_ONE, false);
            } else if (occurrenceIndicator1 > 0) {
                if (occurrenceIndicator2 > 0) {
                    // Choosing between two exact counts keeps the count only when both are equal;
                    // otherwise, for example 2 and 5, the result is one-or-more.
                    return occurrenceIndicator1 == occurrenceIndicator2 ? occurrenceIndicator1 : ONE_OR_MORE;
                } else if (occurrenceIndicator2 == ZERO_OR_MORE ||
                           occurrenceIndicator2 == ZERO_OR_ONE) {
                    return ZERO_OR_MORE;
                } else if (occurrenceIndicator2 == EXACTLY_ONE
                           && occurrenceIndicator1 == 1) {
                    return EXACTLY_ONE;
                } else {
                    return ONE_OR_MORE;
                }
            } else if (occurrenceIndicator2 > 0) {
                if (occurrenceIndicator1 == ZERO_OR_MORE ||
                    occurrenceIndicator1 == ZERO_OR_ONE) {
                    return ZERO_OR_MORE;
                } else if (occurrenceIndicator1 == EXACTLY_ONE
                           && occurrenceIndicator2 == 1) {
                    return EXACTLY_ONE;
                } else {
                    return ONE_OR_MORE;
                }
            } else {
                // Both indicators are symbolic here, so the result is read from the precomputed
                // table.
                return CHOOSE_OCCURRENCE_INDICATOR [-occurrenceIndicator1 - 1]
                  [-occurrenceIndicator2 - 1];
            }
        }
    }

    /**
     * Codegen descriptors naming this class and its boolean isNode method.
     */
    public static final ClassInfo CLASS = new ClassInfo(SequenceType.class);
    public static final MethodInfo IS_NODE = new MethodInfo(CLASS, "isNode",
        Boolean.TYPE);
}
