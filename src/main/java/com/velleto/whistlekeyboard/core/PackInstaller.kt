/*
 * Installs a translation pack from an archive: it checks size and hash, extracts into a randomly
 * named staging directory, requires one visible root containing model/model.bin, moves that root
 * to the pack's directory, and always deletes staging afterward.
 */
package com.velleto.whistlekeyboard.core

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.NoSuchAlgorithmException
import java.util.UUID

object PackInstaller {

    /** Verify, unpack into a staging directory, and only then move into place. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun install(archive: File, pack: TranslationPack, store: PackStore) {
        Verify.file(archive, pack.size, pack.sha256)
        store.directory.mkdirs()

        // A random suffix keeps each install's staging directory separate from any earlier one.
        val staging = File(store.directory, ".unpack-${UUID.randomUUID()}")
        try {
            ZipArchive.extract(archive, staging)

            // Skip hidden entries and macOS metadata; exactly one directory
            // holding model/model.bin must remain.
            val roots = staging.listFiles().orEmpty()
                .filterNot { it.name.startsWith(".") || it.name.startsWith("__MACOSX") }
            val packRoot = roots.singleOrNull()
                ?.takeIf { File(it, "model/model.bin").isFile }
                ?: throw BadArchiveException()

            val destination = store.directory(pack)
            // Clears any earlier install of this pack so the moved root replaces it.
            destination.deleteRecursively()
            Files.move(packRoot.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } finally {
            staging.deleteRecursively()
        }
    }
}
