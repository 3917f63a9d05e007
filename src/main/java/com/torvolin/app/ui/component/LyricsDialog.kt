/*
 * Shows a song's lyrics in a modal dialog, loading them through the supplied suspend fetchLyric
 * when shown and again whenever meta changes. Two state values drive the body: a non-blank error
 * message wins, a null lyric shows a spinner, and otherwise the text appears in a scrollable box
 * 420dp tall. Both the close button and an outside dismissal call onDismiss.
 */
package com.torvolin.app.ui.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torvolin.app.data.model.MetaSong

@Composable
fun LyricsDialog(
    meta: MetaSong,
    fetchLyric: suspend (MetaSong) -> String?,
    onDismiss: () -> Unit
) {
    var lyric by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf("") }

    // Keyed on meta, so a new song cancels the running fetch and restarts it; resetting both
    // values first brings back the spinner instead of the previous song's text.
    LaunchedEffect(meta) {
        lyric = null
        error = ""
        lyric = fetchLyric(meta)
        // A null or blank result sets the message, so the body shows it rather than spinning
        // forever or rendering empty text.
        if (lyric.isNullOrBlank()) error = "暂无歌词"
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("关闭") } },
        title = { Text("歌词 - ${meta.name}") },
        text = {
            when {
                error.isNotBlank() -> Text(error)
                lyric == null -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                else -> Text(
                    text = lyric ?: "",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(420.dp)
                        .verticalScroll(rememberScrollState())
                )
            }
        }
    )
}
