/*
 * Keys suggestions by keyword followed by type, so two suggestions with equal keyword and type
 * share one key.
 */
package com.torvolin.app.ui.screen

import com.torvolin.app.data.model.SuggestItem

internal val suggestKey: (SuggestItem) -> String = { it: SuggestItem -> it.keyword + it.type }
