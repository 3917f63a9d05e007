/*
 * Renders one suggestion as a full-width tappable row, with the keyword on top and, when present,
 * a smaller muted line joining the extra text and type label.
 */
package com.torvolin.app.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvolin.app.data.model.SuggestItem
import com.torvolin.app.ui.theme.onSurfaceVariant

@Composable
fun SuggestItemRow(
    item: SuggestItem,
    fontSize: TextUnit = 16.sp,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the padded margin is part of the tap target.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        // Only this keyword line uses fontSize; the secondary line stays at 12sp.
        Text(item.keyword, fontSize = fontSize, maxLines = 1)
        if (item.extra.isNotBlank() || item.typeLabel.isNotBlank()) {
            // Blank parts are dropped before joining, so a blank extra with a type label shows
            // only the label, with no leading separator.
            Text(
                text = listOf(item.extra, item.typeLabel).filter { it.isNotBlank() }.joinToString(" · "),
                color = MaterialTheme.colors.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
    }
}
