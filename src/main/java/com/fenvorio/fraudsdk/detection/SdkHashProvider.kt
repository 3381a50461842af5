/*
 * Computes a digest of the app's compiled code. getHash reads the installed APK from sourceDir
 * into memory. extractClasses walks its zip entries and joins the uncompressed bytes of every
 * entry whose name starts with classes. DigestUtil.hash then digests those bytes. I/O failures are
 * printed and give a null hash.
 */
package com.fenvorio.fraudsdk.detection

import android.content.Context
import com.fenvorio.fraudsdk.helpers.DigestUtil
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

class SdkHashProvider(private val context: Context) {

    /**
     * Reads the whole file into one array sized from the file's length. If the file cannot be
     * opened, the result is null.
     */
    public fun readFile(filename: String?): ByteArray? {
        var content: ByteArray? = null
        try {
            RandomAccessFile(filename, "r").use { file ->
                content = ByteArray(file.length().toInt())
                file.readFully(content)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return content
    }

    /**
     * Returns null when the APK cannot be read or no code bytes were extracted.
     */
    fun getHash(): String? {
        var signature: String? = null
        try {
            val apkPath = context.applicationInfo.sourceDir
            val file = readFile(apkPath.toString())
            var classesDex = extractClasses(file, apkPath)
            if (classesDex != null) {
                signature = DigestUtil.hash(classesDex)
            }
        } catch (e: java.lang.Exception) {
            print(e.printStackTrace())
        }
        return signature
    }

    /**
     * The in-memory bytes set the order of the entries, while the ZipFile opened on the path
     * supplies the decompressed data, so both must be the same archive. For example, classes.dex
     * followed by classes2.dex gives one buffer holding both in that order.
     */
    public fun extractClasses(contents: ByteArray?, path: String?): ByteArray? {
        var classBytes: ByteArray? = null
        try {
            ZipFile(path).use { zip ->
                ZipInputStream(ByteArrayInputStream(contents)).use { entryStream ->
                    var entry: ZipEntry? = entryStream.nextEntry
                    val byteStream = ByteArrayOutputStream()
                    while (entry != null) {
                        if (entry.name.startsWith("classes")) {
                            zip.getInputStream(entry).use { inputStream ->
                                val bufferSize = 16384
                                val buffer = ByteArray(bufferSize)
                                var readBytes: Int
                                // Copies data in 16 KB chunks until read returns -1.
                                while (inputStream.read(buffer, 0, bufferSize)
                                        .also { readBytes = it } != -1
                                ) {
                                    byteStream.write(buffer, 0, readBytes)
                                }
                            }
                        }

                        entry = entryStream.nextEntry
                    }
                    byteStream.flush()
                    classBytes = byteStream.toByteArray()
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return classBytes
    }

}
