/*
 * Builds a PlayerViewModel from the shared AppContainer in the form a view-model initializer
 * expects; the creation extras are ignored.
 */
package com.torvolin.app

import androidx.lifecycle.viewmodel.CreationExtras
import com.torvolin.app.ui.viewmodel.PlayerViewModel

internal class PlayerViewModelInitializer(private val container: AppContainer) : (CreationExtras) -> PlayerViewModel {
    override fun invoke(extras: CreationExtras): PlayerViewModel = PlayerViewModel(container)
}
