/*
 * Adds one lazy-list row per history keyword, each row passing its own keyword to the supplied
 * callback.
 */
package com.torvolin.app.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State

internal class SearchHistoryItems(
    private val history: State<List<String>>,
    private val goResultWith: (String) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(
        lazyColumn: LazyListScope
    ) {
        val list = history.value
        // Keywords serve as item keys, so a duplicate keyword in the list makes Compose throw.
        lazyColumn.items(list, key = { it }) { kw ->
            HistoryRow(kw) { goResultWith(kw) }
        }
    }
}
