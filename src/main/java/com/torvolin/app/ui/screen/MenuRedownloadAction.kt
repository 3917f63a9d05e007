/*
 * Closes the menu by setting its flag false before running the redownload callback.
 */
package com.torvolin.app.ui.screen

import androidx.compose.runtime.MutableState

internal class MenuRedownloadAction(
    private val onRedownload: () -> Unit,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        onRedownload()
    }
}
