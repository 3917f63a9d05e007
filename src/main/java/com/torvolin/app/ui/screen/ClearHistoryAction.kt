/*
 * Wraps the view model's search-history clearing as a no-argument callback.
 */
package com.torvolin.app.ui.screen

import com.torvolin.app.ui.viewmodel.MainViewModel

internal class ClearHistoryAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearSearchHistory()
    }
}
