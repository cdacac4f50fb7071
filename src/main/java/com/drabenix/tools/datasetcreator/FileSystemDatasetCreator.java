/*
 * Builds a fresh on-disk bootstrap dataset under the base directory in FILE_BASE_LOC. main sets
 * that base from the home system property before it creates an instance, because every
 * path-building method reads it. preCreation wipes and recreates the base, then init creates the
 * admin database directory, the shared collections directory and one directory per system
 * collection. createCollectionDocuments and then createDefaultDocuments copy classpath XML and XSD
 * resources into those directories as document files, filling install paths into the path-alias
 * templates, and the last step copies a keystore file from the home directory. Each step prints
 * its progress to standard output.
 */
package com.drabenix.tools.datasetcreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * File based dataset creator
 * </p>
 */
public class FileSystemDatasetCreator extends Creator {

    /**
     * Each resource constant is an absolute classpath path, so getResourceAsStream resolves it
     * from the classpath root rather than relative to this package.
     */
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

    private static final String ADMIN_USER_DOCUMENT = "/com/drabenix/server/bootstrap/xml/adminuser.xml";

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

    /**
     * This constant and the next two point at the bootstrap folder itself rather than its xml
     * subfolder, so the resource layout must match for them to be found.
     */
    private static final String NATIVE_ADAPTER_DESCRIPTOR_DOCUMENT = "/com/drabenix/server/bootstrap/nativefileadapter-descriptor.xml";

    private static final String ROOT_DATASOURCE_DOCUMENT = "/com/drabenix/server/bootstrap/nativedatasource-descriptor.xml";

    private static final String DEFAULT_SERVER_DOCUMENT = "/com/drabenix/server/bootstrap/defaultserver-descriptor.xml";

    private static final String DEFAULT_URIS_DOCUMENT = "/com/drabenix/server/bootstrap/xml/uri-map.xml";

    private static final String DEFAULT_LOGGER_DOCUMENT = "/com/drabenix/server/bootstrap/xml/logger-descriptor.xml";

    /**
     * Keystore file name, used twice: it is looked up directly in the home directory, and the copy
     * inside the pki collection directory keeps the same name.
     */
    private static final String RDTA_KEYSTORE_NAME = "mvtk.ks";

    /**
     * This and the two constants below are the literal text searched for in the path-alias
     * templates. Each occurrence is replaced with a path built from the actual install directory.
     */
    private static final String DEFAULT_PATH_ALIAS_STRING = "c:/program files/tigerlogic/xdms/server";

    private static final String DEFAULT_BACKUP_PATH_ALIAS_STRING = "c:/program files/tigerlogic/xdms/server/backups";

    private static final String DEFAULT_COLLECTION_PATH_ALIAS_STRING = "c:/program files/tigerlogic/xdms/server/database/collections";
    /**
     * Static and shared by every instance: main sets it to the home directory plus separator plus
     * database, and every directory and document path below starts from it.
     */
    static String FILE_BASE_LOC = null;

    /**
     * Holds no state of its own; all location data comes from the static FILE_BASE_LOC.
     */
    public FileSystemDatasetCreator() throws Exception {
    }

    /**
     * Removes the named database directory and the shared collections directory when they exist.
     * Any exception is printed and swallowed, so the caller carries on either way.
     */
    private synchronized void deletePhysicalDatabase(String databaseName) throws Exception {
        try {

            // The database directory and the collections directory are siblings directly under the
            // base location, matching the layout that createPhysicalDatabase builds.
            File f = new File(FILE_BASE_LOC + File.separator + databaseName);
            if (f.exists()) {
                // If the database directory already exists, delete.
                // first remove the physical directory
                f.delete();
            }
            File colPath = new File(FILE_BASE_LOC + File.separator + "collections");
            if (colPath.exists()) {
                // If the collections directory already exists, delete.
                colPath.delete();

            }
        } catch (Exception e) {
            System.out.println("error:  " + e.getMessage());
        }
    }

    /**
     * Creates base/collections/collectionName with a single-level mkdir. The collections directory
     * must therefore already exist, which is why init creates the database first. The database
     * name only appears in the log line. Failures are printed and rethrown.
     */
    private synchronized void createPhysicalCollection(String databaseName, String collectionName, int collectionType) throws Exception {
        try {

            // Create the collection directory in the relative collections'
            // directory.
            String collectionLocalPath = null;
            collectionLocalPath = FILE_BASE_LOC + File.separator + "collections" + File.separator + collectionName;
            File f = new File(collectionLocalPath);
            // mkdir returns false instead of throwing when the directory already exists or cannot
            // be made, so this step does not stop the run on its own.
            f.mkdir();
            System.out.println("create collection storage: " + databaseName + "/" + collectionName);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Tears down the admin database and the collections directory through deletePhysicalDatabase,
     * then reports it.
     */
    private void destroy() throws Exception {

        deletePhysicalDatabase("admin");
        System.out.println("destroyed admin accounts");
    }

    /**
     * Lays out the directory tree before any document is written. Every collection name passed
     * here must match a collection argument used later by createDocument or
     * createAdminUserDocument. Otherwise opening the output file fails with FileNotFoundException,
     * because directories are not created on demand.
     */
    private void init() throws Exception {
        System.out.println("entering init() phase.");

        // Must come first: it creates the collections directory that every
        // createPhysicalCollection call below nests into.
        createPhysicalDatabase("admin", null);

        System.out.println("Finished creating the physical database admin.");

        createPhysicalCollection("admin", "collection", 0);

        createPhysicalCollection("admin", "database", 3);

        createPhysicalCollection("admin", "group", 3);

        // Receives the admin user document written by createAdminUserDocument.
        createPhysicalCollection("admin", "user", 7);

        createPhysicalCollection("admin", "adapters", 3);

        createPhysicalCollection("admin", "datasource", 3);

        createPhysicalCollection("admin", "pathalias", 3);

        createPhysicalCollection("admin", "sqlAdapter", 7);

        createPhysicalCollection("admin", "replication", 1);

        createPhysicalCollection("admin", "backup", 3);

        createPhysicalCollection("admin", "restore", 3);

        createPhysicalCollection("admin", "server", 1);

        createPhysicalCollection("admin", "xquerystoredprocedure", 7);

        createPhysicalCollection("admin", "xquerytriggers", 3);

        createPhysicalCollection("admin", "backupmetadata", 3);

        createPhysicalCollection("admin", "javadefinedfunction", 3);

        createPhysicalCollection("admin", "ui", 1);

        createPhysicalCollection("admin", "modules", 3);

        createPhysicalCollection("admin", "wsdl", 3);

        createPhysicalCollection("admin", "wscontext", 3);
 
        createPhysicalCollection("admin", "wspolicy", 3);
        
        createPhysicalCollection("admin", "wsmonitor", 3);
        
        createPhysicalCollection("admin", "cachemonitor", 7);

        // Receives the keystore copied at the end of createDefaultDocuments.
        createPhysicalCollection("admin", "pki", 3);

        createPhysicalCollection("admin", "resizermonitor", 7);

        createPhysicalCollection("admin", "tltrace", 7);

        createPhysicalCollection("admin", "tlxtrace", 7);

        createPhysicalCollection("admin", "logger", 1);
        System.out.println("initialized collections finished");
    }

    /**
     * Deletes the whole base tree recursively when it exists so a rerun starts from empty, then
     * recreates the base with a single-level mkdir. The home directory above it must therefore
     * already exist. It then builds the collection directories through init.
     */
    private synchronized void preCreation() throws Exception {

        File f = new File(FILE_BASE_LOC);
        if (f.exists()) {
            // if the file system exists delete it.
            deleteAll(f);
        }
        // recreate the - path
        f.mkdir();
        init();
    }

    /**
     * Copies a classpath resource unchanged, in 4096-byte chunks, into
     * base/collections/collection/document. FileOutputStream truncates any existing file. If the
     * resource is missing, getResourceAsStream returns null and the first read throws
     * NullPointerException, which propagates to the caller.
     */
    private synchronized void createDocument(String db, String collection, String document, String fileName, String interestingReplaceTerm) throws Exception {
        System.out.println("create descriptor: " + collection + "/" + document);

        InputStream inputStream = getClass().getResourceAsStream(fileName);
        File f = new File(FILE_BASE_LOC + File.separator + "collections" + File.separator + collection + File.separator + document);
        FileOutputStream fos = new FileOutputStream(f);
        byte[] bytes = new byte[4096];
        int read = -1;
        // read returns -1 only at end of stream; writing just the first read bytes keeps a short
        // final chunk from adding stale bytes from the previous pass.
        while ((read = inputStream.read(bytes, 0, bytes.length)) != -1)
            fos.write(bytes, 0, read);
        fos.flush();
        fos.close();
    }

    /**
     * Same chunked copy as the plain createDocument, except that the source stream comes from
     * getAdminUserDoc on the superclass and the target is fixed as the admin entry in the user
     * collection directory.
     */
    private synchronized void createAdminUserDocument() throws Exception {
        System.out.println("create descriptor: user/admin" );

        InputStream inputStream = getAdminUserDoc();
        File f = new File(FILE_BASE_LOC + File.separator + "collections" + File.separator + "user" + File.separator + "admin");
        FileOutputStream fos = new FileOutputStream(f);
        byte[] bytes = new byte[4096];
        int read = -1;
        while ((read = inputStream.read(bytes, 0, bytes.length)) != -1)
            fos.write(bytes, 0, read);
        fos.flush();
        fos.close();
    }

    /**
     * Reads the whole resource into memory, replaces every literal occurrence of
     * interestingReplaceTerm with stringToAdd, and writes the result to
     * base/collections/collection/document. The full text must be held at once so that a term
     * split across two 4096-byte reads is still matched.
     */
    private synchronized void createDocument(String db, String collection, String document, String fileName, String interestingReplaceTerm, String stringToAdd) throws Exception {
        System.out.println("create descriptor: " + collection + "/" + document);

        InputStream inputStream = getClass().getResourceAsStream(fileName);
        File f = new File(FILE_BASE_LOC + File.separator + "collections" + File.separator + collection + File.separator + document);
        FileOutputStream fos = new FileOutputStream(f);
        byte[] bytes = new byte[4096];
        byte[] content = new byte[4096];
        int read = -1, readTotal = 0;
        while ((read = inputStream.read(bytes, 0, bytes.length)) != -1) {
            // The buffer grows to the needed size plus 4096. For example, if 4096 bytes are held
            // and another 1000 arrive, 5096 is more than 4096, so a 9192-byte array is allocated,
            // the 4096 held bytes are copied over, and the next reads fit until the total passes
            // 9192.
            int requiredlength = readTotal + read;
            if (requiredlength > content.length) {
                byte[] grownContent = new byte[requiredlength + 4096];
                System.arraycopy(content, 0, grownContent, 0, readTotal);
                content = grownContent;
            }
            System.arraycopy(bytes, 0, content, readTotal, read);
            readTotal += read;            
        }
        // Decodes only the readTotal bytes, not the spare capacity. ISO-8859-1 maps each byte to
        // exactly one char, so any byte sequence decodes without loss.
        String s = new String(content, 0, readTotal, "ISO-8859-1");
        // String.replace swaps every occurrence, not only the first.
        s = s.replace(interestingReplaceTerm, stringToAdd);
        // getBytes without an argument encodes with the platform default charset.
        byte[] b = s.getBytes();
        fos.write(b, 0, b.length);
        fos.flush();
        fos.close();
    }

    /**
     * Creates base/dbLocalName and the shared base/collections directory, each with a single-level
     * mkdir. The collections directory is not nested inside the database directory. Calling this
     * again on existing directories is harmless because mkdir just returns false.
     */
    private synchronized void createPhysicalDatabase(String dbLocalName, String databaseEncoding) throws Exception {
        try {

            // Create path - spec'd location
            File f = new File(FILE_BASE_LOC + File.separator + dbLocalName);
            f.mkdir();

            File colPath = new File(FILE_BASE_LOC + File.separator + "collections");
            colPath.mkdir();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Writes one descriptor per system collection into the collection directory, each named after
     * its collection. The first call describes the collection collection itself, using its own
     * resource. All of these run after init, which created the collection directory.
     */
    private synchronized void createCollectionDocuments() throws Exception {
        // these collections represent the immediate content of the admin
        // database which contains only system collections.

        // This is the catchall collection.
        createDocument("admin", "collection", "collection", COLLECTION_SOURCE, COLLECTION_SOURCE);

        // Handles the db entries.
        createDocument("admin", "collection", "database", DATABASE_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // Handles the adapter factories
        createDocument("admin", "collection", "adapters", ADAPTER_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // Handles the datasources
        createDocument("admin", "collection", "datasource", DATASOURCE_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // Handles path aliases
        createDocument("admin", "collection", "pathalias", PATHALIAS_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // Handles the user entries.
        createDocument("admin", "collection", "user", USER_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // Handles the group entries.
        createDocument("admin", "collection", "group", GROUP_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // This collection contains metadata descriptors for installed adapters.
        createDocument("admin", "collection", "sqlAdapter", SQL_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // This collection is used to store the managed backup documents
        createDocument("admin", "collection", "backup", BACKUP_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // This collection is used to store the managed restore documents
        createDocument("admin", "collection", "restore", RESTORE_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // This collection is used to store server properties
        createDocument("admin", "collection", "server", SERVER_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // This collection is used to store stored procedure properties (which
        // are compiled
        // XQueries.)
        createDocument("admin", "collection", "xquerystoredprocedure", XQUERY_STORED_PROC_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // This collection is used to store metadata XML files that represent
        // backup properties for
        // later scoped backups.
        createDocument("admin", "collection", "backupmetadata", BACKUP_METADATA_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // This collection is used to store XQuery triggers
        createDocument("admin", "collection", "xquerytriggers", XQUERY_TRIGGER_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // This collection is used to store Java defined functions
        createDocument("admin", "collection", "javadefinedfunction", JAVA_DEFINED_FUNC_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // This collection is used to store ui properties
        createDocument("admin", "collection", "ui", UI_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // This collection is used to store replication properties.
        createDocument("admin", "collection", "replication", REPLICATION_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // This is the modules collection.
        createDocument("admin", "collection", "modules", MODULES_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // This is the WSDL repository collection
        createDocument("admin", "collection", "wsdl", WS_WSDL_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // This is the WS Context repository collection
        createDocument("admin", "collection", "wscontext", WS_CONTEXT_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // This is the WS Policy repository collection
        createDocument("admin", "collection", "wspolicy", WS_POLICY_COLLECTION_SOURCE, COLLECTION_SOURCE);
  
       // This is the WS Monitor repository collection
       createDocument("admin", "collection", "wsmonitor", WS_MONITOR_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // this is the cache monitor user collection
        createDocument("admin", "collection", "cachemonitor", CACHE_MONITOR_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // This is the PKI repository collection
        createDocument("admin", "collection", "pki", PKI_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // This is the debug system user collection
        createDocument("admin", "collection", "system,debug,", SYSTEM_DEBUG_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // This is the resizer monitor script collection
        createDocument("admin", "collection", "resizermonitor", RESIZER_MONITOR_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // This is the tl trace log collection
        createDocument("admin", "collection", "tltrace", TLTRACE_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // This is the tlx trace log collection
        createDocument("admin", "collection", "tlxtrace", TLXTRACE_COLLECTION_SOURCE, COLLECTION_SOURCE);

        // This is the logger collection info
        createDocument("admin", "collection", "logger", LOGGER_COLLECTION_SOURCE, COLLECTION_SOURCE);

    }

    // boot strapping, set up what is needed.
    private synchronized void createDefaultDocuments(String dbName, String collectionName, String ownerName) throws Exception {

        // create the two databases.
        createDocument("admin", "database", "admin", ADMIN_DATABASE_DOC_SOURCE, DATABASE_COLLECTION_SOURCE);
        // Only admin has a physical directory from init; dm exists here just as a descriptor
        // document in the database collection.
        createDocument("admin", "database", "dm", DM_DATABASE_DOC_SOURCE, DATABASE_COLLECTION_SOURCE);

        // Descriptor for the Native adapter; its resource sits at the bootstrap root, not under
        // xml.
        createDocument("admin", "adapters", "Native", NATIVE_ADAPTER_DESCRIPTOR_DOCUMENT, ADAPTER_COLLECTION_SOURCE);

        // create the default pathalias entries
        String installPath = System.getProperties().getProperty("tigerlogic.home").replace('\\', '/');

        // installPath is the home property with backslashes turned into forward slashes, so the
        // filled-in aliases always use forward slashes. For example, a home of C:\srv\app gives a
        // collections alias of C:/srv/app/database/collections, which matches FILE_BASE_LOC plus
        // collections.
        createDocument("admin", "pathalias", "collections", PATHALIAS_DOCUMENT, DEFAULT_COLLECTION_PATH_ALIAS_STRING, installPath + '/' + "database" + '/' + "collections");
        // The install-directory alias gets installPath itself with nothing appended.
        createDocument("admin", "pathalias", "xdms_dir", PATHALIAS_INSTALLDIR_DOCUMENT, DEFAULT_PATH_ALIAS_STRING, installPath);
        // The backups alias gets installPath plus /backups, so the value sits next to the database
        // directory rather than inside it.
        createDocument("admin", "pathalias", "backups", BACKUP_PATHALIAS_DOCUMENT, DEFAULT_BACKUP_PATH_ALIAS_STRING, installPath + '/' + "backups");

        // Create the default data source.
        createDocument("admin", "datasource", "root", ROOT_DATASOURCE_DOCUMENT, DATASOURCE_COLLECTION_SOURCE);

        // create the default user entry
        createAdminUserDocument();

        // create the default group entry
        createDocument("admin", "group", "admin", ADMIN_GROUP_DOCUMENT, GROUP_COLLECTION_SOURCE);
        createDocument("admin", "group", "default", DEFAULT_GROUP_DOCUMENT, GROUP_COLLECTION_SOURCE);

        // Backup and restore collection entrys
        createDocument("admin", "backup", "backup", BACKUP_DESCRIPTOR_DOCUMENT, BACKUP_COLLECTION_SOURCE);

        // The server collection gets two documents, the default server descriptor and the URI map.
        // Document names become file names verbatim, so uri-map.xml keeps its extension on disk.
        createDocument("admin", "server", "default", DEFAULT_SERVER_DOCUMENT, SERVER_COLLECTION_SOURCE);
        createDocument("admin", "server", "uri-map.xml", DEFAULT_URIS_DOCUMENT, SERVER_COLLECTION_SOURCE);

        // The XSD is copied byte for byte into the sqlAdapter collection like the XML resources.
        createDocument("admin", "sqlAdapter", "SQLBasicTypes.xsd", SQLBASIC_TYPES, SQL_COLLECTION_SOURCE);

        // The logger descriptor goes into the logger collection created last in init.
        createDocument("admin", "logger", "logger", DEFAULT_LOGGER_DOCUMENT, LOGGER_COLLECTION_SOURCE);
        
        System.out.println("Creating Keystore document.");
        // The keystore source is read straight from the home directory, not from the classpath. If
        // it is missing, copyfile prints the error and returns, so the dataset still completes
        // without it.
        String rdtaks = System.getProperties().getProperty("tigerlogic.home") + File.separator + RDTA_KEYSTORE_NAME;
        // The destination sits in the pki collection directory that init created.
        copyfile(rdtaks, FILE_BASE_LOC + File.separator + "collections" + File.separator + "pki" + File.separator + RDTA_KEYSTORE_NAME);
    }

    /**
     * Runs the full bootstrap sequence on a fresh instance, in the same order as main, but it does
     * not set FILE_BASE_LOC. That static must already hold the base location. Unlike main, it lets
     * exceptions propagate to the caller.
     */
    public void createDocument(String db, String col, String document, String fileName) throws Throwable {

        FileSystemDatasetCreator bootstrapper = new FileSystemDatasetCreator();
        bootstrapper.preCreation();
        bootstrapper.createCollectionDocuments();
        bootstrapper.createDefaultDocuments(db, col, document);
        System.out.println("dataset created");
    }

    /**
     * Entry point for command-line use. The order is fixed: directories first, then collection
     * descriptors, then default documents, because each document write needs its target directory
     * to exist.
     */
    public static void main(String[] args) throws Throwable {
        // Set before any instance is created because every path-building method concatenates this
        // static.
        FILE_BASE_LOC = System.getProperties().getProperty("tigerlogic.home") + File.separator + "database";
        System.out.println("FILE_BASE_LOC = " + FILE_BASE_LOC);
        System.out.println("starting up creating file system dataset");
        try {
            // The first exception from any step skips the remaining steps, prints its stack trace
            // and message, and the process still ends normally.
            FileSystemDatasetCreator bootstrapper = new FileSystemDatasetCreator();
            System.out.println("DatasetCreator instantiated");
            bootstrapper.preCreation();
            System.out.println("pre createCollectionDocuments: success");
            bootstrapper.createCollectionDocuments();
            System.out.println("creating collections: success");
            // The parameters of createDefaultDocuments are not used
            bootstrapper.createDefaultDocuments(null, null, null);
            System.out.println("inserting default documents: success");
            System.out.println("DATASET CREATED SUCCESSFULLY");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Error in creating dataset: " + ex.getMessage());
        }
    }

    /**
     * Copies a file on disk in 1024-byte chunks, overwriting the destination. A missing source and
     * other I/O errors are both printed and not rethrown, so callers cannot tell whether the copy
     * succeeded.
     */
    private static void copyfile(String srFile, String dtFile) {
        try {
            File f1 = new File(srFile);
            File f2 = new File(dtFile);
            InputStream in = new FileInputStream(f1);

            // For Overwrite the file.
            OutputStream out = new FileOutputStream(f2);

            byte[] buf = new byte[1024];
            int len;
            // With a plain FileInputStream, read returns -1 at end of file, so the
            // greater-than-zero test ends the loop there.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            System.out.println("Error in copying file: " + ex.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("Error in copying file: " + e.getMessage());
        }

    }

    public static void shutdown() {
    }

    /**
     * Deletes all files and sub directories under the given directory,(including the given directory).
     */
    public static boolean deleteAll(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            // Children must go first because File.delete only removes a directory when it is
            // empty.
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteAll(file);
                } else {
                    file.delete();
                }
            }
            // Runs only after every child has been handled, so a fully emptied directory can be
            // removed.
            return dir.delete();
        }
        return false;
    }
}
