// Stand-in for the database server's native database operations (JNI in the real server, not
// available here): a database is a folder under the server's database folder.
package com.drabenix.server.dsa.tlx.jni;

import com.drabenix.error.TLException;
import com.drabenix.server.jni.JDomain;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Creates and deletes database folders; the stand-in keeps every database in its default place,
 * so the symbolic path is not used.
 */
public class TLXDatabaseOperations implements DatabaseQueryOperations
{
    public void create(String databaseName, String symbolicPath) throws TLException
    {
        File folder = JDomain.getDatabaseFolder(databaseName);
        if (folder.exists())
            throw new TLException("TLXDatabaseOperations::create(): database " + databaseName + " exists already.");
        if (!folder.mkdirs())
            throw new TLException("TLXDatabaseOperations::create(): can't create " + folder);
    }

    public void delete(String databaseName) throws TLException
    {
        File folder = JDomain.getDatabaseFolder(databaseName);
        if (!folder.isDirectory())
            throw new TLException("TLXDatabaseOperations::delete(): database " + databaseName + " does not exist.");
        try (Stream<Path> paths = Files.walk(folder.toPath()))
        {
            // Deepest first, so that each folder is empty when it is deleted.
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
                Files.delete(path);
        }
        catch (IOException e)
        {
            throw new TLException("TLXDatabaseOperations::delete(): can't delete " + folder, null, e);
        }
    }
}
