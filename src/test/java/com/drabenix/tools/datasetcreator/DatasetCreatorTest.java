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
 * One run of the dataset creator through the server stand-in, with the home as install folder.
 */
class DatasetCreatorTest
{
    @Test
    void buildsTheAdminDatabaseInTheStandIn(@TempDir Path home) throws Throwable
    {
        byte[] keystore = {1, 2, 3};
        Files.write(home.resolve("mvtk.ks"), keystore);
        String old = System.setProperty("tigerlogic.home", home.toString());
        try
        {
            DatasetCreator.main(new String[] {home.toString()});
        }
        finally
        {
            if (old == null) System.clearProperty("tigerlogic.home"); else System.setProperty("tigerlogic.home", old);
        }
        Path admin = home.resolve("database/admin");
        assertEquals(28, new File(admin.toString()).listFiles(File::isDirectory).length);
        assertEquals(29, new File(admin.resolve("collection").toString()).list().length);
        String homePath = home.toString().replace('\\', '/');
        assertTrue(Files.readString(admin.resolve("pathalias/collections")).contains(homePath + "/database"));
        assertTrue(Files.readString(admin.resolve("user/admin")).contains("password"));
        assertArrayEquals(keystore, Files.readAllBytes(admin.resolve("pki/mvtk.ks")));
    }
}
