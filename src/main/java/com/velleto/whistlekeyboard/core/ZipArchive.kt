package com.velleto.whistlekeyboard.core

import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.zip.ZipException
import java.util.zip.ZipFile

/** Safe ZIP extraction. */
object ZipArchive {

    /**
     * Extracts into `destination`. Rejects entries that escape the destination
     * (zip-slip). Will never invoke anything from the archive — files are only created.
     */
    @Throws(IOException::class)
    fun extract(archive: File, destination: File) {
        // Only ZipException becomes NotAZipException; other IOExceptions propagate unchanged.
        val zip = try {
            ZipFile(archive)
        } catch (_: ZipException) {
            throw NotAZipException()
        }
        zip.use { file ->
            val root = destination.canonicalFile
            // Resolve and validate every entry path before creating anything, and
            // extract from that same list of entries.
            val entries = Collections.list(file.entries())
            // Every path is checked first, so one unsafe entry aborts extraction before any file
            // is written.
            val plan = entries.map { entry ->
                val target = File(root, entry.name).canonicalFile
                // The separator suffix blocks sibling prefixes. Root /a/out would otherwise accept
                // /a/outside.
                if (target != root && !target.path.startsWith(root.path + File.separator)) {
                    throw UnsafePathException(entry.name)
                }
                target
            }
            destination.mkdirs()
            entries.zip(plan).forEach { (entry, target) ->
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    // File entries may come before their directory entries, so parents are created
                    // per file.
                    target.parentFile?.mkdirs()
                    file.getInputStream(entry).use { input ->
                        target.outputStream().use { output -> input.copyTo(output) }
                    }
                }
            }
        }
    }

    class NotAZipException : IOException("The file is not a ZIP archive.")
    class UnsafePathException(val path: String) : IOException("The archive has an unsafe path: $path")
}
