/*
 * Supplies the selected main tab's state, starting on SEARCH; each call returns a new state
 * holder.
 */
package com.torvolin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.torvolin.app.ui.component.MainTab

internal object InitialMainTabState : () -> MutableState<MainTab> {
    override fun invoke(): MutableState<MainTab> = mutableStateOf(MainTab.SEARCH)
}
