/*
 * Forwards each query change unchanged to the view model as a one-argument callback.
 */
package com.torvolin.app.ui.screen

import com.torvolin.app.ui.viewmodel.MainViewModel

internal class QueryChangeHandler(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.onQueryChange(query)
    }
}
