/*
 * Runs the dataset creator's main entry once, with the temporary folder as both the argument and
 * the home property, then checks the admin database it laid out on disk. It counts the collection
 * folders and collection documents. It checks that the path alias documents point under the home,
 * that the admin user document holds a password entry and that the keystore bytes were copied
 * unchanged. Last, it calls the private document builder by reflection with content the path alias
 * node definitions refuse, and checks that the failed call leaves no file.
 */
package com.drabenix.tools.datasetcreator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One run of the dataset creator through the server stand-in, with the home as install folder.
 */
class DatasetCreatorTest
{
    @Test
    void buildsTheAdminDatabaseInTheStandIn(@TempDir Path home) throws Throwable
    {
        // A keystore file at the home root; the run copies it into the pki collection, and the
        // copy is compared byte for byte below.
        byte[] keystore = {1, 2, 3};
        Files.write(home.resolve("mvtk.ks"), keystore);
        // The home property is set for the run and restored in finally so other tests keep their
        // value; setProperty returns the previous value, or null if there was none.
        String old = System.setProperty("tigerlogic.home", home.toString());
        DatasetCreator creator;
        try
        {
            DatasetCreator.main(new String[] {home.toString()});
            // A fresh instance is kept only as the receiver for the reflective call at the end.
            creator = new DatasetCreator();
        }
        finally
        {
            // A null previous value means the property was unset, so it is cleared rather than
            // set, since setProperty rejects a null value.
            if (old == null) System.clearProperty("tigerlogic.home"); else System.setProperty("tigerlogic.home", old);
        }
        Path admin = home.resolve("database/admin");
        assertEquals(28, new File(admin.toString()).listFiles(File::isDirectory).length);
        assertEquals(29, new File(admin.resolve("collection").toString()).list().length);
        // Backslashes become forward slashes so the path checks below also hold where the platform
        // separator is a backslash.
        String homePath = home.toString().replace('\\', '/');
        assertTrue(Files.readString(admin.resolve("pathalias/collections")).contains(homePath + "/database"));
        assertTrue(Files.readString(admin.resolve("pathalias/backups")).contains(homePath + "/backups"));
        assertTrue(Files.readString(admin.resolve("user/admin")).contains("password"));
        assertArrayEquals(keystore, Files.readAllBytes(admin.resolve("pki/mvtk.ks")));

        // A document the collection's node definitions refuse leaves no document behind.
        Method createDocument = DatasetCreator.class.getDeclaredMethod("createDocument",
            String.class, String.class, String.class, InputStream.class, String.class);
        createDocument.setAccessible(true);
        // Reflection wraps whatever the method throws in InvocationTargetException, so this
        // asserts only that the call failed, not which exception it raised.
        assertThrows(InvocationTargetException.class, () -> createDocument.invoke(creator, "admin", "pathalias",
            "refused", new ByteArrayInputStream("<nonsense/>".getBytes()), "/com/drabenix/server/bootstrap/xml/pathaliascollectiondocument.xml"));
        assertFalse(Files.exists(admin.resolve("pathalias/refused")));
    }
}
