/*
 * Builds two Compose bottom-sheet screens for the Whistle keyboard: a settings sheet and a credits
 * sheet. The settings sheet reads the system's input-method state through keyboardState, shows
 * numbered setup steps with buttons for the steps still open, and writes the mode and haptics
 * switches straight into app.settings. Both sheets close only through the onDone callback from the
 * caller, and the microphone permission request is likewise left to the caller's requestMic.
 */
package com.velleto.whistlekeyboard.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velleto.whistlekeyboard.app.WhistleApp
import com.velleto.whistlekeyboard.core.DictationMode

/** Whether the Whistle keyboard is enabled, and whether it is the active one. */
fun keyboardState(context: Context): Pair<Boolean, Boolean> {
    // The pair comes back as (enabled, current), so callers destructure it in that order.
    val imm = context.getSystemService(InputMethodManager::class.java)
    // Enabled means at least one enabled input method belongs to this app's package.
    val enabled = imm.enabledInputMethodList.any { it.packageName == context.packageName }
    // The secure setting holds the active method as "package/ServiceClass", so matching the
    // package plus the slash keeps a package such as "com.example.app2" from counting as
    // "com.example.app"; a null setting falls through to false via the == true check.
    val current = Settings.Secure.getString(context.contentResolver, "default_input_method")
        ?.startsWith("${context.packageName}/") == true
    return enabled to current
}

@Composable
private fun SectionTitle(title: String) {
    Text(
        title.uppercase(),
        color = Theme.colors.muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
    )
}

/** Keyboard setup, the spoken/translated mode and haptics, a try-it field, privacy. */
@Composable
fun KeyboardSettingsSheet(
    app: WhistleApp,
    hasMic: Boolean,
    requestMic: () -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    // Both switches start from app.settings only once per composition, so later changes to those
    // settings made elsewhere are not reflected while this sheet stays composed.
    var translated by remember { mutableStateOf(app.settings.mode == DictationMode.TRANSLATED) }
    var haptics by remember { mutableStateOf(app.settings.haptics) }
    var tryText by remember { mutableStateOf("") }
    // This is not remembered and nothing listens for changes, so it is re-read on every
    // recomposition; after returning from system settings, the ticks update only when something
    // causes a recomposition.
    val (enabled, current) = keyboardState(context)

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Keyboard", Modifier.weight(1f), color = Theme.colors.text,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
            TextButton(onClick = onDone) { Text("Done") }
        }

        SectionTitle("Turn on the keyboard")
        Panel(Modifier.fillMaxWidth()) {
            Text(
                if (enabled) "✓ Whistle is enabled" else "1. Enable Whistle in the "
                    + "system's keyboard list.",
                color = Theme.colors.text,
            )
            Text(
                if (current) "✓ Whistle is the current keyboard" else "2. Switch to Whistle "
                    + "(or use the keyboard switcher in any text field).",
                color = Theme.colors.text,
            )
            Text(
                if (hasMic) "✓ Microphone allowed" else "3. Allow the microphone, so the mic "
                    + "key can dictate.",
                color = Theme.colors.text,
            )
            Row(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (!enabled) {
                    // The flag lets the settings screen start even when the composition's context
                    // is not an Activity.
                    OutlinedButton(onClick = {
                        context.startActivity(
                            Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }) { Text("Enable it") }
                }
                // Choose appears only after enabling, because the system picker lists only enabled
                // keyboards.
                if (enabled && !current) {
                    OutlinedButton(onClick = {
                        context.getSystemService(InputMethodManager::class.java)
                            .showInputMethodPicker()
                    }) { Text("Choose") }
                }
                // The button only calls requestMic; hasMic must be supplied again by the caller
                // for the tick to appear.
                if (!hasMic) {
                    OutlinedButton(onClick = requestMic) { Text("Allow microphone") }
                }
            }
        }

        SectionTitle("Dictation")
        Panel(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Type the translation", Modifier.weight(1f), color = Theme.colors.text)
                // The local var is what redraws the switch; the settings write stores the choice,
                // with off mapping to SPOKEN and on to TRANSLATED.
                Switch(checked = translated, onCheckedChange = {
                    translated = it
                    app.settings.mode = if (it) DictationMode.TRANSLATED else DictationMode.SPOKEN
                })
            }
        }
        Text(
            "The keyboard dictates in the From language and translates into the To language "
                + "chosen on the main screen. Its chip switches between your words and the "
                + "translation.",
            color = Theme.colors.muted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp),
        )

        SectionTitle("Typing")
        Panel(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Haptic feedback", Modifier.weight(1f), color = Theme.colors.text)
                // As with the dictation switch, the local var redraws the switch and app.settings
                // keeps the value.
                Switch(checked = haptics, onCheckedChange = {
                    haptics = it
                    app.settings.haptics = it
                })
            }
        }
        Text(
            "Keys tap lightly when pressed, the mic key a little firmer, and inserted "
                + "dictations with a short buzz. Android's own touch feedback setting applies "
                + "too.",
            color = Theme.colors.muted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp),
        )

        SectionTitle("Try it")
        // tryText lives only in this composition and is lost when the sheet closes; it exists just
        // to give the keyboard somewhere to type.
        OutlinedTextField(
            value = tryText,
            onValueChange = { tryText = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Tap here and dictate with the mic key") },
            maxLines = 6,
            minLines = 3,
        )

        SectionTitle("Privacy")
        Text(
            "Speech is turned into text, and translated, on this phone. No audio or text is "
                + "sent anywhere; the only network use is downloading the speech model and "
                + "language packs when you tap Download. The keyboard records only between your "
                + "taps on its mic key.",
            color = Theme.colors.muted,
            fontSize = 13.sp,
        )
        // A Spacer with bottom padding leaves room below the last item when scrolled to the end.
        Spacer(Modifier.padding(bottom = 24.dp))
    }
}

/** Credits: app, speech model, engine, and translation attributions. */
@Composable
fun CreditsSheet(onDone: () -> Unit) {
    // Unlike the settings sheet, this column does not scroll, so its lines must fit the sheet's
    // height.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Credits", Modifier.weight(1f), color = Theme.colors.text,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
            TextButton(onClick = onDone) { Text("Done") }
        }
        CreditsLine("Whistle Keyboard", " by Sam Rivera (code.example/srivera).")
        CreditsLine("Whistle", " speech model and Needle engine by Cactus Compute, Apache-2.0.")
        // The prefix puts the bold name mid-sentence, giving "Translation packs from **Argos
        // Translate** (OPUS-MT derived)…".
        CreditsLine(
            "Argos Translate", " (OPUS-MT derived), MIT / CC-BY 4.0.",
            prefix = "Translation packs from ",
        )
        CreditsLine(
            "CTranslate2", " (MIT), SentencePiece (Apache-2.0), ruy (Apache-2.0) and cpuinfo "
                + "(BSD-2-Clause).",
            prefix = "Translation runs on ",
        )
        Spacer(Modifier.padding(bottom = 24.dp))
    }
}

/** A bolded name followed by the rest of its attribution line. */
@Composable
private fun CreditsLine(name: String, rest: String, prefix: String = "") {
    // The line reads prefix, then name, then rest; with the defaults it starts directly with the
    // bold name, as in "**Whistle Keyboard** by …".
    Text(
        buildAnnotatedString {
            append(prefix)
            // The bold span covers exactly the text appended between the push and the pop.
            pushStyle(SpanStyle(fontWeight = FontWeight.SemiBold))
            append(name)
            // Without this pop, the rest of the line would be bold too.
            pop()
            append(rest)
        },
        color = Theme.colors.text,
        modifier = Modifier.padding(vertical = 6.dp),
    )
}
