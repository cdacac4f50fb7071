/*
 * Implements the value comparisons equal, less-than and greater-than between two typed atomic
 * values, each returning an int. Each operator first looks up the pair of type ids in the PROMOTE
 * table. Pairs that map to 18 or 22 are cast to one common type with promote and handed to
 * Numerics. All other pairs fall through to compare, which casts an untyped operand, finds the
 * lowest common ancestor of the two ids and picks a string, date, duration, boolean, numeric or
 * g-type comparison, reporting a comparison type error through the runtime when nothing matches.
 * The safeEqual variants wrap equal and turn errors into -1, and the MethodInfo constants let
 * generated code call these static methods.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSDuration;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSGDay;
import com.drabenix.xml.types.XSGMonth;
import com.drabenix.xml.types.XSGMonthDay;
import com.drabenix.xml.types.XSGYear;
import com.drabenix.xml.types.XSGYearMonth;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xml.types.XSString;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xml.types.XSYearMonthDuration;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.collation.Collation;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.framework.DefaultSystemContext;

public class DynamicComparison {

    /**
     * Type ids treated as numeric when PROMOTE is built. The list includes 18 and 22, which the
     * operators cast to XSDouble and XSFloat, so the loops below key on those two.
     */
    private static final int[] NUMERICS = { 18,
                                            22,
                                            17,
                                            33,
                                            45,
                                            38,
                                            42,
                                            41,
                                            13,
                                            51,
                                            47,
                                            54,
                                            32,
                                            52,
                                            35,
                                            53 };

    /**
     * Type ids that the second loop pairs with every numeric id, so each such mixed pair promotes
     * to 18.
     */
    private static final int[] UNTYPED = {2,
                                          1,
                                          4,
                                          5};

    /**
     * Square table indexed by the left and right operand's type ids. A zero cell, the default for
     * every pair not set below, sends the operators to compare. A type id at or above
     * DataTypes.NAMES.length makes the lookup throw ArrayIndexOutOfBoundsException.
     */
    private static final byte[][] PROMOTE = new byte[DataTypes.NAMES.length][DataTypes.NAMES.length];
    static {
      // comparisons involving numerics
      for (int i = 0; i < NUMERICS.length; i++) {
        // Any numeric id paired with 18, in either order, promotes to 18. This also sets the 18/22
        // cells, which the later loops never overwrite because they skip 18.
        PROMOTE[18][NUMERICS[i]] = 18;
        PROMOTE[NUMERICS[i]][18] = 18;
      }
      for (int i = 0; i < NUMERICS.length; i++) {
        for (int j = 0; j < UNTYPED.length; j++) {
          // A numeric id paired with an UNTYPED id also promotes to 18, and this includes 22. For
          // example, PROMOTE[22][2] stays 18 because no later loop writes that cell.
          PROMOTE[NUMERICS[i]][UNTYPED[j]] = 18;
          PROMOTE[UNTYPED[j]][NUMERICS[i]] = 18;
        }
      }
      // Loop order matters here. This loop overwrites the numeric-with-22 cells, so
      // PROMOTE[17][22] becomes 22. Skipping 18 keeps 18 winning over 22.
      for (int i = 0; i < NUMERICS.length; i++) {
        if (NUMERICS[i] != 18) {
          PROMOTE[NUMERICS[i]][22] = 22;
          PROMOTE[22][NUMERICS[i]] = 22;
        }
      }
      // The remaining numeric pairs, with neither side 18 nor 22, get 17; PROMOTE[17][17] is one
      // example. The switches have no case for 17, so these pairs go to compare.
      for (int i = 0; i < NUMERICS.length; i++) {
        if (NUMERICS[i] == 18 || NUMERICS[i] == 22) {
          continue;
        }
        for (int j = 0; j < NUMERICS.length; j++) {
          if (NUMERICS[j] == 22 || NUMERICS[j] == 18) {
            continue;
          }
          PROMOTE[NUMERICS[i]][NUMERICS[j]] = 17;
          PROMOTE[NUMERICS[j]][NUMERICS[i]] = 17;
        }
      }
    } // static


    /**
     * Class descriptor shared by the MethodInfo constants below.
     */
    public static final ClassInfo  CLASS =
    	new ClassInfo(DynamicComparison.class);

    /**
     * Binds the name equal and the (TypedValue, TypedValue) parameter list so generated code can
     * call that overload. The list must stay in step with the method's signature.
     */
    public static final MethodInfo EQUAL =
      new MethodInfo(CLASS, "equal",
      	new Class[] {
	    TypedValue.class,
	    TypedValue.class
	  },
	  int.class);

    public static final MethodInfo LESS_THAN =
      new MethodInfo(CLASS, "lessThan",
      	new Class[] {
	    TypedValue.class,
	    TypedValue.class
	  },
	  int.class);

    public static final MethodInfo GREATER_THAN =
      new MethodInfo(CLASS, "greaterThan",
      	new Class[] {
      	  TypedValue.class,
      	  TypedValue.class
	  },
	  int.class);

    /**
     * Binds to the two-argument safeEqual overload.
     */
    public static final MethodInfo SAFE_EQUAL =
      new MethodInfo(CLASS, "safeEqual",
      	new Class[] {
      	  TypedValue.class,
      	  TypedValue.class
	  },
	  int.class);

    /**
     * Shares the name equal with EQUAL. The four-parameter list selects the collation-aware
     * overload instead.
     */
    public static final MethodInfo EQUAL_COLLATED =
      new MethodInfo(CLASS, "equal",
      	new Class[] {
	      QueryRuntime.class,
	      TypedValue.class,
	      TypedValue.class,
	      Collation.class
	  },
	  int.class);

    //
    // Value comparison operators
    //

    public static int equal (
            TypedValue one,
	    TypedValue two) throws TLException {

	// Uses DynamicContext.getInstance() as the runtime and passes no collation, so string pairs
	// fall back to Strings.compare.
	return equal(DynamicContext.getInstance(), one, two, null);
    } // equal(TypedValue, TypedValue)

    public static int equal (
            QueryRuntime runtime,
	    TypedValue one,
	    TypedValue two) throws TLException {

	return equal(runtime, one, two, null);
    } // equal(QueryRuntime, TypedValue, TypedValue)

    public static int equal (
            QueryRuntime runtime,
	    TypedValue one,
	    TypedValue two,
	    Collation collation) throws TLException {

        // Only 18 and 22 cells take the numeric shortcut, and both operands are cast to that type
        // before Numerics.equal. For example, an UNTYPED id paired with 22 reads 18, so both sides
        // compare as XSDouble.
        switch (PROMOTE[one.getTypeId()][two.getTypeId()]) {

        case 18:
            return Numerics.equal(
                    (XSDouble) promote(runtime, one, 18),
                    (XSDouble) promote(runtime, two, 18));
        case 22:
            return Numerics.equal(
                    (XSFloat) promote(runtime, one, 22),
                    (XSFloat) promote(runtime, two, 22));
        default:
            break;
        }

        // Cells holding 0 or 17 land here, with the collation passed through for string
        // comparisons.
        return compare(runtime, one, two, collation);
    } // equal(QueryRuntime, TypedValue, TypedValue, Collation)

    public static int safeEqual (
            TypedValue one,
	    TypedValue two) {

	try {
	    // Unlike the two-argument equal, this overload runs against
	    // DefaultSystemContext.getInstance(). Any TLException is swallowed and reported as -1, so
	    // the caller sees the same value for a failure and for a plain -1 result.
	    return equal(DefaultSystemContext.getInstance(), one, two);
	}
	catch (TLException e) {
	    // ignored
	    return -1;
	}

    } // safeEqual(TypedValue, TypedValue)

    public static int safeEqual (
            QueryRuntime runtime,
	    TypedValue one,
	    TypedValue two) {

	try {
	    return equal(runtime, one, two);
	}
  catch (TLException e) {
      // ignored
      return -1;
  }

    } // safeEqual(QueryRuntime, TypedValue, TypedValue)

    public static int safeEqual (
            QueryRuntime runtime,
	    TypedValue one,
	    TypedValue two,
	    Collation collation) throws TLException {

	// Unlike the other safeEqual overloads, this one rethrows errors whose code starts with
	// xq-static-. Only the remaining TLExceptions become -1.
	try {
	    return equal(runtime, one, two, collation);
	}
    catch (TLException e) {
        // consume only dynamic errors; static errors are rethrown
        if (e.getCode().startsWith("xq-static-")) throw e;
        return -1;
    }

    } // safeEqual(QueryRuntime, TypedValue, TypedValue, Collation)

    public static int lessThan (
            TypedValue one,
            TypedValue two) throws TLException {

        return lessThan(DynamicContext.getInstance(), one, two);
    } // lessThan(TypedValue, TypedValue)

    public static int lessThan (
            QueryRuntime runtime,
            TypedValue one,
            TypedValue two) throws TLException {

        // Uses the same table dispatch as equal, but with Numerics.lessThan.
        switch (PROMOTE[one.getTypeId()][two.getTypeId()]) {

        case 18:
            return Numerics.lessThan(
                    (XSDouble) promote(runtime, one, 18),
                    (XSDouble) promote(runtime, two, 18));
        case 22:
            return Numerics.lessThan(
                    (XSFloat) promote(runtime, one, 22),
                    (XSFloat) promote(runtime, two, 22));
        default:
            break;
        }

        // compare always gets a null collation from this method, so string ordering here uses
        // Strings.compare.
        return compare(runtime, one, two, null);
    } // lessThan(QueryRuntime, TypedValue, TypedValue)

    public static int greaterThan (
            TypedValue one,
            TypedValue two) throws TLException {

        return greaterThan(DynamicContext.getInstance(), one, two);
    } // greaterThan(TypedValue, TypedValue)

    public static int greaterThan (
            QueryRuntime runtime,
            TypedValue one,
            TypedValue two) throws TLException {

        // Mirrors lessThan, with Numerics.greaterThan and a null collation.
        switch (PROMOTE[one.getTypeId()][two.getTypeId()]) {

        case 18:
            return Numerics.greaterThan(
                    (XSDouble) promote(runtime, one, 18),
                    (XSDouble) promote(runtime, two, 18));
        case 22:
            return Numerics.greaterThan(
                    (XSFloat) promote(runtime, one, 22),
                    (XSFloat) promote(runtime, two, 22));
        default:
            break;
        }

        return compare(runtime, one, two, null);
    } // greaterThan(QueryRuntime, TypedValue, TypedValue)

    //
    // Protected methods
    //

    protected static int compare (
            QueryRuntime runtime,
	        TypedValue one,
	        TypedValue two,
	        Collation  collation) throws TLException {

        assert one != null : "DynamicComparison::compare(): left is null.";
        assert two != null : "DynamicComparison::compare(): right is null.";

        int oneType = one.getTypeId();
        int twoType = two.getTypeId();

        // 1. If one of the operands is untypedAtomic, cast that operand to the
        // data type of the other.
        boolean oneUntyped = AnalysisTools.isUntyped(oneType);
        boolean twoUntyped = AnalysisTools.isUntyped(twoType);
        // An untyped operand is cast only when it faces a typed one, into a fresh value of the
        // other's type; if both or neither are untyped, nothing is cast here. oneType and twoType
        // keep the original ids afterwards.
        if (oneUntyped && !twoUntyped) {
            TypedValue promoted = TypedValueFactory.typedValueFor(twoType);
            promoted.castFrom(runtime, one);
            one = promoted;
        }
        else if (twoUntyped && !oneUntyped) {
            TypedValue promoted = TypedValueFactory.typedValueFor(oneType);
            promoted.castFrom(runtime, two);
            two = promoted;
        }

        // The common ancestor is computed from the original ids, not from the cast value.
        int type =
            AnalysisTools.lowestCommonAncestor(oneType, twoType, runtime);

        // For a string-like ancestor, a supplied collation decides the order; otherwise
        // Strings.compare runs on the XSString casts.
        if (AnalysisTools.subClassOf(type, 48, runtime)) {
            assert !one.isEmpty() && !two.isEmpty() : "Empty comparisons are out of scope and should be handled by the caller.";
            return (collation != null)
                   ? collation.compare(one, two)
                   : Strings.compare((XSString) one, (XSString) two);
        }

        // The ancestor checks run in this fixed order, and the first match picks both the cast and
        // the Dates.compare overload. Reordering them can change which overload handles a pair.
        if (AnalysisTools.subClassOf(type, 15, runtime)) {
            return Dates.compare((XSDateTime) one, (XSDateTime) two);
        }

        if (AnalysisTools.subClassOf(type, 14, runtime)) {
            return Dates.compare((XSDate) one, (XSDate) two);
        }

        if (AnalysisTools.subClassOf(type, 49, runtime)) {
            return Dates.compare((XSTime) one, (XSTime) two);
        }

        if (AnalysisTools.subClassOf(type, 16, runtime)) {
            return Dates.compare((XSDayTimeDuration) one,
                                 (XSDayTimeDuration) two);
        }

        if (AnalysisTools.subClassOf(type, 55, runtime)) {
            return Dates.compare((XSYearMonthDuration) one,
                                 (XSYearMonthDuration) two);
        }

        if (AnalysisTools.subClassOf(type, 19, runtime)) {
            return Dates.compare((XSDuration) one, (XSDuration) two);
        }

        if (AnalysisTools.subClassOf(type, 12, runtime)) {
          // Booleans order false before true. true against false gives 1, false against true gives
          // -1, and equal values give 0.
          boolean oneValue = ((XSBoolean) one).getBooleanValue();
          return (oneValue == ((XSBoolean) two).getBooleanValue()) ? 0 :
            oneValue ? 1 : -1;
        }

        // Both flags still describe the original types, so this branch is reached only when both
        // operands were untyped and neither was cast above.
        if (oneUntyped && twoUntyped) {
            return one.compare(two);
        }

        // 2. If one of the operands is untypedAtomic and the other is of any
        // other primitive type (including xs:string), then the reconciling
        // rules for untyped atomic are applied.
        if (oneUntyped) {
            // A one-sided untyped pair that got past the ancestor checks is cast to the other
            // operand's id with promote, then compared through TypedValue.compare.
            return promote(runtime, one, two.getTypeId()).compare(two);
        }
        else if (twoUntyped) {
            return one.compare(promote(runtime, two, one.getTypeId()));
        }

        // Reached only when both original ids are numeric and no earlier ancestor check matched.
        if (AnalysisTools.isNumeric(oneType, runtime) &&
                AnalysisTools.isNumeric(twoType, runtime)) {
            return Numerics.compare((XSNumeric) one, (XSNumeric)two);
        }

        // The g-types are matched through the common ancestor, each with its own Dates.compare
        // overload.
        if (AnalysisTools.subClassOf(type, 23, runtime)) {
            return Dates.compare((XSGDay) one, (XSGDay) two);
        }

        if (AnalysisTools.subClassOf(type, 25, runtime)) {
            return Dates.compare((XSGMonthDay) one, (XSGMonthDay) two);
        }

        if (AnalysisTools.subClassOf(type, 24, runtime)) {
            return Dates.compare((XSGMonth) one, (XSGMonth) two);
        }

        if (AnalysisTools.subClassOf(type, 26, runtime)) {
            return Dates.compare((XSGYear) one, (XSGYear) two);
        }

        if (AnalysisTools.subClassOf(type, 27, runtime)) {
            return Dates.compare((XSGYearMonth) one, (XSGYearMonth) two);
        }

        // XQuery is not a complete type hierarchy system, so for some data
        // types that are in a hierarchy in XML Schema we have to emulate it
        if ((AnalysisTools.conformDataType(oneType, 44, runtime) &&
                    AnalysisTools.conformDataType(twoType, 44, runtime)) ||
                (AnalysisTools.conformDataType(oneType, 28, runtime) &&
                AnalysisTools.conformDataType(twoType, 28, runtime)) ||
                (AnalysisTools.conformDataType(oneType, 11, runtime) &&
                AnalysisTools.conformDataType(twoType, 11, runtime)) ||
                (AnalysisTools.conformDataType(oneType, 46, runtime) &&
                AnalysisTools.conformDataType(twoType, 46, runtime)) ||
                (AnalysisTools.conformDataType(oneType, 10, runtime) &&
                AnalysisTools.conformDataType(twoType, 10, runtime))) {
            // Both sides must conform to the same one of the five listed ids. Conforming to two
            // different ones does not qualify.
            return one.compare(two);
        }

        // Outside the Nov2003 specification, an exact id 10 against a subclass of 48, in either
        // order, uses Strings.compare. Under Nov2003 such pairs fall through to the type error.
        if (!XQueryVersion.isSpecification(runtime, "Nov2003")) {
            // type 10 compared with a string subtype uses string comparison
            if (oneType == 10 &&
                    AnalysisTools.subClassOf(twoType, 48, runtime)) {
                return Strings.compare(one, two);
            }
            if (twoType == 10 &&
                    AnalysisTools.subClassOf(oneType, 48, runtime)) {
                return Strings.compare(one, two);
            }
        }

        // 3. Otherwise, a type error is raised
        runtime.error(TypeException.comparisonTypeError(one.toString(),
                                                        DataTypes.NAMES[one.getTypeId()].toString(),
                                                        two.toString(),
                                                        DataTypes.NAMES[two.getTypeId()].toString(),
                                                        "comparison"));

        // Reached only if runtime.error returns instead of throwing, and 0 is then the result.
        return 0;
    } // compare(QueryRuntime, TypedValue, TypedValue, Collation)

    protected static TypedValue promote (
            QueryRuntime runtime,
	    TypedValue value,
	    int type)throws TLException {

	// Builds a new value of the target id through TypedValueFactory and fills it by castFrom; any
	// TLException from castFrom propagates to the caller.
	TypedValue promoted = TypedValueFactory.typedValueFor(type);
	promoted.castFrom(runtime, value);
	return promoted;
    } // promote(QueryRuntime, TypedValue, int)

} // class DynamicComparison
