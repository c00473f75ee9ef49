package com.velleto.whistlekeyboard

import com.velleto.whistlekeyboard.app.DownloadState
import com.velleto.whistlekeyboard.app.Downloads
import com.velleto.whistlekeyboard.core.TranslationCatalog
import com.velleto.whistlekeyboard.core.VerifyException
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Packs fetched from a server on 127.0.0.1 through the app's own downloads. */
@RunWith(WhistleTestRunner::class)
class DownloadsJobTest {
    private val app = whistleApp()
    /**
     * PackServer.pack builds its TranslationPack from the same "en" and "de", so checks against
     * this catalog entry see the folder that a served pack was installed into.
     */
    private val catalogPack = TranslationCatalog.pack("en", "de")!!

    /**
     * Starts the download and waits for either end state, then checks that nothing was installed
     * before it reads the Failed message; an Installed result ends the test at the cast.
     */
    private fun failure(pack: com.velleto.whistlekeyboard.core.TranslationPack): String {
        app.downloads.download(pack)
        val state = awaitState(app, pack.id) { it is DownloadState.Failed || it == DownloadState.Installed }
        assertFalse(app.packs.isInstalled(catalogPack))
        return (state as DownloadState.Failed).message
    }

    @Test fun packDownloadsWithProgressAndInstalls() {
        // 4 shl 20 is 4,194,304 characters of noise, so the zip stays about 4 MB. Sent in 64 KiB
        // pieces that is about 64 pieces, and at 5 ms apart the transfer stays in progress long
        // enough to be polled several times.
        val zip = packZip(mapOf("a" to "b"), "pack/padding.bin" to noise(4 shl 20))
        val seen = mutableSetOf<DownloadState>()
        PackServer.delayMs = 5
        try {
            app.downloads.download(PackServer.pack("en", "de", zip))
            // The lambda records every polled state before it tests for an end state, so seen
            // holds the progress reports as well as the end state.
            awaitState(app, "en_de") { seen += it; it == DownloadState.Installed || it is DownloadState.Failed }
        } finally {
            PackServer.delayMs = 0
        }
        // Polling every 5 ms catches only some of the progress reports, so this only requires at
        // least one report past ten percent.
        assertTrue("$seen", seen.any { it is DownloadState.Downloading && it.fraction in 0.1..1.0 })
        assertTrue("$seen", DownloadState.Installed in seen)
        assertTrue(app.packs.isInstalled(catalogPack))
        // The install must leave no file ending in .part behind in cacheDir.
        assertEquals(emptyList<File>(), app.cacheDir.listFiles()!!.filter { it.name.endsWith(".part") })
    }

    @Test fun badDownloadsFailAndInstallNothing() {
        val zip = packZip(mapOf("a" to "b"))
        assertEquals(VerifyException.WrongChecksum("").message, failure(PackServer.pack("en", "de", zip, sha = "0".repeat(64))))
        assertEquals("The download is larger than expected.", failure(PackServer.pack("en", "de", zip, size = 10)))
        // The entry "../escape" would resolve outside the pack folder, and the next line checks
        // that nothing was written beside it.
        assertEquals("The archive has an unsafe path: ../escape", failure(PackServer.pack("en", "de", packZip(mapOf(), "../escape" to "x"))))
        assertFalse(File(app.filesDir, "escape").exists())
    }

    @Test fun cancelDeleteAndRefresh() {
        // With 200 ms between 64 KiB pieces, a body of more than 1 MiB takes over three seconds to
        // send, so the cancel lands mid-transfer.
        PackServer.delayMs = 200
        try {
            app.downloads.download(PackServer.pack("en", "de", packZip(mapOf(), "pack/padding.bin" to noise(1 shl 20))))
            awaitState(app, "en_de") { it is DownloadState.Downloading }
            app.downloads.cancel("en_de")
            // This gives the download thread time to see the cancel. The state then reads Missing,
            // not Failed.
            Thread.sleep(300)
            assertEquals(DownloadState.Missing, app.downloads.state("en_de"))
        } finally {
            PackServer.delayMs = 0
        }
        installPack(app, "en", "de", mapOf("a" to "b"))
        app.downloads.delete(catalogPack)
        assertEquals(DownloadState.Missing, app.downloads.state("en_de"))
        assertFalse(packDir(app, "en", "de").exists())

        // refresh() mirrors what is on disk.
        File(packDir(app, "en", "de"), "model").mkdirs()
        // This writes a one-line word list under model/, which makes the folder look installed;
        // refresh then rescans disk and reports both the pack and the model as Installed without
        // any download.
        File(packDir(app, "en", "de"), "model/model.bin").writeText("a\tb")
        installModel(app)
        app.downloads.refresh()
        assertEquals(DownloadState.Installed, app.downloads.state("en_de"))
        assertEquals(DownloadState.Installed, app.downloads.state(Downloads.MODEL_ID))
    }

    @Test fun theModelIsOnlyTheOnePinnedFile() {
        // Its server can't be reached from here: the download fails and leaves the models folder alone.
        app.downloads.downloadModel()
        awaitState(app, Downloads.MODEL_ID) { it is DownloadState.Failed }
        assertFalse(app.models.directory.exists())

        // The file's size does not match the pinned size, so install throws WrongSize for any
        // message and the model stays uninstalled.
        val other = File(app.cacheDir, "other.cact").apply { writeText("not the model") }
        expect<VerifyException.WrongSize>(null) { app.models.install(other) }
        assertFalse(app.models.isInstalled)
    }
}
