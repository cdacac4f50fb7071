package com.drabenix.tools.datasetcreator;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.agent.CreateDatasetId;
import com.drabenix.server.agent.CreateDatasetSession;
import com.drabenix.server.agent.CreateDatasetUser;
import com.drabenix.server.collections.Statistics;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.database.storage.validation.NodeValidationOutputSequence;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.NodeDefinitions;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.datasources.DataSourceFileParameters;
import com.drabenix.server.dsa.tlx.TLXNodeDefinitionList;
import com.drabenix.server.dsa.tlx.jni.CollectionQueryOperations;
import com.drabenix.server.dsa.tlx.jni.DatabaseQueryOperations;
import com.drabenix.server.dsa.tlx.jni.TLXCollectionOperations;
import com.drabenix.server.dsa.tlx.jni.TLXDatabaseOperations;
import com.drabenix.server.engine.NativeDatabaseEngine;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.JAccount;
import com.drabenix.server.jni.JDomain;
import com.drabenix.server.log.UnittestLogManager;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.session.tlx.TLXLocalSession;
import com.drabenix.util.CharString;
import com.drabenix.util.nlog.DefaultLogManagerContext;
import com.drabenix.util.nlog.LogManager;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.OutputSequenceBridge;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.streaming.BinaryParserFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * Creates the underlying admin dataset.
 */
public class DatasetCreator extends Creator
{
   // data model it generates version 2 format.
   private static final int DEFAULT_DATA_MODEL_VERSION = 2;

   // path-alias strings
   private static final String COLLECTION_PATH_ALIAS = "collections";

   // xml bootstrap files
   private static final String COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/collection.xml";
   private static final String DATABASE_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/database.xml";
   private static final String USER_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/usercollectiondocument.xml";
   private static final String GROUP_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/groupcollectiondocument.xml";
   private static final String BACKUP_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/backupcollectiondocument.xml";
   private static final String RESTORE_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/restorecollectiondocument.xml";
   private static final String SERVER_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/servercollectiondocument.xml";
   private static final String SQL_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/sqladapter.xml";
   private static final String XQUERY_STORED_PROC_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/xquerystoredprocedures.xml";
   private static final String JAVA_DEFINED_FUNC_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/javadefinedfunctions.xml";
   private static final String XQUERY_TRIGGER_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/xquerytriggers.xml";
   private static final String BACKUP_METADATA_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/backupmetadatacollectiondocument.xml";
   private static final String UI_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/ui.xml";
   private static final String ADAPTER_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/adaptercollectiondocument.xml";
   private static final String DATASOURCE_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/datasourcecollectiondocument.xml";
   private static final String PATHALIAS_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/pathaliascollectiondocument.xml";
   private static final String ADMIN_DATABASE_DOC_SOURCE = "/com/drabenix/server/bootstrap/xml/admindatabasedocument.xml";
   private static final String DM_DATABASE_DOC_SOURCE = "/com/drabenix/server/bootstrap/xml/dmdatabasedocument.xml";
   private static final String REPLICATION_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/replication.xml";
   private static final String SQLBASIC_TYPES = "/com/drabenix/server/bootstrap/xsd/SQLBasicTypes.xsd";
   private static final String ADMIN_GROUP_DOCUMENT = "/com/drabenix/server/bootstrap/xml/admingroup.xml";
   private static final String MODULES_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/modules.xml";
   private static final String WS_WSDL_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/ws-wsdl.xml";
   private static final String WS_CONTEXT_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/ws-context.xml";
   private static final String WS_POLICY_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/ws-policy.xml";
   private static final String WS_MONITOR_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/ws-monitor.xml";
   private static final String CACHE_MONITOR_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/cachemonitorcollectiondocument.xml";
   private static final String PKI_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/pki.xml";
   private static final String SYSTEM_DEBUG_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/systemmonitorcollectiondocument.xml";
   private static final String RESIZER_MONITOR_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/resizermonitorcollectiondocument.xml";
   private static final String TLTRACE_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/tllogcollectiondocument.xml";
   private static final String TLXTRACE_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/tlxlogcollectiondocument.xml";
   private static final String LOGGER_COLLECTION_SOURCE = "/com/drabenix/server/bootstrap/xml/loggercollectiondocument.xml";
   private static final String DEFAULT_GROUP_DOCUMENT = "/com/drabenix/server/bootstrap/xml/defaultgroup.xml";
   private static final String BACKUP_DESCRIPTOR_DOCUMENT = "/com/drabenix/server/bootstrap/xml/backup-descriptor.xml";
   private static final String PATHALIAS_DOCUMENT = "/com/drabenix/server/bootstrap/xml/collectionspathalias.xml";
   private static final String PATHALIAS_INSTALLDIR_DOCUMENT = "/com/drabenix/server/bootstrap/xml/defaultinstalldirpathalias.xml";
   private static final String BACKUP_PATHALIAS_DOCUMENT = "/com/drabenix/server/bootstrap/xml/backuppathalias.xml";
   private static final String NATIVE_ADAPTER_DESCRIPTOR_DOCUMENT = "/com/drabenix/server/bootstrap/nativeadapter-descriptor.xml";
   private static final String ROOT_DATASOURCE_DOCUMENT = "/com/drabenix/server/bootstrap/nativedatasource-descriptor.xml";
   private static final String DEFAULT_SERVER_DOCUMENT = "/com/drabenix/server/bootstrap/defaultserver-descriptor.xml";
   private static final String DEFAULT_URIS_DOCUMENT = "/com/drabenix/server/bootstrap/xml/uri-map.xml";
   private static final String DEFAULT_LOGGER_DOCUMENT = "/com/drabenix/server/bootstrap/xml/logger-descriptor.xml";
   private static final String RDTA_KEYSTORE_NAME = "mvtk.ks";

   // Used to perform database and collection administrative functions.
   private DatabaseQueryOperations m_databaseOperations;  // database operations object
   private CollectionQueryOperations m_collectionOperations;  // collection operations object
   
   // Installation directory given on the command line.
   private static String m_defaultInstallDir;

   private static final String DEFAULT_PATH_ALIAS_STRING = "c:/program files/tigerlogic/xdms/server";
   private static final String DEFAULT_BACKUP_PATH_ALIAS_STRING = DEFAULT_PATH_ALIAS_STRING + "/backups";
   private static final String DEFAULT_COLLECTION_PATH_ALIAS_STRING = DEFAULT_PATH_ALIAS_STRING + "/database/collections";



/**
 * Constructor to create the dataset.
 *
 * @throws Exception   creation error
 */
public DatasetCreator() throws Exception 
{
   // start the embedded server
   JDomain.startServer(0, null, false, true);
   // create the object that will perform database administrative
   // operations
   m_databaseOperations = new TLXDatabaseOperations();
   // create the object that will perform collection adminstrative
   // functions
   m_collectionOperations = new TLXCollectionOperations();
}


///////////////////////////////////////////////////////////////////////////////
//
// Methods used to create the database catalog
//

/**
 * Builds a validating output sequence that inserts a document into a
 * collection of the admin database.
 *  
 * @param databaseName       Name of the database in which the object is to be created.
 * @param collectionName     Name of the collection in which the object is to be created.
 * @param documentName       Name of the document or DBObject
 * @param collectionDescriptorSchema     Path to the Collection descriptor schema
 * @return the output sequence to use in creating the object
 * @throws MarshalException    descriptor file unmarshall error
 * @throws ValidationException     descriptor validation error
 * @throws TLException     Server exception
 */
private NodeOutputSequence create(final String databaseName, 
                                  final String collectionName,
								  final String documentName,
                                  final String collectionDescriptorSchema) 
      throws MarshalException, ValidationException, TLException
{
	System.out.println("creating / " + databaseName + " /"+ collectionName + "/" + documentName);
   InternalEntryId fullId = new InternalEntryId();
   // The collection id is parented to the admin database. The databaseName argument is only
   // printed; every document lands in the admin database.
   CreateDatasetId parsedCollectionId = new CreateDatasetId(collectionName, DatabaseId.ADMIN_DATABASE);
   CreateDatasetId parsedDocumentId = new CreateDatasetId(documentName, parsedCollectionId);
   fullId.setDatabaseId(DatabaseId.ADMIN_DATABASE);
   fullId.setCollectionId( parsedCollectionId);
   fullId.setDocumentId(parsedDocumentId);
   
   // getResourceAsStream returns null when the schema path is not on the classpath, and the
   // InputStreamReader below then fails with a NullPointerException.
   InputStream is = this.getClass().getResourceAsStream(collectionDescriptorSchema);

   CollectionDescriptor descriptor = (CollectionDescriptor)Unmarshaller.unmarshal(
      CollectionDescriptor.class, new InputStreamReader(is));
  
   NodeDefinitions nodeDefinitions = descriptor.getNodeDefinitions();
      
   // Every node definition gets the same -1 argument, and the list is rebuilt from the descriptor
   // on each call, so no definitions are shared between documents.
   TLXNodeDefinitionList nodeDefinitionList = new TLXNodeDefinitionList(null);
   for (NodeDefinitionData entry : nodeDefinitions.getNode())
   {
      nodeDefinitionList.allocateNodeDefinition(new QName(
            entry.getNamespaceUri(),
            entry.getLocalName()), entry, -1);
   }

   
   DataSourceFile dataSourceFile = new CreatorDataSourceFile(null,
                                                             DEFAULT_DATA_MODEL_VERSION,
                                                             nodeDefinitionList,
                                                             fullId,
                                                             new Statistics());

   DataSourceFileParameters parameters = new DataSourceFileParameters();
   // Parameters are reset before the insert output source is requested from the data source file.
   parameters.assign(0, false);
   // The returned sequence validates nodes against nodeDefinitionList before they reach the insert
   // output source; the caller must drive it to completion.
   return new NodeValidationOutputSequence(DefaultSystemContext.getInstance(),
                                                   dataSourceFile.getOutputSourceForInsert(parameters),
                                                   nodeDefinitionList);
}

   /**
    * Used to delete a database.
    * @param databaseName Database to be deleted
    * @throws Exception  Database deletion error
    */
private synchronized void deletePhysicalDatabase(String databaseName) throws Exception
{
	// Failures are printed and swallowed so that destroy() can run on a first build, when there is
	// no admin database to delete yet.
	try {
		m_databaseOperations.delete(databaseName);
	} catch ( Exception ex ) {
		System.out.println("error: " + " " + ex.getMessage());
	}
}

/**
 * Used to create a collection in a database.
 * @param databaseName Database in which the new collection will be created
 * @param collectionName New collection's name.
 * @param accessMode  New collection's access mode.
 * @throws Exception  Collection creation error.
 */
private synchronized void createPhysicalCollection(String databaseName, String collectionName, int accessMode) throws Exception
{
	 try {
		 // Create an InternalEntryId object having empty/invalid database/collection/document/node
		 // information lists.
		 InternalEntryId fullId = new InternalEntryId();
		 // Create a CreateDatasetId Object using the databaseName passed in as
		 // the parameter to this function.
		 CreateDatasetId parsedDatabasebaseId = new CreateDatasetId(databaseName, null);
		 // Create a CreateDatasetId Object for the new collection.  Its parent
		 // ID is the database ID above.
		 CreateDatasetId parsedCollectionId = new CreateDatasetId(collectionName, parsedDatabasebaseId);
		 // Load the above two IDs into the fullId object as its DatabaseID and
		 // CollectionID, respectively.
		 fullId.setDatabaseId(parsedDatabasebaseId);
		 fullId.setCollectionId( parsedCollectionId);
	     // The account is created for the database and collection ids only, with no document id,
	     // and is released after the create. An exception from create skips the release.
	     TLXAccount collectionAccount = new JAccount(fullId);	
	     // Collections are created under the "collections" path alias. accessMode is passed as
	     // given; init() uses -1, 1, 3 and 7.
	     m_collectionOperations.create(collectionAccount, fullId.getCollectionId().getId(), COLLECTION_PATH_ALIAS, accessMode);
	     collectionAccount.release();
		} catch ( Exception e ) {
			e.printStackTrace();
			throw e;
		}

}

/**
 * destroy() deletes the whole admin database and every collection in it, so each run rebuilds the
 * dataset from scratch.
 */
private void destroy() throws Exception
{  
   // Just call the Delete database so we can delete database object easily
	deletePhysicalDatabase("admin");
	System.out.println("destroyed admin accounts");
}

/**
 * The admin database must exist before any createPhysicalCollection call, and each collection must
 * exist before createCollectionDocuments or createDefaultDocuments inserts into it.
 */
private void init() throws Exception
{	System.out.println("entering init() phase.");
    
    // A null symbolic path is passed for the database location.
    createPhysicalDatabase("admin",null);
    
    System.out.println("Finished creating the physical database admin.");
    // Only this collection gets an access mode of -1.
    createPhysicalCollection("admin","collection",-1);
    createPhysicalCollection("admin","database",3);
    createPhysicalCollection("admin","group",3);   
    createPhysicalCollection("admin","user",7);   
    createPhysicalCollection("admin","adapters", 3);
    createPhysicalCollection("admin","datasource", 3);
    createPhysicalCollection("admin","pathalias", 3);
    createPhysicalCollection("admin","sqlAdapter",7);      
    createPhysicalCollection("admin","replication",1);         
    createPhysicalCollection("admin","backup", 3);
    createPhysicalCollection("admin","restore", 3);
    createPhysicalCollection("admin","server",1);
    createPhysicalCollection("admin","xquerystoredprocedure",7);
    createPhysicalCollection("admin","xquerytriggers", 3);
    createPhysicalCollection("admin","backupmetadata",3); 
    createPhysicalCollection("admin","javadefinedfunction",3);
    createPhysicalCollection("admin","ui", 1);
    createPhysicalCollection("admin","modules", 3);
    createPhysicalCollection("admin","wsdl", 3);
    createPhysicalCollection("admin","wscontext", 3);
    createPhysicalCollection("admin","wspolicy", 3);
    createPhysicalCollection("admin","wsmonitor", 3); 
    createPhysicalCollection("admin","cachemonitor", 7);
    createPhysicalCollection("admin","pki",3);
    createPhysicalCollection("admin","resizermonitor",7);
    createPhysicalCollection("admin","tltrace", 7);
    createPhysicalCollection("admin","tlxtrace", 7);
    createPhysicalCollection("admin","logger",1);
    System.out.println("initialized collections finished");
}

/**
 * Existing data is deleted before the rebuild, so a failure partway through init() leaves a
 * partial admin database and no earlier copy.
 */
private synchronized void preCreation() throws Exception
{
   destroy();
   init();
}

/**
 * The descriptor is parsed from a classpath resource into a validating insert for
 * admin/collectionName/documentName. A missing resource makes the stream null before parsing
 * starts.
 */
private synchronized void createDocument(String databaseName, String collectionName, String documentName, String descriptorSource, String collectionDescriptorSchema) throws Exception
{
	NodeOutputSequence as = create( databaseName,  collectionName,  documentName,  collectionDescriptorSchema);
    OutputSequenceBridge os = new OutputSequenceBridge(as);
	// Parsing pushes the document through the bridge into the validating output sequence; the
	// stream is not closed here.
	XMLParser xmlParser = new XMLParser(os,new BufferedInputStream(getClass().getResourceAsStream(descriptorSource)));
	xmlParser.parse();
}

/**
 * This stores the admin user document, validated against the user collection schema. Its content
 * comes from getAdminUserDoc().
 */
private synchronized void createAdminUserDocument() throws Exception
{	
	String userDatabaseName = "admin";
	String userCollectionName = "user";
	String userDocumentName = "admin";
	String userSchemaDocument = USER_COLLECTION_SOURCE;
	
	NodeOutputSequence as = create( userDatabaseName,  userCollectionName,  userDocumentName,  userSchemaDocument);
    OutputSequenceBridge os = new OutputSequenceBridge(as);
    // getAdminUserDoc() supplies the content, so no classpath resource path is needed for this
    // document.
    InputStream inStream = getAdminUserDoc();
	XMLParser xmlParser = new XMLParser(os,inStream);
	xmlParser.parse();
}


/**
 * The keystore is looked for first in the install directory given on the command line and then
 * under the tigerlogic.home system property. If neither file exists, a warning is printed and the
 * build carries on without it.
 */
private synchronized void createKeystoreDocument() throws Exception
{
	// Add the PKI Keystore file to the server database
	String databaseName = "admin";
	String collectionName = "pki";
	String documentName = "mvtk.ks";
	
	// m_defaultInstallDir is null unless an install directory was given, which gives a path
	// beginning with "null" that normally fails exists() and falls through to the property.
	String defaultKeyStorePath = m_defaultInstallDir + File.separator + RDTA_KEYSTORE_NAME;
	File keyStorePath = new File(defaultKeyStorePath);
	if (!keyStorePath.exists()) {
		// If the property is unset, the path begins with "null" and is then reported as missing.
		defaultKeyStorePath = System.getProperty("tigerlogic.home") + File.separator + RDTA_KEYSTORE_NAME;
		keyStorePath = new File(defaultKeyStorePath);
	}
	
	if (keyStorePath.exists()) {
		NodeOutputSequence as = create(databaseName, collectionName, documentName, PKI_COLLECTION_SOURCE);
		OutputSequenceBridge bridge = new OutputSequenceBridge(as);
	    // the keystore is binary, so it is parsed in "raw" mode.
		BinaryParserFactory parserFactory = new BinaryParserFactory();
		// The binary parser is driven directly rather than through XMLParser, so the bridge is
		// ended and marked complete by hand below.
		parserFactory.newParser(null, null, new CharString("binary/raw"))
				.parse(null, null, bridge, new BufferedInputStream(new FileInputStream(keyStorePath)), null, null);
		// Both calls are needed to finish the insert because this parser does not close the
		// document itself.
		bridge.endDocument();
		bridge.setComplete();
		
		System.out.println("KeyStore file written into the database.");
	} else {
		System.out.println("[WARNING]: No KeyStore file found! No KeyStore loaded into database.");
	}
}

/**
 * This overload takes an already opened stream, used for path-alias documents that are rewritten
 * in memory. The caller owns the stream.
 */
private synchronized void createDocument(String databaseName, String collectionName, String documentName, InputStream descriptorSource, String collectionDescriptorSchema) throws Exception
{
	
	NodeOutputSequence as = create( databaseName,  collectionName,  documentName,  collectionDescriptorSchema);
    OutputSequenceBridge os = new OutputSequenceBridge(as);
	XMLParser xmlParser = new XMLParser(os,descriptorSource);
	xmlParser.parse();
}


private synchronized void createPhysicalDatabase(String databaseName, String symbolicPath) throws Exception
{
	 try {
		    // The error is printed and rethrown, so a failure here stops init().
		    m_databaseOperations.create(databaseName, symbolicPath);
	} catch ( Exception e ) {
		e.printStackTrace();
		throw e;
	}	
}

/*
 * Stores the descriptor documents of the system collections
 * (admin/database, admin/group, admin/user, admin/adapters, admin/pathalias,
 * admin/sqlAdapter, ...) in admin/collection.
 */

private synchronized void createCollectionDocuments() throws Exception
{	
	final String databaseName = "admin";
	final String collectionName = "collection";
	
	// Every collection descriptor, including the one for the collection collection itself, is
	// validated against the COLLECTION_SOURCE schema.
	createDocument(databaseName, collectionName, "collection", COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "database", DATABASE_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "adapters", ADAPTER_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "datasource", DATASOURCE_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "pathalias", PATHALIAS_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "user", USER_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "group", GROUP_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "sqlAdapter", SQL_COLLECTION_SOURCE, COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "backup", BACKUP_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "restore", RESTORE_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "server", SERVER_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "xquerystoredprocedure", XQUERY_STORED_PROC_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "backupmetadata", BACKUP_METADATA_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "xquerytriggers", XQUERY_TRIGGER_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "javadefinedfunction", JAVA_DEFINED_FUNC_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "ui", UI_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "replication", REPLICATION_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "modules", MODULES_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "wsdl", WS_WSDL_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "wscontext", WS_CONTEXT_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "wspolicy", WS_POLICY_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "wsmonitor", WS_MONITOR_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "cachemonitor", CACHE_MONITOR_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "pki", PKI_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	// The document name is "system,debug," with its commas, and admin has no matching physical
	// collection created in init().
	createDocument(databaseName, collectionName, "system,debug,", SYSTEM_DEBUG_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "resizermonitor", RESIZER_MONITOR_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "tltrace", TLTRACE_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "tlxtrace", TLXTRACE_COLLECTION_SOURCE ,COLLECTION_SOURCE);
	createDocument(databaseName, collectionName, "logger", LOGGER_COLLECTION_SOURCE ,COLLECTION_SOURCE);	
}

/**
 * A null directory keeps the template document unchanged. A non-null one replaces the template's
 * default path with the given directory.
 */
private synchronized void createDefaultDocuments(String installDir, String backupDir, String collectionsDir) throws Exception
{
	final String databaseName = "admin";
	// Each default document is validated against the descriptor of the collection it goes into,
	// and that descriptor was stored by createCollectionDocuments().
	createDocument(databaseName, "database", "admin", ADMIN_DATABASE_DOC_SOURCE ,DATABASE_COLLECTION_SOURCE);
	createDocument(databaseName, "database", "dm", DM_DATABASE_DOC_SOURCE ,DATABASE_COLLECTION_SOURCE);
	createDocument(databaseName, "adapters", "Native", NATIVE_ADAPTER_DESCRIPTOR_DOCUMENT ,ADAPTER_COLLECTION_SOURCE);
	// Use a user-defined options parameter when it is available, otherwise use default.
	if (collectionsDir != null)
	{
		createDefaultPathAliasWithUserDefinedPathAlias(PATHALIAS_DOCUMENT, collectionsDir, "collections", DEFAULT_COLLECTION_PATH_ALIAS_STRING);
	}
	else
	{
		createDocument(databaseName, "pathalias", "collections", PATHALIAS_DOCUMENT ,PATHALIAS_COLLECTION_SOURCE);
	}
	
	if (installDir != null)
	{
		createDefaultPathAliasWithUserDefinedPathAlias(PATHALIAS_INSTALLDIR_DOCUMENT, installDir, "xdms_dir", DEFAULT_PATH_ALIAS_STRING);
	}
	else
	{
		createDocument(databaseName, "pathalias", "xdms_dir", PATHALIAS_INSTALLDIR_DOCUMENT ,PATHALIAS_COLLECTION_SOURCE);
	}
	
	
	if (backupDir != null)
	{
		createDefaultPathAliasWithUserDefinedPathAlias(BACKUP_PATHALIAS_DOCUMENT, backupDir, "backups", DEFAULT_BACKUP_PATH_ALIAS_STRING);
	}
	else
	{
		createDocument(databaseName, "pathalias", "backups", BACKUP_PATHALIAS_DOCUMENT ,PATHALIAS_COLLECTION_SOURCE);
	}

	createDocument(databaseName, "datasource", "root", ROOT_DATASOURCE_DOCUMENT ,DATASOURCE_COLLECTION_SOURCE);
	createAdminUserDocument();
	
	createDocument(databaseName, "group", "admin", ADMIN_GROUP_DOCUMENT ,GROUP_COLLECTION_SOURCE);
	createDocument(databaseName, "group", "default", DEFAULT_GROUP_DOCUMENT ,GROUP_COLLECTION_SOURCE);
	createDocument(databaseName, "backup", "backup", BACKUP_DESCRIPTOR_DOCUMENT ,BACKUP_COLLECTION_SOURCE);
	createDocument(databaseName, "server", "default", DEFAULT_SERVER_DOCUMENT ,SERVER_COLLECTION_SOURCE);
	createDocument(databaseName, "server", "uri-map.xml", DEFAULT_URIS_DOCUMENT ,SERVER_COLLECTION_SOURCE);
	createDocument(databaseName, "sqlAdapter", "SQLBasicTypes.xsd", SQLBASIC_TYPES, SQL_COLLECTION_SOURCE);
	createDocument(databaseName, "logger", "logger", DEFAULT_LOGGER_DOCUMENT ,LOGGER_COLLECTION_SOURCE);
	
	// Put the PKI Keystore file into the database
	createKeystoreDocument();
	
}

private void createDefaultPathAliasWithUserDefinedPathAlias(String aliasTemplatePath, String userPath, String aliasName, String defaultPath) throws Exception
{
	// Only the template stream and the buffer are closed; the rewritten stream is handed to
	// createDocument.
	ByteArrayOutputStream pathAliasBuffer = null;
	ByteArrayInputStream newPathAlias = null;
	InputStream pathAliasDocument = null;
	try
	{		
		// Read what's there.
		pathAliasDocument = this.getClass().getResourceAsStream(aliasTemplatePath);
		pathAliasBuffer = new ByteArrayOutputStream();
		int length;
		// The template is read 500 bytes at a time into memory. A missing resource makes
		// pathAliasDocument null and fails with a NullPointerException on the first read.
		byte[] readByte = new byte[500];
		while((length = pathAliasDocument.read(readByte)) != -1)
		{
			pathAliasBuffer.write(readByte,0,length);
		}

		// Do a string replace.
		String pathAliasDoc = pathAliasBuffer.toString();
		// replaceFirst treats defaultPath as a regular expression and userPath as a replacement
		// string, so a '$' or '\' in the user path is read as group syntax; slashes are
		// standardized to '/' before this call. Only the first occurrence of the default path in
		// the template is replaced.
		pathAliasDoc = pathAliasDoc.replaceFirst(defaultPath, userPath);
		// The platform default charset is used both to decode the template and to encode the
		// result.
		newPathAlias = new ByteArrayInputStream(pathAliasDoc.getBytes());
		
		// debug info
		System.out.println("preparing to create admin/pathalias/"+aliasName+" with path alias:"+userPath);

		// Create the document.
		createDocument("admin", "pathalias", aliasName, newPathAlias, PATHALIAS_COLLECTION_SOURCE);
		
		// This check runs after the document has been stored, so a template that lacks the default
		// path is still inserted unchanged and only this warning reports it.
		if (pathAliasDoc.indexOf(userPath) == -1)
		{
			System.out.println("WARNING path alias was not replaced!");
		}
	}
	finally
	{
		if (pathAliasDocument != null) pathAliasDocument.close();
		if (pathAliasBuffer != null) pathAliasBuffer.close();
		
	}
}

/**
 * This is the callable method to allow the tool to be accessed via a
 * client/server command, instantiate and launch the Datasetcreator
 * infrastructure via a single call.
 * @param installDir   Install directory.
 * @param backupDir    Backup directory.
 * @param collectionsDir  Collections directory.
 * @param documentsDir    Documents directory.
 * @throws Throwable Error conditions.
 */
public static void createDocument(String installDir,
		                          String backupDir,
		                          String collectionsDir,
		                          String documentsDir) throws Throwable
{
   // The constructor starts the embedded server, so it must run before the session is set up and
   // any data is created.
   DatasetCreator datasetcreator = new DatasetCreator();
   m_defaultInstallDir = installDir;

   // The client/server entry uses a user with no groups, while main() uses the admin and default
   // groups.
   CreateDatasetUser createUser = new CreateDatasetUser(new String[] {});
   
   CreateDatasetSession session = new CreateDatasetSession();
   session.setUser(createUser);
   RequestStateManager.setSession(session);
   session.registerLocalSession(new TLXLocalSession("newSession"));
   session.setCurrentLocalSession("newSession");
   // The session is set a second time after the local session is registered.
   RequestStateManager.setSession(session);
   
   datasetcreator.preCreation();
   datasetcreator.createCollectionDocuments();
   // documentsDir is not used.
   datasetcreator.createDefaultDocuments(installDir, backupDir, collectionsDir);
   System.out.println("dataset created");
}

/**
 * Derives the default path of a pathalias from the install directory.
 * @param installDir  Install directory to name the subdirectory.
 * @param pathAliasName Name of the desired pathalias path.
 * @return   The path to the desired subdirectory, or an empty string for an unknown name.
 */
private static String extractDefaultPathAliasSetting(String installDir, String pathAliasName)
{
	// Any name other than backups, collection and redolog gives an empty string, and that would
	// then replace the default path with nothing.
	String result = "";
	if (pathAliasName.equals("backups"))
	{
		result = installDir + '/' + "backups";
	}
	else if (pathAliasName.equals("collection"))
	{
		result = installDir + '/' + "database";
	}
	else if (pathAliasName.equals("redolog"))
	{
		result = installDir + '/' + "redo";
	}
	return result;
}


/**
 * Driver module for standalone execution of the creator infrastructure.
 * From the command-line.
 * Not required for the client/server environment.
 * Has three modes:  default, override, override with discrete paths.
 * @param args command-line args
 * @throws Throwable Error conditions.
 */
public static void main(String args[]) throws Throwable
{
	String installDir = null;
	String backupDir = null;
	String collectionsDir = null;
	// The native database engine is set before any DatasetCreator is built.
	Server.getInstance().setDatabaseEngine(NativeDatabaseEngine.getInstance());
	
	// Allow for three variations on how to override the default installation
	// paths.
	//    nothing -   just use the default settings.
	//    everything - override everything with the path given (no match on
	//                 path alias name - just a string replacement).
	//    discrete - pathalias name and path are separated into two parameters
	//               for interface mnemonics.
	if ((args.length != 0) && (args.length != 1) && (args.length != 6))
	{
		System.out.println("Usage: \n overide nothing: DatasetCreator \n override everything: DatasetCreator [path] \n override everything discretely: DatasetCreator xdms_dir [path] backup [path] collections [path]"); 
		System.exit(0);
	}
	// Resolve the override paths.
	if (args.length == 1)
	{
		// The raw argument, with backslashes kept, is used to find the keystore; installDir gets
		// the slash-standardized form.
		m_defaultInstallDir = args[0];
		// Slash-standardization
		installDir = args[0].replace('\\','/');
		// For example, with install dir "d:/xdms", backups become "d:/xdms/backups" and
		// collections become "d:/xdms/database".
		backupDir = extractDefaultPathAliasSetting(installDir, "backups");
		collectionsDir = extractDefaultPathAliasSetting(installDir, "collection");	
	}
	else if (args.length == 6)
	{
		// With six arguments, the names are matched case-insensitively at positions 0, 2 and 4,
		// and install uses "xdms_dir". A pair whose name does not match leaves that directory
		// null, which keeps its default.
		if (args[0].equalsIgnoreCase("xdms_dir")) 
		{
			m_defaultInstallDir = args[1];
			installDir = args[1].replace('\\','/');
		}
		if (args[2].equalsIgnoreCase("backup")) backupDir = args[3].replace('\\','/');
		if (args[4].equalsIgnoreCase("collections")) collectionsDir = args[5].replace('\\','/');
	}	

	// Start the log manager
	System.out.println("starting up log manager");
	String processName = UnittestLogManager.class.getName();
	LogManager theLogManager = null;
	try {
		// The log manager can exist only once; a second create throws IllegalStateException, so
		// the existing instance is reused and theLogManager stays null.
		theLogManager = LogManager.createInstance(new DefaultLogManagerContext(processName, "./logs", false));
	}
	catch (IllegalStateException alreadyCreated) {
		// Was already created.
	}

	try
	{
		DatasetCreator datasetcreator = new DatasetCreator();
		System.out.println("DatasetCreator instantiated");
		
		String group1 = "admin";
		String group2 = "default";
		CreateDatasetUser createUser = new CreateDatasetUser(new String[] {group1, group2});
		
		CreateDatasetSession session = new CreateDatasetSession();
		session.setUser(createUser);
		System.out.println("Dummy User and session set");
		
		RequestStateManager.setSession(session);
		session.registerLocalSession(new TLXLocalSession("newSession"));
		session.setCurrentLocalSession("newSession");
		RequestStateManager.setSession(session);
		
		datasetcreator.preCreation();
		System.out.println("pre createCollectionDocuments: success");
		
		datasetcreator.createCollectionDocuments();
		System.out.println("creating collections: success");
		datasetcreator.createDefaultDocuments(installDir, backupDir, collectionsDir);
		System.out.println("inserting default documents: success");
		
		// Stop the log manager
		if (theLogManager != null) {
		  theLogManager.close();
		}

		System.out.println("DATASET CREATED SUCCESSFULLY");
	}
	catch(Exception e)
	{
		e.printStackTrace();
		System.out.println("Error in creating dataset: " + e.getMessage());
	}

}

public static void shutdown()
{
}


}
