/*
 * Builds a composable lambda that renders one lyric line for a given list index. The caller
 * supplies that index, and lines[index] throws if it is outside the list.
 */
package com.torvolin.app.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvolin.app.util.LyricParser

/**
 * Single lyric line renderer. The active line is highlighted.
 */
@Composable
internal fun SyncedLyricItem(lines: List<LyricParser.Line>, activeIndex: Int) =
    @Composable { scope: LazyItemScope, index: Int ->
        val line = lines[index]
        // Only the line whose index equals activeIndex gets the primary color. Every other line
        // uses onSurface at 60% opacity.
        Text(
            line.text,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            color = if (index == activeIndex) MaterialTheme.colors.primary
                    else MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
            fontSize = 16.sp
        )
    }
