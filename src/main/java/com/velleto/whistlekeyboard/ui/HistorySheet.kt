/*
 * Shows a scrollable sheet of saved translations read from a History store, with a filter field,
 * per-row delete and a two-tap "Clear all". The store's entries are collected as Compose state,
 * narrowed by the query through each entry's own matches check, and rendered as HistoryRow panels.
 * Tapping a row hands that entry to onPick, and Done calls onDone; both are left to the caller.
 * Clear and delete go straight to the store, and the list updates when its entries state changes.
 */
package com.velleto.whistlekeyboard.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velleto.whistlekeyboard.core.DictationLanguage
import com.velleto.whistlekeyboard.core.History
import com.velleto.whistlekeyboard.core.HistoryEntry
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.delay

/**
 * Medium date plus short time in a localized style, built once and shared by every row.
 */
private val dateFormat = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)

/** Resolve a stored code to a human name, falling back to the raw code. */
private fun languageName(raw: String): String = DictationLanguage.of(raw)?.displayName ?: raw

/**
 * Any parse failure returns the stored text unchanged, so a malformed timestamp still shows as
 * written instead of breaking the row.
 */
private fun formatDate(at: String): String = try {
    OffsetDateTime.parse(at).format(dateFormat)
} catch (e: Throwable) {
    at
}

@Composable
fun HistorySheet(
    history: History,
    onPick: (HistoryEntry) -> Unit,
    onDone: () -> Unit,
) {
    // Recomposes the sheet whenever the store publishes new entries, including after clear() or
    // remove() below.
    val entries by history.entries.collectAsState()
    var query by remember { mutableStateOf("") }
    // Two-tap arm for the destructive "Clear all":
    // first tap arms it ("Tap again to clear"), a second tap clears.
    // Re-disarms after 3s if you don't follow through.
    var confirmClear by remember { mutableStateOf(false) }
    // Keyed on the flag, so arming starts a fresh 3s wait. A second tap that disarms first changes
    // the key, which cancels the pending wait. The run with the flag false does nothing.
    LaunchedEffect(confirmClear) {
        if (confirmClear) {
            delay(3000)
            confirmClear = false
        }
    }
    // Refiltered only when the entries or the query change, not on every recomposition.
    val filtered = remember(entries, query) { entries.filter { it.matches(query) } }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.9f)
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("History", modifier = Modifier.weight(1f), color = Theme.colors.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // With nothing stored there is nothing to clear, so the button is hidden. This also
            // drops any armed state from view.
            if (entries.isNotEmpty()) {
                TextButton(onClick = {
                    if (confirmClear) {
                        history.clear()
                        confirmClear = false
                    } else {
                        confirmClear = true
                    }
                }) {
                    Text(
                        if (confirmClear) "Tap again to clear" else "Clear all",
                        color = if (confirmClear) Theme.colors.danger else Theme.colors.muted,
                    )
                }
            }
            TextButton(onClick = onDone) { Text("Done") }
        }

        // An empty store shows this explanation instead of the filter field. Filtering an empty
        // list would only ever show "no match".
        if (entries.isEmpty()) {
            Text(
                "Translations you make on this screen appear here. They're kept on this phone only.",
                modifier = Modifier.padding(top = 12.dp),
                color = Theme.colors.muted,
                fontSize = 14.sp,
            )
        } else {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                placeholder = { Text("Filter by topic or date…") },
                singleLine = true,
            )
            // A query that matches nothing leaves the list empty, so this line explains why. The
            // trim only affects how the query is shown, not the filter.
            if (filtered.isEmpty()) {
                Text(
                    "No translations match “${query.trim()}”.",
                    modifier = Modifier.padding(top = 8.dp),
                    color = Theme.colors.muted,
                    fontSize = 14.sp,
                )
            }
            // LazyColumn scrolls instead of clipping a long list, and the
            // Delete button keeps its own region, separate from tap-to-load.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by id keeps each row tied to its entry as others are filtered out or
                // deleted. Ids must be unique, because the lazy list rejects duplicate keys.
                items(filtered, key = { it.id }) { entry ->
                    HistoryRow(entry, onClick = { onPick(entry) }, onDelete = { history.remove(entry.id) })
                }
                // A little breathing room below the last item.
                item { Spacer(Modifier.height(8.dp)) }
            }
        }
    }
}

@Composable
internal fun HistoryRow(
    entry: HistoryEntry,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    // The whole panel is the tap target for loading the entry, and it is announced as a button to
    // accessibility services.
    Panel(modifier = Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A code DictationLanguage does not recognise is shown as-is, for example "xx → en".
            LangTag("${languageName(entry.from)} → ${languageName(entry.to)}")
            Spacer(Modifier.weight(1f))
            Text(formatDate(entry.at), color = Theme.colors.muted, fontSize = 11.sp)
            GhostButton("Delete", onClick = onDelete)
        }
        // Cap the source to 2 lines.
        Text(entry.source, modifier = Modifier.fillMaxWidth(), color = Theme.colors.muted, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
        // The translation is allowed up to three lines, one more than the source, since it is the
        // text the user came back for.
        Text(entry.translation, modifier = Modifier.fillMaxWidth().padding(top = 2.dp), color = Theme.colors.text, fontSize = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 3)
    }
}
