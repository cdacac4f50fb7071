package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Constructor function definition. Takes an atomic argument and casts it to the constructed
 * type.
 */
public class ConstructorDescriptor extends FunctionDescriptor implements Decorator, Simplifier {
    /**
     * Annotation recording whether the constructor argument is a literal
     */
    private static enum BooleanAnnotation implements Annotation {
        TRUE(true),
        FALSE(false);

        private final boolean m_value;

        private BooleanAnnotation(final boolean value) {
            m_value = value;
        }

        public static BooleanAnnotation valueOf(final boolean value) {
            return value ? TRUE : FALSE;
        }

        /**
         * The annotation holds only a constant flag, so copying can return the same instance.
         */
        public Annotation copy(final QueryRuntime runtime) {
            return this;
        }
    }

    /**
     * The single signature takes one argument of any atomic type; -3 is the cardinality that the
     * return type also uses.
     */
    private static final SequenceType[][] SIGNATURES =
            new SequenceType[][] {
                    {
                            new ImmutableSequenceType(
                                    BaseAtomicType.XDT_ANY_ATOMIC_TYPE,
                                    -3)
                    }
            };

    public ConstructorDescriptor(final ItemType type) {
        // The return type is the constructed item type with the same cardinality as the argument.
        super(SIGNATURES, new SequenceType[] {new SequenceType(type, -3)});
        setDecorator(this);
        setSimplifier(this);
        setName(null, type.getTypeName());
        markDeterminism(true);
    }

    /**
     * Annotates the argument list with whether its first argument is a literal.
     *
     * @param argList ArgumentList for this Constructor Function
     * @return always null
     * @throws TLException
     */
    public MetaReferenceSet getBase(ArgumentList argList) throws TLException {
        // An empty argument list counts as not literal; 16 is the literal test that this code
        // uses.
        boolean bIsLiteral = argList.getCount() > 0 && argList.argumentAt(0).is(16);
        argList.annotate(BooleanAnnotation.valueOf(bIsLiteral));
        // This decorator only records the annotation, so it returns null.
        return null;
    }

    /**
     * This relies on getBase having annotated argList first; otherwise the BooleanAnnotation cast
     * fails.
     */
    public final Sequence simplify(final ArgumentList argList) throws TLException {
        // Passing true to the cast marks it as coming from a constructor function.
        final CastExpression cast =
                new CastExpression(
                        argList.getOwner().getLexicalValue(),
                        true,
                        m_returnType[0],
                        argList.argumentAt(0));

        // Mark whether the cast source is a literal
        cast.markIsExprLiteral(((BooleanAnnotation) argList.getAnnotation()).m_value);
        return cast.simplify();
    }

    @Override
    public boolean isConstructor() {
        return true;
    }
}
