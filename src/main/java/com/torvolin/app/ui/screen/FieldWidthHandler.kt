/*
 * Stores each reported width into shared Compose state, so its readers recompose.
 */
package com.torvolin.app.ui.screen

import androidx.compose.runtime.MutableState

internal class FieldWidthHandler(
    private val fieldWidth: MutableState<Int>
) : (Int) -> Unit {
    override fun invoke(width: Int) {
        fieldWidth.value = width
    }
}
