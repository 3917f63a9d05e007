/*
 * Clears the menu flag first, then calls the remove callback it was given.
 */
package com.torvolin.app.ui.screen

import androidx.compose.runtime.MutableState

internal class MenuRemoveAction(
    private val onRemove: () -> Unit,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        onRemove()
    }
}
