/*
 * Drives the native-library loader module through its bridge methods, first with no bundle in the
 * files directory and then with a real shared object built by the host C compiler. The object is
 * zipped under lib/<architecture>/ under the bundle's expected name. The test then follows the
 * order the module uses: unzip into filesDir/<architecture>, confirm the required files are
 * present, copy into the app's private lib directory for the API 30 fix, and load. Truncating the
 * extracted library afterwards makes the presence check fail again.
 */
package com.games.playship.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.games.playship.JsHost;
import com.games.playship.helper.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LoadAppLibModuleTest extends JsHost {
    private static final String M = "LoadAppLibModule";

    @Test
    public void noBundleYet() throws Exception {
        // With no bundle, only the name lookup succeeds: the check resolves false and unzip
        // rejects with a null code and "unzip failed".
        assertEquals("resolved " + Constants.SO_LIBS_ZIP_FILE_NAME, js(M, "getSOLibsZIPFileName").toString());
        assertEquals(false, js(M, "hasAllRequiredSOFiles").value);
        assertEquals("rejected : unzip failed", js(M, "unzipSOLibsFile").toString());
    }

    /** A small shared library built for this machine, zipped as the app's bundle: unzip, check, API-30 fix, load. */
    @Test
    public void unzipsChecksFixesAndLoadsTheBundle() throws Exception {
        File dir = Files.createTempDirectory("solib").toFile();
        File source = new File(dir, "probe.c"), lib = new File(dir, "libprobe.so");
        Files.writeString(source.toPath(), "int probe(void) { return 42; }\n");
        // This needs cc on the PATH. A nonzero exit fails the next assertion before any zip is
        // written.
        Process cc = new ProcessBuilder("cc", "-shared", "-fPIC", "-o", lib.getPath(), source.getPath()).inheritIO().start();
        assertEquals("cc -shared (apt package gcc) builds the test library", 0, cc.waitFor());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(app.getFilesDir(), Constants.SO_LIBS_ZIP_FILE_NAME)))) {
            // The entry path includes the device architecture. The assertions below show it is
            // extracted to filesDir/<architecture>/libprobe.so, without the lib/ prefix.
            zip.putNextEntry(new ZipEntry("lib/" + Constants.DEVICE_ARCHITECTURE + "/libprobe.so"));
            zip.write(Files.readAllBytes(lib.toPath()));
        }
        // The zip by itself does not count, because the check looks at the extracted files.
        assertEquals(false, js(M, "hasAllRequiredSOFiles").value);
        assertEquals(true, js(M, "unzipSOLibsFile").value);
        File unzipped = new File(app.getFilesDir(), Constants.DEVICE_ARCHITECTURE + "/libprobe.so");
        assertTrue(unzipped.isFile());
        assertEquals(true, js(M, "hasAllRequiredSOFiles").value);

        assertEquals("resolved true", js(M, "applyAndroidAPILevel30Fix").toString());
        assertTrue(new File(app.getDir("lib", Context.MODE_PRIVATE), "libprobe.so").isFile());
        assertEquals("resolved true", js(M, "loadSOLibs").toString());

        // a library cut short is not in place
        try (RandomAccessFile file = new RandomAccessFile(unzipped, "rw")) {
            // At 10 bytes the file still exists, so the false result shows the check looks at more
            // than existence.
            file.setLength(10);
        }
        assertEquals(false, js(M, "hasAllRequiredSOFiles").value);
    }
}
