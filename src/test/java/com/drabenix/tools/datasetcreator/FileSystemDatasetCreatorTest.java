/*
 * Runs the file system dataset creator with no arguments, so the home comes only from the
 * property, then checks the tree it writes. Unlike the other creator test, the collections live
 * under database/collections, and a database/admin folder exists beside them. Path aliases must
 * point under the home, the admin user document must hold a password element, and the keystore
 * must be copied byte for byte.
 */
package com.drabenix.tools.datasetcreator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One run of the file system dataset creator into a new home folder.
 */
class FileSystemDatasetCreatorTest
{
    @Test
    void buildsTheAdminDatasetUnderTheHome(@TempDir Path home) throws Throwable
    {
        byte[] keystore = {1, 2, 3};
        Files.write(home.resolve("mvtk.ks"), keystore);
        // The previous value is kept so finally can restore it; null means the property is
        // cleared, because setProperty rejects a null value.
        String old = System.setProperty("tigerlogic.home", home.toString());
        try
        {
            FileSystemDatasetCreator.main(new String[0]);
        }
        finally
        {
            if (old == null) System.clearProperty("tigerlogic.home"); else System.setProperty("tigerlogic.home", old);
        }
        Path collections = home.resolve("database/collections");
        assertTrue(Files.isDirectory(home.resolve("database/admin")));
        assertEquals(28, new File(collections.toString()).listFiles(File::isDirectory).length);
        assertEquals(29, new File(collections.resolve("collection").toString()).list().length);
        // Forward slashes, so the comparison matches on systems whose separator is a backslash.
        String homePath = home.toString().replace('\\', '/');
        assertTrue(Files.readString(collections.resolve("pathalias/collections")).contains(homePath + "/database/collections"));
        // The angle brackets make this match a password element rather than any occurrence of the
        // word.
        assertTrue(Files.readString(collections.resolve("user/admin")).contains("<password>"));
        assertArrayEquals(keystore, Files.readAllBytes(collections.resolve("pki/mvtk.ks")));
    }
}
