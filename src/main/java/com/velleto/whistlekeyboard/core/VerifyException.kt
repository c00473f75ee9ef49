/*
 * Verify failures, thrown as IOExceptions, each carrying the measured size or the computed hex
 * digest.
 */
package com.velleto.whistlekeyboard.core

import java.io.IOException

sealed class VerifyException(message: String) : IOException(message) {
    data class WrongSize(val size: Long) : VerifyException("The download has the wrong size ($size bytes).")
    data class WrongChecksum(val hex: String) : VerifyException("The download is damaged (checksum mismatch).")
}
