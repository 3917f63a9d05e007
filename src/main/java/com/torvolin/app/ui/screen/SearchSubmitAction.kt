/*
 * Submits a search through the view model, then hides the soft keyboard and clears focus so the
 * field stops editing.
 */
package com.torvolin.app.ui.screen

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.torvolin.app.ui.viewmodel.MainViewModel

internal class SearchSubmitAction(
    private val viewModel: MainViewModel,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager
) : () -> Unit {
    override fun invoke() {
        viewModel.doSearch()
        // The controller may be null, in which case only focus is cleared.
        keyboardController?.hide()
        focusManager.clearFocus()
    }
}
