/*
 * Prepares native libraries that arrive as one zip in the app's files folder, and loads them.
 * Every step takes its file list from the zip's .so entries, so the zip has to stay in place after
 * unzipping. hasAllRequiredSOFiles checks the unzipped copies by size, and unzipSOFiles extracts
 * them. applyAndroidAPILevel30Fix copies the unzipped files onward, and loadSoFiles loads them
 * from the folder chosen by loadDir. Each step reads what the one before it wrote: on API 30 and
 * up, loading needs the copy, and the copy needs the unzipped files.
 */
package com.games.playship.helper;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The native libraries that JS downloads as one zip (Constants.SO_LIBS_ZIP_FILE_NAME) into the files folder:
 * unzipped into filesDir/DEVICE_ARCHITECTURE, copied into the app's private "lib" folder on API 30 and up,
 * and loaded from there in the order the zip holds them.
 */
public class LibManager {
    /**
     * Holds the most recently constructed manager; it is null until a constructor has run.
     */
    private static LibManager instance;
    private final Application application;

    public LibManager(Application application) {
        this.application = application;
        instance = this;
    }

    public static LibManager getInstance() {
        return instance;
    }

    private File zipFile() {
        return new File(application.getFilesDir(), Constants.SO_LIBS_ZIP_FILE_NAME);
    }

    private File unzipDir() {
        return new File(application.getFilesDir(), Constants.DEVICE_ARCHITECTURE);
    }

    private File loadDir() {
        // Below API 30 the libraries load straight from the unzip folder. On API 30 and up they
        // load from the private folder that getDir creates if needed.
        return Build.VERSION.SDK_INT >= 30 ? application.getDir("lib", Context.MODE_PRIVATE) : unzipDir();
    }

    /** The .so entries of the zip, in its order, with their sizes. */
    private List<ZipEntry> bundledLibs(ZipFile zip) {
        List<ZipEntry> libs = new ArrayList<>();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // Directory entries and files without the .so suffix are skipped. Entries inside zip
            // subfolders are kept, and fileName flattens them.
            if (!entry.isDirectory() && entry.getName().endsWith(".so")) libs.add(entry);
        }
        return libs;
    }

    private static String fileName(ZipEntry entry) {
        // Drops any folder path from the entry name, so "arm/libx.so" becomes "libx.so".
        return new File(entry.getName()).getName();
    }

    public boolean hasAllRequiredSOFiles() throws IOException {
        // Without the zip there is nothing to compare against, so the answer is false.
        if (!zipFile().exists()) return false;
        try (ZipFile zip = new ZipFile(zipFile())) {
            List<ZipEntry> libs = bundledLibs(zip);
            for (ZipEntry entry : libs) {
                File lib = new File(unzipDir(), fileName(entry));
                // One missing file, or one whose length differs from the entry's uncompressed
                // size, fails the whole check. For example, a 10,000-byte entry cut off at 8,192
                // bytes by an interrupted copy fails it.
                if (!lib.isFile() || lib.length() != entry.getSize()) return false;
            }
            // A zip without any .so entries counts as incomplete.
            return !libs.isEmpty();
        }
    }

    public boolean unzipSOFiles() {
        File dir = unzipDir();
        // The target folder must already exist or be creatable; mkdirs is tried only when no such
        // directory exists yet.
        if (!zipFile().exists() || !(dir.isDirectory() || dir.mkdirs())) return false;
        try (ZipFile zip = new ZipFile(zipFile())) {
            List<ZipEntry> libs = bundledLibs(zip);
            for (ZipEntry entry : libs) {
                try (InputStream in = zip.getInputStream(entry)) {
                    // copy opens the target fresh, so a file left by an earlier unzip is
                    // overwritten.
                    copy(in, new File(dir, fileName(entry)));
                }
            }
            // An empty list gives false. Any I/O error, such as a corrupt zip, also ends in false
            // rather than an exception.
            return !libs.isEmpty();
        } catch (IOException e) {
            return false;
        }
    }

    /** From API 30 on the libraries are loaded from the app's private "lib" folder: copy them there. */
    public void applyAndroidAPILevel30Fix() throws IOException {
        // Below API 30 loadDir is the unzip folder itself, so there is nothing to copy.
        if (Build.VERSION.SDK_INT < 30) return;
        try (ZipFile zip = new ZipFile(zipFile())) {
            for (ZipEntry entry : bundledLibs(zip)) {
                // Reads the unzipped copy, not the zip, so unzipSOFiles must have run first; a
                // missing file throws here.
                File source = new File(unzipDir(), fileName(entry));
                try (InputStream in = new FileInputStream(source)) {
                    copy(in, new File(loadDir(), fileName(entry)));
                }
            }
        }
    }

    public void loadSoFiles() throws IOException {
        try (ZipFile zip = new ZipFile(zipFile())) {
            for (ZipEntry entry : bundledLibs(zip)) {
                // Loads each file by absolute path, in the order the zip lists its entries. A
                // failing library throws UnsatisfiedLinkError, and the libraries after it are not
                // loaded.
                System.load(new File(loadDir(), fileName(entry)).getAbsolutePath());
            }
        }
    }

    private static void copy(InputStream in, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            // The copy moves 8 KB at a time until read reports the end of the stream.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        // Makes the file readable and executable for the owner only, which is what the loader
        // needs to map it.
        target.setReadable(true, true);
        target.setExecutable(true, true);
    }
}
