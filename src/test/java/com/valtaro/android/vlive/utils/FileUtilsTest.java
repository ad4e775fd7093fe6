/*
 * Checks that FileUtils.removeDir deletes a directory holding a subfolder and file, accepts a path
 * that no longer exists, and deletes a plain file; the TemporaryFolder rule removes anything left
 * behind.
 */
package com.valtaro.android.vlive.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void removeDirDeletesATreeAPlainFileAndTakesAMissingPath() throws Exception {
        File dir = mFolder.newFolder("a", "b");
        new File(dir, "c.txt").createNewFile();
        // Removing "a" must also take "b" and the file inside it.
        FileUtils.removeDir(dir.getParentFile());
        assertFalse(dir.getParentFile().exists());
        // The tree is already gone, so this call must pass without throwing.
        FileUtils.removeDir(dir.getParentFile());
        File plain = mFolder.newFile("d.txt");
        FileUtils.removeDir(plain);
        assertFalse(plain.exists());
    }
}
