/*
 * Compiles the XQuery idiv operator: it picks a run-time division routine from the operand types
 * and folds the division at compile time when operands are literals. determineResultType and
 * useDynamicDispatch choose among four Arithmetic.Dispatch constants, and narrow to an int or long
 * variant by operand type or by forced native arithmetic. foldNumerics divides two literal
 * operands, choosing double, float, decimal or integer division from their type indices and
 * casting the quotient back to an XSInteger. foldStaticSide simplifies a division with one
 * constant operand. The foldLiterals overloads, foldDates and the type check report illegal
 * operand combinations through the StaticContext singleton.
 */
package com.drabenix.xquery.compile.arithmetic;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ArithmeticExpression;
import com.drabenix.xquery.compile.CastExpression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Arithmetic;

public class IntegerDivideExpression extends ArithmeticExpression
{
    /**
     * Returned by getClassId; each class obtains its own value from getUniqueClassId at class
     * load.
     */
    public static final int CLASS_ID     = getUniqueClassId();
    /**
     * Shared by toString and getOperatorName, so the printed form and error messages use the same
     * operator text.
     */
    public static final String CLASS_NAME = "idiv";

    /**
     * Selected whenever isNov2003 holds; both of its operand types are XS_INTEGER, while
     * DISPATCH_SEPT_2005 below uses FS_NUMERIC for both.
     */
    private static final Arithmetic.Dispatch DISPATCH_NOV_2003  = 
        new Arithmetic.Dispatch(Numerics.CLASS, Numerics.IDIVIDE_NOV_2003,
                     BaseAtomicType.XS_INTEGER, 
                     BaseAtomicType.XS_INTEGER,
                     BaseAtomicType.XS_INTEGER, false);
    
    private static final Arithmetic.Dispatch DISPATCH_SEPT_2005 =
        new Arithmetic.Dispatch(Numerics.CLASS, Numerics.IDIVIDE_SEPT_2005,
                     BaseAtomicType.XS_INTEGER, 
                     BaseAtomicType.FS_NUMERIC,
                     BaseAtomicType.FS_NUMERIC, false);

    /**
     * Narrower dispatches that determineResultType or handleForcedNativeArithmetic put in place of
     * the general integer dispatch.
     */
    protected static final Arithmetic.Dispatch OP_NUMERIC_IDIVIDE_LONG = 
    new Arithmetic.Dispatch(Numerics.CLASS, Numerics.IDIVIDE_LONG,
                 BaseAtomicType.XS_LONG, 
                 BaseAtomicType.XS_INTEGER,
                 BaseAtomicType.XS_INTEGER, 
                 false);

    protected static final Arithmetic.Dispatch OP_NUMERIC_IDIVIDE_INT = 
    new Arithmetic.Dispatch(Numerics.CLASS, Numerics.IDIVIDE_INT,
                 BaseAtomicType.XS_INT, 
                 BaseAtomicType.XS_INTEGER,
                 BaseAtomicType.XS_INTEGER, 
                 false);

    public IntegerDivideExpression() {    
    }
    
    public IntegerDivideExpression(XQueryExpression expr,
                                   Sequence lhs,
                                   Sequence rhs)
    {
        super(expr, lhs, rhs);
    }
    
    /**
     * Copy constructor reached only through copy(); the superclass constructor handles the
     * operands.
     */
    private IntegerDivideExpression(IntegerDivideExpression e)
        throws TLException
    {
        super(e);
    }

    protected final boolean includeScale()
    {
        return true;
    }
    
    /**
     * Prints the operands around the operator name, for example "7 idiv 2".
     */
    public String toString()
    {
        return (m_lhs.toString() +
                " " + CLASS_NAME + " " +
                m_rhs.toString());
    }
    
    public Sequence copy()
        throws TLException
    {
        return new IntegerDivideExpression(this);
    }

    protected final TypedValue foldNumerics(ItemType rt,
                                            int ptidx1, int ptidx2)
        throws TLException
    {
        StaticContext sc = StaticContext.getInstance();
        // The result is always an XSInteger, whichever branch computes the quotient; non-integer
        // quotients are cast into it.
        TypedValue result = (TypedValue) new XSInteger();
        TypedValue lhsv   = ((LiteralExpression) m_lhs).getValue();
        TypedValue rhsv   = ((LiteralExpression) m_rhs).getValue();
        
        // Branch order sets precedence: an index of 18 on either side wins over 22, and 22 wins
        // over 17. With ptidx1 17 and ptidx2 22, the XSFloat branch runs.
        if (isNov2003()) {
            foldLiterals((XSInteger) result,
                         (XSInteger) promote(((LiteralExpression) m_lhs).getValue(),
                                             33),
                         (XSInteger) promote(((LiteralExpression) m_rhs).getValue(),
                                             33));
        } else if (ptidx1 == 18 ||
                   ptidx2 == 18)  {
            // Both operands are promoted with index 18 and divided as XSDouble values. castFrom
            // then converts the quotient into the integer result.
            result.castFrom(sc, 
                            Numerics.divide(new XSDouble(),
                                            (XSDouble) promote(lhsv, 18),
                                            (XSDouble) promote(rhsv, 18),
                                            sc.getSignificantDigits()));
        } else if (ptidx1 == 22 ||
                   ptidx2 == 22) {
            result.castFrom(sc,
                            Numerics.divide(new XSFloat(),
                                            (XSFloat) promote(lhsv, 22),
                                            (XSFloat) promote(rhsv, 22),
                                            sc.getSignificantDigits()));
        } else if (ptidx1 == 17 ||
                   ptidx2 == 17) {
            // Here the operands are cast directly to XSDecimal without a promote call, unlike the
            // two branches above.
            result.castFrom(sc,
                            Numerics.divide(new XSDecimal(),
                                            (XSDecimal) lhsv,
                                            (XSDecimal) rhsv,
                                            sc.getSignificantDigits()));
        } else {
            // The fallback, when no index is 18, 22 or 17, divides the two literals as XSIntegers.
            foldLiterals((XSInteger) result,
                         (XSInteger) lhsv,
                         (XSInteger) rhsv);
        }
        return result;
    }

    protected Sequence foldStaticSide(boolean           lhsIsConstant,
                                      TypedValue        constant,
                                      int               ptidx)
        throws TLException
    {
        Sequence f                  = null;
        // Only an integer constant is folded here; a decimal or floating one is divided at run time.
        if (!(constant instanceof XSInteger)) {
            return this;
        }
        XSInteger c                 = (XSInteger) constant;
        int cv                      = c.getIntegerValue();

        if (lhsIsConstant) {
            // A zero dividend makes the whole quotient the zero literal itself, so the constant
            // operand becomes the candidate replacement.
            if (cv == 0) {
                f = m_lhs;
            }
        } else {
            if (cv == 0) {
                // A constant zero divisor is reported at compile time. f stays null, so the
                // expression is returned unchanged.
                StaticContext.getInstance().error(
                        StaticException.divisionByZero(
                                                null, 
                                                toString()));
            }
            else if (cv == 1 && AnalysisTools.subClassOf(m_lhs.getSequenceType().getBasicType(), 33,
                                                         StaticContext.getInstance())) {
                // Only an xs:integer dividend is its own quotient (4.5 idiv 1 is 4).
                f = m_lhs;
            }
        }

        /* The fold applies only when the other operand's occurrence
         * indicator is -4
         */
        Sequence toCheck =  lhsIsConstant?m_rhs:m_lhs;

        // Even with a candidate, the fold happens only when the non-constant operand's occurrence
        // indicator is -4; otherwise the full expression is kept.
        if (f != null &&
            toCheck.getSequenceType().getOccurrenceIndicator() == -4) {
            return f;
        }

        return this;
    }

    /**
     * Reports an error: double operands are not folded by idiv.
     */

    protected void foldLiterals(XSDouble result, XSDouble lhs, XSDouble rhs)
        throws TLException
    {
        // Reports the same illegal-operation message as foldDates and determineResultType, built
        // from both operands' lexical values and sequence types.
        StaticContext.getInstance().error(
                TypeException.illegalArithmeticOperation(
                        getOperatorName(),
                        m_lhs.getLexicalValue().toString(),
                        m_lhs.getSequenceType().toString(),
                        m_rhs.getLexicalValue().toString(),
                        m_rhs.getSequenceType().toString()));
    }
    
    /**
     * Reports an error: float operands are not folded by idiv.
     */

    protected void foldLiterals(XSFloat result, XSFloat lhs, XSFloat rhs)
        throws TLException
    {
        StaticContext.getInstance().error(
                TypeException.illegalArithmeticOperation(
                        getOperatorName(),
                        m_lhs.getLexicalValue().toString(),
                        m_lhs.getSequenceType().toString(),
                        m_rhs.getLexicalValue().toString(),
                        m_rhs.getSequenceType().toString()));
    }

    /**
     * Reports an error: decimal operands are not folded by idiv.
     */

    protected void foldLiterals(XSDecimal result, XSDecimal lhs, XSDecimal rhs)
        throws TLException
    {
        /* Error */
        StaticContext.getInstance().error(
                TypeException.illegalArithmeticOperation(
                        getOperatorName(),
                        m_lhs.getLexicalValue().toString(),
                        m_lhs.getSequenceType().toString(),
                        m_rhs.getLexicalValue().toString(),
                        m_rhs.getSequenceType().toString()));
    }

    /**
     * Perform integer integer division operation.
     * (integer idiv integer)
     */

    protected void foldLiterals(XSInteger result, XSInteger lhs, XSInteger rhs)
        throws TLException
    {
        StaticContext sc     = StaticContext.getInstance();
        
        // Numerics.idivide writes the quotient into result in place, which is how foldNumerics
        // receives the value it returns.
        Numerics.idivide(sc, result, lhs, rhs);
    }
    
    protected TypedValue foldDates(int ptidx1, int ptidx2)
        throws TLException 
    {
        // Any date or duration pairing is rejected for idiv.
        StaticContext.getInstance().error(
                TypeException.illegalArithmeticOperation(
                        getOperatorName(),
                        m_lhs.getLexicalValue().toString(),
                        m_lhs.getSequenceType().toString(),
                        m_rhs.getLexicalValue().toString(),
                        m_rhs.getSequenceType().toString()));

        // After the error is reported, a fresh value for the left operand's type index is still
        // returned, so callers get a non-null TypedValue.
        return TypedValueFactory.typedValueFor(ptidx1);
    }

    protected String getOperatorName()
    {
        return CLASS_NAME;
    }
    
    public int getClassId()
    {
        return CLASS_ID;
    }

    protected final Arithmetic.Dispatch useDynamicDispatch() 
    {
        // This reads the static StaticContext.isNov2003, while determineResultType below uses the
        // instance isNov2003.
        return ((StaticContext.isNov2003())? DISPATCH_NOV_2003 : DISPATCH_SEPT_2005);
    }

    protected Arithmetic.Dispatch determineResultType(ItemType lt,
                                           ItemType rt,
                                           boolean apply,
                                           boolean forceNative)
        throws TLException
    {
        Arithmetic.Dispatch r       = null;
        // Both operands must match dtargs or XDT_UNTYPED_ATOMIC; dtargs is XS_INTEGER or
        // FS_NUMERIC depending on isNov2003.
        ItemType dtargs             = isNov2003()? BaseAtomicType.XS_INTEGER 
                                                  : BaseAtomicType.FS_NUMERIC;
        
        r = isNov2003()? DISPATCH_NOV_2003 
                       : DISPATCH_SEPT_2005;
        
        if ((lt.matches(BaseAtomicType.XDT_UNTYPED_ATOMIC, true) ||
             lt.matches(dtargs, true)) && (
             rt.matches(BaseAtomicType.XDT_UNTYPED_ATOMIC, true) ||       
             rt.matches(dtargs, true))) {
            
            /* Untyped atomic operands are accepted as well */
            if (apply) {            
                // When apply is set, the operands' lowest common ancestor type decides whether a
                // narrower int or long routine can replace the general dispatch.
                dtargs = lt.lowestCommonAncestor(rt);
                
                // The inner switch runs only when the ancestor shared with XS_INTEGER has basic
                // type 33. Any basic type not listed keeps the general dispatch in r.
                switch (dtargs.lowestCommonAncestor(BaseAtomicType.XS_INTEGER).getBasicType()) {
                    case 33:
                    {
                        switch (dtargs.getBasicType()) {
                            case 13:
                            case 32:
                            case 47:
                            case 51:
                            case 54:
                            {
                                // For example, if both operands have basic type 32, their common
                                // type is 32, so the precision is recorded as 32 and the int
                                // routine is used.
                                notifyOfPrecision(32);
                                r = OP_NUMERIC_IDIVIDE_INT;
                                break;
                            }
                            case 35:
                            case 52:
                            {
                                // Basic types 35 and 52 record precision 35 and use the long
                                // routine.
                                notifyOfPrecision(35);
                                r = OP_NUMERIC_IDIVIDE_LONG;
                                break;
                            }
                        }
                        break;
                    }
                }
            }    
        } else {
            // Operands that fail the type check are reported first.
            StaticContext.getInstance().error(
                    TypeException.illegalArithmeticOperation(
                        getOperatorName(),
                        m_lhs.getLexicalValue().toString(),
                        m_lhs.getSequenceType().toString(),
                        m_rhs.getLexicalValue().toString(),
                        m_rhs.getSequenceType().toString()));
            // Then both operands are replaced by casts to XS_INTEGER, so later compile steps work
            // on these casts rather than on the original operands.
            m_lhs = new CastExpression(
                        m_lhs.getLexicalValue(),
                        true,
                        XS_INTEGER,
                        m_lhs);
            
            m_rhs = new CastExpression(
                        m_rhs.getLexicalValue(),
                        true,
                        XS_INTEGER,
                        m_rhs);
        }
        
        // Forced native arithmetic is applied last, so it can override the choice made above.
        if (forceNative) {
            r = handleForcedNativeArithmetic(r);
        }
        
        return r;
    }

    private static Arithmetic.Dispatch handleForcedNativeArithmetic(Arithmetic.Dispatch r)
    {
        Arithmetic.Dispatch nr    = null;
        
        // A native type of 35 forces the long routine and 32 forces the int routine. Otherwise the
        // assertion expects 18 or 22 and the incoming dispatch is kept.
        switch (getNativeArithmeticType()) {
        case 35:
            nr = OP_NUMERIC_IDIVIDE_LONG;
            break;
        case 32:
            nr = OP_NUMERIC_IDIVIDE_INT;
            break;
        default:
            assert getNativeArithmeticType() == 18 || 
                   getNativeArithmeticType() == 22;
            nr = r;
        }
        
        if (nr != r) {
            r = nr;
        }
        
        return r;
    }
}
