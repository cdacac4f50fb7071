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
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.error.TypeException;

import java.util.HashMap;

/**
 * Class to analyze or compute resulting information from static type-related analysis. 
 */
public class AnalysisToolsNov2003 implements DataTypes
{
	private static final byte CAST_MASK       = 0x01;
	private static final byte MAYBE_CAST_MASK = 0x02;
	private static final byte DERIVED_MASK    = 0x04;

	private static final byte[][] CLASS_RELATIONS_NOV_2003 = new byte[NAMES.length][NAMES.length];
	private static final int[][] LOWEST_COMMON_ANCESTORS = new int[NAMES.length][NAMES.length];
	private static final BitVector ORDERED;

	private static final QName[] TYPEID_TO_QNAME;
	private static final HashMap QNAME_TO_TYPEID;
	private static final byte[][] LOWEST_COMMON_NODE_ANCESTORS;
	
	public static boolean isNumeric( int id )
	{
		// Numeric means conforming to 17, or being 18 or 22, which are kept apart from that
		// hierarchy.
		return ( conformDataType( id, 17 ) || id == 18 || id == 22 );
	}

	static
	{
		// Class relations must be built first, because isNumeric and conformDataType read them in
		// the loop below.
		initializeClassRelations();
		initializeLowestCommonAncestors();
		
		ORDERED = new BitVector( NAMES.length );
		// Ordered types are numerics, types conforming to 48, and the explicitly listed ids below.
		for( int i = 1; i < NAMES.length; ++i )
			if ( isNumeric(i) || conformDataType( i, 48 ) )
				ORDERED.set( i );

		ORDERED.set( 12 );
		ORDERED.set( 14 );
		ORDERED.set( 49 );
		ORDERED.set( 15 );
		ORDERED.set( 55 );
		ORDERED.set( 16 );
		
		
		// Generate mappings between names and numeric type ids
		TYPEID_TO_QNAME = new QName[ NAMES.length ];
		for( int i = 1; i < NAMES.length; ++i )
		{
			CharArrayReference name = NAMES[ i ];
			// Ids with no name stay null and are skipped in every table built from them.
			if ( i != 0 && name != null )
			{
				int col = name.indexOf( ':' );
				// Every name must be "prefix:local" with the XS or XDT prefix; only asserts
				// enforce this.
				assert col != -1 : "AnalysisTools::TYPEID_TO_QNAME<static init>: No ':' found in name.";
				CharArrayReference prefix = name.getSubSequence( 0, col );
				
				CharArrayReference uri = null;
				if ( prefix.equals( Namespaces.XS_PREFIX  ) )
					uri = Namespaces.XS_URI;
				else if ( prefix.equals( Namespaces.XDT_PREFIX ) )
					uri = Namespaces.XDT_URI;

				assert uri != null : "AnalysisTools::TYPENAME_TO_TYPEID<static init>: No prefix match.";
				TYPEID_TO_QNAME[ i ] = new QName( uri, name.getSubSequence( col + 1, name.length() ) );
			}
		}
				
		QNAME_TO_TYPEID = new HashMap( TYPEID_TO_QNAME.length );
		for( int i = 0; i < TYPEID_TO_QNAME.length; ++i )
		{
			QName qName = TYPEID_TO_QNAME[ i ];
			if ( qName != null )
			{
				// The same one-element array is stored under the qualified and the unprefixed
				// name, so lookups by either form give the same id; a later type with the same
				// local name overwrites the unprefixed entry.
				final int[] id = new int[]{ i };
				QNAME_TO_TYPEID.put( qName, id );
				qName = new QName( null, qName.getLocalName() );
				QNAME_TO_TYPEID.put( qName, id );
			}
		}
		
		// build the node id lowest common ancestor matrix
		LOWEST_COMMON_NODE_ANCESTORS = new byte[ NodeTypes.NAMES.length ][ NodeTypes.NAMES.length ];
		for( int i = 0; i < NodeTypes.NAMES.length; ++i ) {
			// Only the lower triangle is computed; each off-diagonal result is written to both
			// cells to keep the matrix symmetric.
			for( int j = 0; j <= i; ++j ) {
				if ( i == j ) { LOWEST_COMMON_NODE_ANCESTORS[ i ][ j ] = (byte) i; }
				else {
					byte ancestor;
					// Two distinct node kinds meet at 17, except when either is 15 or 16, where
					// they meet at 15.
					if ( i != 15 && j != 15 && i != 16 && j != 16 )
						ancestor = 17;
					else
						ancestor = 15;
					
					LOWEST_COMMON_NODE_ANCESTORS[ i ][ j ] = ancestor;
					LOWEST_COMMON_NODE_ANCESTORS[ j ][ i ] = ancestor;
				}
			}
		}
	}
	
	// Visible methods
	/**
	 * Return the lowest common node type of both arguments.
	 * @param id1
	 * @param id2
	 * @return the lowest common node id for both arguments.
	 */
	public static int lowestCommonNodeAncestor( int id1, int id2 )
	{
		// No bounds check; ids must be valid node type indices.
		return LOWEST_COMMON_NODE_ANCESTORS[ id1 ][ id2 ];
	}
	
	/**
	 * @param id1
	 * @param id2
	 * @return the lowest common ancestor for both arguments.
	 */
	public static int lowestCommonAncestor( int id1, int id2 )
	{
		return LOWEST_COMMON_ANCESTORS[ id1 ][ id2 ];
	}

	/**
	 * Test whether ID is same or derived from superID.
	 * 
	 * @param id
	 * @param superID
	 * @return true if id conforms to superID
	 */
	public static boolean conformDataType( int id, int superID )
	{
		// Type 4 conforms to every type except 44, even without a derived relation in the matrix.
		return ( id == 4 && superID != 44 ) || subClassOf( id, superID );
	}

	public static boolean subClassOf( int subID, int superID )
	{
		return ( CLASS_RELATIONS_NOV_2003[ subID ][ superID ] & DERIVED_MASK ) != 0;
	}

	/**
	 * Test whether the CAST_MASK is set for the given pair of types.
	 * 
	 * @param subID the id of the class
	 * @param superID the id of the class to cast to
	 * @return true if subID can be cast to superID.
	 */
	public static boolean castable( int subID, int superID )
	{
		return ( CLASS_RELATIONS_NOV_2003[ subID ][ superID ] & CAST_MASK )  != 0;
	}

	/**
	 * Test whether the MAYBE_CAST_MASK is set for the given pair of types.
	 * 
	 * @param subID the id of the class
	 * @param superID the id of the class to cast to
	 * @return true if subID may be castable to superID at runtime.
	 */
	public static boolean mayBeCastable( int subID, int superID )
	{
		return ( CLASS_RELATIONS_NOV_2003[ subID ][ superID ] & MAYBE_CAST_MASK ) != 0;
	}

	/**
	 * Test whether neither CAST_MASK nor MAYBE_CAST_MASK is set for the given pair of types.
	 * 
	 * @param subID the id of the class
	 * @param superID the id of the class to cast to
	 * @return true if the cast is never allowed
	 */
	public static boolean notCastable( int subID, int superID )
	{
		return ( CLASS_RELATIONS_NOV_2003[ subID ][ superID ] & (CAST_MASK | MAYBE_CAST_MASK ) ) == 0;
	}

	/**
	 * Determine the appropriate QName for the type represented by typeId.
	 * 
	 * @param typeId A valid type ID.
	 * @return The appropriate QName.
	 */
	public static QName qNameFromType( int typeId )
	{
		// Ids without a name map to null; only the assert reports it.
		assert TYPEID_TO_QNAME[ typeId ] != null : "AnalysisTools::qNameFromType: No QName found for type <" + typeId + ">";
		return TYPEID_TO_QNAME[ typeId ];
	}

	/**
	 * Determine, the appropriate type for a given QName. Unknown names are logged
	 * and mapped to type 4.
	 * 
	 * @param ctx
	 * @param qname
	 * @return the type id for the given QName
	 * @throws TLException
	 */
	public static int typeFromQName( StaticContext ctx, QName qname ) throws TLException
	{
		int[] id = (int[]) QNAME_TO_TYPEID.get( qname );
		// Unknown names are logged at level 2 and treated as type 4, so compilation continues.
		if ( id == null ) {
			ctx.log( 2, TypeException.unknownType( qname.toString() ) );
			return 4;
		}
		
		return id[ 0 ];
	}

	/**
	 * Is the specified type ordered?
	 * @param typeId
	 * @return True if the specified type is ordered, false otherwise.
	 */
	public static boolean isOrdered( int typeId )
	{
		return ORDERED.test( typeId );
	}
		
	/**
	 * Marks the type at <code>index</code> as derived from <code>extendedIndex</code> and from all types
	 * <code>extendedIndex</code> is derived from.
	 */
	private static void initializeClassRelationsDerived( int index, int extendedIndex )
	{
		for( int i = 0; i < NAMES.length; i++ )
			if ( ( CLASS_RELATIONS_NOV_2003[ extendedIndex ][ i ] & DERIVED_MASK ) != 0 )
				CLASS_RELATIONS_NOV_2003[ index ][ i ] |= DERIVED_MASK;
			
		// The direct parent is marked after copying its ancestors, so a type's row holds every
		// transitive supertype; the parent's row must already be built, which is why rows are
		// initialized top-down.
		CLASS_RELATIONS_NOV_2003[ index ][ extendedIndex ] |= DERIVED_MASK;
	}

	/**
	 * Initializes a single row in the type relation matrix. Also fills in and finds transitive derived types.
	 */
	private static void initializeClassRelationsRow( int index, byte[] castTypes, int extendedIndex )
	{
		for( int i = 0; i < castTypes.length; i++ )
			CLASS_RELATIONS_NOV_2003[ index ][ castTypes[ i ] ] |= CAST_MASK;
		
		initializeClassRelationsDerived( index, extendedIndex );
		// Every initialized type is derived from and castable to itself; types that never get a
		// row, such as 31 and 20, keep a zero diagonal and so do not even conform to themselves.
		CLASS_RELATIONS_NOV_2003[ index ][ index ] |= DERIVED_MASK | CAST_MASK;
	}

	/**
	 * Initializes the maybe field in the type relation table for the class with the given index and the given target types. 
	 */
	private static void initializeClassRelationsMaybes( int index, int[] baseTypes )
	{
		for( int i = 0; i < baseTypes.length; i++ )
		{
			int j = baseTypes[ i ];
			// Maybe-casts are only added where no definite cast exists; the row must be
			// initialized before its maybes, or the assert cannot catch a clash.
			assert ( CLASS_RELATIONS_NOV_2003[ index ][ j ] & CAST_MASK ) == 0;
			CLASS_RELATIONS_NOV_2003[ index ][ j ] |= MAYBE_CAST_MASK;
		}
	}

	/**
	 * Initialized the static class relation matrix at runtime.
	 */
	private static void initializeClassRelations()
	{
		final int[] shortMaybes =
			new int[]{ 22, 18, 11, 28 };
		final byte[] baseCastTypes =
			new byte[]{ 1, 2, 3, 4 };

		final int[] atomicMaybes = 
			new int[]{ 22, 18, 17, 33, 42, 38, 35, 32, 47, 13, 41, 53, 52, 54, 51, 45, 19, 55, 16, 15, 49, 14, 27, 26, 25,
				23, 24, 12, 11, 28, 10, 46 };
		
		final byte[] integerCastTypes =
			new byte[]{ 1, 2, 3, 48, 43, 50, 39, 22, 18, 12 };

		final int[] derivedNumericMaybes =
			new int[]{ 17, 33, 42, 38, 35, 32, 47, 13, 41, 53, 52, 54, 51, 45 };

		final int[] integerMaybes =
			new int[]{ 35, 32, 47, 13 };

		final int[] integerMaybes2 = 
			new int[]{ 41, 53, 52, 54, 51 };

		final byte[] simpleCastTypes =
			new byte[]{ 1, 2, 3, 4, 48 };
			
		// Type 1 is the root: its parent is 0, whose row is empty, so it gains no supertypes.
		initializeClassRelationsRow( 1, new byte[]{}, 0 );
		initializeClassRelationsMaybes( 1, 
				new int[]{ 2, 3, 4, 5, 10, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
				29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54,
				55, 56, 57, 58
				});

		initializeClassRelationsRow( 5, new byte[]{ 1 }, 1 );
		initializeClassRelationsRow( 2, new byte[]{ 1, 48 }, 1 );
		initializeClassRelationsMaybes( 2, 
				new int[]{ 3, 4, 5, 10, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
						30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 49, 50, 51, 52, 53, 54, 55, 56,
						57, 58
				});
		initializeClassRelationsRow( 3, new byte[]{ 1, 2, 48 }, 2 );
		initializeClassRelationsMaybes( 3, 
				new int[]{ 4, 5, 10, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
						31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 49, 50, 51, 52, 53, 54, 55, 56, 57,
						58
				});						
						
		initializeClassRelationsRow( 4, new byte[]{ 1, 2, 3, 48 }, 3 );
		initializeClassRelationsMaybes( 4, 
				new int[]{ 22, 18, 17, 33, 42, 38, 35, 32, 47, 13, 41, 53, 52, 54, 51, 45, 19, 55, 16, 15, 49, 14, 27,
						26, 25, 23, 24, 12, 11, 28, 10, 46
				});
		
		initializeClassRelationsRow( 48, new byte[]{ 1, 2, 3, 4, 48 }, 3 );
		initializeClassRelationsMaybes( 48, atomicMaybes );
		initializeClassRelationsRow( 43, baseCastTypes, 48 );
		initializeClassRelationsMaybes( 43, atomicMaybes );
		initializeClassRelationsRow( 50, baseCastTypes, 43 );
		initializeClassRelationsMaybes( 50, atomicMaybes );
		initializeClassRelationsRow( 34, baseCastTypes, 50 );
		initializeClassRelationsMaybes( 34, shortMaybes );
		initializeClassRelationsRow( 36, baseCastTypes, 50 );
		initializeClassRelationsMaybes( 36, shortMaybes );
		initializeClassRelationsRow( 39, baseCastTypes, 50 );
		initializeClassRelationsRow( 37, baseCastTypes, 36 );
		initializeClassRelationsMaybes( 37, shortMaybes );
		initializeClassRelationsRow( 29, baseCastTypes, 37 );
		initializeClassRelationsMaybes( 29, shortMaybes );
		initializeClassRelationsRow( 30, baseCastTypes, 37 );
		initializeClassRelationsMaybes( 30, shortMaybes );
		initializeClassRelationsMaybes( 31, shortMaybes );
		initializeClassRelationsRow( 21, baseCastTypes, 37 );
		initializeClassRelationsMaybes( 21, shortMaybes );
		initializeClassRelationsMaybes( 20, shortMaybes );
		initializeClassRelationsRow( 58, baseCastTypes, 48 );
		initializeClassRelationsRow( 57, baseCastTypes, 58 );

		initializeClassRelationsRow( 22, 
				new byte[]{ 1, 2, 3, 4, 48, 43, 50, 39, 22, 18, 12 }, 
				3 );
		initializeClassRelationsMaybes( 22, derivedNumericMaybes );
		initializeClassRelationsRow( 18, 
				new byte[]{ 1, 2, 3, 4, 48, 43, 50, 39, 22, 18, 12 }, 
				3 );
		initializeClassRelationsMaybes( 18, derivedNumericMaybes );
		initializeClassRelationsRow( 17, 
				new byte[]{ 1, 2, 3, 4, 48, 43, 50, 39, 22, 18, 33, 12 }, 
				3 );
		initializeClassRelationsRow( 33, 
				new byte[]{ 1, 2, 3, 4, 48, 43, 50, 39, 22, 18, 33, 12 }, 
				17 );

		initializeClassRelationsRow( 42, integerCastTypes, 33 );
		initializeClassRelationsMaybes( 42, integerMaybes );
		initializeClassRelationsMaybes( 42, integerMaybes2 );
		initializeClassRelationsRow( 38, integerCastTypes, 42 );
		initializeClassRelationsMaybes( 38, integerMaybes );
		initializeClassRelationsRow( 35, integerCastTypes, 33 );
		initializeClassRelationsRow( 32, integerCastTypes, 35 );
		initializeClassRelationsRow( 47, integerCastTypes, 32 );
		initializeClassRelationsRow( 13, integerCastTypes, 47 );
		initializeClassRelationsRow( 41, integerCastTypes, 33 );
		initializeClassRelationsMaybes( 41, integerMaybes );
		initializeClassRelationsMaybes( 41, new int[]{ 42 } );
		initializeClassRelationsRow( 45, integerCastTypes, 41 );
		initializeClassRelationsMaybes( 45, integerMaybes );
		initializeClassRelationsRow( 53, integerCastTypes, 41 );
		initializeClassRelationsMaybes( 53, integerMaybes );
		initializeClassRelationsMaybes( 53, new int[]{ 42 } );
		initializeClassRelationsRow( 52, integerCastTypes, 53 );
		initializeClassRelationsMaybes( 52, integerMaybes );
		initializeClassRelationsMaybes( 52, new int[]{ 42 } );
		initializeClassRelationsRow( 54, integerCastTypes, 52 );
		initializeClassRelationsMaybes( 54, integerMaybes );
		initializeClassRelationsMaybes( 54, new int[]{ 42 } );
		initializeClassRelationsRow( 51, integerCastTypes, 54 );
		initializeClassRelationsMaybes( 51, integerMaybes );
		initializeClassRelationsMaybes( 51, new int[]{ 42 } );

		initializeClassRelationsRow( 19, new byte[]{ 1, 2, 3, 4, 48, 55, 16 }, 3 );
		initializeClassRelationsRow( 55, new byte[]{ 1, 2, 3, 4, 48, 19 }, 19 );
		initializeClassRelationsRow( 16, new byte[]{ 1, 2, 3, 4, 48, 19 }, 19 );
		initializeClassRelationsRow( 15, new byte[]{ 1, 2, 3, 48, 4, 49, 14, 27, 26, 25, 23, 24 }, 3 );
		initializeClassRelationsRow( 49, new byte[]{ 1, 2, 3, 4, 48, 15 }, 3 );
		initializeClassRelationsRow( 14, new byte[]{ 1, 2, 3, 4, 48, 15, 27, 26, 25, 23, 24 }, 3 );
		initializeClassRelationsRow( 27, simpleCastTypes, 3 );
		initializeClassRelationsRow( 26, simpleCastTypes, 3 );
		initializeClassRelationsRow( 25, simpleCastTypes, 3 );
		initializeClassRelationsRow( 23, simpleCastTypes, 3 );
		initializeClassRelationsRow( 24, simpleCastTypes, 3 );
		initializeClassRelationsRow( 12, 
				new byte[]{ 1, 2, 3, 4, 48, 22, 18, 17, 33, 42, 35, 32, 47, 13, 41, 53, 52, 54, 51, 45 }, 
				3 );
		initializeClassRelationsRow( 11, new byte[]{ 1, 2, 3, 4, 48, 28 }, 3 );
		initializeClassRelationsMaybes( 11, new int[]{ 12 } );
		initializeClassRelationsRow( 28, new byte[]{ 1, 2, 3, 4, 48, 11 }, 3 );
		initializeClassRelationsMaybes( 28, derivedNumericMaybes );
		initializeClassRelationsMaybes( 28, new int[]{ 22, 18, 12 } );
		initializeClassRelationsRow( 10, new byte[]{ 1, 2, 3, 4, 48 }, 3 );
		initializeClassRelationsRow( 46, new byte[]{ 1, 2, 3 }, 3 );
		initializeClassRelationsRow( 44, new byte[]{ 4, 48 }, 3 );
		initializeClassRelationsMaybes( 44, new int[]{ 46 } );
		
		initializeClassRelationsMaybes( 39, atomicMaybes );
		initializeClassRelationsMaybes( 40, atomicMaybes );
					
		// Run last so that all derived relations exist; every subtype in each group becomes
		// definitely castable to its supertypes, and each supertype maybe-castable down.
		initializeDerivedTypes( new int[]{ 48, 43, 50, 34, 36, 37, 29, 30, 21, 39, 58, 57 } );
		
		initializeDerivedTypes( new int[]{ 17, 33, 42, 38, 35, 32, 47, 13, 41, 53, 52, 54, 51, 45
		});
	}

	/**
	 * Initializes derived types relations for the given base types. The initialization will not
	 * consider any other type relations. 
	 * @param baseTypes
	 */
	private static void initializeDerivedTypes( int[] baseTypes )
	{
		for( int i = 0; i < baseTypes.length; i++ )
		{
			int superType = baseTypes[ i ];
			for( int j = 0; j < baseTypes.length; j++ )
			{
				int subType = baseTypes[ j ];
				if ( subType != superType && conformDataType( subType, superType ) )
				{
					// A supertype may only maybe-cast down to a subtype when no definite cast was
					// recorded, so the two bits never collide on one cell.
					if ( ( CLASS_RELATIONS_NOV_2003[ superType ][ subType ] & CAST_MASK ) == 0 )
						CLASS_RELATIONS_NOV_2003[ superType ][ subType ] |= MAYBE_CAST_MASK;
					CLASS_RELATIONS_NOV_2003[ subType ][ superType ] |= CAST_MASK;
					// The assert checks that a definite upward cast never also carries the maybe
					// bit.
					assert ( CLASS_RELATIONS_NOV_2003[ subType ][ superType ] & MAYBE_CAST_MASK ) == 0;
				}
			}
		}
	}

	/**
	 * Initializes the lowest common ancestor data structure based on the class hierarchy
	 * of the typed value implementations of each type.
	 */
	private static void initializeLowestCommonAncestors()
	{
		// build a table containing a typed value for each type id that is valid.
		// an invalid id will have null as the value.
		TypedValue[] values = new TypedValue[ NAMES.length ];
		// Ids with a null name get no typed value, so their rows stay all zero.
		for( int i = 1; i < values.length; ++i ) {
			if ( NAMES[ i ] != null )
				values[ i ] = TypedValueFactory.typedValueFor( i );
		}
		
		for( int i = 0; i < values.length; ++i )
		{
			TypedValue value = values[ i ];
			if ( value != null )
			{
				// Every valid type has 1 as a common ancestor with type 1 before the pairwise pass
				// refines it.
				LOWEST_COMMON_ANCESTORS[ i ][ 1 ] = 1;
			
				for( int j = 0; j <= i; ++j )
				{
					TypedValue value2 = values[ j ];
					if ( value2 != null )
					{
					
						if ( i == j )
							LOWEST_COMMON_ANCESTORS[ i ][ j ] = i;
						else
						{							
							// Type 4 is absorbed by any other type: pairing it with j yields j in
							// both orders, mirroring conformDataType, which treats 4 as conforming
							// to everything except 44.
							if ( i == 4 )
							{
								LOWEST_COMMON_ANCESTORS[ i ][ j ] = j;
								LOWEST_COMMON_ANCESTORS[ j ][ i ] = j;
							}
							else if ( j == 4 )
							{
								LOWEST_COMMON_ANCESTORS[ i ][ j ] = i;
								LOWEST_COMMON_ANCESTORS[ j ][ i ] = i;
							}
							else
							{
								Class valueClass = value.getClass();
								Class value2Class = value2.getClass();
								while( valueClass == AbstractParsedType.class || valueClass == AbstractQualifiedType.class || !valueClass.isAssignableFrom( value2Class ) ) valueClass = valueClass.getSuperclass();
								
								int lowestCommon = 0;
								while( lowestCommon < values.length && ( values[ lowestCommon ] == null || values[ lowestCommon ].getClass() != valueClass ) ) ++lowestCommon;
								// No id owns the common class: a list base maps to 0, and a
								// numeric base is resolved to 18 if either side is a double,
								// otherwise 22, so mixing a double with any other numeric yields
								// 18.
								if ( lowestCommon == values.length )
								{
									if ( valueClass == XSList.class )
										lowestCommon = 0;
									else
									{
										assert valueClass == XSNumeric.class : "class (" + valueClass.getName() + ") is not XSNumeric";
										Class tmpClass = value.getClass();
										if ( tmpClass == XSDouble.class || value2Class == XSDouble.class )
											lowestCommon = 18;
										else
										{
											assert tmpClass == XSFloat.class || value2Class == XSFloat.class;
											lowestCommon = 22;
										}
									}
								}
								
								LOWEST_COMMON_ANCESTORS[ i ][ j ] = lowestCommon;
								LOWEST_COMMON_ANCESTORS[ j ][ i ] = lowestCommon;
							}
						}
					}
				}
			}
		}
	}
}
