/*
 * Compiles an XQuery validate expression: a content expression (m_validate) wrapped with a
 * validation mode, an implicit flag and an optional path of names that picks a schema component.
 * setValidate must come before setBase, simplify or translate, which all use m_validate. setBase
 * resolves the content and then the path through the static schema context. simplify uses the
 * resolved component, when there is one, to choose the result item type. translate and compose
 * both bracket the content's plan between a ValidateBegin step and its end step; translate also
 * wraps that in a cache redirect.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ComplexType;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SchemaContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.UserAtomicType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.ValidateBegin;
import com.drabenix.xquery.plan.physical.cache.CacheRedirect;

import java.util.ArrayList;
import java.util.List;

// Validation modes: 0 = strict, 1 = skip, 2 = lax.
public class ValidateExpression extends Expression {
    //Constants
    public static final int CLASS_ID = getUniqueClassId();

    //Instance Variables
    protected int m_validationMode;
    /**
     * Names of the context path in order; m_contextCount mirrors its size and is kept in step by
     * the constructor, the copy constructor and addContextStep.
     */
    protected List<XSQName> m_contextPath;
    protected int m_contextCount;
    protected boolean m_isType;
    protected Sequence m_validate;
    /**
     * Passed unchanged to ValidateBegin together with the mode.
     */
    private boolean m_isImplicit;
    /**
     * Schema component found by resolveContextPath. It stays null without a context path, in which
     * case simplify keeps the content's own type and validateDirect skips refine.
     */
    private SchemaComponent m_resolvedComponent;

    //Constructors
    public ValidateExpression(boolean isImplicit) {
        //get the implied validation mode at time of lexical collection
        //if one is not explicitly defined
        m_validationMode = getValidationMode(StaticContext.getInstance());
        m_isImplicit = isImplicit;
    }

    /**
     * A null path leaves m_contextPath null and m_contextCount 0, so setBase does not resolve any
     * component.
     */
    public ValidateExpression(boolean isImplicit, List<XSQName> contextPath) {
        this(isImplicit);
        m_contextPath = contextPath;
        m_contextCount = m_contextPath != null ? m_contextPath.size() : 0;
    }

    /**
     * Copies the path into a new list holding the same names and deep-copies the content.
     * m_resolvedComponent stays null until setBase resolves the path again.
     */
    private ValidateExpression(ValidateExpression other) throws TLException {
        super(other);
        if (other.m_contextPath != null) {
            m_contextPath = new ArrayList<XSQName>(other.m_contextPath);
        }

        m_validate = other.m_validate.copy();
        m_validationMode = other.m_validationMode;
        m_contextCount = other.m_contextCount;
        m_isType = other.m_isType;
        m_isImplicit = other.m_isImplicit;
    }

    /**
     * Ids 5 and 6 are always answered false (a validated value is no variable reference); every
     * other id is forwarded to the validated expression.
     */
    public final boolean is(int id) {
        switch (id) {
            case 5:
            case 6:
                return false;
            default:
                {
                    return m_validate.is(id);
                }
        }
    }

    /**
     * The unordered setting is forwarded to the content so both share the same ordering freedom.
     */
    public void setIsUnordered(boolean force) {
        super.setIsUnordered(force);
        m_validate.setIsUnordered(force);
    }

    public Sequence inline(MetaReferenceSet context) throws TLException {
        if (m_validate != null) {
            m_validate = m_validate.inline(context);
        }

        return this;
    }

    /**
     * The content is resolved before the path, and the path only when one was given.
     */
    public final void setBase(MetaReferenceSet referenced, boolean resolved, SchemaDefinition schema, Stack resolving) throws TLException {
        m_validate.setBase(referenced, resolved, schema, resolving);
        if (m_contextPath != null) {
            resolveContextPath();
        }
    }

    public MetaReferenceSet getMetaInfo() {
        return verifyGenericallyDecorated();
    }

    /**
     * The redirect opens before validateDirect and is closed after it, so the validation steps sit
     * inside it. The provider returned comes from endCacheRedirect, not from the content.
     */
    public final Provider translate(ExecutionPlan plan, Provider incoming) throws TLException {
        CacheRedirect redirect = new CacheRedirect(getLexicalValue(), inputMode(true), m_validate.getSequenceType());
        plan.addCacheRedirect(redirect);
        validateDirect(plan, incoming);
        return plan.endCacheRedirect(redirect);
    }

    public Provider compose(ExecutionPlan plan, Provider incoming) throws TLException {
        // When fn:data is applied the general Expression composition is used; otherwise validation
        // is emitted directly, without translate's cache redirect.
        if (isFNDataApplied()) {
            return super.compose(plan, incoming);
        }
        else {
            return validateDirect(plan, incoming);
        }
    }

    public final int getClassId() {
        return CLASS_ID;
    }

    public final Sequence simplify() throws TLException {
        m_validate = m_validate.simplify();
        // An empty content logs a static type error and simplifies the whole expression to EMPTY.
        if (m_validate.getCount() == 0) {
            logStaticError(TypeException.validateExpressionTypeError(getLexicalValue().toString(), m_validate.getSequenceType().toString()));
            return EMPTY;
        }
        if (m_resolvedComponent != null) {
            ItemType validatedType;

            // Component class ids: 1 = element, 3 = complex type, 4 = atomic type.
            switch (m_resolvedComponent.getClassId()) {
                case 1:
                    validatedType = new Element(m_resolvedComponent.getName(), m_resolvedComponent.getBase());
                    break;

                case 3:
                    validatedType = new ComplexType(m_resolvedComponent);
                    break;

                case 4:
                    // Types sharing their base's basic type become user atomic types.
                    SchemaComponent base = m_resolvedComponent.getBase();
                    // A null base always yields the base atomic type lookup.
                    if ((base != null) && (m_resolvedComponent.getBasicType() == base.getBasicType())) {
                        validatedType = new UserAtomicType(m_resolvedComponent);
                    }
                    else {
                        validatedType = BaseAtomicType.getBaseAtomicType(m_resolvedComponent);
                    }
                    break;

                default:
                    assert(false) : "ValidateExpression::simplify(): context path resolved to an unknown component type.";
                    validatedType = null;
            }

            setSequenceType(new SequenceType(validatedType, -4));
        }
        else {
            // Without a resolved component the expression takes the content's type unchanged.
            setSequenceType(m_validate.getSequenceType());
        }
        return this;
    }

    public Sequence copy() throws TLException {
        return new ValidateExpression(this);
    }

    //Support

    public static int getValidationMode(QueryRuntime queryRuntime) {
        // [Definition: Validation may be either lax or strict.]
        // [Definition: The default validation mode is lax.]
        // If there is no validation prolog in the query, the lax validation mode is implied.
        assert(queryRuntime != null) : "ValidateExpression::getValidationMode(): queryRuntime is null.";
        // Reads the option from the runtime. An absent option or any value other than the three
        // known ones yields 2, lax.
        CharArrayReference validationMode = queryRuntime.getOption(XQueryOptions.VALIDATION_MODE);
        if (validationMode != null) {
            if (validationMode.equals(XQueryOptions.VALIDATION_LAX)) {
                return 2;
            }
            else if (validationMode.equals(XQueryOptions.VALIDATION_STRICT)) {
                return 0;
            }
            else if (validationMode.equals(XQueryOptions.VALIDATION_SKIP)) {
                return 1;
            }
            else return 2;
        }
        else return 2;
    }

    /**
     * Only assertions check the range; with assertions off, any int is stored.
     */
    public final void setValidationMode(int validationMode) {
        assert(    (validationMode == 2)
                || (validationMode == 1)
                || (validationMode == 0)) : "ValidateExpression::setValidationMode(): validationMode invalid.";
        m_validationMode = validationMode;
    }

    /**
     * With assertions off, an unrecognized value matches no branch and leaves the current mode
     * unchanged.
     */
    public final void setValidationMode(CharArrayReference validationMode) {
        assert(    validationMode.equals(XQueryOptions.VALIDATION_LAX)
                || validationMode.equals(XQueryOptions.VALIDATION_SKIP)
                || validationMode.equals(XQueryOptions.VALIDATION_STRICT)) : "ValidateExpression::setValidationMode(): validationMode invalid.";

        if (validationMode.equals(XQueryOptions.VALIDATION_LAX)) {
            m_validationMode = 2;
        }
        else if (validationMode.equals(XQueryOptions.VALIDATION_SKIP)) {
            m_validationMode = 1;
        }
        else if (validationMode.equals(XQueryOptions.VALIDATION_STRICT)) {
            m_validationMode = 0;
        }
    }

    public final void setIsType(boolean isType) {
        m_isType = isType;
    }

    public final void addContextStep(XSQName name) {
        assert(name != null) : "ValidateExpression::addContextStep(): name is null.";
        // The list is created on the first step, so a path built only through this method starts
        // with count 1.
        if (m_contextPath == null) {
            m_contextPath = new ArrayList<XSQName>();
        }
        m_contextPath.add(name);
        ++m_contextCount;
    }

    public final void setValidate(Sequence validate) {
        assert(validate != null) : "ValidateExpression::setValidate(): validate is null.";
        m_validate = validate;
    }

    // Places the validated content's plan between a validation begin step and its end step.
    public Provider validateDirect(ExecutionPlan plan, Provider incoming) throws TLException {
        // Built from the mode and implicit flag fixed at this point; later mode changes do not
        // reach an already emitted step.
        ValidateBegin validateBegin = new ValidateBegin(getLexicalValue(), m_validationMode, m_isImplicit);
        if (m_resolvedComponent != null) {
            validateBegin.refine(m_resolvedComponent);
        }
        plan.add(validateBegin);
        Provider returnedProvider = m_validate.compose(plan, incoming);
        // The end step is added after the content's plan, closing the bracket opened by
        // validateBegin.
        plan.add(validateBegin.getEnd());
        return returnedProvider;
    }

    private void resolveContextPath() throws TLException {
        assert(m_contextPath != null) : "ValidateExpression::resolveContextPath(): m_contextPath is null.";
        // Path names are handed over in order through an iterator, together with the current
        // static context.
        m_resolvedComponent = SchemaContext.resolveContext(StaticContext.getInstance(), m_contextPath.iterator());
    }
}
