/*
 * Error cases of the speech engine wrapper, each with a fixed user-facing message;
 * UnsupportedLanguage and Engine embed the given code or detail.
 */
package com.velleto.whistlekeyboard.core

sealed class WhistleException(message: String) : Exception(message) {
    class NotLoaded : WhistleException("The Whistle model is not loaded.")
    class AudioTooLong : WhistleException("Audio longer than 30 seconds must be split first.")
    class UnsupportedLanguage(code: String) : WhistleException("Whistle does not support the language “$code”.")
    class Engine(detail: String) : WhistleException("Speech engine error: $detail")
}
