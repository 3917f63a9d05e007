/*
 * Maps each upstream Preferences snapshot to the stored theme integer, emitting ThemeMode.SYSTEM
 * when no theme has been saved.
 */
package com.torvolin.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect { collector.emit(it[SettingsRepo.Keys.THEME] ?: ThemeMode.SYSTEM) }
    }
}
