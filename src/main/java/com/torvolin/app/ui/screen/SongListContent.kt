/*
 * Renders a list of songs as lazy list rows. Each row shows the name and the artist in a weighted
 * column. The whole row and a trailing icon button each get their own click handler, built from
 * the view model and that row's song. The caller hands the returned lambda to a lazy list, which
 * runs it against the current songs.
 */
package com.torvolin.app.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvolin.app.data.model.Song
import com.torvolin.app.ui.theme.onSurfaceVariant
import com.torvolin.app.ui.viewmodel.MainViewModel

/**
 * Builds the list body as a lambda, so results.value is read each time the list content runs and
 * picks up new songs. Keys from SongKey keep row state with its song; duplicate keys make the lazy
 * list throw.
 */
internal fun songListContent(
    results: State<List<Song>>,
    vm: MainViewModel,
    onOpenPlayer: () -> Unit,
): LazyListScope.() -> Unit = {
    val songs = results.value
    items(songs, key = SongKey) { song ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = PlaySongAction(vm, song, onOpenPlayer))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the text column all the width the icon button leaves, so a long name
            // is clipped at one line instead of pushing the button out of the row.
            Column(Modifier.weight(1f)) {
                Text(
                    song.name,
                    fontSize = 17.sp,
                    maxLines = 1,
                )
                // A blank artist, empty or whitespace only, shows a fixed placeholder text, so
                // this second line is never left empty.
                Text(
                    song.artist.ifBlank { "未知歌手" },
                    fontSize = 13.sp,
                    color = MaterialTheme.colors.onSurfaceVariant,
                    maxLines = 1,
                )
            }
            // The button sits inside the clickable row, so a tap on it goes to its own handler
            // rather than the row's.
            IconButton(
                onClick = DownloadSongAction(vm, song),
            ) { Text("⋯", fontSize = 18.sp) }
        }
    }
}
