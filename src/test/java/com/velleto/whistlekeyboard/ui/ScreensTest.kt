/*
 * Drives MainActivity's Compose screens under Robolectric, with WhistleApp's real settings,
 * history, models and downloads behind them, and checks both what is shown and the app state each
 * tap changes. Most tests start from translator(), which marks setup done, installs the model,
 * grants the microphone and waits for the main screen. The setup and language tests instead change
 * files and download states directly between steps. The waiting helpers poll with a timeout
 * because dictation results and download failures appear only after a delay.
 */
package com.velleto.whistlekeyboard.ui

import android.Manifest
import android.content.ClipboardManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.velleto.whistlekeyboard.WhistleTestRunner
import com.velleto.whistlekeyboard.app.DownloadState
import com.velleto.whistlekeyboard.core.DictationMode
import com.velleto.whistlekeyboard.feedMicrophone
import com.velleto.whistlekeyboard.installModel
import com.velleto.whistlekeyboard.installPack
import com.velleto.whistlekeyboard.packDir
import com.velleto.whistlekeyboard.silence
import com.velleto.whistlekeyboard.tone
import com.velleto.whistlekeyboard.whistleApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowTextToSpeech
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** MainActivity's screens with WhistleApp's real objects behind them. */
@RunWith(WhistleTestRunner::class)
class ScreensTest {
    /**
     * An empty rule, because ActivityScenario launches the activity itself; the rule only finds
     * and drives its Compose nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = whistleApp()

    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Keeps the scenario so close() can shut it after the test, whichever helper launched it.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    @After fun close() {
        scenario?.close()
    }

    private val words = tone(440.0, 0.4) + silence(0.6) + tone(880.0, 0.4) + silence(0.6)

    /**
     * Polls up to the timeout for any node whose text contains the given substring.
     */
    private fun text(text: String, timeoutMs: Long = 5000) = rule.waitUntil(timeoutMs) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun gone(text: String) = rule.waitUntil(5000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
    }

    /** Set up as after a first run: model installed, microphone allowed. */
    private fun translator(): ActivityScenario<MainActivity> {
        // setupDone is set before launch, so the activity opens on the main screen rather than the
        // setup flow. "to talk" matches either talk-button label.
        app.settings.setupDone = true
        installModel(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return launch().also { text("to talk") }
    }

    /**
     * Reads the first item of the primary clip; this throws if nothing was copied.
     */
    private fun clipboard() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    @Test fun firstRunSetup() {
        val scenario = launch()
        // Continue stays disabled until the model is installed.
        rule.onNodeWithText("Continue").assertIsNotEnabled()
        rule.onNodeWithText("Download · 16.9 MB").performClick()
        // The model's server can't be reached from here: the row shows why, and offers a retry.
        text("Try again")

        installModel(app)
        // Moving back to RESUMED makes the activity check again what is installed, as a return
        // from another app would.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        text("✓ Installed")
        // Continuing records setup as done and requests the microphone permission and nothing
        // else.
        rule.onNodeWithText("Continue").assertIsEnabled().performScrollTo().performClick()
        rule.waitForIdle()
        assertTrue(app.settings.setupDone)
        scenario.onActivity {
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
        }
        // Hold to talk is the default talk mode, so the main screen shows that label.
        text("Hold to talk")

        // Without its model the app goes back to setup.
        app.models.delete()
        // The same resume cycle notices that the model is gone.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        text("Continue")
    }

    @Test fun languages() {
        translator()
        // With only English → German installed, the pack missing for German is German → English,
        // which the downloads track under the id "de_en".
        installPack(app, "en", "de", mapOf())
        rule.onNodeWithText("Languages").performClick()
        text("English → Arabic · translate into only")
        text("English → Spanish · translate into only")
        // German lacks only German → English: just that pack is offered, and its failure shown.
        rule.onNodeWithText("Download · 150.5 MB").performClick()
        // The download cannot succeed here, and the row shows the failure's own message.
        rule.waitUntil(5000) { app.downloads.state("de_en") is DownloadState.Failed }
        text((app.downloads.state("de_en") as DownloadState.Failed).message)

        // Setting a download state directly makes its Cancel button appear; cancelling resets the
        // state to Missing.
        app.downloads.set("en_fr", DownloadState.Downloading(0.5))
        rule.onNodeWithText("Cancel").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(DownloadState.Missing, app.downloads.state("en_fr"))

        // With both directions installed, the pair shows as installed, and Remove deletes both
        // pack directories.
        installPack(app, "de", "en", mapOf())
        text("✓ Installed")
        rule.onNodeWithText("Remove").performClick()
        rule.waitForIdle()
        assertFalse(packDir(app, "en", "de").exists() || packDir(app, "de", "en").exists())
        rule.onNodeWithText("Done").performScrollTo().performClick()
        gone("translate into only")
    }

    @Test fun tapToTalkTranslatesCopiesSpeaksAndRecords() {
        installPack(app, "en", "de", mapOf("tone440" to "ton440", "tone880" to "ton880"))
        // Tap to talk is chosen before launch, so the main screen shows that button.
        app.settings.holdToTalk = false
        translator()
        val heard = feedMicrophone(words)
        rule.onNodeWithText("Tap to talk").performClick()
        rule.waitUntil(5000) { heard() }
        // While listening, committed text and the pending tail are shown side by side with no
        // space between them.
        text("tone440tone880") // committed, then the pending tail
        rule.onNodeWithContentDescription("Tap to stop").performClick()
        text("ton440 ton880")
        // Stopping translates and records exactly one history entry with the source, the
        // translation and both language codes.
        assertEquals(listOf("tone440 tone880" to "ton440 ton880"), app.history.entries.value.map { it.source to it.translation })
        assertEquals("en" to "de", app.history.entries.value.single().let { it.from to it.to })

        // The first Copy button copies the source, the second the translation.
        rule.onAllNodesWithText("Copy")[0].performClick()
        assertEquals("tone440 tone880", clipboard())
        rule.onAllNodesWithText("Copy")[1].performClick()
        assertEquals("ton440 ton880", clipboard())
        rule.onNodeWithText("Speak").performClick()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow leaves initialisation pending, so the test reports success itself. The
        // translation is then spoken with German as the language.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("ton440 ton880", tts.lastSpokenText)
        assertEquals("de", tts.currentLanguage.language)
    }

    @Test fun holdToTalkAndAFailedDictation() {
        translator()
        // The Transcribe menu chooses the talk mode and writes it straight to settings.
        rule.onNodeWithText("Transcribe ▾").performClick()
        rule.onNodeWithText("Tap to talk").performClick()
        assertFalse(app.settings.holdToTalk)
        rule.onNodeWithText("Transcribe ▾").performClick()
        rule.onNodeWithText("Hold to talk").performClick()
        assertTrue(app.settings.holdToTalk)

        val heard = feedMicrophone(words)
        // Pressing down starts listening. The button's description becomes "Listening…" until
        // release, which stops it.
        rule.onNodeWithContentDescription("Hold to talk").performTouchInput { down(center) }
        rule.waitUntil(5000) { heard() }
        text("tone440tone880")
        rule.onNodeWithContentDescription("Listening…").performTouchInput { up() }
        text("tone440 tone880")

        // Only silence: the status line says so, and its close button clears it.
        val quiet = feedMicrophone(silence(2.0))
        rule.onNodeWithContentDescription("Hold to talk").performTouchInput { down(center) }
        rule.waitUntil(5000) { quiet() }
        rule.onNodeWithContentDescription("Listening…").performTouchInput { up() }
        text("Didn't catch that.")
        rule.onNodeWithContentDescription("Dismiss message").performClick()
        gone("Didn't catch that.")
    }

    @Test fun pickersSwapAndBanners() {
        translator()
        // Swap stays disabled while the source is Detect language.
        rule.onNodeWithContentDescription("Swap languages").assertIsNotEnabled()
        rule.onAllNodesWithText("Detect language")[0].performClick()
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithContentDescription("Swap languages").assertIsEnabled().performClick()
        rule.waitForIdle()
        // Swap exchanged source and target, leaving German → English, whose pack isn't installed,
        // so a banner offers it.
        assertEquals("de" to "en", app.settings.language.raw to app.settings.translationTarget!!.raw)
        text("German → English isn't downloaded.")
        rule.onNodeWithText("Download · 150.5 MB").performClick()
        rule.waitUntil(5000) { app.downloads.state("de_en") is DownloadState.Failed }

        rule.onAllNodesWithText("German")[0].performClick()
        rule.onNodeWithText("Polish").performClick()
        // Polish as a source has no pack offered; a banner says so instead.
        text("Translating from Polish isn't available yet.")
    }

    @Test fun history() {
        // Added before launch, so both show when history first opens, the later entry listed
        // first.
        app.history.add("en", "de", "good morning", "guten Morgen")
        app.history.add("en", "fr", "good night", "bonne nuit")
        translator()
        rule.onNodeWithText("History").performClick()
        text("bonne nuit")
        val rows = rule.onAllNodes(hasText("good", substring = true)).fetchSemanticsNodes().map { it.config }
        assertEquals(2, rows.size)
        rule.onNodeWithText("Filter by topic or date…").performTextInput("zzz")
        text("No translations match “zzz”.")
        rule.onNodeWithText("zzz").performTextInput("") // keep the field
        rule.onNodeWithText("Done").performClick()
        gone("Filter by topic")

        rule.onNodeWithText("History").performClick()
        // Tapping an entry closes history and loads it into the translator, including its target
        // language.
        rule.onNodeWithText("guten Morgen").performClick()
        gone("Filter by topic")
        text("good morning")
        assertEquals("de", app.settings.translationTarget!!.raw)

        rule.onNodeWithText("History").performClick()
        // Newest first, so the first Delete removes "bonne nuit".
        rule.onAllNodesWithText("Delete")[0].performClick()
        gone("bonne nuit")
        // Clear all asks for a second tap. After 3.5 s the prompt falls back to Clear all, and
        // only a tap on the prompt itself clears history.
        rule.onNodeWithText("Clear all").performClick()
        text("Tap again to clear")
        rule.mainClock.advanceTimeBy(3500)
        text("Clear all")
        rule.onNodeWithText("Clear all").performClick()
        rule.onNodeWithText("Tap again to clear").performClick()
        text("Translations you make on this screen appear here.")
        assertTrue(app.history.entries.value.isEmpty())
    }

    @Test fun keyboardSettings() {
        val scenario = translator()
        rule.onNodeWithText("Keyboard").performClick()
        text("1. Enable Whistle")
        // Enable it opens the system input method settings.
        rule.onNodeWithText("Enable it").performClick()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(app).nextStartedActivity.action)
        rule.onNodeWithText("Done").performClick()

        // Marking the IME as enabled and as the default, through the shadow and the secure
        // settings, turns the setup steps into check marks.
        shadowOf(app.getSystemService(InputMethodManager::class.java))
            .setEnabledInputMethodInfoList(listOf(InputMethodInfo(app.packageName, "com.velleto.whistlekeyboard.ime.WhistleIme", "Whistle", null)))
        Settings.Secure.putString(app.contentResolver, "default_input_method", "${app.packageName}/.ime.WhistleIme")
        rule.onNodeWithText("Keyboard").performClick()
        text("✓ Whistle is enabled")
        text("✓ Whistle is the current keyboard")
        text("✓ Microphone allowed")

        // "Type the translation", then "Haptic feedback".
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(DictationMode.TRANSLATED, app.settings.mode)
        assertFalse(app.settings.haptics)
        // The screen's own test field accepts typed text.
        rule.onNodeWithText("Tap here and dictate with the mic key").performScrollTo().performTextInput("hello")
        text("hello")
    }

    @Test fun credits() {
        translator()
        rule.onNodeWithText("Credits").performClick()
        // Credits open as their own screen and close with Done.
        text("speech model and Needle engine")
        rule.onNodeWithText("Done").performClick()
        gone("speech model and Needle engine")
    }
}
