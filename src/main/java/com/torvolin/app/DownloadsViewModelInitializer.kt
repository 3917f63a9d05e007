/*
 * Builds a DownloadsViewModel from the shared AppContainer in the form a view-model initializer
 * expects; the creation extras go unused.
 */
package com.torvolin.app

import androidx.lifecycle.viewmodel.CreationExtras
import com.torvolin.app.ui.viewmodel.DownloadsViewModel

internal class DownloadsViewModelInitializer(private val container: AppContainer) : (CreationExtras) -> DownloadsViewModel {
    override fun invoke(extras: CreationExtras): DownloadsViewModel = DownloadsViewModel(container)
}
