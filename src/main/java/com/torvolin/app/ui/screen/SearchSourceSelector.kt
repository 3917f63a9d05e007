/*
 * Passes the chosen search source name straight to the view model as a one-argument callback.
 */
package com.torvolin.app.ui.screen

import com.torvolin.app.ui.viewmodel.MainViewModel

internal class SearchSourceSelector(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(source: String) {
        viewModel.selectSearchSource(source)
    }
}
