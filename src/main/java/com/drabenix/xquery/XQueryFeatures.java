/*
 * Defines the feature names that query code and hosts exchange as QName constants, all held in one
 * shared FEATURES_TABLE. Each constant is fetched from the table while the class initializes,
 * mostly under Namespaces.OP_URI with a hyphenated local name. Two constants are added through
 * register with a literal namespace instead. getFeature(int) reads the same table back by index,
 * and GET_FEATURE describes that method so that generated code can call it. Java runs the static
 * initializers in textual order, so the table must come before every constant, and CLASS must come
 * before GET_FEATURE.
 */
package com.drabenix.xquery;

import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * The class holds only static members, so all of its state is in the fields below, which are set
 * when the class is first used.
 */
public final class XQueryFeatures
{
    // Holds every feature name; declared first so the initializers below can use it
    public static final QNameTable FEATURES_TABLE = new QNameTable();

    ///////////////////////////////////////////////////////////////////
    //                Doc Collection Restrictions                    //
    ///////////////////////////////////////////////////////////////////
    public static final QName DISTINCT_RESTRICTION =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"distinct-values");
    /**
     * The restriction constants each pair Namespaces.OP_URI with their own local name; for
     * example, EXISTS_RESTRICTION is the table entry for that namespace and the local name
     * "exists-restriction".
     */
    public static final QName EXISTS_RESTRICTION =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"exists-restriction");
    public static final QName EMPTY_RESTRICTION =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"empty-restriction");
    public static final QName SIMPLE_RESTRICTION =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"simple-restriction");
    public static final QName BINARY_RESTRICTION =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"binary-restriction");
    public static final QName DYNAMIC_RESTRICTION =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"dynamic-restriction");
    public static final QName JOIN_RESTRICTION =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"join-restriction");
    public static final QName PROPERTY_RESTRICTION =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"property-restriction");
    /**
     * This streaming content type name is registered alongside the restriction names in the same
     * namespace.
     */
    public static final QName STREAMING_CONTENT_TYPE = 
        FEATURES_TABLE.getName(Namespaces.OP_URI,"streaming-content-type");
    /**
     * Wildcard URI matching is another OP_URI feature name, looked up in the same table as the
     * restrictions above it.
     */
    public static final QName WILDCARD_URI_MATCHING =
    	FEATURES_TABLE.getName(Namespaces.OP_URI,"wildcard-uri-matching");

    /* Registers an additional feature name in the features table */
    public static QName register(String namespace, String localName)
    {
        // Unlike the field initializers, which call getName, this calls
        // FEATURES_TABLE.get(namespace, localName). Whatever it returns comes from the same table
        // that getFeature(int) reads by index.
        return FEATURES_TABLE.get(namespace, localName);
    }

    ///////////////////////////////////////////////////////////////////
    //                Doc Collection Indexes                         //
    ///////////////////////////////////////////////////////////////////
    public static final QName COLLECTION_STATISTICS =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"collection-statistics");
    
    ///////////////////////////////////////////////////////////////////
    //             Single Doc Collection Indexes                     //
    ///////////////////////////////////////////////////////////////////
    public static final QName NO_INDEXING =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"no-indexing");
    /**
     * The local name here is spelled with an underscore, "index_only", while the names around it
     * use hyphens, so any lookup by string must use that exact spelling.
     */
    public static final QName INDEX_ONLY =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"index_only");
    
    ///////////////////////////////////////////////////////////////////
    //                    Optimization Strategies                    //
    ///////////////////////////////////////////////////////////////////
    public static final QName CURSORING =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"cursoring");
    /**
     * Random-access cursoring is a separate name from CURSORING above, so each is looked up on its
     * own.
     */
    public static final QName RANDOM_ACCESS_CURSORING =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"random-access-cursoring");
    
    ///////////////////////////////////////////////////////////////////
    //               Collection Streaming Properties                 //
    ///////////////////////////////////////////////////////////////////
    public static final QName ORDERING =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"ordering");
    /**
     * The streaming property names that follow, like ORDERING, are plain table entries under
     * Namespaces.OP_URI.
     */
    public static final QName META_NODES_STABLE =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"meta-nodes-stable");
    public static final QName NODE_ITERATION =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"node-iteration");
    public static final QName GLOBAL_UPDATE =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"global-update");
    
  /**
   * Sequence properties is a separate OP_URI entry in the same table.
   */
  public static final QName SEQUENCE_PROPERTIES =
    FEATURES_TABLE.getName(Namespaces.OP_URI,"sequence-properties");
  
  /**
   * Relational resources is an OP_URI entry like the ones before it.
   */
  public static final QName RELATIONAL_RESOURCES =
    FEATURES_TABLE.getName(Namespaces.OP_URI,"relational-resources");
    
    
    /**
     * The descriptor, index, traversal and event names below each add one more OP_URI entry to
     * FEATURES_TABLE.
     */
    public static final QName DESCRIPTOR_PROPERTY =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"descriptor-property");
    public static final QName SUPPORT_INDEX =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"support-index");
    public static final QName FULL_TEXT_INDEX =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"full-text-index");
    public static final QName TOP_LEVEL_TRAVERSAL =
    	  FEATURES_TABLE.getName(Namespaces.OP_URI,"top-level-traversal");
    public static final QName EVENT_REPORTING =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"event-reporting");
    
    /**
     * Collation is registered apart from the comparison names that follow.
     */
    public static final QName COLLATION =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"collation");
    
    /**
     * Each comparison local name is an XML Schema type name in its schema spelling followed by
     * "-compare", while the constant names are upper case; for example, DATETIME_COMPARISON is
     * "dateTime-compare" and GYEARMONTH_COMPARISON is "gYearMonth-compare".
     */
    public static final QName STRING_COMPARISON =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"string-compare");
    public static final QName DOUBLE_COMPARISON =
      FEATURES_TABLE.getName(Namespaces.OP_URI,"double-compare");
    public static final QName FLOAT_COMPARISON =
      FEATURES_TABLE.getName(Namespaces.OP_URI,"float-compare");
    public static final QName DECIMAL_COMPARISON =
      FEATURES_TABLE.getName(Namespaces.OP_URI,"decimal-compare");
    public static final QName INTEGER_COMPARISON =
      FEATURES_TABLE.getName(Namespaces.OP_URI,"integer-compare");
    public static final QName DATETIME_COMPARISON =
      FEATURES_TABLE.getName(Namespaces.OP_URI,"dateTime-compare");
    public static final QName DATE_COMPARISON =
      FEATURES_TABLE.getName(Namespaces.OP_URI,"date-compare");
    public static final QName TIME_COMPARISON =
      FEATURES_TABLE.getName(Namespaces.OP_URI,"time-compare");
    public static final QName GDAY_COMPARISON =
      FEATURES_TABLE.getName(Namespaces.OP_URI,"gDay-compare");
    public static final QName GMONTH_COMPARISON =
      FEATURES_TABLE.getName(Namespaces.OP_URI,"gMonth-compare");
    public static final QName GMONTHDAY_COMPARISON =
      FEATURES_TABLE.getName(Namespaces.OP_URI,"gMonthDay-compare");
    public static final QName GYEAR_COMPARISON =
      FEATURES_TABLE.getName(Namespaces.OP_URI,"gYear-compare");
    public static final QName GYEARMONTH_COMPARISON =
      FEATURES_TABLE.getName(Namespaces.OP_URI,"gYearMonth-compare");
    public static final QName DURATION_COMPARISON =
      FEATURES_TABLE.getName(Namespaces.OP_URI,"duration-compare");
    public static final QName UNTYPED_COMPARISON =
      FEATURES_TABLE.getName(Namespaces.OP_URI,"untyped-compare");
    /**
     * Case-sensitive and case-insensitive word containment are two distinct feature names, so a
     * host can offer one without the other.
     */
    public static final QName CONTAINS_WORD_SENSITIVE =
      FEATURES_TABLE.getName(Namespaces.OP_URI, "contains-word-case-sensitive");
    public static final QName CONTAINS_WORD_INSENSITIVE =
      FEATURES_TABLE.getName(Namespaces.OP_URI, "contains-word-case-insensitive");
    /**
     * The local name "ftcontains" is a single word with no hyphen.
     */
    public static final QName FTCONTAINS =
      FEATURES_TABLE.getName(Namespaces.OP_URI, "ftcontains");
    public static final QName ANYURI_COMPARISON =
      FEATURES_TABLE.getName(Namespaces.OP_URI,"anyURI-compare");
    public static final QName BOOLEAN_COMPARISON =
      FEATURES_TABLE.getName(Namespaces.OP_URI,"boolean-compare");
    public static final QName BASE64_BINARY_COMPARISON =
      FEATURES_TABLE.getName(Namespaces.OP_URI,"base64Binary-compare");
    public static final QName HEXBINARY_COMPARISON =
      FEATURES_TABLE.getName(Namespaces.OP_URI,"hexBinary-compare");
    
    
    /**
     * The count, update-time and estimate names that follow are further OP_URI entries in the
     * shared table.
     */
    public static final QName DOCUMENT_COUNT =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"document-count");
    /**
     * The local name is "node-count", which differs from "count-nodes", the name that NODE_COUNT
     * uses further down.
     */
    public static final QName GET_NODE_COUNT =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"node-count");
    public static final QName LAST_UPDATE_TIME =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"last-update-time");
    public static final QName ESTIMATE_NODE_COUNT =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"estimate-node-count");
    public static final QName ESTIMATE_SIMPLE_MATCH_COUNT =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"estimate-simple-match-count");

    ///////////////////////////////////////////////////////////////////
    //                     Lock Optimizers                           //
    ///////////////////////////////////////////////////////////////////
    public static final QName NODE_LEVEL_LOCK =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"node-level-lock");

    ///////////////////////////////////////////////////////////////////
    //                       User Functions                          //
    ///////////////////////////////////////////////////////////////////
    public static final QName NODE_COUNT =
    	  FEATURES_TABLE.getName(Namespaces.OP_URI,"count-nodes");


    ///////////////////////////////////////////////////////////////////
    //                       Debugging Features                      //
    ///////////////////////////////////////////////////////////////////
    public static final QName DEBUG =
        FEATURES_TABLE.getName(Namespaces.OP_URI,"debug");

    /**
     * Indicates that the host can support custom timers in queries
     */
	public static final QName CUSTOM_TIMERS = 
         FEATURES_TABLE.getName(Namespaces.OP_URI, "custom-timers");

    /**
     * This constant and STREAM_DESCRIPTOR go through register with a namespace URI literal rather
     * than Namespaces.OP_URI. Calling register from an initializer works because FEATURES_TABLE is
     * assigned earlier in the file.
     */
    public static final QName COMPLEMENT_NAMESPACE =
        register("http://www.rainingdata.com/TigerLogic/namespaces/tig","complement-namespace");
    public static final QName STREAM_DESCRIPTOR =
        register("http://www.rainingdata.com/TigerLogic/namespaces/tig","stream-descriptor");

    ///////////////////////////////////////////////////////////////////
    //                        Code Generation                        //
    ///////////////////////////////////////////////////////////////////
    public static final ClassInfo CLASS = new ClassInfo(XQueryFeatures.class);
    /**
     * This describes getFeature to code generation through CLASS, the method name, and the int and
     * QName types. It reads CLASS during initialization, so it must stay below CLASS or it would
     * receive null.
     */
    public static final MethodInfo GET_FEATURE =
        new MethodInfo(CLASS, "getFeature", int.class, QName.class);

    public static QName getFeature(int i)
    {
        // The lookup is handed straight to FEATURES_TABLE, so the table decides which indices are
        // valid and what happens with an index outside that range.
        return FEATURES_TABLE.get(i);
    }
}
