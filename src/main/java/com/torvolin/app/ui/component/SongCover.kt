package com.torvolin.app.ui.component

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import java.io.File

/**
 * A song's cover: from coverBytes (the tag's picture) when they decode, else the cover cached by
 * DownloadManager.saveCover (filesDir/covers/<songId>.jpg), else coverUrl. With none of them a
 * note glyph is drawn.
 */
@Composable
fun SongCover(songId: String, coverUrl: String, coverBytes: ByteArray?, modifier: Modifier = Modifier) {
    val bitmap = remember(coverBytes) {
        coverBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
    }
    if (bitmap != null) {
        Image(bitmap, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
    } else {
        val context = LocalContext.current
        val cached = remember(songId) {
            File(context.filesDir, "covers/$songId.jpg").takeIf { it.exists() && it.length() > 0 }
        }
        val note = rememberVectorPainter(Icons.Filled.MusicNote)
        AsyncImage(
            model = cached ?: coverUrl.ifBlank { null },
            contentDescription = null,
            modifier = modifier,
            error = note,
            fallback = note,
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * The cover of a queue entry, which has no tag bytes at hand: the cached file, else the URL.
 */
@Composable
fun PlayerCover(songId: String, coverUrl: String, modifier: Modifier = Modifier) {
    SongCover(songId, coverUrl, null, modifier)
}
