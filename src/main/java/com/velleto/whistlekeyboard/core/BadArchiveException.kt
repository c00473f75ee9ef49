/*
 * An IOException raised when a language pack archive's layout is unexpected.
 */
package com.velleto.whistlekeyboard.core

import java.io.IOException

class BadArchiveException : IOException("The language pack archive has an unexpected layout.")
