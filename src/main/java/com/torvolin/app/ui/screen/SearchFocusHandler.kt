/*
 * Records search-field focus changes in shared state and, only when focus is gained, asks the view
 * model to refresh suggestions.
 */
package com.torvolin.app.ui.screen

import androidx.compose.runtime.MutableState

import com.torvolin.app.ui.viewmodel.MainViewModel

internal class SearchFocusHandler(
    private val viewModel: MainViewModel,
    private val searchFocused: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        searchFocused.value = focused
        if (focused) {
            viewModel.refreshSuggestions()
        }
    }
}
