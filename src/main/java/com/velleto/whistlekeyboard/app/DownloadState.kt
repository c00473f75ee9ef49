package com.velleto.whistlekeyboard.app

/** Where one file is in its life, for status. */
sealed interface DownloadState {
    data object Missing : DownloadState
    /**
     * The share of the expected size received so far, from 0.0 up to 1.0.
     */
    data class Downloading(val fraction: Double) : DownloadState
    data object Installing : DownloadState
    data object Installed : DownloadState
    data class Failed(val message: String) : DownloadState
}
