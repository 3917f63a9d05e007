/*
 * Builds a no-argument click handler that passes a suggestion's keyword to goResultWith.
 */
package com.torvolin.app.ui.screen

import com.torvolin.app.data.model.SuggestItem

internal fun suggestClick(goResultWith: (String) -> Unit, item: SuggestItem): () -> Unit = {
    goResultWith(item.keyword)
}
