/*
 * Draws one entry of a list of strings as a small monospace text row, called from inside a lazy
 * list item with that item's position.
 */
package com.torvolin.app.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvolin.app.ui.theme.onSurfaceVariant

internal class LogLineItem(private val items: List<String>) {
    /**
     * The LazyItemScope receiver means this can only be called within a lazy list item block.
     */
    @Composable
    fun LazyItemScope.LogLine(index: Int) {
        // index must lie in 0 until items.size, or this throws IndexOutOfBoundsException.
        val line = items[index]
        Text(
            text = line,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = MaterialTheme.colors.onSurfaceVariant,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}
