package com.velleto.whistlekeyboard.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velleto.whistlekeyboard.app.DownloadState
import com.velleto.whistlekeyboard.app.WhistleApp
import com.velleto.whistlekeyboard.core.TranslationPack

@Composable
private fun MissingBanner(app: WhistleApp, model: TranslatorModel, packStates: Map<String, DownloadState>) {
    val missing = model.packsNeeded()
    // A null result means no packs exist for the source language at all, not that none are
    // missing.
    if (missing == null) {
        val source = model.sourceLanguage ?: return
        Box(Modifier.padding(vertical = 4.dp), contentAlignment = Alignment.TopStart) {
            Banner { Text("Translating from ${source.displayName} isn't available yet.", color = Theme.colors.text, fontSize = 13.sp) }
        }
        return
    }
    // A pack with no recorded state counts as missing; once every pack is installed, no banner is
    // shown.
    val needed = missing.filter { (packStates[it.id] ?: DownloadState.Missing) != DownloadState.Installed }
    if (needed.isEmpty()) return
    // If even one pack is downloading or installing, the banner shows progress instead of the
    // button, so a partial download is never started twice from here.
    val busy = needed.filter {
        val s = packStates[it.id] ?: DownloadState.Missing
        s is DownloadState.Downloading || s == DownloadState.Installing
    }
    val names = needed.joinToString(" and ") { it.title }
    Box(Modifier.padding(vertical = 4.dp), contentAlignment = Alignment.TopStart) {
        Banner {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (busy.isEmpty()) {
                    Text("$names isn't downloaded.", modifier = Modifier.weight(1f), color = Theme.colors.text, fontSize = 13.sp)
                    val total = needed.sumOf { it.size }
                    SmallProminentButton("Download · ${megabytes(total)}") {
                        val downloads = app.downloads
                        needed.forEach { downloads.download(it) }
                    }
                } else {
                    Text("Downloading $names…", modifier = Modifier.weight(1f), color = Theme.colors.text, fontSize = 13.sp)
                    val total = needed.sumOf { it.size }.toDouble()
                    // A pack that is installing counts as fully downloaded.
                    val done = needed.sumOf {
                        val s = packStates[it.id] ?: DownloadState.Missing
                        if (s is DownloadState.Downloading) s.fraction * it.size
                        else if (s == DownloadState.Installing) it.size.toDouble()
                        else 0.0
                    }
                    // Progress is weighted by pack size, so with packs of 100 and 300 where the
                    // first is installing and the second is half downloaded, the bar shows (100 +
                    // 150) / 400 = 0.625.
                    LinearProgressIndicator(progress = { (done / total).toFloat() }, modifier = Modifier.width(70.dp))
                }
            }
        }
    }
}
