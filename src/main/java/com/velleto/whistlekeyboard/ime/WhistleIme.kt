/*
 * Runs an Android keyboard service that hosts a Compose keyboard, turns key taps into
 * `InputConnection` edits and controls dictation. The service is its own lifecycle and saved-state
 * owner so the Compose view in the keyboard window can run. From `onCreate` it collects the
 * dictation snapshot, and every change goes through `refresh`, which derives the status and chip
 * text into `UiState`. `onMic` records the snapshot's dictation id as a baseline, and `refresh`
 * inserts the first finished result whose id is above that baseline. Each edit then recomputes
 * automatic shift from the text before the cursor.
 */
package com.velleto.whistlekeyboard.ime

import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

import com.velleto.whistlekeyboard.app.WhistleApp
import com.velleto.whistlekeyboard.core.AutoCapitalization
import com.velleto.whistlekeyboard.core.CapitalizationMode
import com.velleto.whistlekeyboard.core.DictationMode
import com.velleto.whistlekeyboard.core.KeyboardKey
import com.velleto.whistlekeyboard.core.KeyboardLayout
import com.velleto.whistlekeyboard.core.KeyboardPage
import com.velleto.whistlekeyboard.core.KeyboardStatus
import com.velleto.whistlekeyboard.core.ReturnKeyLabel
import com.velleto.whistlekeyboard.core.ShiftMachine
import com.velleto.whistlekeyboard.core.ShiftState
import com.velleto.whistlekeyboard.core.TextInsertion
import com.velleto.whistlekeyboard.ui.MainActivity
import com.velleto.whistlekeyboard.ui.WhistleTheme

import kotlinx.coroutines.launch

/**
 * The keyboard: `InputConnection` edits, haptics, dictation control and
 * keyboard switching.
 */
class WhistleIme : InputMethodService(), LifecycleOwner, SavedStateRegistryOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)
    /**
     * `performRestore` is called in `onCreate` before ON_CREATE is dispatched, while this registry
     * is still INITIALIZED.
     */
    private val savedStateController = SavedStateRegistryController.create(this)

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry

    /**
     * Looked up through `WhistleApp.from` on every access; it is not cached in a field.
     */
    private val app: WhistleApp get() = WhistleApp.from(this)

    /**
     * The UI never reads this machine directly: after each change its state is copied into
     * `ui.shift`.
     */
    private val shiftMachine = ShiftMachine()

    /**
     * Observable UI state read by the keyboard's Compose UI.
     */
    class UiState {
        // Each field is Compose state, so an assignment from the service recomposes the keyboard.
        // `page` goes back to LETTERS on every `onStartInputView`, and `refresh` overwrites
        // `status`, `chip` and `chipEnabled`.
        var page by mutableStateOf(KeyboardPage.LETTERS)
        var shift by mutableStateOf(ShiftState.OFF)
        var status by mutableStateOf<KeyboardStatus>(KeyboardStatus.Ready)
        var note by mutableStateOf<String?>(null)
        var returnTitle by mutableStateOf("return")
        var showsGlobe by mutableStateOf(false)
        var chip by mutableStateOf("Your words \u00b7 AUTO")
        var chipEnabled by mutableStateOf(false)
    }

    val ui = UiState()

    /** Dictation id a finished result must exceed before it is inserted, while one is pending. */
    private var awaitingAfterId: Int? = null

    /** The keyboard's own view, used for haptics. */
    private var keyboardView: View? = null

    // --- Lifecycle ---

    override fun onCreate() {
        super.onCreate()
        // Restore has to run before ON_CREATE, while the lifecycle is still INITIALIZED.
        savedStateController.performRestore(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)

        // Refresh the keyboard whenever the dictation snapshot changes.
        lifecycleScope.launch {
            // The collector runs in `lifecycleScope`, so the ON_DESTROY event in `onDestroy`
            // cancels it.
            app.dictation.snapshot.collect { refresh() }
        }
    }

    override fun onCreateInputView(): View {
        // The keyboard is a separate window, so the usual auto-wiring does not
        // reach it. Set the owners on the decor view before inflating.
        window?.window?.decorView?.let { decor ->
            decor.setViewTreeLifecycleOwner(this)
            decor.setViewTreeSavedStateRegistryOwner(this)
        }
        // The owners are set on the `ComposeView` as well as the decor view, so the view finds
        // them even if the window is null.
        val composeView = ComposeView(this).apply {
            setViewTreeLifecycleOwner(this@WhistleIme)
            setViewTreeSavedStateRegistryOwner(this@WhistleIme)
            setContent {
                WhistleTheme {
                    KeyboardView(
                        ui = ui,
                        onKey = ::onKey,
                        onDelete = ::onDeleteRepeat,
                        onChip = ::onChip,
                        onAction = ::onStripAction,
                    )
                }
            }
        }
        keyboardView = composeView
        return composeView
    }

    override fun onStartInputView(editorInfo: EditorInfo, restarting: Boolean) {
        super.onStartInputView(editorInfo, restarting)
        // ON_RESUME is sent on every input start and is paired with ON_PAUSE in
        // `onFinishInputView`, so the lifecycle moves between these two states as fields come and
        // go.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        ui.page = KeyboardPage.LETTERS
        ui.returnTitle = ReturnKeyLabel.title(editorInfo.imeOptions)
        ui.showsGlobe = offersSwitching()
        // Shift is recomputed for the new field's input type and existing text before `refresh`
        // publishes the status.
        updateShiftForContext()
        refresh()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        // A dictation should not keep running once the field is gone.
        if (app.dictation.isDictating) app.dictation.cancel()
        // Clearing the baseline stops a late dictation result from being inserted into whatever
        // field comes next.
        awaitingAfterId = null
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onFinishInputView(finishingInput)
    }

    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int,
    ) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // A cursor move changes the text before the cursor, and that text decides automatic
        // capitalization.
        updateShiftForContext()
    }

    override fun onDestroy() {
        // ON_DESTROY is dispatched before `super.onDestroy` so that the snapshot collector is
        // cancelled while the service is still intact.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    // --- State ---

    internal fun refresh() {
        val settings = app.settings
        val status = KeyboardStatus.derive(
            hasMicPermission = app.dictation.hasMicPermission,
            modelInstalled = app.models.isInstalled,
            snapshot = app.dictation.snapshot.value,
        )

        val waiting = awaitingAfterId
        val result = status as? KeyboardStatus.Finished
        // Example: `onMic` records baseline 4. A Finished snapshot with id 5 is inserted, but a
        // stale one with id 4 is not. The baseline is cleared first, so later refreshes of the
        // same snapshot do not insert it again.
        if (result != null && waiting != null && result.id > waiting) {
            awaitingAfterId = null
            val connection = currentInputConnection
            // Up to 64 characters before the cursor are passed to `TextInsertion.text`, which
            // returns the exact text to commit. An empty result commits nothing, but the note is
            // still set.
            val before = connection?.getTextBeforeCursor(64, 0)?.toString()
            val text = TextInsertion.text(result.text, before)
            if (text.isNotEmpty()) {
                connection?.commitText(text, 1)
                // The CONFIRM constant only exists from API 30 (R). Older devices use VIRTUAL_KEY
                // instead.
                haptic(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY)
            }
            ui.note = if (result.note != null) "Inserted. ${result.note}" else "Inserted"
            updateShiftForContext()
        }
        // The note is cleared only while listening, so an "Inserted" note stays visible through
        // other states.
        if (status is KeyboardStatus.Listening) ui.note = null

        ui.status = status

        val target = settings.translationTarget
        // The chip can only be tapped when a translation target exists. `onChip` applies the same
        // check before toggling.
        ui.chipEnabled = target != null
        ui.chip = if (settings.mode == DictationMode.TRANSLATED && target != null) {
            "\u2192 ${target.displayName}"
        } else {
            "Your words \u00b7 ${settings.language.shortLabel}"
        }
    }

    internal fun onChip() {
        val settings = app.settings
        // With no target, the mode is left unchanged and no refresh happens.
        if (settings.translationTarget == null) return
        settings.mode = if (settings.mode == DictationMode.TRANSLATED) DictationMode.SPOKEN else DictationMode.TRANSLATED
        refresh()
    }

    internal fun onStripAction() {
        // Works from the last published `ui.status`, not from a freshly derived one.
        when (ui.status) {
            is KeyboardStatus.Listening -> {
                awaitingAfterId = null
                app.dictation.cancel()
            }
            KeyboardStatus.MicPermissionNeeded, KeyboardStatus.ModelMissing -> openApp()
            else -> Unit
        }
    }

    private fun haptic(type: Int) {
        // Haptics also need the keyboard view, which exists only after `onCreateInputView`. Before
        // that, the call does nothing.
        if (app.settings.haptics) keyboardView?.performHapticFeedback(type)
    }

    private fun onMic() {
        haptic(HapticFeedbackConstants.LONG_PRESS)
        val status = ui.status
        // The order of these cases matters: permission and model problems open the app before any
        // dictating or busy state is checked.
        when {
            status is KeyboardStatus.MicPermissionNeeded || status is KeyboardStatus.ModelMissing -> openApp()
            status.isDictating -> app.dictation.stop()
            status.isBusy -> Unit
            else -> {
                // The baseline is read before `start`, and it is kept only when `start` returns
                // true. A failed start leaves no pending insertion.
                val baseline = app.dictation.snapshot.value.dictationId
                if (app.dictation.start(app.settings.activeTranslationTarget)) {
                    awaitingAfterId = baseline
                }
            }
        }
    }

    private fun openApp() {
        // A service context can only start an activity with FLAG_ACTIVITY_NEW_TASK.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    // --- Editing ---

    internal fun onKey(key: KeyboardKey) {
        // Mic and Delete are left out here because `onMic` plays LONG_PRESS and `onDeleteRepeat`
        // plays its own tap, so each key gives exactly one haptic.
        if (key != KeyboardKey.Mic && key != KeyboardKey.Delete) {
            haptic(HapticFeedbackConstants.KEYBOARD_TAP)
        }
        val connection = currentInputConnection

        when (key) {
            is KeyboardKey.Character -> {
                // The character is transformed for the current shift state before it is committed.
                // `updateShiftForContext` then lets the machine react to the new text.
                connection?.commitText(KeyboardLayout.text(key.text, shiftMachine.state), 1)
                updateShiftForContext()
            }
            KeyboardKey.Space -> {
                connection?.commitText(" ", 1)
                updateShiftForContext()
            }
            KeyboardKey.Return -> {
                val info = currentInputEditorInfo
                // If the editor's options give no action, Return falls back to typing a newline
                // character.
                val action = ReturnKeyLabel.action(info?.imeOptions)
                if (action != null) {
                    connection?.performEditorAction(action)
                } else {
                    sendKeyChar('\n')
                }
                updateShiftForContext()
            }
            KeyboardKey.Delete -> onDeleteRepeat()
            KeyboardKey.Shift -> {
                // Uptime is converted to seconds as a Double. For example, 12,345 ms becomes
                // 12.345 before it is passed to `tapShift`.
                val now = SystemClock.uptimeMillis() / 1000.0
                shiftMachine.tapShift(now)
                ui.shift = shiftMachine.state
            }
            is KeyboardKey.Page -> ui.page = key.page
            KeyboardKey.Mic -> onMic()
            KeyboardKey.Globe -> switchKeyboard()
        }

        // Let the layout decide which page follows the typed key.
        if (key !is KeyboardKey.Page) {
            // Page keys already set the page directly, so only other keys go through the layout's
            // rule.
            ui.page = KeyboardLayout.pageAfterTyping(key, ui.page)
        }
    }

    /**
     * Delete removes a selection if there is one, otherwise sends a delete key
     * event. Committing empty text over a selection replaces it.
     */
    internal fun onDeleteRepeat() {
        haptic(HapticFeedbackConstants.KEYBOARD_TAP)
        // Without a connection, the key does nothing after the haptic.
        val connection = currentInputConnection ?: return
        val selected = connection.getSelectedText(0)
        if (selected.isNullOrEmpty()) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
        } else {
            connection.commitText("", 1)
        }
        updateShiftForContext()
    }

    private fun updateShiftForContext() {
        val info = currentInputEditorInfo
        // With no editor info, input type 0 is used to choose the capitalization mode.
        val mode = CapitalizationMode.fromInputType(info?.inputType ?: 0)
        val before = currentInputConnection?.getTextBeforeCursor(64, 0)?.toString()
        // The machine gets a hint rather than a direct state, so it decides how to combine
        // auto-capitalization with the current shift.
        shiftMachine.textChanged(AutoCapitalization.shouldCapitalize(before, mode))
        ui.shift = shiftMachine.state
    }

    // --- System ---

    private fun offersSwitching(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            shouldOfferSwitchingToNextInputMethod()
        } else {
            // Before API 28, the answer depends on the window token. If there is no token, the
            // globe key is hidden.
            val token = window?.window?.attributes?.token ?: return false
            getSystemService(InputMethodManager::class.java)
                .shouldOfferSwitchingToNextInputMethod(token)
        }

    private fun switchKeyboard() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // If there is no next input method to switch to, the system picker is shown instead.
            if (!switchToNextInputMethod(false)) {
                val manager = getSystemService(InputMethodManager::class.java)
                manager.showInputMethodPicker()
            }
        } else {
            @Suppress("DEPRECATION")
            val token = window?.window?.attributes?.token
            // Without a window token on older APIs, the globe tap does nothing.
            if (token != null) {
                getSystemService(InputMethodManager::class.java).switchToNextInputMethod(token, false)
            }
        }
    }
}
