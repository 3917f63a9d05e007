/*
 * Builds a MainViewModel from the shared AppContainer in the form a view-model initializer
 * expects; the creation extras are unused.
 */
package com.torvolin.app

import androidx.lifecycle.viewmodel.CreationExtras
import com.torvolin.app.ui.viewmodel.MainViewModel

internal class MainViewModelInitializer(private val container: AppContainer) : (CreationExtras) -> MainViewModel {
    override fun invoke(extras: CreationExtras): MainViewModel = MainViewModel(container)
}
