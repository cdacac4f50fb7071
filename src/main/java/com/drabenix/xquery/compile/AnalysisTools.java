/*
 * Static type-analysis helpers for the XQuery compiler: occurrence and dynamic-check decisions on
 * SequenceType values, tests on integer data-type codes, a common-ancestor search over schema
 * components, and a group of type queries that pick one of two version-specific helper classes by
 * the specification that the runtime or static context reports. conformDataType and isNumeric
 * build on subClassOf, so their answers also depend on that specification.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;

public class AnalysisTools
implements DataTypes {

  /* --- [ Static methods ] --- */

  /**
   * <p>Decides by the occurrence indicator of <code>explicitType</code>
   *   whether values of <code>actualType</code> need an occurrence check.</p>
   */
  public static boolean occurrenceRequiresCheck (SequenceType actualType, SequenceType explicitType) {
    assert (actualType != null) :
      "FunctionDefinition::occurrenceRequiresCheck(): actualType is null.";
    assert (explicitType != null) :
      "FunctionDefinition::occurrenceRequiresCheck(): explicitType is null.";

    // Each listed indicator of the explicit type decides differently: the first requires the
    // actual indicator to be identical, the next two defer to mayBeMultiple and isOptional of the
    // actual type, one never requires a check, and any other indicator always does.
    switch (explicitType.getOccurrenceIndicator()) {
      case -4:
        return (actualType.getOccurrenceIndicator() != -4);
      case -3:
        return actualType.mayBeMultiple();
      case -2:
        return actualType.isOptional();
      case -1:
        return false;
      default:
        return true;
    }
  }

  public static boolean isDynamicCheckRequired (SequenceType sourceType, SequenceType matchType) {
    assert (sourceType != null) :
      "AnalysisTools::isDynamicCheckRequird(): sourceType is null.";
    assert (matchType != null) :
      "AnalysisTools::isDynamicCheckRequired(): matchType is null.";

    boolean result = false;

    // Only a source with basic type code 1 can need a dynamic check, and then only when the match
    // item type has a type component whose class id is 3; every other case yields false.
    if (sourceType.getBasicType() == 1) {
      SchemaComponent typeComponent = matchType.getItemType().getTypeComponent();
      result = ((typeComponent != null) && (typeComponent.getClassId() == 3));
    }

    return result;
  }


  /**
   * <p>Returns <code>true</code> if the parameter is an untyped data type,
   *   <code>false</code> otherwise.</p>
   */
  public static boolean isUntyped(int dataType) {
    return (
      (dataType == 4) ||
      (dataType == 2) ||
      (dataType == 1) ||
      (dataType == 3) ||
      (dataType == 5)
    );
  }

  /**
   * <p>Returns <code>true</code> if the parameter is a complex data type,
   *   <code>false</code> otherwise.</p>
   */
  public static boolean isComplexDataType (int dataType) {
    // Both codes accepted here are also accepted by isUntyped.
    return (
      (dataType == 1) ||
      (dataType == 5)
    );
  }

  /**
   * <p>The common base type of <code>baseA</code> and
   *   <code>baseB</code>.</p>
   */
  public static SchemaComponent lowestCommonAncestor(SchemaComponent baseA, SchemaComponent baseB) {
    // Climbs both base chains one step at a time in lockstep, and returns XS_ANY_TYPE as soon as
    // either chain ends without a match or if either argument is null. Example: with A and B both
    // derived directly from C, the first round finds neither derived from the other, and the
    // second round compares C with C and returns C.
    while((baseA != null) && (baseB != null)) {
      // Both components are tested before either is replaced by its base.
      if((baseA == baseB) || baseB.isDerivedFrom(baseA)) {
        return baseA;
      } else if(baseA.isDerivedFrom(baseB)) {
        return baseB;
      }
      baseA = baseA.getBase();
      baseB = baseB.getBase();
    }

    return BasicTypes.XS_ANY_TYPE;
  }

  public static SequenceType atomicSequenceType (int atomicCodeBT) {
    // Code 2 is replaced by code 4 before the base atomic type is looked up; the result always
    // carries occurrence indicator -4.
    if (atomicCodeBT == 2) {
      atomicCodeBT = 4;
    }

    return new SequenceType(BaseAtomicType.getBaseAtomicType(atomicCodeBT), -4);
  }

  /* --- [ Static methods that delegate to version-specific cousins ] --- */

  public static boolean conformDataType (int dataTypeA, int dataTypeB, QueryRuntime runtime) {
    // Code 4 conforms to any type except code 44; otherwise the answer comes from subClassOf under
    // the runtime's specification.
    return (dataTypeA == 4 && dataTypeB != 44) || subClassOf(dataTypeA, dataTypeB, runtime);
  }

  public static boolean isNumeric (int dataType, QueryRuntime runtime) {
    // A type counts as numeric if it conforms to code 17 or is code 18 or code 22 itself.
    return (conformDataType(dataType, 17, runtime) || (dataType == 18) || (dataType == 22));
  }

  public static int lowestCommonNodeAncestor(int basetypeA, int basetypeB, QueryRuntime runtime) {
    // Same dispatch as lowestCommonAncestor(int, int, QueryRuntime) below; both reach the
    // version-specific lowestCommonAncestor.
    if (XQueryVersion.isSpecification(runtime, "Nov2003")) {
      return AnalysisToolsNov2003.lowestCommonAncestor(basetypeA, basetypeB);
    } else {
      return AnalysisToolsNov2005.lowestCommonAncestor(basetypeA, basetypeB);
    }
  }

  public static int lowestCommonAncestor(int a, int b, QueryRuntime runtime) {
    if (XQueryVersion.isSpecification(runtime, "Nov2003")) {
      return AnalysisToolsNov2003.lowestCommonAncestor(a, b);
    } else {
      return AnalysisToolsNov2005.lowestCommonAncestor(a, b);
    }
  }

  /**
   * This and each other delegate test only for the older specification, so any other specification
   * reported falls to the newer helper class.
   */
  public static boolean subClassOf(int subBasetype, int superBasetype, QueryRuntime runtime) {
    if (XQueryVersion.isSpecification(runtime, "Nov2003")) {
      return AnalysisToolsNov2003.subClassOf(subBasetype, superBasetype);
    } else {
      return AnalysisToolsNov2005.subClassOf(subBasetype, superBasetype);
    }
  }

  public static boolean castable(int basetypeToCast, int targetType, QueryRuntime runtime) {
    if (XQueryVersion.isSpecification(runtime, "Nov2003")) {
      return AnalysisToolsNov2003.castable(basetypeToCast, targetType);
    } else {
      return AnalysisToolsNov2005.castable(basetypeToCast, targetType);
    }
  }

  public static boolean mayBeCastable(int basetypeToCast, int targetType, QueryRuntime runtime) {
    if (XQueryVersion.isSpecification(runtime, "Nov2003")) {
      return AnalysisToolsNov2003.mayBeCastable(basetypeToCast, targetType);
    } else {
      return AnalysisToolsNov2005.mayBeCastable(basetypeToCast, targetType);
    }
  }

  public static boolean notCastable(int basetypeToCast, int targetType, QueryRuntime runtime) {
    if (XQueryVersion.isSpecification(runtime, "Nov2003")) {
      return AnalysisToolsNov2003.notCastable(basetypeToCast, targetType);
    } else {
      return AnalysisToolsNov2005.notCastable(basetypeToCast, targetType);
    }
  }

  public static QName qNameFromType(int basetype, QueryRuntime runtime) {
    if (XQueryVersion.isSpecification(runtime, "Nov2003")) {
      return AnalysisToolsNov2003.qNameFromType(basetype);
    } else {
      return AnalysisToolsNov2005.qNameFromType(basetype);
    }
  }

  public static int typeFromQName(StaticContext context, QName qName) throws TLException {
    // Unlike the other delegates, this one reads the specification from the static context rather
    // than a runtime, and passes on any TLException from the version-specific lookup.
    if (XQueryVersion.isSpecification(context, "Nov2003")) {
      return AnalysisToolsNov2003.typeFromQName(context, qName);
    } else {
      return AnalysisToolsNov2005.typeFromQName(context, qName);
    }
  }

  public static boolean isOrdered(int resultType, QueryRuntime runtime) {
    if (XQueryVersion.isSpecification(runtime, "Nov2003")) {
      return AnalysisToolsNov2003.isOrdered(resultType);
    } else {
      return AnalysisToolsNov2005.isOrdered(resultType);
    }
  }

}
