package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.AbstractParsedType;
import com.drabenix.xml.types.AbstractQualifiedType;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSList;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.error.TypeException;

import java.util.HashMap;
import java.util.Map;

public class AnalysisToolsNov2005
  implements DataTypes
{
  private static final byte CAST_MASK = 1;
  private static final byte MAYBE_CAST_MASK = 2;
  private static final byte DERIVED_MASK = 4;
  /**
   * Relation bits per pair of type ids, indexed [from][to]: CAST_MASK for a cast that always
   * succeeds, MAYBE_CAST_MASK for one that depends on the value, DERIVED_MASK when the row type
   * derives from the column type. Both dimensions are NAMES.length, so every lookup takes ids in
   * 0..NAMES.length-1.
   */
  private static final byte[][] CLASS_RELATIONS =
    new byte[NAMES.length][NAMES.length];
  /**
   * Symmetric table filled from the runtime value classes; both [a][b] and [b][a] are written for
   * every pair.
   */
  private static final int[][] LOWEST_COMMON_ANCESTORS;
  private static final BitVector ORDERED;
  private static final QName[] TYPEID_TO_QNAME;
  private static final Map<QName, int[]> QNAME_TO_TYPEID;
  /**
   * Symmetric table over node type ids, filled in the static block.
   */
  private static final byte[][] LOWEST_COMMON_NODE_ANCESTORS;

  /**
   * Numeric means derived from 17, or exactly 18 or 22; those two are checked by id because they
   * are not subclasses of 17 in CLASS_RELATIONS.
   */
  public static boolean isNumeric(int typeId)
  {
    return
      (conformDataType(typeId, 17))
      || (typeId == 18)
      || (typeId == 22);
  }

  /**
   * Find the lowest common ancestor of the node types A and B.
   *
   * @param A a node type id
   * @param B a node type id
   * @return the node type id of the common ancestor
   */
  public static int lowestCommonNodeAncestor(int A, int B)
  {
    // No range check: ids outside NodeTypes.NAMES throw ArrayIndexOutOfBoundsException.
    return LOWEST_COMMON_NODE_ANCESTORS[A][B];
  }

  /**
   * Find the lowest common ancestor of A and B, if the supplied type
   * identifiers do refer to valid data types. Not entirely accurate
   * since we use wrapping object types in the runtime hierarchy which
   * are not the same as the real XML schema type hierarchy.
   *
   * @param A a type id
   * @param B a type id
   * @return a type id
   */
  public static int lowestCommonAncestor(int A, int B)
  {
    // Cells for ids whose NAMES entry is null were never filled and read as 0.
    return LOWEST_COMMON_ANCESTORS[A][B];
  }

  /**
   * True, if
   * <ul>
   * <li> A is a real sub class of B or </li>
   * <li> A is the type id 4 and B is not the type id 44. </li>
   * </ul>
   * False, otherwise.
   *
   * @param A a type id
   * @param B a type id
   * @return A conform to B or not A conform to B
   */
  public static boolean conformDataType(int A, int B)
  {
    // Type 4 conforms to every type except 44, even where no DERIVED bit is set.
    return ((A == 4) && (B != 44)) ||
      subClassOf(A, B);
  }

  /**
   * Test, if <b>A</b> is a real sub class of <b>B</b>. This is <b>not</b>
   * just the opposite of testing, if <b>B</b> is a super class of <b>A</b>.
   * <br>
   * It is possible A == B or A != B, but we do not test this in any way!
   *
   * @param A a type id
   * @param B a type id
   * @return if A is a sub class of B
   */
  public static boolean subClassOf(int A, int B)
  {
    // Only the DERIVED bit is read, so A == B is true for every row built with
    // initializeClassRelationsRow, which sets the diagonal.
    return (CLASS_RELATIONS[A][B] & DERIVED_MASK) != 0;
  }

  /**
   * A can be cast to B (if A represents a value).
   *
   * @param A a type id
   * @param B a type id
   * @return true, if cast possible
   */
  public static boolean castable(int A, int B)
  {
    return (CLASS_RELATIONS[A][B] & CAST_MASK) != 0;
  }

  /**
   * A can maybe be cast to B (if A represents a value).
   *
   * @param A a type id
   * @param B a type id
   * @return true, if maybe cast possible
   */
  public static boolean mayBeCastable(int A, int B)
  {
    return (CLASS_RELATIONS[A][B] & MAYBE_CAST_MASK) != 0;
  }
  
  /**
   * A cannot be cast to B (if A represents a value).
   *
   * @param A a type id
   * @param B a type id
   * @return true, if cast impossible
   */
  public static boolean notCastable(int A, int B)
  {
    // True only when neither the certain nor the maybe bit is set; a pair with only DERIVED set
    // still counts as not castable.
    return (CLASS_RELATIONS[A][B] &
    (CAST_MASK | MAYBE_CAST_MASK)) == 0;
  }

  /**
   * Return QName for the typename defined in the supplied type identifier.
   *
   * @param typeId a type id which has a type name
   * @return the QName for the typename
   */
  public static QName qNameFromType(int typeId)
  {
    // Ids 0 and ids with a null NAMES entry have no QName; with assertions off the call returns
    // null.
    assert TYPEID_TO_QNAME[typeId] != null :
      "AnalysisTools::qNameFromType: No QName found for type <" +
      typeId + ">";
    return TYPEID_TO_QNAME[typeId];
  }

  /**
   * Return the type identifier for the supplied type name.
   *
   * @param context a valid (static) context handler
   * @param typeName non-null, lexical type name
   * @return a valid type identifier, in the case of an unknown type 4
   * @throws TLException if the context raises the error for an unknown type
   */
  public static int typeFromQName(StaticContext context, QName typeName)
  throws TLException
  {
    // Both the prefixed name and the bare local name are keys, so a name with no namespace still
    // resolves.
    int[] types = QNAME_TO_TYPEID.get(typeName);
    if (types == null)
    {
      // The context decides whether this throws; if it returns, the caller gets 4 as a fallback
      // type.
      context.error(TypeException.unknownType(typeName.toString()));
      return 4;
    }
    // Arrays are shared between the qualified key and the unqualified key and always hold a single
    // id.
    return types[0];
  }

  /**
   * True, if the supplied type id represents an ordered data type.
   *
   * @param typeId a valid type id
   */
  public static boolean isOrdered(final int typeId)
  {
    return ORDERED.test(typeId);
  }

  /**
   * Copies every ancestor bit of parent into derived, making derivation transitive. The parent row
   * must already be complete, so parents are initialized before their children.
   */
  private static void initializeClassRelationsDerived(int derived, int parent)
  {
    for (int i = 0; i < NAMES.length; i++)
    {
      if ((CLASS_RELATIONS[parent][i] & DERIVED_MASK) != 0)
        CLASS_RELATIONS[derived][i] |= DERIVED_MASK;
    }
    CLASS_RELATIONS[derived][parent] |= DERIVED_MASK;
  }

  /**
   * Sets the certain-cast bits, inherits the parent's ancestors, then marks derived as castable to
   * and derived from itself.
   */
  private static void initializeClassRelationsRow(int derived,
    byte[] castables, int parent)
  {
    for (int i = 0; i < castables.length; i++)
      CLASS_RELATIONS[derived][castables[i]] |= CAST_MASK;
    initializeClassRelationsDerived(derived, parent);
    CLASS_RELATIONS[derived][derived] |= CAST_MASK | DERIVED_MASK;
  }

  /**
   * Each maybe target must not already be a certain cast, so the two bits stay exclusive. Call
   * this after the row's castables are set, or the assertion cannot see the conflict.
   */
  private static void initializeClassRelationsMaybes(int derived, int[] maybes)
  {
    for (int i = 0; i < maybes.length; i++)
    {
      int maybe = maybes[i];
      // A duplicate entry such as the repeated 10 in the lists below only sets the same bit again
      // and is harmless.
      assert (CLASS_RELATIONS[derived][maybe] & CAST_MASK) == 0;
      CLASS_RELATIONS[derived][maybe] |= MAYBE_CAST_MASK;
    }
  }

  /**
   * Order matters: every row is built after its parent row, because
   * initializeClassRelationsDerived reads the parent's bits as they stand at that moment.
   */
  private static void initializeClassRelations()
  {
    //sets the cast, maybe cast and derivation bits for the type ids
    int[] stringMaybeCasts = new int[]
      {22, 18, 11, 28};
    byte[] baseCastables = new byte[]
      {1, 2, 3, 4};
    int[] atomicMaybeCasts = new int[]
      {22, 18, 17, 33, 42, 38, 35, 32, 47, 13, 41, 53, 52, 54, 51, 45, 19,
       55, 16, 15, 49, 14, 27, 26, 25, 23, 24, 12, 11, 28, 10, 46};
    byte[] integerCastables = new byte[]
      {1, 2, 3, 4, 48, 43, 50, 39, 22, 18, 12};
    int[] numericMaybeCasts = new int[]
      {17, 33, 42, 38, 35, 32, 47, 13, 41, 53, 52, 54, 51, 45};
    int[] signedIntegerTypes = new int[]
      {35, 32, 47, 13};
    int[] unsignedIntegerTypes = new int[]
      {41, 53, 52, 54, 51};
    byte[] atomicCastables = new byte[]
      {1, 2, 3, 4, 48};

    //-------------------------------------------------------------------------
    initializeClassRelationsRow(1, new byte[0], 0);
    initializeClassRelationsMaybes(1, new int[] 
      { 2, 3, 4, 5, 10, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
        23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39,
        40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56,
        57, 58
      });
    
    initializeClassRelationsRow(5, new byte[] {1}, 1);

    initializeClassRelationsRow(2, new byte[] {1, 48}, 1);
    initializeClassRelationsMaybes(2, new int[] 
      { 3, 4, 5, 10, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
        24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40,
        41, 42, 43, 44, 45, 46, 47, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58
      });
    
    initializeClassRelationsRow(3, new byte[] {1, 2, 48}, 2);
    initializeClassRelationsMaybes(3, new int[] 
      { 4, 5, 10, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
        25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41,
        42, 43, 44, 45, 46, 47, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58
      });

    initializeClassRelationsRow(4, new byte[] {1, 2, 3, 48}, 3);
    initializeClassRelationsMaybes(4, new int[] 
      { 22, 18, 17, 33, 42, 38, 35, 32, 47, 13, 41, 53, 52, 54, 51, 45, 19,
        55, 16, 15, 49, 14, 27, 26, 25, 23, 24, 12, 11, 28, 10
      });

    initializeClassRelationsRow(48, new byte[] {1, 2, 3, 4, 48, 44}, 3);
    initializeClassRelationsMaybes(48, atomicMaybeCasts);

    initializeClassRelationsRow(43, baseCastables, 48);
    initializeClassRelationsMaybes(43, atomicMaybeCasts);

    initializeClassRelationsRow(50, baseCastables, 43);
    initializeClassRelationsMaybes(50, atomicMaybeCasts);

    initializeClassRelationsRow(34, baseCastables, 50);
    initializeClassRelationsMaybes(34, stringMaybeCasts);

    initializeClassRelationsRow(36, baseCastables, 50);
    initializeClassRelationsMaybes(36, stringMaybeCasts);

    initializeClassRelationsRow(39, baseCastables, 50);

    initializeClassRelationsRow(37, baseCastables, 36);
    initializeClassRelationsMaybes(37, stringMaybeCasts);

    initializeClassRelationsRow(29, baseCastables, 37);
    initializeClassRelationsMaybes(29, stringMaybeCasts);

    initializeClassRelationsRow(30, baseCastables, 37);
    initializeClassRelationsMaybes(30, stringMaybeCasts);

    // Types 31, 20, 39 and 40 only get maybe bits or a partial row here, so calls like subClassOf
    // depend on what earlier calls set for them.
    initializeClassRelationsMaybes(31, stringMaybeCasts);

    initializeClassRelationsRow(21, baseCastables, 37);
    initializeClassRelationsMaybes(21, stringMaybeCasts);

    initializeClassRelationsMaybes(20, stringMaybeCasts);

    initializeClassRelationsRow(58, baseCastables, 48);

    initializeClassRelationsRow(57, baseCastables, 58);

    initializeClassRelationsRow(22, new byte[] 
      {1, 2, 3, 4, 48, 43, 50, 39, 22, 18, 12}
      , 3);
    initializeClassRelationsMaybes(22, numericMaybeCasts);

    initializeClassRelationsRow(18, new byte[] 
      {1, 2, 3, 4, 48, 43, 50, 39, 22, 18, 12}
      , 3);
    initializeClassRelationsMaybes(18, numericMaybeCasts);

    initializeClassRelationsRow(17, new byte[] 
      {1, 2, 3, 4, 48, 43, 50, 39, 22, 18, 33, 12}
      , 3);

    initializeClassRelationsRow(33, new byte[] 
      {1, 2, 3, 4, 48, 43, 50, 39, 22, 18, 33, 12}
      , 17);

    initializeClassRelationsRow(42, integerCastables, 33);
    initializeClassRelationsMaybes(42, signedIntegerTypes);
    initializeClassRelationsMaybes(42, unsignedIntegerTypes);

    initializeClassRelationsRow(38, integerCastables, 42);
    initializeClassRelationsMaybes(38, signedIntegerTypes);

    initializeClassRelationsRow(35, integerCastables, 33);
    // Casts from 35 to these narrower types depend on the value, so they take the maybe bit
    // without going through the assertion in initializeClassRelationsMaybes.
    CLASS_RELATIONS[35][41] |= MAYBE_CAST_MASK;
    CLASS_RELATIONS[35][38] |= MAYBE_CAST_MASK;
    CLASS_RELATIONS[35][53] |= MAYBE_CAST_MASK;
    CLASS_RELATIONS[35][45] |= MAYBE_CAST_MASK;
    CLASS_RELATIONS[35][52] |= MAYBE_CAST_MASK;

    initializeClassRelationsRow(32, integerCastables, 35);
    CLASS_RELATIONS[32][52] |= MAYBE_CAST_MASK;

    initializeClassRelationsRow(47, integerCastables, 32);
    CLASS_RELATIONS[47][54] |= MAYBE_CAST_MASK;

    initializeClassRelationsRow(13, integerCastables, 47);
    CLASS_RELATIONS[13][51] |= MAYBE_CAST_MASK;

    initializeClassRelationsRow(41, integerCastables, 33);
    initializeClassRelationsMaybes(41, signedIntegerTypes);
    initializeClassRelationsMaybes(41, new int[] {42});

    initializeClassRelationsRow(45, integerCastables, 41);
    initializeClassRelationsMaybes(45, signedIntegerTypes);

    initializeClassRelationsRow(53, integerCastables, 41);
    initializeClassRelationsMaybes(53, signedIntegerTypes);
    initializeClassRelationsMaybes(53, new int[] {42});

    initializeClassRelationsRow(52, integerCastables, 53);
    initializeClassRelationsMaybes(52, signedIntegerTypes);
    initializeClassRelationsMaybes(52, new int[] {42});

    initializeClassRelationsRow(54, integerCastables, 52);
    initializeClassRelationsMaybes(54, signedIntegerTypes);
    initializeClassRelationsMaybes(54, new int[] {42});

    initializeClassRelationsRow(51, integerCastables, 54);
    initializeClassRelationsMaybes(51, signedIntegerTypes);
    initializeClassRelationsMaybes(51, new int[] {42});

    initializeClassRelationsRow(19, new byte[] 
      {1, 2, 3, 4, 48, 55, 16}, 3);

    initializeClassRelationsRow(55, new byte[] 
      {1, 2, 3, 4, 48, 19, 16}, 19);

    initializeClassRelationsRow(16, new byte[] 
      {1, 2, 3, 4, 48, 19, 55}, 19);

    initializeClassRelationsRow(15, new byte[] 
      {1, 2, 3, 48, 4, 49, 14, 27, 26, 25, 23, 24}, 3);

    initializeClassRelationsRow(49, new byte[] 
      {1, 2, 3, 4, 48}, 3);

    initializeClassRelationsRow(14, new byte[] 
      {1, 2, 3, 4, 48, 15, 27, 26, 25, 23, 24}, 3);

    initializeClassRelationsRow(27, atomicCastables, 3);
    initializeClassRelationsRow(26, atomicCastables, 3);
    initializeClassRelationsRow(25, atomicCastables, 3);
    initializeClassRelationsRow(23, atomicCastables, 3);
    initializeClassRelationsRow(24, atomicCastables, 3);

    initializeClassRelationsRow(12, new byte[] 
      {1, 2, 3, 4, 48, 22, 18, 17, 33, 42, 35, 32, 47, 13, 41, 53, 52, 54,
       51, 45}, 3);

    initializeClassRelationsRow(11, new byte[] 
      {1, 2, 3, 4, 48, 28}, 3);
    initializeClassRelationsMaybes(11, new int[] {12});

    initializeClassRelationsRow(28, new byte[] 
      {1, 2, 3, 4, 48, 11}, 3);
    initializeClassRelationsMaybes(28, numericMaybeCasts);
    initializeClassRelationsMaybes(28, new int[] {22, 18, 12});

    initializeClassRelationsRow(10, new byte[] 
      {1, 2, 3, 4, 48}, 3);

    initializeClassRelationsRow(46, atomicCastables, 3);

    initializeClassRelationsRow(44, new byte[] {4, 48}, 3);
    initializeClassRelationsMaybes(44, new int[] {46});

    initializeClassRelationsMaybes(39, atomicMaybeCasts);
    initializeClassRelationsMaybes(40, atomicMaybeCasts);

    // Runs after all rows exist so conformDataType sees full ancestry. Inside each family a
    // subtype always casts up to its ancestor, and an ancestor casts down only maybe.
    initializeDerivedTypes(new int[]
      {48, 43, 50, 34, 36, 37, 29, 30, 21, 39, 58, 57});
    initializeDerivedTypes(new int[]
      {17, 33, 42, 38, 35, 32, 47, 13, 41, 53, 52, 54, 51, 45});
  }

  private static void initializeDerivedTypes(int[] body)
  {
    for (int i = 0; i < body.length; i++)
    {
      int thisType = body[i];
      for (int j = 0; j < body.length; j++)
      {
        int otherType = body[j];
        if (otherType != thisType)
        {
          if (conformDataType(otherType, thisType))
          {
            // Do not add the maybe bit where a certain cast is already recorded, so the two bits
            // never appear together.
            if ((CLASS_RELATIONS[thisType][otherType] & CAST_MASK) == 0)
              CLASS_RELATIONS[thisType][otherType] |= MAYBE_CAST_MASK;
            CLASS_RELATIONS[otherType][thisType] |= CAST_MASK;
            assert (CLASS_RELATIONS[otherType][thisType] & MAYBE_CAST_MASK) == 0;
          } //if the other type is derived from the type we are testing
        } //if not the same type
      } //over all other data types
    } //for all data types of interest
  } //initializeDerivedTypes()

  /**
   * Works from the Java classes of runtime values, so the result follows the wrapper class
   * hierarchy rather than the schema hierarchy. Only the lower triangle is walked and mirrored to
   * the upper one.
   */
  private static void initializeLowestCommonAncestors()
  {
    //-------------------------------------------------------------------------
    TypedValue[] types = new TypedValue[NAMES.length];
    // Id 0 is skipped, so row and column 0 get values only when 0 is chosen as a result, for
    // example for lists.
    for (int i = 1; i < types.length; i++)
    {
      if (NAMES[i] != null)
        types[i] = TypedValueFactory.typedValueFor(i);
    }

    //calculate least types for the data types
    for (int thisType = 0; thisType < types.length; thisType++)
    {
      TypedValue typedThis = types[thisType];
      if (typedThis != null)
      {
        // Every row starts with 1 in column 1; the inner loop overwrites that cell whenever column
        // 1 holds a value.
        LOWEST_COMMON_ANCESTORS[thisType][1] = 1;
        Class thisClass = null;
        Class otherClass = null;
        for (int otherType = 0; otherType <= thisType; otherType++)
        {
          TypedValue typedOther = types[otherType];
          if (typedOther != null)
          {
            // Type 4 conforms to everything, so its ancestor with any other type is the other
            // type.
            if (thisType == otherType)
              LOWEST_COMMON_ANCESTORS[thisType][otherType] = thisType;
            else if (thisType == 4)
            {
              LOWEST_COMMON_ANCESTORS[thisType][otherType] = otherType;
              LOWEST_COMMON_ANCESTORS[otherType][thisType] = otherType;
            }
            else if (otherType == 4)
            {
              LOWEST_COMMON_ANCESTORS[thisType][otherType] = thisType;
              LOWEST_COMMON_ANCESTORS[otherType][thisType] = thisType;
            }
            else
            {
              //at the moment, we use wrapping object types;
              //AbstractParsedType and AbstractQualifiedType are skipped

              //the only way is walking up the hierarchy for both!
              //e.g. in the case of xs:dayTimeDuration and xs:yearMonthDuration
              //--> xdt:duration as their common super data type

              //retrieve the class for the supplied type
              thisClass = typedThis.getClass();
              otherClass = typedOther.getClass();

              //find common class
              while (
                (thisClass == AbstractParsedType.class) ||
                (thisClass == AbstractQualifiedType.class) ||
                (!thisClass.isAssignableFrom(otherClass)) )
                thisClass = thisClass.getSuperclass();

              // Linear search for the id whose value class is exactly the common class found
              // above; the first match wins.
              int j = 0;
              while (
                (j < types.length) &&
                //something is not a parsed type, but extends it
                ((types[j] == null) || (types[j].getClass() != thisClass)) )
                j++;

              // No id owns the common class. A list gives 0, otherwise the pair is numeric and
              // widens to 18 when either side is XSDouble, or to 22 when either side is XSFloat.
              if (j == types.length)
              {
                //the general list class has no type id of its own
                if (thisClass == XSList.class)
                  j = 0;
                else
                {
                  //get the class of numeric type instead of thisType
                  Class thisNumberClass = typedThis.getClass();
                  if ((thisNumberClass == XSDouble.class) || (otherClass == XSDouble.class))
                    j = 18;
                  else
                  {
                    assert
                      (thisNumberClass == XSFloat.class) || (otherClass == XSFloat.class);
                    j = 22;
                  }
                }
              }
              LOWEST_COMMON_ANCESTORS[thisType][otherType] = j;
              LOWEST_COMMON_ANCESTORS[otherType][thisType] = j;
            } //for all other types
          } //if the other type has a value
        } //over all other types
      } //if this type has a value
    } //for all types -- smaller equal than this type
  }

  static
  {
    //setup the initial conform data type relationships
    initializeClassRelations();

    //calculate lowest common ancestors
    LOWEST_COMMON_ANCESTORS = new int[NAMES.length][NAMES.length];
    initializeLowestCommonAncestors();

    ORDERED = new BitVector(NAMES.length);
    for (int i = 1; i < NAMES.length; i++)
    {
      // Ordered: every numeric type and every type conforming to 48, plus the explicitly listed
      // ids below.
      if ((isNumeric(i)) || conformDataType(i, 48))
        ORDERED.set(i);
    }
    ORDERED.set(10);
    ORDERED.set(12);
    ORDERED.set(14);
    ORDERED.set(49);
    ORDERED.set(15);
    ORDERED.set(55);
    ORDERED.set(16);

    //setup the name to type id mapping
    TYPEID_TO_QNAME = new QName[NAMES.length];
    for (int i = 1; i < NAMES.length; i++)
    {
      CharArrayReference typeName = NAMES[i];
      // The i == 0 test never matches because the loop starts at 1; null names are the entries
      // that get skipped.
      if ((i == 0) || (typeName == null))
        continue;

      int colon = typeName.indexOf(':');
      assert colon != -1 :
        "AnalysisTools::TYPEID_TO_QNAME<static init>: No ':' found in name.";
      CharArrayReference prefix = typeName.getSubSequence(0, colon);
      CharArrayReference uri = null;
      // Only the XS and XDT prefixes are accepted; any other prefix leaves uri null and trips the
      // assertion.
      if (prefix.equals(Namespaces.XS_PREFIX))
        uri = Namespaces.XS_URI;
      else if (prefix.equals(Namespaces.XDT_PREFIX))
        uri = Namespaces.XDT_URI;

      assert uri != null :
        "AnalysisTools::TYPENAME_TO_TYPEID<static init>: No prefix match.";
      TYPEID_TO_QNAME[i] = new QName(uri,
        typeName.getSubSequence(colon + 1, typeName.length()));
    }
    //setup type id to name mapping
    QNAME_TO_TYPEID = new HashMap<QName, int[]>(TYPEID_TO_QNAME.length);
    for (int i = 0; i < TYPEID_TO_QNAME.length; i++)
    {
      QName qName = TYPEID_TO_QNAME[i];
      if (qName == null)
        continue;

      // For duplicate local names across namespaces, the later id overwrites the unqualified key.
      int[] tid = new int[]{i};
      //types for fully qualified names
      QNAME_TO_TYPEID.put(qName, tid);
      //...and for default namespace
      qName = new QName(null, qName.getLocalName());
      QNAME_TO_TYPEID.put(qName, tid);
    }

    //match node types
    LOWEST_COMMON_NODE_ANCESTORS = new byte[NodeTypes.NAMES.length][NodeTypes.NAMES.length];
    for (int i = 0; i < NodeTypes.NAMES.length; i++)
    {
      for (int j = 0; j <= i; j++)
      {
        if (i == j)
        {
          LOWEST_COMMON_NODE_ANCESTORS[i][j] = (byte)i;
          continue;
        }

        // Node types 15 and 16 share 15 as their ancestor; any other distinct pair falls to 17.
        // The byte cast assumes ids fit in a byte.
        int lca = 17; //no hierarchy
        if ((i == 15) || (j == 15) ||
            (i == 16) || (j == 16))
          lca = 15;

        LOWEST_COMMON_NODE_ANCESTORS[i][j] = (byte)lca;
        LOWEST_COMMON_NODE_ANCESTORS[j][i] = (byte)lca;
      }
    } //for all node types
  } //static constructor
} //class AnalysisToolsNov2005
