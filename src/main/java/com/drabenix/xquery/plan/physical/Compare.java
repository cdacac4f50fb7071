package com.drabenix.xquery.plan.physical;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.ContainsWordCaseInsensitive;
import com.drabenix.xquery.operator.ContainsWordCaseSensitive;
import com.drabenix.xquery.operator.Equals;
import com.drabenix.xquery.operator.GreaterThan;
import com.drabenix.xquery.operator.GreaterThanOrEqual;
import com.drabenix.xquery.operator.LessThan;
import com.drabenix.xquery.operator.LessThanOrEqual;
import com.drabenix.xquery.operator.NotEquals;
import com.drabenix.xquery.operator.Operator;

import java.util.List;

/**
 * Implements compare predicate.
 */
public abstract class Compare extends AbstractProvider {
    /** The comparison operator. */
    protected Operator m_operator;
    
    /** Data type code of the comparison. */
    protected int m_dataType;
    
    protected Provider m_leftHandSide;

    protected Provider m_rightHandSide;

    /** Stores the result of the comparison boolean value. */
    protected VarReference m_resultIndex;

    /** Cast targets of the comparison data type for the operands. */
    protected final VarReference m_leftUpCastVar;

    protected final VarReference m_rightUpCastVar;

    /** Value registered with operator class. */
    public static final int OPERATOR_PROPERTY_CONVERSION = Operator.getPropertyIdentifier();

    /** Value registered with operator class. */
    public static final int OPERATOR_PROPERTY_NOT_CONVERSION;

    static {
        // Register conversion byte code for scalar comparisons
        // with operator class.
        Equals.getInstance().set(OPERATOR_PROPERTY_CONVERSION,
                new Byte((byte) -103)); // ifeq

        NotEquals.getInstance().set(OPERATOR_PROPERTY_CONVERSION,
                new Byte((byte) -102)); // ifne

        LessThan.getInstance().set(OPERATOR_PROPERTY_CONVERSION,
                new Byte((byte) -101)); // iflt

        LessThanOrEqual.getInstance().set(OPERATOR_PROPERTY_CONVERSION,
                new Byte((byte) -98)); // ifle

        // The mapping is taken as it stands: GreaterThan maps to ifge and GreaterThanOrEqual to
        // ifgt.
        GreaterThan.getInstance().set(OPERATOR_PROPERTY_CONVERSION,
                new Byte((byte) -99)); // ifge

        GreaterThanOrEqual.getInstance().set(OPERATOR_PROPERTY_CONVERSION,
                new Byte((byte) -100)); // ifgt
        
        ContainsWordCaseSensitive.getInstance().set(OPERATOR_PROPERTY_CONVERSION,
                new Byte((byte) -103)); // ifeq

        ContainsWordCaseInsensitive.getInstance().set(OPERATOR_PROPERTY_CONVERSION,
                new Byte((byte) -103)); // ifeq

        // This identifier is obtained after the first property's values are set, and its map gives
        // the branch for the negated comparison.
        OPERATOR_PROPERTY_NOT_CONVERSION = Operator.getPropertyIdentifier();
                
        // Register conversion byte code for not(scalar comparisons)
        // with operator class.
        Equals.getInstance().set(OPERATOR_PROPERTY_NOT_CONVERSION,
                new Byte((byte) -102)); // ifne

        NotEquals.getInstance().set(OPERATOR_PROPERTY_NOT_CONVERSION,
                new Byte((byte) -103)); // ifeq

        LessThan.getInstance().set(OPERATOR_PROPERTY_NOT_CONVERSION,
                new Byte((byte) -100)); // ifgt

        LessThanOrEqual.getInstance().set(OPERATOR_PROPERTY_NOT_CONVERSION,
                new Byte((byte) -99)); // ifge

        GreaterThan.getInstance().set(OPERATOR_PROPERTY_NOT_CONVERSION,
                new Byte((byte) -98)); // ifle

        GreaterThanOrEqual.getInstance().set(OPERATOR_PROPERTY_NOT_CONVERSION,
                new Byte((byte) -101)); // iflt
        
        ContainsWordCaseSensitive.getInstance().set(OPERATOR_PROPERTY_NOT_CONVERSION,
                new Byte((byte) -102)); // ifne

        ContainsWordCaseInsensitive.getInstance().set(OPERATOR_PROPERTY_NOT_CONVERSION,
                new Byte((byte) -102)); // ifne
    }

    /**
     * The left hand side and right hand side may be null.
     * 
     * @param lexicalForm
     *            Expression.
     * @param leftHandSide
     *            The provider of the left hand side value for the test
     *            expression.
     * @param rightHandSide
     *            The provider of the right hand side value for the test
     *            expression.
     * @param operator
     *            The comparison operator.
     * @param dataType
     *            The data type of the compare expr.
     */
    public Compare(XQueryExpression lexicalForm, Provider leftHandSide,
            Provider rightHandSide, Operator operator, int dataType) {
        super(lexicalForm);

        m_operator = operator;

        m_dataType = dataType;

        m_leftHandSide = leftHandSide;

        m_rightHandSide = rightHandSide;

        // Synch handshake.
        if (leftHandSide != null && rightHandSide != null) {
            if ((!leftHandSide.isSingleton())
                    && (!rightHandSide.isSingleton())) {
                // Two sequence operands in a general comparison need a synchronizing handshake, so
                // the right side is asked for two.
                if (isGeneral()) {
                    rightHandSide.require(Provider.RESET); // Handshake put on right hand
                                                // side
                }
            }
        }

        // Both upcast variables use the class of the comparison data type; they are allocated
        // later by typeCheck when first needed.
        ClassInfo classInfo = XMLTypes.getClassInfo(m_dataType);

        m_leftUpCastVar = new VarReference(classInfo);

        m_rightUpCastVar = new VarReference(classInfo);
    }

    /**
     * Allocate the local variable index for the result.
     */
    public void setup(CompilerCache compilerCache) {
        super.setup(compilerCache);

        m_resultIndex = VarReference.create(
                XMLTypes.getClassInfo(12), compilerCache);
    }

    public boolean isSingleton() {
        return (true);
    }

    public void push(CompilerCache compilerCache,
            ByteCodeOutputStream byteCodeOutputStream) {
        byteCodeOutputStream.load(m_resultIndex);
    }

    public int getType() {
        return (12);
    }

    /**
     * Each operand pops one slot when it is a singleton and two when it is a sequence, and the
     * result adds one. For example, two sequences give -2 + -2 + 1 = -3.
     */
    public short getStackNetUsage() {
        // +1 = result variable creation
        return (short) (-(m_leftHandSide.isSingleton() ? 1 : 2)
                + -(m_rightHandSide.isSingleton() ? 1 : 2) + 1);
    }

    public Source getOrigin() {
        // The left and right sides can be null when a test context is used; addOrigins checks for
        // null, and this call hands both sides to mergeSources.
        return (mergeSources(m_leftHandSide, m_rightHandSide));
    }

    public void addOrigins(List<Source> origins) {
        /* if requested in a test context; there is no left hand side */
        if (m_leftHandSide != null)
            m_leftHandSide.addOrigins(origins);

        if (m_rightHandSide != null)
            m_rightHandSide.addOrigins(origins);
    }

    public ByteCodeOutputStream preamble(CompilerCache compilerCache,
            ByteCodeOutputStream byteCodeOutputStream) {

        assert byteCodeOutputStream != null : "Compare::preamble(): byteCodeOutputStream is null.";

        assert compilerCache != null : "Compare::preamble(): compilerCache is null.";

        assert m_resultIndex != null : "Compare::preamble(): m_resultVar not initialized.";

        // The result starts as null at each preamble.
        byteCodeOutputStream.push(null);

        byteCodeOutputStream.store(m_resultIndex);

        return (byteCodeOutputStream);
    }

    /**
     * Indicates whether this is a general comparison operator; or a value
     * comparison.
     * 
     * @return true if this is a general comparison operator.
     */
    public abstract boolean isGeneral();

    /**
     * Hint whether a partial pushdown is required; false by default.
     */
    public boolean requiresPartialPushdown() {
        return (false);
    }

    public final Provider getLeftHandSide() {
        return (m_leftHandSide);
    }

    public final Provider getRightHandSide() {
        return (m_rightHandSide);
    }

    public final int getDataType() {
        return (m_dataType);
    }

    public final QName getFeature() {
        return (m_operator.getPhysicalFeature(m_dataType));
    }

    public final Operator getOperator() {
        return (m_operator);
    }

    public final Operator getReverseOperator() {
        return (m_operator.flip());
    }

    /**
     * Note: borrows on the reverse operator method to determine reversibility
     * of expression.
     */
    public final boolean isReversible() {
        return (m_operator.flip() != null);
    }

    protected void initialize(CompilerCache compilerCache) {
        assert compilerCache != null : "Compare::initialize(): compilerCache is null.";

        compilerCache.addInitializer(this);
    }

    public void typeCheck(CompilerCache compilerCache,
            ByteCodeOutputStream byteCodeOutputStream, Provider provider,
            VarReference typeVar) {

        int type = provider.getType();

        // An untyped operand compared with type 48 needs no check.
        if ((m_dataType == 48)
                && (AnalysisTools.isUntyped(type)))
            return; // nothing to check

        if (!AnalysisTools.subClassOf(type, m_dataType, StaticContext
                .getInstance())
                && !AnalysisTools.isUntyped(m_dataType)) {
            if (!typeVar.isInitialized())
                typeVar.allocate(compilerCache, m_dataType);

            byteCodeOutputStream.load(typeVar);

            // The typed variable is kept under the operand before the cast. Stack: value, var ->
            // var, value, var -> var, var, value, which leaves the cast arguments in order over a
            // copy.
            byteCodeOutputStream.write(ByteCode.DUP_X1);

            byteCodeOutputStream.write(ByteCode.SWAP);

            byteCodeOutputStream.invokeXQueryCast(provider.getLexicalForm());
        } else if (!AnalysisTools.isUntyped(m_dataType)) {
            ClassInfo targetType = XMLTypes.getClassInfo(m_dataType);

            byteCodeOutputStream.checkCast(provider.getLexicalForm(),
                    targetType);
        }
    }
}
