/*
 * Closes the menu by setting its flag false, then runs the delete callback.
 */
package com.torvolin.app.ui.screen

import androidx.compose.runtime.MutableState

internal class MenuDeleteAction(
    private val onDelete: () -> Unit,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        onDelete()
    }
}
