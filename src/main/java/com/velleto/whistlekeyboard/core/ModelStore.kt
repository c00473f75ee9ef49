package com.velleto.whistlekeyboard.core

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.NoSuchAlgorithmException

/**
 * The on-device model: one file, downloaded from a pinned revision and
 * verified against a known size and hash before it is installed.
 */
class ModelStore(val directory: File) {

    val modelFile: File get() = File(directory, FILENAME)

    /** Present and the right size. The hash is only checked on install. */
    val isInstalled: Boolean get() = modelFile.isFile && modelFile.length() == SIZE

    /** Verify, then move into place atomically. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun install(downloaded: File) {
        // Verify before touching the directory, so a bad download never replaces an installed
        // model.
        Verify.file(downloaded, SIZE, SHA256)
        directory.mkdirs()
        // Stage beside the target, so the final rename stays in one directory and can be atomic
        // even if the download lives elsewhere.
        val partial = File(directory, "$FILENAME.partial")
        // Clear any leftover from an interrupted install.
        partial.delete()
        Files.move(downloaded.toPath(), partial.toPath(), StandardCopyOption.REPLACE_EXISTING)
        Files.move(partial.toPath(), modelFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE)
    }

    fun delete() { modelFile.delete() }

    companion object {
        private const val FILENAME = "whistle.cact"

        /** Pinned to a fixed revision. */
        const val URL =
            "https://huggingface.co/Cactus-Compute/whistle/resolve/" +
                "ca5287601bef25af26dcf2e1b2bdc0843a7c19e5/whistle.cact"

        /**
         * isInstalled compares against this size too, so it must match SHA256.
         */
        const val SIZE = 16_919_407L

        const val SHA256 = "b6e02f048568ac5d01a2042556c658061e699acbc0aa2a1439f52f3d461dffeb"
    }
}
