/*
 * Starts the server on a temporary home, then inserts a document twice through the dataset
 * creator's file data source. One insert uses a new name and the other a name that already has a
 * file in the collection folder. The folder path database/admin/user mirrors the database and
 * collection ids built in insert. Reading the file back therefore shows whether the text node was
 * written or the stored content kept.
 */
package com.drabenix.tools.datasetcreator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabenix.server.agent.CreateDatasetId;
import com.drabenix.server.collections.Statistics;
import com.drabenix.server.datasources.DataSourceFileParameters;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.JDomain;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.NodeOutputSequence;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The insert writes a new document, and discards the content for a document already stored.
 */
class CreatorDataSourceFileTest
{
    @Test
    void insertWritesNewDocumentsAndKeepsStoredOnes(@TempDir Path home) throws Exception
    {
        // The server is started on the temporary home before any insert, since the inserted files
        // are expected under this home.
        JDomain.startServer(0, home.toString(), false, true);
        Path collection = Files.createDirectories(home.resolve("database/admin/user"));
        // A file already present, whose content must survive the second insert.
        Files.writeString(collection.resolve("old"), "kept");
        assertEquals("new", insert("new", collection));
        assertEquals("kept", insert("old", collection));
    }

    /**
     * Builds the id chain of database admin, collection user and the named document, each child id
     * taking its parent, so the target file is collection/document.
     */
    private static String insert(String document, Path collection) throws Exception
    {
        CreateDatasetId database = new CreateDatasetId("admin", null);
        CreateDatasetId collectionId = new CreateDatasetId("user", database);
        InternalEntryId id = new InternalEntryId();
        id.setDatabaseId(database);
        id.setCollectionId(collectionId);
        id.setDocumentId(new CreateDatasetId(document, collectionId));
        DataSourceFileParameters parameters = new DataSourceFileParameters();
        parameters.assign(0, false);
        NodeOutputSequence out = new CreatorDataSourceFile(null, 2, null, id, new Statistics()).getOutputSourceForInsert(parameters);
        // Every insert stores the same text "new". The file reads "new" only where the document
        // did not exist before, otherwise the stored "kept" remains.
        out.storeText(1, new CharString("new"), 0, true);
        // Completing the sequence ends the insert, so the file is read only after this call.
        out.setComplete();
        return Files.readString(collection.resolve(document));
    }
}
