package com.velleto.whistlekeyboard.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.velleto.whistlekeyboard.app.WhistleApp
import com.velleto.whistlekeyboard.core.DictationLanguage
import com.velleto.whistlekeyboard.core.DictationTranscript
import com.velleto.whistlekeyboard.core.HistoryEntry
import com.velleto.whistlekeyboard.core.SessionSnapshot
import com.velleto.whistlekeyboard.core.TranslationCatalog
import com.velleto.whistlekeyboard.core.TranslationPack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Live state of the Translate screen: the language pair, the transcript of
 * the dictation this screen owns, and its translation.
 */
class TranslatorModel(
    private val app: WhistleApp,
    private val scope: CoroutineScope,
) {
    var from by mutableStateOf(app.settings.language)
        private set
    var to by mutableStateOf(app.settings.translationTarget ?: DictationLanguage.DE)
        private set

    var transcript by mutableStateOf(DictationTranscript())
        private set
    var translation by mutableStateOf<Translation>(Translation.None)
        private set

    /** Status message from the last finished dictation, if any. */
    var message by mutableStateOf<String?>(null)
        private set

    private var ownId: Int? = null

    /**
     * The id of the last dictation that was already running when this screen
     * armed one. Only a dictation with a higher id is adopted, which makes
     * ownership an explicit handoff.
     */
    private var awaitingAfter: Int? = null

    init {
        // Seed the target once.
        if (app.settings.translationTarget == null) {
            // This persists the DE fallback, so later sessions start from the same target.
            app.settings.translationTarget = to
        }
    }

    // --- settings --------------------------------------------------------

    fun chooseFrom(language: DictationLanguage) {
        from = language
        app.settings.language = language
        // Re-translate what we already have.
        retranslate()
    }

    fun chooseTo(language: DictationLanguage) {
        to = language
        app.settings.translationTarget = language
        retranslate()
    }

    /** The language of the current text, if known. */
    val sourceLanguage: DictationLanguage?
        get() = transcript.language?.let(DictationLanguage::of)
            ?: from.takeUnless { it == DictationLanguage.AUTO }

    /**
     * Whether from/to can be swapped: an explicit source we can offer as a
     * target. Auto detects the language per dictation, so there is nothing to
     * offer.
     */
    val canSwap: Boolean
        get() = from != DictationLanguage.AUTO &&
            to.isSpoken &&
            from in TranslationCatalog.targets

    fun swap() {
        // canSwap guarantees the old source is a valid target and the old target a spoken source.
        if (!canSwap) return
        val previous = from
        from = to
        to = previous
        app.settings.language = from
        app.settings.translationTarget = to
        // Keep the text we already have: the translation became the new origin.
        translatedText?.let { transcript = DictationTranscript(committed = it, language = from.raw) }
        retranslate()
    }

    /** Packs the current pair needs. */
    fun packsNeeded(): List<TranslationPack>? {
        val source = sourceLanguage?.raw ?: "en"
        return TranslationCatalog.packsNeeded(source, to.raw)
    }

    /** Clear the status line: the last message, or a failed translation. */
    fun dismissMessage() {
        message = null
        if (translation is Translation.Failed) translation = Translation.None
    }

    // --- the live dictation ----------------------------------------------

    /** Arms ownership of the first dictation after [currentId]. */
    fun willStartDictation(currentId: Int) {
        // Only ids strictly greater than currentId are adopted, so the dictation already running
        // is ignored.
        awaitingAfter = currentId
        message = null
    }

    fun receive(snapshot: SessionSnapshot) {
        // Adopt only a dictation this screen explicitly armed.
        awaitingAfter?.let { after ->
            if (snapshot.dictationId > after) {
                // Disarm at once, so a later dictation cannot take over from the adopted one.
                awaitingAfter = null
                ownId = snapshot.dictationId
                // Start empty, keeping only the detected language, so text from an earlier
                // dictation or a restored result does not mix in.
                transcript = DictationTranscript(
                    language = snapshot.transcript.language,
                )
                translation = Translation.None
            }
        }
        val id = snapshot.dictationId
        // Snapshots from any dictation this screen did not adopt are dropped here, so another
        // dictation never touches this transcript.
        if (ownId == null || id != ownId) return
        when (snapshot.phase) {
            SessionSnapshot.Phase.LISTENING,
            SessionSnapshot.Phase.TRANSCRIBING,
            SessionSnapshot.Phase.TRANSLATING,
            -> transcript = snapshot.transcript
            SessionSnapshot.Phase.DONE -> {
                transcript = snapshot.transcript
                message = snapshot.message
                // Ownership ends with the dictation. A new one is adopted only after
                // willStartDictation arms it again.
                ownId = null
                val shipped = snapshot.translation
                if (shipped != null) {
                    translation = Translation.Text(shipped)
                    // The pair recorded is the one selected now, with "en" standing in when the
                    // source is unknown.
                    record(
                        transcript.committed,
                        shipped,
                        sourceLanguage?.raw ?: "en",
                        to.raw,
                    )
                } else {
                    // The snapshot carries no translation; translate here.
                    retranslate(record = true)
                }
            }
            SessionSnapshot.Phase.FAILED -> {
                message = snapshot.message
                ownId = null
            }
            SessionSnapshot.Phase.READY,
            SessionSnapshot.Phase.ENDED,
            -> ownId = null
        }
    }

    /**
     * Translate whatever is currently committed. Cancels nothing in-flight:
     * a completion only lands if the committed text, source and target are
     * still the ones it was started for.
     */
    fun retranslate(record: Boolean = false) {
        val source = transcript.committed
        if (source.isEmpty()) {
            translation = Translation.None
            return
        }
        // Auto with no detected language falls back to "en", the same default packsNeeded uses.
        val sourceRaw = sourceLanguage?.raw ?: "en"
        val targetRaw = to.raw

        // With the same source and target, the text is shown as is, and no pack or translator is
        // needed.
        if (sourceRaw == targetRaw) {
            translation = Translation.Text(source)
            return
        }
        // Missing packs leave no translation rather than a failure. packsNeeded tells the UI what
        // to fetch.
        if (!app.packs.canTranslate(sourceRaw, targetRaw)) {
            translation = Translation.None
            return
        }

        translation = Translation.Translating
        scope.launch {
            // Translation runs off the main thread, and runCatching turns any throw into Failed
            // instead of an escaped exception in scope.
            val result = withContext(Dispatchers.Default) {
                runCatching { app.translators.translate(source, sourceRaw, targetRaw) }
            }
            result.fold(
                onSuccess = {
                    // Only land if nothing changed underneath us. A user who
                    // picks DE then FR mid-flight must not see DE replace FR.
                    if (transcript.committed == source && (sourceLanguage?.raw ?: "en") == sourceRaw && to.raw == targetRaw) {
                        translation = Translation.Text(it)
                        if (record) {
                            record(source, it, sourceRaw, targetRaw)
                        }
                    }
                },
                onFailure = {
                    if (transcript.committed == source && (sourceLanguage?.raw ?: "en") == sourceRaw && to.raw == targetRaw) {
                        // A failure for a stale text, source or target is dropped, like a stale success.
                        translation = Translation.Failed(it.message ?: it.toString())
                    }
                },
            )
        }
    }

    // --- restoring a saved result -----------------------------------------

    /** Show a result from history: the original and its translation. */
    fun restore(entry: HistoryEntry) {
        // Disarm and drop ownership, so a running dictation cannot overwrite the restored text.
        awaitingAfter = null
        ownId = null
        message = null
        // Auto stays Auto. Otherwise a spoken entry language becomes the new source.
        if (from != DictationLanguage.AUTO) {
            DictationLanguage.of(entry.from)?.takeIf { it.isSpoken }?.let {
                from = it
                app.settings.language = it
            }
        }
        // The target changes only if the entry's language is an offered target.
        DictationLanguage.of(entry.to)
            ?.takeIf { it in TranslationCatalog.targets }
            ?.let {
                to = it
                app.settings.translationTarget = it
            }
        transcript = DictationTranscript(committed = entry.source, language = entry.from)
        translation = Translation.Text(entry.translation)
    }

    private fun record(source: String, translated: String, from: String, to: String) {
        app.history.add(from, to, source, translated)
    }

    val translatedText: String?
        get() = (translation as? Translation.Text)?.text

    sealed interface Translation {
        data object None : Translation
        data object Translating : Translation
        data class Text(val text: String) : Translation
        data class Failed(val message: String) : Translation
    }
}
