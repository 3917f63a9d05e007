/*
 * Draws two Compose pieces for song search: a horizontally scrolling row of source buttons, and a
 * dialog for choosing a playback quality. Neither keeps its own selection or visibility state. The
 * caller passes the selected key and must recompose with the new value after onSelect before the
 * highlight moves. The dialog reports a chosen Quality through onPlay and closing through
 * onDismiss, and it does not close itself when play is pressed.
 */
package com.torvolin.app.ui.component

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvolin.app.data.model.Quality
import com.torvolin.app.data.model.Song
import com.torvolin.app.data.model.SongSource
import com.torvolin.app.ui.theme.onSurfaceVariant

@Composable
fun SearchSourceBar(sources: List<SongSource.Info>, selected: String, onSelect: (String) -> Unit) {
    // The scroll state is remembered so the offset survives recomposition, which lets the row grow
    // wider than the screen.
    val scroll = rememberScrollState()
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(scroll).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        sources.forEach { s ->
            val isSel = selected == s.key
            // Selection is a plain key comparison, so if selected matches no key then no button is
            // filled, and duplicate keys would both be filled.
            if (isSel) {
                // Pressing the already selected button still calls onSelect with the same key, so
                // the caller must tolerate repeated selection.
                Button(
                    onClick = { onSelect(s.key) },
                    modifier = Modifier.height(32.dp),
                    contentPadding = PaddingValues(horizontal = 14.dp),
                ) {
                    Text(s.label, fontSize = 13.sp)
                }
            } else {
                OutlinedButton(
                    onClick = { onSelect(s.key) },
                    modifier = Modifier.height(32.dp),
                    contentPadding = PaddingValues(horizontal = 14.dp),
                ) {
                    Text(s.label, fontSize = 13.sp)
                }
            }
        }
    }
}

@Composable
fun PlayQualityDialog(song: Song, qualities: List<Quality>, onPlay: (Quality) -> Unit, onDismiss: () -> Unit) {
    // The confirm slot holds the only button, and it calls onDismiss, the same callback used for a
    // back press or an outside tap.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text("选择音质试听 · ${SongSource.labelOf(song.source)}") },
        text = {
            if (qualities.isEmpty()) {
                // An empty list shows a muted message in place of the list, so the dialog offers
                // nothing to play.
                Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.TopStart) {
                    Text("该歌曲暂无可用音质", color = MaterialTheme.colors.onSurfaceVariant)
                }
            } else {
                // The height cap of 360 dp makes a long list scroll inside the dialog instead of
                // stretching it.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // Each quality becomes its own keyless item, so items are identified by
                    // position in the list.
                    qualities.forEach { q ->
                        item {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Weight 1 gives the text column all the width left over, which
                                // keeps the play button at the right edge.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(q.label, fontWeight = FontWeight.Medium)
                                    Text(q.displayText, color = MaterialTheme.colors.onSurfaceVariant, fontSize = 12.sp)
                                }
                                Button(
                                    onClick = { onPlay(q) },
                                    modifier = Modifier.height(32.dp),
                                    contentPadding = PaddingValues(horizontal = 12.dp),
                                ) { Text("播放", fontSize = 13.sp) }
                            }
                        }
                    }
                }
            }
        },
    )
}
