/*
 * Draws the search suggestion list from suggestionsState between two faint dividers, and passes
 * goResultWith into each row's click handler.
 */
package com.torvolin.app.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvolin.app.data.model.SuggestItem
import com.torvolin.app.ui.component.SuggestItemRow
import com.torvolin.app.ui.theme.onSurfaceVariant

/** HomeScreen 搜索建议列：上下分隔线，中间为最高 300dp 的建议 LazyColumn。 */
class SuggestionsColumn(
    private val suggestionsState: State<List<SuggestItem>>,
    private val goResultWith: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Reading the state through the delegate inside composition recomposes this column
        // whenever the suggestion list changes.
        val suggestions by suggestionsState
        Column(modifier = Modifier.fillMaxWidth()) {
            Divider(color = MaterialTheme.colors.onSurfaceVariant.copy(alpha = 0.2f))
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 300.dp),
            ) {
                items(
                    items = suggestions,
                    key = { suggestKey(it) },
                ) { s ->
                    val onClick = remember(s, goResultWith) { suggestClick(goResultWith, s) }
                    SuggestItemRow(s, 14.sp, onClick)
                }
            }
            // Matches the top divider at 20% alpha so the list is framed evenly.
            Divider(color = MaterialTheme.colors.onSurfaceVariant.copy(alpha = 0.2f))
        }
    }
}
