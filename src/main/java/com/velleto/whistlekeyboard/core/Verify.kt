/*
 * Checks a file against an expected byte count and lowercase hex SHA-256 digest by streaming it
 * through a 1 MiB buffer, so memory use does not grow with file size; the size is compared first,
 * so a length mismatch throws WrongSize before any digest comparison.
 */
package com.velleto.whistlekeyboard.core

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Streaming file verification (size + SHA-256). Memory stays constant no matter
 * how large the file is.
 */
object Verify {

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun file(file: File, size: Long, sha256: String) {
        val digest = MessageDigest.getInstance("SHA-256")
        var readSize = 0L
        file.inputStream().use { stream ->
            val buffer = ByteArray(1 shl 20)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
                readSize += read
            }
        }
        if (readSize != size) throw VerifyException.WrongSize(readSize)
        // Each byte becomes two lowercase hex digits, so sha256 must be 64 lowercase characters to
        // match.
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        if (hex != sha256) throw VerifyException.WrongChecksum(hex)
    }
}
